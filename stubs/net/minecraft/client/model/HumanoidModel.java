/* Stand-in for Minecraft's HumanoidModel (SRG names): head, body, arms and legs, one box each. */
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ModelPartAccessor;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

/**
 * Unlike Minecraft's HumanoidModel, this stub has no hat part, and its render draws the six parts
 * with no young-entity scaling.
 */
public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_; // head
    public final ModelPart f_102810_; // body
    public final ModelPart f_102811_; // rightArm
    public final ModelPart f_102812_; // leftArm
    public final ModelPart f_102813_; // rightLeg
    public final ModelPart f_102814_; // leftLeg

    public HumanoidModel(ModelPart root) {
        f_102808_ = root.m_171324_("head");
        f_102810_ = root.m_171324_("body");
        f_102811_ = root.m_171324_("right_arm");
        f_102812_ = root.m_171324_("left_arm");
        f_102813_ = root.m_171324_("right_leg");
        f_102814_ = root.m_171324_("left_leg");
    }

    /** createMesh, baked: the vanilla humanoid layout, every box grown by inflate */
    public static ModelPart createMesh(float inflate) {
        Map<String, ModelPart> parts = new LinkedHashMap<>();
        parts.put("head", part(0, 0, -4, -8, -4, 8, 8, 8, inflate, 0, 0));
        parts.put("body", part(16, 16, -4, 0, -2, 8, 12, 4, inflate, 0, 0));
        parts.put("right_arm", part(40, 16, -3, -2, -2, 4, 12, 4, inflate, -5, 2));
        parts.put("left_arm", part(40, 16, -1, -2, -2, 4, 12, 4, inflate, 5, 2));
        parts.put("right_leg", part(0, 16, -2, 0, -2, 4, 12, 4, inflate, -1.9F, 12));
        parts.put("left_leg", part(0, 16, -2, 0, -2, 4, 12, 4, inflate, 1.9F, 12));
        return new ModelPart(List.of(), parts);
    }

    private static ModelPart part(int u, int v, float x, float y, float z, float w, float h, float d, float inflate,
                                  float pivotX, float pivotY) {
        ModelPart part = new ModelPart(List.of(new ModelPart.Cube(u, v, x, y, z, w, h, d, inflate, 64, 32)), Map.of());
        part.f_104200_ = pivotX;
        part.f_104201_ = pivotY;
        return part;
    }

    private ModelPart[] parts() {
        return new ModelPart[]{f_102808_, f_102810_, f_102811_, f_102812_, f_102813_, f_102814_};
    }

    /** copyPropertiesTo: the pose, and (what an animation mod adds here) the limbs' bends, carried over */
    public void m_102872_(HumanoidModel<T> other) {
        // Minecraft's version also copies the attack, riding, young, crouching and arm-pose state
        // and the hat; this stub carries over only the six parts' poses and bends.
        ModelPart[] from = parts();
        ModelPart[] to = other.parts();
        for (int i = 0; i < from.length; i++) {
            to[i].m_104315_(from[i]);
            ModelPart source = from[i];
            ModelPartAccessor.optionalGetCuboid(to[i], 0).ifPresent(cube ->
                    ModelPartAccessor.optionalGetCuboid(source, 0).ifPresent(cube::copyStateFrom));
        }
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                        float red, float green, float blue, float alpha) {
        for (ModelPart part : parts()) {
            part.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
    }
}
