/*
 * Stand-in for GeckoLib 4's GeoModel: loads an armor model from a Bedrock .geo.json file (bones with
 * name, parent, pivot, rotation; cubes with origin, size, uv, inflate) and bakes it once. Baked
 * bones and vertices are in armor space: x mirrored from the file, pivots in pixels, rotations in
 * radians, vertex positions in blocks.
 */
package software.bernie.geckolib.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;

public abstract class GeoModel<T extends GeoAnimatable> {
    private final Map<String, BakedGeoModel> bakedModels = new HashMap<>();

    public abstract ResourceLocation getModelResource(T animatable);

    public BakedGeoModel getBakedModel(ResourceLocation location) {
        // The location's path is read as a plain file and its bake is cached per path. GeckoLib
        // instead looks models up in its cache filled at resource load, and throws when one is
        // missing.
        return bakedModels.computeIfAbsent(location.m_135815_(), GeoModel::bake);
    }

    private static BakedGeoModel bake(String path) {
        JsonObject geometry;
        try (Reader reader = Files.newBufferedReader(Path.of(path))) {
            geometry = new JsonParser().parse(reader).getAsJsonObject()
                    .getAsJsonArray("minecraft:geometry").get(0).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JsonObject description = geometry.getAsJsonObject("description");
        float texWidth = description.get("texture_width").getAsFloat();
        float texHeight = description.get("texture_height").getAsFloat();

        Map<String, GeoBone> bones = new HashMap<>();
        List<GeoBone> topLevelBones = new ArrayList<>();
        // parents come before their children in the file
        for (JsonElement element : geometry.getAsJsonArray("bones")) {
            JsonObject json = element.getAsJsonObject();
            GeoBone parent = json.has("parent") ? bones.get(json.get("parent").getAsString()) : null;
            float[] pivot = floats(json, "pivot", 3);
            float[] rotation = floats(json, "rotation", 3);
            GeoBone bone = new GeoBone(parent, json.get("name").getAsString(), -pivot[0], pivot[1], pivot[2]);
            bone.updateRotation((float) -Math.toRadians(rotation[0]), (float) -Math.toRadians(rotation[1]), (float) Math.toRadians(rotation[2]));
            if (json.has("cubes")) {
                for (JsonElement cube : json.getAsJsonArray("cubes")) {
                    bone.getCubes().add(bakeCube(cube.getAsJsonObject(), texWidth, texHeight));
                }
            }
            bones.put(bone.getName(), bone);
            (parent != null ? parent.getChildBones() : topLevelBones).add(bone);
        }
        return new BakedGeoModel(topLevelBones);
    }

    private static GeoCube bakeCube(JsonObject json, float texWidth, float texHeight) {
        float[] origin = floats(json, "origin", 3);
        float[] size = floats(json, "size", 3);
        float[] uv = floats(json, "uv", 2);
        float inflate = json.has("inflate") ? json.get("inflate").getAsFloat() : 0;
        float minX = -(origin[0] + size[0]);
        ModelPart.Polygon[] polygons = ModelPart.Cube.bake(minX - inflate, origin[1] - inflate, origin[2] - inflate,
                minX + size[0] + inflate, origin[1] + size[1] + inflate, origin[2] + size[2] + inflate,
                uv[0], uv[1], size[0], size[1], size[2], texWidth, texHeight);
        GeoQuad[] quads = new GeoQuad[polygons.length];
        for (int i = 0; i < polygons.length; i++) {
            GeoVertex[] vertices = new GeoVertex[4];
            for (int j = 0; j < 4; j++) {
                ModelPart.Vertex vertex = polygons[i].f_104359_[j];
                vertices[j] = new GeoVertex(new Vector3f(vertex.f_104371_).div(16), vertex.f_104372_, vertex.f_104373_);
            }
            quads[i] = new GeoQuad(vertices, polygons[i].f_104360_);
        }
        // Each cube's pivot and rotation are fixed at zero here. Any per-cube pivot, rotation,
        // mirror or per-face uv in the file is ignored, whereas GeckoLib's baking reads them.
        return new GeoCube(quads, Vec3.f_82478_, Vec3.f_82478_, new Vec3(size[0], size[1], size[2]));
    }

    private static float[] floats(JsonObject json, String name, int count) {
        float[] values = new float[count];
        JsonArray array = json.getAsJsonArray(name);
        for (int i = 0; array != null && i < count; i++) {
            values[i] = array.get(i).getAsFloat();
        }
        return values;
    }
}
