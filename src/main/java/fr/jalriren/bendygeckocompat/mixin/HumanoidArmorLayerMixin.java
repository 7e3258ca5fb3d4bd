/*
 * Brackets each armor-layer render in a CustomModelPartCompat context, so parts drawn during it
 * can be matched to the player. At the start of the layer's render it pushes the layer's parent
 * model and the entity. Each time Forge's getArmorModelHook returns, it records the model that
 * will draw that piece. When render returns, it pops the context, so calls run as push, one
 * setCurrentArmorModel per worn piece, then pop.
 */
package fr.jalriren.bendygeckocompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import fr.jalriren.bendygeckocompat.CustomModelPartCompat;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Mixin to HumanoidArmorLayer — opens the rendering context that {@link ModelPartMixin} bends
 * armor parts in: the player's model and entity for the whole layer, and each armor model
 * registered just before it is drawn.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {
    /**
     * Targets the layer's render method by its SRG name and full descriptor, so only that overload
     * is hooked.
     */
    @Inject(method = "m_6494_(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("HEAD"))
    private void bendy$pushContext(PoseStack poseStack, MultiBufferSource buffer, int light, LivingEntity entity,
                                   float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                   float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The cast through Object is needed because the mixin class is not a RenderLayer at
        // compile time; at run time this is the armor layer, whose m_117386_ gives the model the
        // layer is attached to.
        CustomModelPartCompat.pushContext(((RenderLayer<?, ?>) (Object) this).m_117386_(), entity);
    }

    // Forge's hook returns the model that is drawn for the piece
    @Inject(method = "getArmorModelHook", at = @At("RETURN"), remap = false)
    private void bendy$registerArmorModel(LivingEntity entity, ItemStack itemStack, EquipmentSlot slot,
                                          HumanoidModel<?> model, CallbackInfoReturnable<Model> cir) {
        // Runs once for each worn piece, after the hook has chosen the item's own model or the
        // default one, and just before that model draws. Remapping is off because the hook is
        // Forge's own method rather than a mapped Minecraft name.
        CustomModelPartCompat.setCurrentArmorModel(cir.getReturnValue());
    }

    /**
     * Fires when the same render call returns, closing the context opened at its head.
     */
    @Inject(method = "m_6494_(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V", at = @At("RETURN"))
    private void bendy$popContext(PoseStack poseStack, MultiBufferSource buffer, int light, LivingEntity entity,
                                  float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                                  float netHeadYaw, float headPitch, CallbackInfo ci) {
        CustomModelPartCompat.popContext();
    }
}
