/* Stand-in for Minecraft's PoseStack (SRG names): a stack of pose and normal matrices. */
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    /** pushPose */
    public void m_85836_() {
        Pose last = poses.peek();
        poses.push(new Pose(new Matrix4f(last.pose), new Matrix3f(last.normal)));
    }

    /** popPose */
    public void m_85849_() {
        poses.pop();
    }

    /** last */
    public Pose m_85850_() {
        return poses.peek();
    }

    /** translate */
    public void m_252880_(float x, float y, float z) {
        poses.peek().pose.translate(x, y, z);
    }

    /** mulPose */
    public void m_252781_(Quaternionf rotation) {
        poses.peek().pose.rotate(rotation);
        poses.peek().normal.rotate(rotation);
    }

    /** scale */
    public void m_85841_(float x, float y, float z) {
        poses.peek().pose.scale(x, y, z);
        // Only plain reciprocals are used here; Minecraft also rescales them by an inverse cube
        // root and leaves the normal matrix alone for a uniform positive scale.
        poses.peek().normal.scale(1 / x, 1 / y, 1 / z);
    }

    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        /** pose */
        public Matrix4f m_252922_() {
            return pose;
        }

        /** normal */
        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
