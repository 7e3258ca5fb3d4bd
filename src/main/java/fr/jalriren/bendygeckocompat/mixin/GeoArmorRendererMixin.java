/*
 * Hooks GeckoLib's armor renderer so armor follows the bends of the player's base model. Once base
 * transformations are applied, the torso bend is passed on to the armor bones. Around each
 * top-level upper-body bone, waist rotation is applied on entry with true and again on return with
 * false. Top-level boot bones skip GeckoLib's recursion and go through renderBootRecursively,
 * which adds limb offsets and a knee rotation before drawing cubes, layers and children. The
 * renderCubesOfBone override sends bent non-boot limbs to GeckoLibCompat.renderBendableBoneCubes
 * and draws everything else cube by cube with a pixel offset.
 */
package fr.jalriren.bendygeckocompat.mixin;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import fr.jalriren.bendygeckocompat.GeckoLibCompat;

import io.github.kosmx.bendylib.impl.BendableCuboid;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.Item;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoArmorRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.util.RenderUtils;

/**
 * Remapping is off, so the method names in the injections below are matched exactly as written.
 */
@Mixin(value = GeoArmorRenderer.class, remap = false)
public abstract class GeoArmorRendererMixin<T extends GeoAnimatable> implements GeoRenderer<T> {
    @Shadow protected HumanoidModel<?> baseModel;

    /**
     * Runs at RETURN, so the torso bend acts after everything the original method did, and the
     * debug dump sees the result.
     */
    @Inject(method = "applyBaseTransformations", at = @At("RETURN"))
    private void applyBendyBaseTransformations(HumanoidModel<?> baseModel, CallbackInfo ci) {
        GeckoLibCompat.applyTorsoBendToArmor((GeoArmorRenderer<?>) (Object) this, baseModel);

        if (GeckoLibCompat.DEBUG) {
            GeckoLibCompat.debugLogArmorState((GeoArmorRenderer<?>) (Object) this, baseModel);
        }
    }

    /**
     * Runs before GeckoLib's own recursion for every bone; only the two top-level cases below
     * change anything, and other bones pass through untouched.
     */
    @Inject(method = "renderRecursively", at = @At("HEAD"), cancellable = true)
    private void bendyPreRenderRecursively(PoseStack poseStack, Item animatable, GeoBone bone,
                                            RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                            boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                            float red, float green, float blue, float alpha, CallbackInfo ci) {
        // For top-level upper-body bones, apply waist rotation to the pose stack so
        // the bone and its children follow the base model
        if (GeckoLibCompat.isTopLevelUpperBodyLimb((GeoArmorRenderer<?>) (Object) this, bone)) {
            // Passing true here and false from the RETURN handler brackets the bone, so the
            // rotation reaches the bone and the children rendered inside the original call.
            GeckoLibCompat.applyWaistRotation((GeoArmorRenderer<?>) (Object) this, baseModel, poseStack, true);
        }

        // Boot bones: replaced by a custom recursive render
        if (GeckoLibCompat.isTopLevelBootLimb((GeoArmorRenderer<?>) (Object) this, bone)) {
            // Cancelling stops the original recursion for this bone, so the boot subtree is drawn
            // once, by renderBootRecursively, with the same arguments.
            ci.cancel();
            renderBootRecursively(poseStack, animatable, bone, renderType, bufferSource,
                    buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
        }
    }

    @Inject(method = "renderRecursively", at = @At("RETURN"))
    private void bendyPostRenderRecursively(PoseStack poseStack, Item animatable, GeoBone bone,
                                             RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                             boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                             float red, float green, float blue, float alpha, CallbackInfo ci) {
        // The matching false call runs after the bone and its children have been drawn.
        if (GeckoLibCompat.isTopLevelUpperBodyLimb((GeoArmorRenderer<?>) (Object) this, bone)) {
            GeckoLibCompat.applyWaistRotation((GeoArmorRenderer<?>) (Object) this, baseModel, poseStack, false);
        }
    }

    /**
     * Custom recursive rendering for top-level boot bones: applies the limb's
     * dynamic offsets and the knee bend rotation, then renders the bone's cubes,
     * render layers and child bones.
     */
    private void renderBootRecursively(PoseStack poseStack, Item animatable, GeoBone bone,
                                        RenderType renderType, MultiBufferSource bufferSource,
                                        VertexConsumer buffer, boolean isReRender, float partialTick,
                                        int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        poseStack.m_85836_();

        // Standard GeckoLib bone transform (base position + animation rotation + scale)
        RenderUtils.prepMatrixForBone(poseStack, bone);

        // limb can be null when the bone maps to no limb; offsets then fall back to ZERO_OFFSETS,
        // and the knee step below still needs a non-null bendable.
        GeckoLibCompat.LimbType limb = GeckoLibCompat.getLimbType((GeoArmorRenderer<?>) (Object) this, bone);
        ModelPart part = GeckoLibCompat.getModelPartForLimb(baseModel, limb);
        BendableCuboid bendable = GeckoLibCompat.getBendable(part);

        // Lateral/forward limb offset
        GeckoLibCompat.DynamicLimbOffsets offsets = limb != null
                ? GeckoLibCompat.getDynamicOffsets((GeoArmorRenderer<?>) (Object) this, bone, limb)
                : GeckoLibCompat.ZERO_OFFSETS;
        // Offsets are in pixels and are divided by 16, with forward negated on Z. Example:
        // RIGHT_LEG with lateral 2 and forward 1 gives (-0.125, 0, -0.0625).
        if (offsets.lateralOffset != 0 || offsets.forwardOffset != 0) {
            float latDir = (limb == GeckoLibCompat.LimbType.RIGHT_LEG) ? -1.0f : 1.0f;

            poseStack.m_252880_(
                    latDir * offsets.lateralOffset / 16.0f,
                    0,
                    -offsets.forwardOffset / 16.0f
            );
        }

        // Apply bend rotation at static knee position
        if (bendable != null && (bendable.getBend() != 0 || bendable.getBendAxis() != 0)) {
            // Static knee pivot within the pose stack, in block units
            float staticPivotY = 0.375f;
            // The knee pivot is mirrored by side: x is 1.9/16 = 0.11875 for RIGHT_LEG and -0.11875
            // otherwise, at y 0.375.
            float staticPivotX = (limb == GeckoLibCompat.LimbType.RIGHT_LEG) ? 1.9f / 16.0f : -1.9f / 16.0f;
            float staticPivotZ = 0;

            float bendAngle = bendable.getBend();
            // The bend axis lies in the XZ plane at angle -getBendAxis(). For example, axis 0
            // gives (1, 0, 0), so a bend of 0.5 rotates by -0.5 rad about X.
            float axisf = -bendable.getBendAxis();
            Vector3f axis = new Vector3f((float) Math.cos(axisf), 0, (float) Math.sin(axisf));
            Quaternionf qKnee = new Quaternionf().rotateAxis(-bendAngle, axis);

            // Applying the pivot, then the rotation, then the negated pivot makes the knee turn
            // about the pivot point rather than the bone origin; swapping the order would move the
            // rotation centre.
            poseStack.m_252880_(staticPivotX, staticPivotY, staticPivotZ);
            poseStack.m_252781_(qKnee);
            poseStack.m_252880_(-staticPivotX, -staticPivotY, -staticPivotZ);
        }

        // Render bone's own cubes
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);

        // Render layers (emissive, glow, etc.)
        if (!isReRender) {
            // Layers receive getAnimatable() rather than the animatable parameter, and they see
            // the offset and knee rotation already applied.
            applyRenderLayersForBone(poseStack, getAnimatable(), bone, renderType,
                    bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }

        // Generic child bone rendering
        renderChildBones(poseStack, (T) (Object) animatable, bone,
                renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);

        poseStack.m_85849_();
    }

    /**
     * Hidden bones draw nothing. A non-boot limb with an active bend is handed whole to
     * renderBendableBoneCubes. All other bones draw each cube through renderCube, shifted by the
     * limb offset unless the bone is a boot.
     */
    @Override
    public void renderCubesOfBone(PoseStack poseStack, GeoBone bone, VertexConsumer buffer,
                                   int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        if (bone.isHidden()) return;

        GeckoLibCompat.LimbType limb = GeckoLibCompat.getLimbType((GeoArmorRenderer<?>) (Object) this, bone);
        // isBoot covers any boot bone, not just top-level ones, so boot children also skip the
        // bent path and the per-cube offset.
        boolean isBoot = GeckoLibCompat.isBootLimb((GeoArmorRenderer<?>) (Object) this, bone);

        // Non-boot limbs are rendered bent when their bendable has an active bend
        if (limb != null && !isBoot) {
            ModelPart part = GeckoLibCompat.getModelPartForLimb(baseModel, limb);
            BendableCuboid bendable = GeckoLibCompat.getBendable(part);

            // A bend counts as active if either value is non-zero; for example, bend 0 with axis
            // 0.3 still takes the bent path.
            if (bendable != null && (bendable.getBend() != 0 || bendable.getBendAxis() != 0)) {
                GeckoLibCompat.renderBendableBoneCubes((GeoArmorRenderer<?>) (Object) this, poseStack, bone, limb, bendable, buffer, packedLight, packedOverlay, red, green, blue, alpha);
                // Returning here keeps the static loop below from drawing the same cubes a second
                // time.
                return;
            }

            // Reached when a limb bone has no bendable or a zero bend; the bone then falls through
            // to static rendering.
            if (GeckoLibCompat.DEBUG && GeckoLibCompat.isLoggingActive()) {
                GeckoLibCompat.log("[BendyDebug] Bone '" + bone.getName() + "' matched limb " + limb + " but bendable is "
                        + (bendable == null ? "null" : "bend=" + bendable.getBend()));
            }
        } else if (GeckoLibCompat.DEBUG && GeckoLibCompat.isLoggingActive() && !bone.getCubes().isEmpty()) {
            GeckoLibCompat.log("[BendyDebug] Bone '" + bone.getName() + "' (cubes=" + bone.getCubes().size()
                    + ", limb=" + limb + ", isBoot=" + isBoot + ") rendering with standard renderCube");
        }

        // Compute the limb's dynamic offsets
        GeckoLibCompat.DynamicLimbOffsets offsets = limb != null
                ? GeckoLibCompat.getDynamicOffsets((GeoArmorRenderer<?>) (Object) this, bone, limb)
                : GeckoLibCompat.ZERO_OFFSETS;
        boolean hasOffset = offsets.lateralOffset != 0 || offsets.forwardOffset != 0;
        // latDir is -1 for both right limbs, which mirrors the lateral shift; left limbs and a
        // null limb use +1, though a null limb has zero offsets anyway.
        float latDir = (limb == GeckoLibCompat.LimbType.RIGHT_ARM
                || limb == GeckoLibCompat.LimbType.RIGHT_LEG) ? -1.0f : 1.0f;

        // Render static cubes with limb-specific offsets
        for (GeoCube cube : bone.getCubes()) {
            poseStack.m_85836_();

            // Lateral/forward offset for all limbs except boots
            if (hasOffset && !isBoot) {
                // Top-level boot bones already received this shift in renderBootRecursively, so
                // boots skip it. Example: LEFT_ARM with lateral 1 gives x +0.0625.
                poseStack.m_252880_(latDir * offsets.lateralOffset / 16.0f, 0, -offsets.forwardOffset / 16.0f);
            }

            renderCube(poseStack, cube, buffer, packedLight, packedOverlay, red, green, blue, alpha);
            poseStack.m_85849_();
        }
    }
}
