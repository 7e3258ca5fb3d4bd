/*
 * Declares the hook a cube exposes so renderPartRecursive can draw it bent, given the root pose
 * and normal matrices, the part's accumulated matrix, limb, bend, vertex sink, light and color.
 */
package fr.jalriren.bendygeckocompat;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IPosWithOrigin;

import java.util.function.Consumer;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public interface IBendableCuboidRenderer {
    /**
     * Rend un cuboid de maniere deformee.
     */
    void bendy$renderBent(Matrix4f topPose, Matrix3f topNormal, Matrix4f relMatrix, GeckoLibCompat.LimbType limb, BendableCuboid bendable, Consumer<IPosWithOrigin> transform, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a);
}
