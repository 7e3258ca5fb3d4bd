/* Stand-in for GeckoLib 4's RenderUtils: the bone transform on a PoseStack, and flat cube normals. */
package software.bernie.geckolib.util;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;

public final class RenderUtils {
    private RenderUtils() {
    }

    /** Moves the pose to the bone's position, then turns and scales it about the bone's pivot. */
    public static void prepMatrixForBone(PoseStack poseStack, GeoBone bone) {
        float pivotX = bone.getPivotX() / 16f;
        float pivotY = bone.getPivotY() / 16f;
        float pivotZ = bone.getPivotZ() / 16f;
        poseStack.m_252880_(pivotX - bone.getPosX() / 16f, pivotY + bone.getPosY() / 16f, pivotZ + bone.getPosZ() / 16f);
        poseStack.m_252781_(new Quaternionf().rotationZYX(bone.getRotZ(), bone.getRotY(), bone.getRotX()));
        poseStack.m_85841_(bone.getScaleX(), bone.getScaleY(), bone.getScaleZ());
        poseStack.m_252880_(-pivotX, -pivotY, -pivotZ);
    }

    /** A flat cube is seen from both sides: its normals point along the positive axes. */
    public static void fixInvertedFlatCube(GeoCube cube, Vector3f normal) {
        if (cube.size().f_82479_ == 0 || cube.size().f_82480_ == 0 || cube.size().f_82481_ == 0) {
            normal.absolute();
        }
    }
}
