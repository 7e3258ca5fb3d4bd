/* Stand-in for GeckoLib 4's GeoRenderer: renders a baked bone tree, bone by bone, cube by cube. */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtils;

public interface GeoRenderer<T extends GeoAnimatable> {
    GeoModel<T> getGeoModel();

    T getAnimatable();

    /**
     * This method is abstract here. GeckoLib gives a default that pushes a pose, prepares it for
     * the bone, and draws cubes, layers and children before popping.
     */
    void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                           float red, float green, float blue, float alpha);

    default void renderChildBones(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        // GeckoLib tests isHidingChildren here, so a hidden bone's children still draw there; this
        // stub skips them.
        if (bone.isHidden()) return;
        for (GeoBone child : bone.getChildBones()) {
            renderRecursively(poseStack, animatable, child, renderType, bufferSource, buffer, isReRender, partialTick,
                    packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    default void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer, int packedLight, int packedOverlay,
                                   float red, float green, float blue, float alpha) {
        if (bone.isHidden()) return;
        for (GeoCube cube : bone.getCubes()) {
            poseStack.m_85836_();
            renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            poseStack.m_85849_();
        }
    }

    default void renderCube(PoseStack poseStack, GeoCube cube, VertexConsumer buffer, int packedLight, int packedOverlay,
                            float red, float green, float blue, float alpha) {
        // GeckoLib first rotates the pose about the cube's pivot; this stub uses the pose
        // unchanged.
        Matrix4f pose = poseStack.m_85850_().m_252922_();
        Matrix3f normals = poseStack.m_85850_().m_252943_();
        for (GeoQuad quad : cube.quads()) {
            Vector3f normal = normals.transform(new Vector3f(quad.normal()));
            RenderUtils.fixInvertedFlatCube(cube, normal);
            for (GeoVertex vertex : quad.vertices()) {
                Vector4f p = pose.transform(new Vector4f(vertex.position(), 1.0F));
                buffer.m_5954_(p.x, p.y, p.z, red, green, blue, alpha, vertex.texU(), vertex.texV(), packedOverlay, packedLight,
                        normal.x, normal.y, normal.z);
            }
        }
    }

    /** Render layers (glowing parts and the like): none in this stand-in. */
    default void applyRenderLayersForBone(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType,
                                          MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                          int packedLight, int packedOverlay) {
    }
}
