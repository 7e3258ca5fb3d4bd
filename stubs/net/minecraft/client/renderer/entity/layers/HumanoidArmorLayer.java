/*
 * Stand-in for Minecraft's HumanoidArmorLayer as Forge patches it: each worn armor piece gets the
 * parent model's pose copied into the default inner/outer model, then the model Forge's
 * getArmorModelHook picks (the one the item supplies, else the default) is drawn.
 */
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public class HumanoidArmorLayer<T extends LivingEntity, M extends HumanoidModel<T>, A extends HumanoidModel<T>> extends RenderLayer<T, M> {
    private static final int NO_OVERLAY = 655360;
    private final A innerModel;
    private final A outerModel;

    public HumanoidArmorLayer(RenderLayerParent<T, M> renderer, A innerModel, A outerModel) {
        super(renderer);
        this.innerModel = innerModel;
        this.outerModel = outerModel;
    }

    @Override
    public void m_6494_(PoseStack poseStack, MultiBufferSource buffer, int light, T entity, float limbSwing,
                        float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        m_117118_(poseStack, buffer, entity, EquipmentSlot.CHEST, light, m_117078_(EquipmentSlot.CHEST));
        m_117118_(poseStack, buffer, entity, EquipmentSlot.LEGS, light, m_117078_(EquipmentSlot.LEGS));
        m_117118_(poseStack, buffer, entity, EquipmentSlot.FEET, light, m_117078_(EquipmentSlot.FEET));
        m_117118_(poseStack, buffer, entity, EquipmentSlot.HEAD, light, m_117078_(EquipmentSlot.HEAD));
    }

    /** renderArmorPiece */
    private void m_117118_(PoseStack poseStack, MultiBufferSource buffer, T entity, EquipmentSlot slot, int light, A model) {
        ItemStack stack = entity.m_6844_(slot);
        if (stack.m_41720_() instanceof ArmorItem armorItem && armorItem.m_40402_() == slot) {
            m_117386_().m_102872_(model);
            m_117125_(model, slot);
            Model armorModel = getArmorModelHook(entity, stack, slot, model);
            // textures are not drawn here, so every piece shares one buffer
            armorModel.m_7695_(poseStack, buffer.m_6299_(null), light, NO_OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }

    /** getArmorModel */
    private A m_117078_(EquipmentSlot slot) {
        return slot == EquipmentSlot.LEGS ? innerModel : outerModel;
    }

    /** setPartVisibility */
    protected void m_117125_(A model, EquipmentSlot slot) {
        model.f_102808_.f_104207_ = slot == EquipmentSlot.HEAD;
        model.f_102810_.f_104207_ = slot == EquipmentSlot.CHEST || slot == EquipmentSlot.LEGS;
        model.f_102811_.f_104207_ = slot == EquipmentSlot.CHEST;
        model.f_102812_.f_104207_ = slot == EquipmentSlot.CHEST;
        model.f_102813_.f_104207_ = slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
        model.f_102814_.f_104207_ = slot == EquipmentSlot.LEGS || slot == EquipmentSlot.FEET;
    }

    /** Forge: the armor model the worn item supplies, else the default one */
    protected Model getArmorModelHook(T entity, ItemStack itemStack, EquipmentSlot slot, A model) {
        return ((ArmorItem) itemStack.m_41720_()).getGenericArmorModel(entity, itemStack, slot, model);
    }
}
