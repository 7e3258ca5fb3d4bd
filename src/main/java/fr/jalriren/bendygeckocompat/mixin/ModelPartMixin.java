package fr.jalriren.bendygeckocompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jalriren.bendygeckocompat.CustomModelPartCompat;
import fr.jalriren.bendygeckocompat.GeckoLibCompat;

import io.github.kosmx.bendylib.impl.BendableCuboid;

import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to ModelPart — intercepts render() to apply bending
 * when rendering limb model parts within the current rendering context.
 *
 * <p>Uses {@link CustomModelPartCompat} to handle the bent rendering.</p>
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin {

    /**
     * The full descriptor restricts the hook to the overload taking a PoseStack, a VertexConsumer,
     * two ints and four floats.
     */
    @Inject(method = "m_104306_(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;IIFFFF)V",
            at = @At("HEAD"), cancellable = true)
    private void bendy$onModelPartRender(
            PoseStack matrices, VertexConsumer vertices, int light, int overlay,
            float red, float green, float blue, float alpha,
            CallbackInfo ci) {

        CustomModelPartCompat.RenderingContext ctx = CustomModelPartCompat.getCurrentContext();
        // Outside a rendering context, or when nothing in it is bent, the vanilla render runs
        // untouched.
        if (ctx == null || !ctx.hasAnyBend) {
            return; // Not within our render context — render static
        }

        ModelPart self = (ModelPart)(Object) this;

        // Check if this is a limb model part
        GeckoLibCompat.LimbType limb = ctx.getLimbType(self);
        if (limb == null) {
            return; // Not a limb — render static
        }

        BendableCuboid bendable = ctx.getBendableForLimb(limb);
        // Zero bend with zero axis counts as straight, the same test the armor renderer uses.
        if (bendable == null || (bendable.getBend() == 0 && bendable.getBendAxis() == 0)) {
            return; // No bend — render static
        }

        // Render the bent part ourselves and skip the vanilla render.
        CustomModelPartCompat.renderBendableModelPart(
                self, matrices, vertices, light, overlay, red, green, blue, alpha,
                limb, bendable);
        // Cancelled only after the bent render, so vanilla does not draw the part a second time
        // unbent.
        ci.cancel();
    }
}
