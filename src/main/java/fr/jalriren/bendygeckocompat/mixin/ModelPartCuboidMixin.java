/*
 * Adds bent rendering to each model cube. bendy$renderBent takes the cube's four-vertex polygons,
 * moves their corners with childRelMatrix and sends each one to
 * CustomModelPartCompat.renderBentQuad. A polygon that is flat in Y is sent whole; any other
 * polygon is cut into slices from getSliceIntervals. Each slice carries its own interpolated
 * corners and texture values, so renderBentQuad can treat it as an independent quad.
 */
package fr.jalriren.bendygeckocompat.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jalriren.bendygeckocompat.CustomModelPartCompat;
import fr.jalriren.bendygeckocompat.GeckoLibCompat;
import fr.jalriren.bendygeckocompat.IBendableCuboidRenderer;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IPosWithOrigin;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/**
 * Mixin to {@code ModelPart.Cube}.
 *
 * <p>Implements {@link IBendableCuboidRenderer} to provide bent rendering
 * directly on each cube. Quads with height variation are split into slices
 * along their vertical edge, with positions and UVs linearly interpolated,
 * and each slice is rendered through {@link CustomModelPartCompat#renderBentQuad}.</p>
 */
@Mixin(ModelPart.Cube.class)
public abstract class ModelPartCuboidMixin implements IBendableCuboidRenderer {

    /**
     * Read fresh on each call; entries that are null or do not have four vertices are skipped
     * below.
     */
    @Shadow @Final private ModelPart.Polygon[] f_104341_; // polygons array

    /**
     * Renders this cube as bent by splitting each quad into slices and
     * rendering each slice with the given bendable and transform callback.
     */
    @Override
    public void bendy$renderBent(
            Matrix4f topPose,
            Matrix3f topNormal,
            Matrix4f childRelMatrix,
            GeckoLibCompat.LimbType limb,
            BendableCuboid bendable,
            Consumer<IPosWithOrigin> transform,
            VertexConsumer buffer,
            int light, int overlay,
            float red, float green, float blue, float alpha) {

        // Vertices are transformed by the child-relative matrix
        ModelPart.Polygon[] quads = f_104341_;
        // With a null or empty polygon array, nothing is drawn and the transform callback is never
        // invoked.
        if (quads == null || quads.length == 0) return;

        for (ModelPart.Polygon quad : quads) {
            // Only four-vertex polygons fit the two-edge interpolation below; anything else is
            // skipped, not drawn statically.
            if (quad == null || quad.f_104359_ == null || quad.f_104359_.length != 4) continue;

            ModelPart.Vertex v0 = quad.f_104359_[0];
            ModelPart.Vertex v1 = quad.f_104359_[1];
            ModelPart.Vertex v2 = quad.f_104359_[2];
            ModelPart.Vertex v3 = quad.f_104359_[3];

            // Corners are moved into child-relative space with w = 1 so that translation applies;
            // heights are compared after this transform, not in model space.
            Vector4f p0 = childRelMatrix.transform(new Vector4f(v0.f_104371_.x(), v0.f_104371_.y(), v0.f_104371_.z(), 1.0f));
            Vector4f p1 = childRelMatrix.transform(new Vector4f(v1.f_104371_.x(), v1.f_104371_.y(), v1.f_104371_.z(), 1.0f));
            Vector4f p2 = childRelMatrix.transform(new Vector4f(v2.f_104371_.x(), v2.f_104371_.y(), v2.f_104371_.z(), 1.0f));
            Vector4f p3 = childRelMatrix.transform(new Vector4f(v3.f_104371_.x(), v3.f_104371_.y(), v3.f_104371_.z(), 1.0f));

            // The height spans along the two edges leaving v0 decide the path. Example: p0.y 0,
            // p1.y 0 and p3.y 0.75 give spans 0.75 and 0, so the face is sliced along v0-v3.
            float dY0_3 = Math.abs(p3.y - p0.y);
            float dY0_1 = Math.abs(p1.y - p0.y);

            // Quads without height variation are rendered directly without slicing.
            if (dY0_3 < 0.001f && dY0_1 < 0.001f) {
                // When both spans are under 0.001, the face is flat in Y and is sent as a single
                // quad with the original per-vertex values.
                Vector3f rP0 = new Vector3f(p0.x, p0.y, p0.z);
                Vector3f rP1 = new Vector3f(p1.x, p1.y, p1.z);
                Vector3f rP2 = new Vector3f(p2.x, p2.y, p2.z);
                Vector3f rP3 = new Vector3f(p3.x, p3.y, p3.z);

                // Slices use the same call below; f_104360_ always comes from the whole polygon
                // and is never recomputed for a slice.
                CustomModelPartCompat.renderBentQuad(
                        rP0, v0.f_104372_, v0.f_104373_,
                        rP1, v1.f_104372_, v1.f_104373_,
                        rP2, v2.f_104372_, v2.f_104373_,
                        rP3, v3.f_104372_, v3.f_104373_,
                        limb,
                        bendable,
                        transform, childRelMatrix, quad.f_104360_, topPose, topNormal,
                        buffer, light, overlay, red, green, blue, alpha
                );
            } else {
                // Check whether the v0-v3 edge or the v0-v1 edge is the vertical one
                boolean v0v3Vertical = dY0_3 >= dY0_1;

                // Y range along the vertical edge
                float py0 = p0.y;
                // This is the far end of the vertical edge; the range from py0 to py1 may run up
                // or down, depending on vertex order.
                float py1 = v0v3Vertical ? p3.y : p1.y;

                // Split the range into slice intervals
                List<float[]> intervals = CustomModelPartCompat.getSliceIntervals(py0, py1, limb);

                // Each interval's two entries are interpolation factors along the vertical edge,
                // and the slice spans from tTop to tBot.
                for (float[] interval : intervals) {
                    float tTop = interval[0];
                    float tBot = interval[1];

                    Vector3f rP0, rP1, rP2, rP3;
                    float u0, u1, u2, u3;
                    float vv0, vv1, vv2, vv3;

                    // With tTop 0 and tBot 1, both branches return exactly p0, p1, p2 and p3, so
                    // slices keep the original corner order and winding.
                    if (v0v3Vertical) {
                        // Interpolate along v0-v3 and v1-v2
                        rP0 = CustomModelPartCompat.lerpVec(p0, p3, tTop);
                        // f_104372_ and f_104373_ are interpolated with the same factor as the
                        // position, so the texture stays aligned with each slice.
                        u0 = CustomModelPartCompat.lerp(v0.f_104372_, v3.f_104372_, tTop);
                        vv0 = CustomModelPartCompat.lerp(v0.f_104373_, v3.f_104373_, tTop);

                        rP1 = CustomModelPartCompat.lerpVec(p1, p2, tTop);
                        u1 = CustomModelPartCompat.lerp(v1.f_104372_, v2.f_104372_, tTop);
                        vv1 = CustomModelPartCompat.lerp(v1.f_104373_, v2.f_104373_, tTop);

                        // The second side of the slice runs along the opposite edge, v1-v2, at the
                        // same factors, so each cut joins matching points of the two edges.
                        rP2 = CustomModelPartCompat.lerpVec(p1, p2, tBot);
                        u2 = CustomModelPartCompat.lerp(v1.f_104372_, v2.f_104372_, tBot);
                        vv2 = CustomModelPartCompat.lerp(v1.f_104373_, v2.f_104373_, tBot);

                        rP3 = CustomModelPartCompat.lerpVec(p0, p3, tBot);
                        u3 = CustomModelPartCompat.lerp(v0.f_104372_, v3.f_104372_, tBot);
                        vv3 = CustomModelPartCompat.lerp(v0.f_104373_, v3.f_104373_, tBot);
                    } else {
                        // Interpolate along v0-v1 and v3-v2
                        rP0 = CustomModelPartCompat.lerpVec(p0, p1, tTop);
                        // Here v0-v1 is the vertical edge, so v0 and v1 take the tTop and tBot
                        // points, and v3 and v2 take the matching points on the opposite edge.
                        u0 = CustomModelPartCompat.lerp(v0.f_104372_, v1.f_104372_, tTop);
                        vv0 = CustomModelPartCompat.lerp(v0.f_104373_, v1.f_104373_, tTop);

                        rP1 = CustomModelPartCompat.lerpVec(p0, p1, tBot);
                        u1 = CustomModelPartCompat.lerp(v0.f_104372_, v1.f_104372_, tBot);
                        vv1 = CustomModelPartCompat.lerp(v0.f_104373_, v1.f_104373_, tBot);

                        rP2 = CustomModelPartCompat.lerpVec(p3, p2, tBot);
                        u2 = CustomModelPartCompat.lerp(v3.f_104372_, v2.f_104372_, tBot);
                        vv2 = CustomModelPartCompat.lerp(v3.f_104373_, v2.f_104373_, tBot);

                        rP3 = CustomModelPartCompat.lerpVec(p3, p2, tTop);
                        u3 = CustomModelPartCompat.lerp(v3.f_104372_, v2.f_104372_, tTop);
                        vv3 = CustomModelPartCompat.lerp(v3.f_104373_, v2.f_104373_, tTop);
                    }

                    // Render each quad slice as its own independent quad
                    CustomModelPartCompat.renderBentQuad(
                            rP0, u0, vv0,
                            rP1, u1, vv1,
                            rP2, u2, vv2,
                            rP3, u3, vv3,
                            limb,
                            bendable,
                            transform, childRelMatrix, quad.f_104360_, topPose, topNormal,
                            buffer, light, overlay, red, green, blue, alpha
                    );
                }
            }
        }
    }
}
