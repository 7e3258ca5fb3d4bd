/*
 * Renders GeckoLib armor bones so they bend along with bendylib's bendable cuboids on a humanoid
 * base model, and keeps GeckoLib limb pivots aligned with that model. For each bone,
 * renderBendableBoneCubes finds the topmost limb bone and computes per-limb pixel offsets from the
 * limb's vertex extents. It then flattens the bone's ancestor chain into one matrix and slices
 * each quad along its height. Every slice corner passes through the bendable's transform, or
 * through transformBodyVertex for the body, before it is written to the VertexConsumer. Static
 * state is shared across calls: the top bone of each limb stores its pose and normal matrices for
 * its descendant bones, and weak-keyed caches hold normalized bone names, bend transforms and limb
 * offsets. Debug dumps are gated by the bendygeckocompat.debug property and limited to short time
 * windows.
 */
package fr.jalriren.bendygeckocompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IPosWithOrigin;
import io.github.kosmx.bendylib.impl.RememberingPos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.slf4j.Logger;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/**
 * GeckoLib-side implementation of bendylib bendable cuboid compatibility.
 *
 * Operates on GeckoLib's baked bone, cube and quad geometry instead of Minecraft's
 * {@link ModelPart} tree.
 */
public class GeckoLibCompat {

    /**
     * Lightweight internal logging helper.
     *
     * Debug logging is disabled by default. Enable it only while diagnosing issues with:
     * -Dbendygeckocompat.debug=true
     */
    public static boolean DEBUG = Boolean.getBoolean("bendygeckocompat.debug");
    /**
     * Stays null until init is called; log silently drops every message before that.
     */
    private static Logger LOGGER = null;
    /**
     * Time in milliseconds of the last debug window opened by shouldTriggerLog; starting at 0
     * makes the first call open a window.
     */
    private static long lastDebugLogTime = 0;
    /**
     * End of the current debug window in milliseconds; isLoggingActive compares the clock against
     * it.
     */
    private static long loggingActiveUntil = 0;

    // Pose and normal matrices captured at each limb's top bone
    private static final Map<LimbType, Matrix4f> TOP_LIMB_POSE_MATRICES = new java.util.EnumMap<>(LimbType.class);
    /**
     * Entries are overwritten each time a top bone renders and are never removed, so a limb whose
     * top bone has not rendered yet in this pass still yields the matrices from an earlier render.
     */
    private static final Map<LimbType, Matrix3f> TOP_LIMB_NORMAL_MATRICES = new java.util.EnumMap<>(LimbType.class);

    /**
     * Stores copies rather than the passed matrices, so later changes to the caller's pose or to
     * topPose do not alter what descendant bones read.
     */
    public static void saveTopLimbMatrices(LimbType limb, Matrix4f pose, Matrix3f normal) {
        TOP_LIMB_POSE_MATRICES.put(limb, new Matrix4f(pose));
        TOP_LIMB_NORMAL_MATRICES.put(limb, new Matrix3f(normal));
    }

    /**
     * Returns the stored matrix itself, not a copy, or fallback when nothing has been saved for
     * this limb; callers must not modify the result or they change what other bones of the limb
     * render with.
     */
    public static Matrix4f getTopLimbPoseMatrix(LimbType limb, Matrix4f fallback) {
        Matrix4f m = TOP_LIMB_POSE_MATRICES.get(limb);
        return m != null ? m : fallback;
    }

    /**
     * Same lookup as getTopLimbPoseMatrix, but for the normal matrix, with the same fallback and
     * sharing rules.
     */
    public static Matrix3f getTopLimbNormalMatrix(LimbType limb, Matrix3f fallback) {
        Matrix3f m = TOP_LIMB_NORMAL_MATRICES.get(limb);
        return m != null ? m : fallback;
    }

    /**
     * Find the topmost parent bone of a bone that is actively rendered and corresponds to a major
     * limb (arms, legs, body, or boots). This helps identify the limb boundary dynamically.
     */
    public static GeoBone getTopLimbBone(GeoArmorRenderer<?> renderer, GeoBone bone) {
        if (renderer == null || bone == null) return null;

        // Find the bone matching a major limb in the ancestor chain.
        GeoBone match = null;
        // Walks from the bone up through its ancestors. A bone exposed by the renderer wins as
        // soon as it is reached, even above a closer name match; otherwise the nearest name match
        // is returned, or null when neither exists. Example: a bone named 'RightArm_Pad' under the
        // renderer's right arm bone matches by name first, but the walk continues and returns the
        // renderer's bone.
        GeoBone current = bone;
        while (current != null) {
            // First, try to match the specific limb bones exposed by GeoArmorRenderer
            if (isSpecificLimbBone(renderer, current)) {
                return current;
            }
            // Check general name-based safety matching
            if (match == null && isMatchingLimbName(current)) {
                // Only the first, closest name match is kept; farther ancestors never replace it.
                match = current;
            }
            current = current.getParent();
        }
        return match;
    }

    /**
     * Identity comparison against the bones the renderer exposes; the head bone is not in this
     * list, so a head bone gets a top limb bone only through a qualifying ancestor.
     */
    private static boolean isSpecificLimbBone(GeoArmorRenderer<?> renderer, GeoBone bone) {
        return bone == renderer.getRightArmBone()
                || bone == renderer.getLeftArmBone()
                || bone == renderer.getRightLegBone()
                || bone == renderer.getLeftLegBone()
                || bone == renderer.getRightBootBone()
                || bone == renderer.getLeftBootBone()
                || bone == renderer.getBodyBone();
    }

    /**
     * Substring tests on the normalized name from isMatching, so 'Left_Leg_Upper' becomes
     * 'leftlegupper' and matches 'leftleg'.
     */
    private static boolean isMatchingLimbName(GeoBone bone) {
        return isMatching(bone, "armorrightarm")
                || isMatching(bone, "armorleftarm")
                || isMatching(bone, "armorrightleg")
                || isMatching(bone, "armorleftleg")
                || isMatching(bone, "armorrightboot")
                || isMatching(bone, "armorleftboot")
                || isMatching(bone, "armorbody")
                || isMatching(bone, "armortorso")
                || isMatching(bone, "armorchest")
                || isMatching(bone, "rightarm")
                || isMatching(bone, "leftarm")
                || isMatching(bone, "rightleg")
                || isMatching(bone, "leftleg")
                || isMatching(bone, "rightboot")
                || isMatching(bone, "leftboot")
                || isMatching(bone, "body")
                || isMatching(bone, "torso")
                || isMatching(bone, "chest");
    }

    /** Transform a point from a descendant bone's local space into the top limb's space. */
    public static Vector3f transformChildToTop(Vector3f pos, GeoBone child, GeoBone top) {
        // Returns pos itself in these cases and a new vector after the walk below.
        if (child == null || top == null || child == top) return pos;
        // Collects bones from the child upward, stopping before top; if top is not an ancestor of
        // child, the walk runs on to the root.
        List<GeoBone> path = new ArrayList<>();
        GeoBone curr = child;
        while (curr != null && curr != top) {
            path.add(curr);
            curr = curr.getParent();
        }
        Vector3f p = new Vector3f(pos);
        // Applies each bone's local transform innermost first: about the bone's pivot, scale then
        // rotation, followed by its position offset. Pivots and positions are divided by 16 to go
        // from pixels to blocks.
        for (GeoBone b : path) {
            float pivX = b.getPivotX() / 16.0f;
            float pivY = b.getPivotY() / 16.0f;
            float pivZ = b.getPivotZ() / 16.0f;
            p.sub(pivX, pivY, pivZ);
            if (b.getScaleX() != 1.0f || b.getScaleY() != 1.0f || b.getScaleZ() != 1.0f) {
                p.mul(b.getScaleX(), b.getScaleY(), b.getScaleZ());
            }
            if (b.getRotX() != 0.0f || b.getRotY() != 0.0f || b.getRotZ() != 0.0f) {
                // rotationZYX takes the Z angle first; angles are in radians, as JOML expects.
                Quaternionf q = new Quaternionf().rotationZYX(b.getRotZ(), b.getRotY(), b.getRotX());
                p.rotate(q);
            }
            p.add(pivX, pivY, pivZ);
            // Translation of the child in top-space.
            float posX = -b.getPosX() / 16.0f;
            float posY = b.getPosY() / 16.0f;
            float posZ = b.getPosZ() / 16.0f;
            p.add(posX, posY, posZ);
        }
        return p;
    }

    /**
     * Limb categories that key the saved matrices and choose pivots, joint heights and offsets.
     * Each carries its limb pivot in vanilla pixel space, where X is mirrored relative to GeckoLib
     * bone space; that is why bendPoint negates X and synchronizeLimbPivots writes +5 for the
     * right arm whose constant here is -5.
     */
    public enum LimbType {
        RIGHT_ARM(-5.0f, 2.0f, 0.0f),
        LEFT_ARM(5.0f, 2.0f, 0.0f),
        RIGHT_LEG(-1.9f, 12.0f, 0.0f),
        LEFT_LEG(1.9f, 12.0f, 0.0f),
        BODY(0.0f, 0.0f, 0.0f);

        /**
         * Subtracted in bendPoint, and the Y value in toVanillaPixelY, to make coordinates
         * relative to the limb pivot; the Z value is 0 for all five constants.
         */
        public final float vanillaPivotX;
        public final float vanillaPivotY;
        public final float vanillaPivotZ;

        LimbType(float vanillaPivotX, float vanillaPivotY, float vanillaPivotZ) {
            this.vanillaPivotX = vanillaPivotX;
            this.vanillaPivotY = vanillaPivotY;
            this.vanillaPivotZ = vanillaPivotZ;
        }
    }

    /**
     * Must run before any log output is wanted; it also reports whether DEBUG was set when the
     * class loaded.
     */
    public static void init(Logger logger) {
        LOGGER = logger;
        log("Initializing BendyGeckoCompat (DEBUG=" + DEBUG + ")");
    }

    /**
     * Writes at info level whatever DEBUG is; debug callers do their own gating.
     */
    public static void log(String message) {
        if (LOGGER != null) {
            LOGGER.info(message);
        }
    }

    /**
     * True only inside the 200 ms window that shouldTriggerLog last opened, so the per-bone and
     * per-cube lines from the render methods print during one short burst.
     */
    public static boolean isLoggingActive() {
        return DEBUG && System.currentTimeMillis() < loggingActiveUntil;
    }

    /**
     * Opens a new window at most once per 4 seconds. Example: with the last trigger at 5000 ms, a
     * call at 8000 ms returns false (3000 is not above 4000), while a call at 9100 ms returns
     * true, records 9100 and keeps logging active until 9300.
     */
    public static boolean shouldTriggerLog() {
        if (!DEBUG) return false;
        long now = System.currentTimeMillis();
        if (now - lastDebugLogTime > 4000) {
            lastDebugLogTime = now;
            loggingActiveUntil = now + 200;
            return true;
        }
        return false;
    }

    /**
     * Dumps the structure and transformations of all GeckoLib bones and cubes for debugging purposes.
     */
    public static void debugLogArmorState(GeoArmorRenderer<?> renderer, HumanoidModel<?> baseModel) {
        // Besides limiting how often the dump runs, this call opens the 200 ms window that the
        // render methods check through isLoggingActive.
        if (!shouldTriggerLog()) return;
        log("========== [BendyGeckoCompat Debug Dump] ==========");
        log("Armor Entity: " + renderer.getCurrentEntity() + ", Slot: " + renderer.getCurrentSlot() + ", Stack: " + renderer.getCurrentStack());

        // The base model section is skipped without a base model; the GeckoLib tree dump below
        // still runs.
        if (baseModel != null) {
            // Each part is looked up through getBendable, and 'none' is printed for a part without
            // an active bendable cuboid.
            BendableCuboid bodyB = getBendable(baseModel.f_102810_);
            BendableCuboid rightArmB = getBendable(baseModel.f_102811_);
            BendableCuboid leftArmB = getBendable(baseModel.f_102812_);
            BendableCuboid rightLegB = getBendable(baseModel.f_102813_);
            BendableCuboid leftLegB = getBendable(baseModel.f_102814_);

            log("BaseModel State:");
            log("  head: pivot=[" + baseModel.f_102808_.f_104200_ + ", " + baseModel.f_102808_.f_104201_ + ", " + baseModel.f_102808_.f_104202_ + "], rot=[" + baseModel.f_102808_.f_104203_ + ", " + baseModel.f_102808_.f_104204_ + ", " + baseModel.f_102808_.f_104205_ + "]");
            log("  body: pivot=[" + baseModel.f_102810_.f_104200_ + ", " + baseModel.f_102810_.f_104201_ + ", " + baseModel.f_102810_.f_104202_ + "], rot=[" + baseModel.f_102810_.f_104203_ + ", " + baseModel.f_102810_.f_104204_ + ", " + baseModel.f_102810_.f_104205_ + "], bendable=" + (bodyB != null ? "bend=" + bodyB.getBend() + ", axis=" + bodyB.getBendAxis() : "none"));
            log("  rightArm: pivot=[" + baseModel.f_102811_.f_104200_ + ", " + baseModel.f_102811_.f_104201_ + ", " + baseModel.f_102811_.f_104202_ + "], rot=[" + baseModel.f_102811_.f_104203_ + ", " + baseModel.f_102811_.f_104204_ + ", " + baseModel.f_102811_.f_104205_ + "], bendable=" + (rightArmB != null ? "bend=" + rightArmB.getBend() + ", axis=" + rightArmB.getBendAxis() : "none"));
            log("  leftArm: pivot=[" + baseModel.f_102812_.f_104200_ + ", " + baseModel.f_102812_.f_104201_ + ", " + baseModel.f_102812_.f_104202_ + "], rot=[" + baseModel.f_102812_.f_104203_ + ", " + baseModel.f_102812_.f_104204_ + ", " + baseModel.f_102812_.f_104205_ + "], bendable=" + (leftArmB != null ? "bend=" + leftArmB.getBend() + ", axis=" + leftArmB.getBendAxis() : "none"));
            log("  rightLeg: pivot=[" + baseModel.f_102813_.f_104200_ + ", " + baseModel.f_102813_.f_104201_ + ", " + baseModel.f_102813_.f_104202_ + "], bendable=" + (rightLegB != null ? "bend=" + rightLegB.getBend() + ", axis=" + rightLegB.getBendAxis() : "none"));
            log("  leftLeg: pivot=[" + baseModel.f_102814_.f_104200_ + ", " + baseModel.f_102814_.f_104201_ + ", " + baseModel.f_102814_.f_104202_ + "], bendable=" + (leftLegB != null ? "bend=" + leftLegB.getBend() + ", axis=" + leftLegB.getBendAxis() : "none"));
        }

        // Dump the entire baked Geo model bone tree
        try {
            // The model resource is looked up through the animatable, so both the model and the
            // animatable must be present.
            if (renderer.getGeoModel() != null && renderer.getAnimatable() != null) {
                software.bernie.geckolib.model.GeoModel geoModel = renderer.getGeoModel();
                net.minecraft.resources.ResourceLocation modelResource = geoModel.getModelResource((software.bernie.geckolib.core.animatable.GeoAnimatable) renderer.getAnimatable());
                if (modelResource != null) {
                    software.bernie.geckolib.cache.object.BakedGeoModel bakedModel = geoModel.getBakedModel(modelResource);
                    if (bakedModel != null) {
                        log("--- Full BakedGeoModel Bone Tree ---");
                        for (GeoBone root : bakedModel.topLevelBones()) {
                            debugLogBoneTree(root, "  ", renderer);
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Any throwable from the tree dump, errors included, is logged here so it does not
            // propagate to the caller.
            log("[BendyDebug] Error dumping baked model tree: " + t);
        }

        log("====================================================");
    }

    /**
     * Depth-first preorder print: the bone line, then its cubes four spaces deeper, then each
     * child two spaces deeper than this bone. detectedLimb comes from getLimbType, so it reflects
     * ancestors as well as the bone's own name.
     */
    public static void debugLogBoneTree(GeoBone bone, String indent, GeoArmorRenderer<?> renderer) {
        if (bone == null) return;
        LimbType limb = getLimbType(renderer, bone);
        log(indent + "- Bone: '" + bone.getName() + "' (hidden=" + bone.isHidden() + ", detectedLimb=" + limb + ", cubes=" + bone.getCubes().size() + ", pivot=[" + bone.getPivotX() + ", " + bone.getPivotY() + ", " + bone.getPivotZ() + "], pos=[" + bone.getPosX() + ", " + bone.getPosY() + ", " + bone.getPosZ() + "], rot=[" + bone.getRotX() + ", " + bone.getRotY() + ", " + bone.getRotZ() + "])");

        for (int i = 0; i < bone.getCubes().size(); i++) {
            GeoCube cube = bone.getCubes().get(i);
            log(indent + "    Cube " + i + ": size=" + cube.size() + ", pivot=" + cube.pivot() + ", rot=" + cube.rotation());
        }

        for (GeoBone child : bone.getChildBones()) {
            debugLogBoneTree(child, indent + "  ", renderer);
        }
    }

    /**
     * Prepares GeckoLib armor bones for the torso bend; currently this only synchronizes
     * the limb pivots with vanilla.
     */
    public static void applyTorsoBendToArmor(GeoArmorRenderer<?> renderer, HumanoidModel<?> baseModel) {
        // Delegates to synchronizeLimbPivots; the base model is not read here.
        synchronizeLimbPivots(renderer);
    }

    public static void synchronizeLimbPivots(GeoArmorRenderer<?> renderer) {
        if (renderer == null) return;

        // Synchronize pivots of the limb bones and their parents to match vanilla
        GeoBone rightArm = renderer.getRightArmBone();
        // Only X pivots are touched, and a value within 0.01 of the target is left as is, so
        // repeated calls write nothing once aligned. Example: a right arm pivot of 4.995 is kept.
        // The limb bone's direct parent is aligned to the same X.
        if (rightArm != null) {
            if (Math.abs(rightArm.getPivotX() - 5.0f) > 0.01f) {
                rightArm.setPivotX(5.0f);
            }
            if (rightArm.getParent() != null && Math.abs(rightArm.getParent().getPivotX() - 5.0f) > 0.01f) {
                rightArm.getParent().setPivotX(5.0f);
            }
        }

        GeoBone leftArm = renderer.getLeftArmBone();
        if (leftArm != null) {
            // Left limbs use the negative targets: -5 for the arm, -1.9 for leg and boot,
            // mirroring the right side.
            if (Math.abs(leftArm.getPivotX() - -5.0f) > 0.01f) {
                leftArm.setPivotX(-5.0f);
            }
            if (leftArm.getParent() != null && Math.abs(leftArm.getParent().getPivotX() - -5.0f) > 0.01f) {
                leftArm.getParent().setPivotX(-5.0f);
            }
        }

        GeoBone rightLeg = renderer.getRightLegBone();
        if (rightLeg != null) {
            if (Math.abs(rightLeg.getPivotX() - 1.9f) > 0.01f) {
                rightLeg.setPivotX(1.9f);
            }
            if (rightLeg.getParent() != null && Math.abs(rightLeg.getParent().getPivotX() - 1.9f) > 0.01f) {
                rightLeg.getParent().setPivotX(1.9f);
            }
        }

        GeoBone leftLeg = renderer.getLeftLegBone();
        if (leftLeg != null) {
            if (Math.abs(leftLeg.getPivotX() - -1.9f) > 0.01f) {
                leftLeg.setPivotX(-1.9f);
            }
            if (leftLeg.getParent() != null && Math.abs(leftLeg.getParent().getPivotX() - -1.9f) > 0.01f) {
                leftLeg.getParent().setPivotX(-1.9f);
            }
        }

        // Boots get the same X target as the leg on their side.
        GeoBone rightBoot = renderer.getRightBootBone();
        if (rightBoot != null) {
            if (Math.abs(rightBoot.getPivotX() - 1.9f) > 0.01f) {
                rightBoot.setPivotX(1.9f);
            }
            if (rightBoot.getParent() != null && Math.abs(rightBoot.getParent().getPivotX() - 1.9f) > 0.01f) {
                rightBoot.getParent().setPivotX(1.9f);
            }
        }

        GeoBone leftBoot = renderer.getLeftBootBone();
        if (leftBoot != null) {
            if (Math.abs(leftBoot.getPivotX() - -1.9f) > 0.01f) {
                leftBoot.setPivotX(-1.9f);
            }
            if (leftBoot.getParent() != null && Math.abs(leftBoot.getParent().getPivotX() - -1.9f) > 0.01f) {
                leftBoot.getParent().setPivotX(-1.9f);
            }
        }
    }

    /**
     * Applies the waist rotation of the base model's bendable body to the PoseStack so the armor
     * stays in sync with it. With {@code pre} the rotated pose is pushed, otherwise it is popped.
     */
    public static void applyWaistRotation(GeoArmorRenderer<?> renderer, HumanoidModel<?> baseModel, PoseStack poseStack, boolean pre) {
        // Bend state is read on each call, so the pre and post calls must see the same bend and
        // axis; each branch is behind the same nonzero check, and a change between the two calls
        // would leave one without the other.
        if (renderer == null || baseModel == null) return;

        BendableCuboid bodyBendable = getBendable(baseModel.f_102810_);
        // Nothing happens when the body part has no active bendable, or when both bend and axis
        // are exactly zero.
        if (bodyBendable != null && (bodyBendable.getBend() != 0 || bodyBendable.getBendAxis() != 0)) {
            if (pre) {
                poseStack.m_85836_();
                poseStack.m_252880_(0.0F, 1.125F, 0.0F);
                // The axis angle picks a horizontal rotation axis (cos(-a), 0, sin(-a)): a = 0
                // gives the X axis and a = π/2 gives (0, 0, -1). The rotation angle is -bend,
                // applied between two vertical shifts of 1.125 in opposite directions.
                float axisf = -bodyBendable.getBendAxis();
                Vector3f axis = new Vector3f((float) Math.cos(axisf), 0.0F, (float) Math.sin(axisf));
                poseStack.m_252781_(new Quaternionf().rotateAxis(-bodyBendable.getBend(), axis));
                poseStack.m_252880_(0.0F, -1.125F, 0.0F);
            } else {
                poseStack.m_85849_();
            }
        }
    }

    /**
     * Tests only this bone, not its ancestors, by identity with the renderer's head, body and arm
     * bones or by normalized name substrings; leg and boot bones return false unless their names
     * contain one of these patterns.
     */
    public static boolean isUpperBodyLimb(GeoArmorRenderer<?> renderer, GeoBone bone) {
        if (renderer == null || bone == null) return false;
        if (bone == renderer.getHeadBone() || isMatching(bone, "head")) return true;
        if (bone == renderer.getBodyBone() || isMatching(bone, "body") || isMatching(bone, "torso") || isMatching(bone, "chest")) return true;
        if (bone == renderer.getRightArmBone() || isMatching(bone, "rightarm")) return true;
        if (bone == renderer.getLeftArmBone() || isMatching(bone, "leftarm")) return true;
        return false;
    }

    public static boolean isTopLevelUpperBodyLimb(GeoArmorRenderer<?> renderer, GeoBone bone) {
        // True only when no ancestor also qualifies, so in a 'body' bone holding a 'chest_plate'
        // bone only the outer 'body' bone returns true.
        if (!isUpperBodyLimb(renderer, bone)) return false;
        GeoBone parent = bone.getParent();
        while (parent != null) {
            if (isUpperBodyLimb(renderer, parent)) return false;
            parent = parent.getParent();
        }
        return true;
    }

    /**
     * Unlike isUpperBodyLimb this walks the ancestors, so any bone under a boot bone counts as a
     * boot; names containing 'boot', 'shoe' or 'toe' also qualify.
     */
    public static boolean isBootLimb(GeoArmorRenderer<?> renderer, GeoBone bone) {
        if (renderer == null || bone == null) return false;
        GeoBone current = bone;
        while (current != null) {
            if (current == renderer.getRightBootBone() || current == renderer.getLeftBootBone()) return true;
            if (isMatching(current, "boot") || isMatching(current, "shoe") || isMatching(current, "toe")) return true;
            current = current.getParent();
        }
        return false;
    }

    public static boolean isTopLevelBootLimb(GeoArmorRenderer<?> renderer, GeoBone bone) {
        // Because isBootLimb already inherits from ancestors, a parent that is a boot limb means
        // this bone is nested inside a boot, so only the highest boot bone of a chain returns
        // true.
        if (!isBootLimb(renderer, bone)) return false;
        GeoBone parent = bone.getParent();
        while (parent != null) {
            if (isBootLimb(renderer, parent)) return false;
            parent = parent.getParent();
        }
        return true;
    }

    public static LimbType getLimbType(GeoArmorRenderer<?> renderer, GeoBone bone) {
        if (renderer == null || bone == null) return null;

        GeoBone current = bone;
        // At each bone the checks run in a fixed order (right arm, left arm, right leg, left leg,
        // body), and the nearest qualifying bone decides. Boots resolve to the leg on their side.
        // Example: a bone named 'torso_rightarm' returns RIGHT_ARM because the arm test comes
        // first.
        while (current != null) {
            if (current == renderer.getRightArmBone() || isMatching(current, "rightarm")) return LimbType.RIGHT_ARM;
            if (current == renderer.getLeftArmBone() || isMatching(current, "leftarm")) return LimbType.LEFT_ARM;
            if (current == renderer.getRightLegBone() || current == renderer.getRightBootBone() || isMatching(current, "rightleg") || isMatching(current, "rightboot") || isMatching(current, "rightshoe")) return LimbType.RIGHT_LEG;
            if (current == renderer.getLeftLegBone() || current == renderer.getLeftBootBone() || isMatching(current, "leftleg") || isMatching(current, "leftboot") || isMatching(current, "leftshoe")) return LimbType.LEFT_LEG;
            if (current == renderer.getBodyBone() || isMatching(current, "body") || isMatching(current, "torso") || isMatching(current, "chest")) return LimbType.BODY;
            current = current.getParent();
        }
        return null;
    }

    /**
     * Maps each limb to one base model part, or returns null when either argument is null; the
     * switch covers all five constants.
     */
    public static ModelPart getModelPartForLimb(HumanoidModel<?> baseModel, LimbType limb) {
        if (baseModel == null || limb == null) return null;
        return switch (limb) {
            case RIGHT_ARM -> baseModel.f_102811_;
            case LEFT_ARM  -> baseModel.f_102812_;
            case RIGHT_LEG -> baseModel.f_102813_;
            case LEFT_LEG  -> baseModel.f_102814_;
            case BODY      -> baseModel.f_102810_;
        };
    }

    /**
     * Memoizes normalized names per bone, with weak keys so entries go once a bone is no longer
     * referenced; a name is normalized once, so a later rename of the same bone is not seen.
     */
    private static final Map<GeoBone, String> CLEAN_NAMES = new java.util.WeakHashMap<>();

    private static boolean isMatching(GeoBone bone, String pattern) {
        // Lowercases with Locale.ROOT and strips underscores, spaces and hyphens, so 'Left-Arm'
        // becomes 'leftarm'. A null name yields no text and matches no pattern.
        return CLEAN_NAMES.computeIfAbsent(bone, b -> b.getName() == null ? "" : b.getName().toLowerCase(java.util.Locale.ROOT)
                        .replace("_", "").replace(" ", "").replace("-", ""))
                .contains(pattern);
    }

    /**
     * Returns true for every call where renderer, bone and limb are all non-null; neither the bone
     * nor the limb is inspected further.
     */
    public static boolean isBendableBone(GeoArmorRenderer<?> renderer, GeoBone bone, LimbType limb) {
        // We bend all detected limb bones or body bones
        if (renderer == null || bone == null || limb == null) return false;
        return true;
    }

    /**
     * One remembered transform per bendable; weak keys release an entry together with its
     * bendable.
     */
    private static final Map<BendableCuboid, CachedBend> BEND_CACHE = new java.util.WeakHashMap<>();
    /**
     * Records the axis and bend the transform was built for, so a cache hit needs both to match.
     */
    private record CachedBend(float axis, float bend, java.util.function.Consumer<IPosWithOrigin> transform) {}

    public static java.util.function.Consumer<IPosWithOrigin> bendTransform(BendableCuboid bendable) {
        CachedBend cached = BEND_CACHE.get(bendable);
        // Exact float comparison: any change to bend or axis, however small, rebuilds the
        // transform.
        if (cached != null && cached.axis == bendable.getBendAxis() && cached.bend == bendable.getBend()) {
            return cached.transform;
        }
        // The setter passed as applyBend's third argument captures the Consumer that becomes the
        // transform. If applyBend never calls it, the result is null, nothing is cached, and the
        // next call tries again.
        final java.util.concurrent.atomic.AtomicReference<java.util.function.Consumer<IPosWithOrigin>> transformRef = new java.util.concurrent.atomic.AtomicReference<>();
        bendable.applyBend(bendable.getBendAxis(), bendable.getBend(), transformRef::set);
        java.util.function.Consumer<IPosWithOrigin> transform = transformRef.get();
        if (transform != null) {
            BEND_CACHE.put(bendable, new CachedBend(bendable.getBendAxis(), bendable.getBend(), transform));
        }
        return transform;
    }

    /**
     * Looks only at cuboid index 0 of the part, and returns null unless that cuboid exists, has an
     * active mutator, and the mutator's m_14419_() result is a BendableCuboid.
     */
    public static BendableCuboid getBendable(ModelPart modelPart) {
        if (modelPart == null) return null;
        java.util.Optional<io.github.kosmx.bendylib.MutableCuboid> cuboidOptional = io.github.kosmx.bendylib.ModelPartAccessor.optionalGetCuboid(modelPart, 0);
        if (cuboidOptional.isPresent() && cuboidOptional.get().getActiveMutator() != null
                && cuboidOptional.get().getActiveMutator().m_14419_() instanceof BendableCuboid bendable) {
            return bendable;
        }
        return null;
    }

    /**
     * Per-limb corrections in pixels: calculateGeckoLimbOffsets keeps lateral between 0 and 1.75
     * and forward between -1.75 and 1.75, and sets isSlim for limbs narrower than 4.3 pixels.
     */
    public static class DynamicLimbOffsets {
        public final float lateralOffset;
        public final float forwardOffset;
        public final boolean isSlim;
        public DynamicLimbOffsets(float lateralOffset, float forwardOffset, boolean isSlim) {
            this.lateralOffset = lateralOffset;
            this.forwardOffset = forwardOffset;
            this.isSlim = isSlim;
        }
        /**
         * Shortcut for a limb that is not slim.
         */
        public DynamicLimbOffsets(float lateralOffset, float forwardOffset) {
            this(lateralOffset, forwardOffset, false);
        }
    }
    /**
     * Shared result for the body, for limbs without vertices and for a null limb or target bone.
     */
    public static final DynamicLimbOffsets ZERO_OFFSETS = new DynamicLimbOffsets(0.0f, 0.0f, false);

    // Cache for Gecko bone limb offsets to avoid recalculating every frame
    private static final Map<GeoBone, DynamicLimbOffsets> GECKO_OFFSETS_CACHE = new java.util.WeakHashMap<>();

    /**
     * Dynamically calculate lateral and forward offsets for GeckoLib limb pivots
     * based on geometric extents and local offsets within the limb's object space.
     */
    public static DynamicLimbOffsets getDynamicOffsets(GeoArmorRenderer<?> renderer, GeoBone top, LimbType limb) {
        // For arms and legs, the renderer's own limb bone replaces top when the renderer exposes
        // one; the body, and the overload without a renderer, keep top.
        GeoBone targetBone = top;
        if (renderer != null) {
            if (limb == LimbType.RIGHT_LEG && renderer.getRightLegBone() != null) {
                targetBone = renderer.getRightLegBone();
            } else if (limb == LimbType.LEFT_LEG && renderer.getLeftLegBone() != null) {
                targetBone = renderer.getLeftLegBone();
            } else if (limb == LimbType.RIGHT_ARM && renderer.getRightArmBone() != null) {
                targetBone = renderer.getRightArmBone();
            } else if (limb == LimbType.LEFT_ARM && renderer.getLeftArmBone() != null) {
                targetBone = renderer.getLeftArmBone();
            }
        }

        // Results are cached per target bone with no invalidation, so the first computation for a
        // bone, pivot adjustments included, is the only one; weak keys drop the entry with the
        // bone.
        if (targetBone == null || limb == null) return ZERO_OFFSETS;
        return GECKO_OFFSETS_CACHE.computeIfAbsent(targetBone, b -> calculateGeckoLimbOffsets(b, limb));
    }

    /**
     * Same lookup without a renderer, so top is always the bone that gets measured.
     */
    public static DynamicLimbOffsets getDynamicOffsets(GeoBone top, LimbType limb) {
        return getDynamicOffsets(null, top, limb);
    }

    /**
     * Preorder collection of root and all its descendants, root first.
     */
    private static void collectBones(GeoBone root, List<GeoBone> out) {
        if (root == null) return;
        out.add(root);
        for (GeoBone child : root.getChildBones()) {
            collectBones(child, out);
        }
    }

    /**
     * Measures X and Z extents over every vertex of the bone and its descendants, in the top
     * bone's space converted to pixels, then derives offsets from the center and width. It also
     * aligns the X pivot of the bone and its parent, as synchronizeLimbPivots does, so a call has
     * side effects.
     */
    private static DynamicLimbOffsets calculateGeckoLimbOffsets(GeoBone top, LimbType limb) {
        // Only arms and legs get offsets; BODY returns ZERO_OFFSETS.
        if (limb != LimbType.RIGHT_ARM && limb != LimbType.LEFT_ARM && limb != LimbType.RIGHT_LEG && limb != LimbType.LEFT_LEG) {
            return ZERO_OFFSETS;
        }

        // Accumulate vertex extents in the top limb bone's pixel space so child
        // bones are correctly accounted for.
        float minX = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        int vertexCount = 0;

        List<GeoBone> bones = new ArrayList<>();
        collectBones(top, bones);
        for (GeoBone b : bones) {
            for (GeoCube cube : b.getCubes()) {
                if (cube.quads() == null) continue;
                for (software.bernie.geckolib.cache.object.GeoQuad quad : cube.quads()) {
                    if (quad == null || quad.vertices() == null) continue;
                    for (software.bernie.geckolib.cache.object.GeoVertex v : quad.vertices()) {
                        if (v == null || v.position() == null) continue;
                        Vector3f pos = v.position();
                        // Brings each vertex into top-bone space so nested bones widen or shift
                        // the measured extents; vertices of top itself pass through unchanged.
                        Vector3f topPos = transformChildToTop(pos, b, top);
                        float px = topPos.x * 16.0f;
                        float pz = topPos.z * 16.0f;
                        if (px < minX) minX = px;
                        if (px > maxX) maxX = px;
                        if (pz < minZ) minZ = pz;
                        if (pz > maxZ) maxZ = pz;
                        vertexCount++;
                    }
                }
            }
        }

        // A limb without a usable vertex has no extents, so no correction is made.
        if (vertexCount == 0) return ZERO_OFFSETS;

        float lateral = 0.0f;
        float forward = 0.0f;

        float limbWidth = maxX - minX;
        float centerX = (minX + maxX) / 2.0f;
        float centerZ = (minZ + maxZ) / 2.0f;

        // Width is in pixels; a limb spanning -1.5 to 2.5 (4 pixels) counts as slim, and bendPoint
        // later widens slim arms by 6 percent.
        boolean isSlim = (limbWidth < 4.3f);

        if (limb == LimbType.RIGHT_ARM) {
            // Right Arm pivots at X = 5.0f.
            if (Math.abs(top.getPivotX() - 5.0f) > 0.01f) {
                // Aligns the measured bone, which may be top itself when no renderer bone replaced
                // it, rather than only the renderer's exposed bone.
                top.setPivotX(5.0f);
            }
            if (top.getParent() != null && Math.abs(top.getParent().getPivotX() - 5.0f) > 0.01f) {
                top.getParent().setPivotX(5.0f);
            }
            // Arms only get a forward correction: the Z center, if it sits more than 0.25 pixels
            // from 0. Example: Z extents -1.5 to 2.5 give centerZ 0.5, so forward is 0.5.
            if (Math.abs(centerZ) > 0.25f) {
                forward = centerZ;
            }
        } else if (limb == LimbType.LEFT_ARM) {
            // Left Arm pivots at X = -5.0f
            if (Math.abs(top.getPivotX() - (-5.0f)) > 0.01f) {
                top.setPivotX(-5.0f);
            }
            if (top.getParent() != null && Math.abs(top.getParent().getPivotX() - (-5.0f)) > 0.01f) {
                top.getParent().setPivotX(-5.0f);
            }
            if (Math.abs(centerZ) > 0.25f) {
                forward = centerZ;
            }
        } else if (limb == LimbType.RIGHT_LEG) {
            // Right Leg pivots at X = 1.9f.
            if (Math.abs(top.getPivotX() - 1.9f) > 0.01f) {
                top.setPivotX(1.9f);
            }
            if (top.getParent() != null && Math.abs(top.getParent().getPivotX() - 1.9f) > 0.01f) {
                top.getParent().setPivotX(1.9f);
            }
            // Right leg lateral sums two terms. Example: X extents 0.5 to 4.5 give centerX 2.5,
            // adding 2.5 - 2.0 = 0.5, and minX 0.5 > 0.1 adds 0.5 + 0.1 = 0.6, so lateral is 1.1.
            if (centerX > 2.05f) {
                float centerExcess = centerX - 2.0f;
                lateral += centerExcess;
            }
            if (minX > 0.1f) {
                lateral += (minX + 0.1f);
            }
            if (Math.abs(centerZ) > 0.25f) {
                forward = centerZ;
            }
        } else if (limb == LimbType.LEFT_LEG) {
            // Left Leg pivots at X = -1.9f
            if (Math.abs(top.getPivotX() - (-1.9f)) > 0.01f) {
                top.setPivotX(-1.9f);
            }
            if (top.getParent() != null && Math.abs(top.getParent().getPivotX() - (-1.9f)) > 0.01f) {
                top.getParent().setPivotX(-1.9f);
            }
            // Mirror of the right leg with signs flipped: X extents -4.5 to -0.5 give centerX
            // -2.5, adding 0.5, and maxX -0.5 < -0.1 adds 0.6, for 1.1 in total.
            if (centerX < -2.05f) {
                float centerExcess = (-2.0f) - centerX;
                lateral += centerExcess;
            }
            if (maxX < -0.1f) {
                lateral += (-maxX + 0.1f);
            }
            if (Math.abs(centerZ) > 0.25f) {
                forward = centerZ;
            }
        }

        // Ignore offsets smaller than 0.2 pixels.
        if (lateral < 0.20f) {
            lateral = 0.0f;
        }
        if (Math.abs(forward) < 0.20f) {
            forward = 0.0f;
        }

        // Clamp offsets to at most 1.75 pixels.
        lateral = Math.min(1.75f, Math.max(0.0f, lateral));
        // Forward keeps its sign, so geometry centered in front or behind is corrected either way,
        // while lateral cannot go negative. Example: a centerZ of 3.0 ends up as 1.75.
        forward = Math.min(1.75f, Math.max(-1.75f, forward));

        return new DynamicLimbOffsets(lateral, forward, isSlim);
    }

    public static void renderBendableBoneCubes(GeoArmorRenderer<?> renderer, PoseStack matrices, GeoBone bone, LimbType limb, BendableCuboid bendable,
                                               VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
        // A null top, when no ancestor is a limb, makes this bone its own top; childToTopMatrix
        // then yields identity.
        GeoBone top = getTopLimbBone(renderer, bone);
        boolean isTop = (top == null || bone == top);
        DynamicLimbOffsets offsets = getDynamicOffsets(renderer, top, limb);
        float lateral = offsets.lateralOffset;
        float forward = offsets.forwardOffset;

        // Offsets are pixels, so /16 gives blocks. Right limbs move by -lateral in X and left
        // limbs by +lateral, pulling both toward X = 0 given their +X and -X pivots; both move by
        // -forward in Z to cancel the measured Z center. Example: a lateral of 1.1 shifts a right
        // leg by -0.06875 blocks. BODY gets no shift.
        Matrix4f topPose = new Matrix4f(matrices.m_85850_().m_252922_());
        if (limb == LimbType.RIGHT_ARM || limb == LimbType.RIGHT_LEG) {
            topPose.translate(-lateral / 16.0f, 0.0f, -forward / 16.0f);
        } else if (limb == LimbType.LEFT_ARM || limb == LimbType.LEFT_LEG) {
            topPose.translate(lateral / 16.0f, 0.0f, -forward / 16.0f);
        }

        // Saved before the hidden or empty check below, so a hidden top bone with no cubes still
        // supplies the matrices its visible descendants render with.
        if (isTop) {
            saveTopLimbMatrices(limb, topPose, matrices.m_85850_().m_252943_());
        }

        if (bone.isHidden() || bone.getCubes().isEmpty()) return;

        java.util.function.Consumer<IPosWithOrigin> transform = bendTransform(bendable);
        // Without a transform from the bendable, this bone's cubes are not drawn.
        if (transform == null) return;

        if (DEBUG && isLoggingActive()) {
            log("[BendyDebug] -> renderBendableBoneCubes: bone='" + bone.getName() + "', isTop=" + isTop + ", limb=" + limb + ", cubes=" + bone.getCubes().size() + ", bend=" + bendable.getBend());
        }

        // Non-top bones reuse the matrices captured at their limb's top bone, so the whole
        // limb shares one transform and internal seams stay connected.
        Matrix4f bonePoseState = isTop ? topPose : getTopLimbPoseMatrix(limb, matrices.m_85850_().m_252922_());
        // Descendants rely on their top bone having rendered earlier in the same pass; otherwise
        // they get matrices from an earlier render, or this bone's own pose when none was ever
        // stored. The top case copies the normal matrix, while other bones use the stored one
        // directly.
        Matrix3f boneNormalState = isTop ? new Matrix3f(matrices.m_85850_().m_252943_()) : getTopLimbNormalMatrix(limb, matrices.m_85850_().m_252943_());

        // Flattens the chain between this bone and top once per bone, so each cube's vertices are
        // placed relative to the top bone before bending.
        Matrix4f boneToTop = childToTopMatrix(bone, top);

        for (GeoCube cube : bone.getCubes()) {
            renderBendableCube(cube, boneToTop, limb, transform, bendable, bonePoseState, boneNormalState, buffer, packedLight, packedOverlay, red, green, blue, alpha, offsets);
        }
    }

    /**
     * Composed transform from a descendant bone's local space into the top limb's space,
     * accounting for every ancestor in between (pivot/rotation/scale/translation).
     */
    static Matrix4f childToTopMatrix(GeoBone child, GeoBone top) {
        // Starts from identity, which is also the result when either bone is null or child is top.
        Matrix4f m = new Matrix4f();
        if (child == null || top == null) return m;
        GeoBone b = child;
        while (b != null && b != top) {
            float pivX = b.getPivotX() / 16.0f;
            float pivY = b.getPivotY() / 16.0f;
            float pivZ = b.getPivotZ() / 16.0f;
            // Each bone's matrix is T(pivot + position) · R · S · T(-pivot), with X position
            // negated as in transformChildToTop; mul(m, m) stores bone · m, so each parent's
            // matrix is applied after its child's as the walk rises.
            new Matrix4f()
                    .translate(pivX - b.getPosX() / 16.0f, pivY + b.getPosY() / 16.0f, pivZ + b.getPosZ() / 16.0f)
                    .rotate(new Quaternionf().rotationZYX(b.getRotZ(), b.getRotY(), b.getRotX()))
                    .scale(b.getScaleX(), b.getScaleY(), b.getScaleZ())
                    .translate(-pivX, -pivY, -pivZ)
                    .mul(m, m);
            b = b.getParent();
        }
        return m;
    }

    private static void renderBendableCube(GeoCube cube, Matrix4f boneToTop, LimbType limb, java.util.function.Consumer<IPosWithOrigin> transform, BendableCuboid bendable,
                                           Matrix4f bonePoseState, Matrix3f boneNormalState, VertexConsumer buffer, int packedLight, int packedOverlay, float red, float green, float blue, float alpha,
                                           DynamicLimbOffsets offsets) {
        // Transform the cube's local geometry into the top bone's space, composing the
        // full ancestor chain so deeply nested bones land on the limb correctly.
        Quaternionf qCube = new Quaternionf().rotationXYZ(0.0f, 0.0f, (float) cube.rotation().f_82481_).rotateY((float) cube.rotation().f_82480_).rotateX((float) cube.rotation().f_82479_);
        float cubePivotX = (float) (cube.pivot().f_82479_ / 16.0);
        float cubePivotY = (float) (cube.pivot().f_82480_ / 16.0);
        float cubePivotZ = (float) (cube.pivot().f_82481_ / 16.0);
        Matrix4f cubeToTop = new Matrix4f(boneToTop)
                .translate(cubePivotX, cubePivotY, cubePivotZ)
                .rotate(qCube)
                .translate(-cubePivotX, -cubePivotY, -cubePivotZ);

        if (DEBUG && isLoggingActive()) {
            log("[BendyDebug]    renderBendableCube: size=" + cube.size() + ", pivot=" + cube.pivot());
        }

        for (software.bernie.geckolib.cache.object.GeoQuad quad : cube.quads()) {
            // Only four-vertex quads are sliced; anything else is skipped.
            if (quad == null || quad.vertices().length != 4) continue;
            software.bernie.geckolib.cache.object.GeoVertex[] v = quad.vertices();
            Vector3f corner0 = cubeToTop.transformPosition(new Vector3f(v[0].position()));
            Vector3f corner1 = cubeToTop.transformPosition(new Vector3f(v[1].position()));
            Vector3f corner2 = cubeToTop.transformPosition(new Vector3f(v[2].position()));
            Vector3f corner3 = cubeToTop.transformPosition(new Vector3f(v[3].position()));

            // 0/3 and 1/2 are the pairs split along the quad's height.
            float py0 = toVanillaPixelY(corner0.y, limb);
            float py3 = toVanillaPixelY(corner3.y, limb);
            List<float[]> intervals = getSliceIntervals(py0, py3, limb);

            // NaN never equals any t0, so the first slice always computes its bottom edge.
            float prevT = Float.NaN;
            Vector3f prevEdge0 = null, prevEdge1 = null;
            for (float[] interval : intervals) {
                float t0 = interval[0];
                float t1 = interval[1];

                // Bottom loop: if connecting to previous interval, reuse exactly to guarantee perfect zero-gap sealing.
                Vector3f bent0, bent1;
                // Uniform slices repeat t values exactly, so their shared edges reuse the same
                // bent points; across the joint the next slice starts 2·eps above where the last
                // one ended, so its bottom edge is bent anew.
                if (t0 == prevT) {
                    bent0 = prevEdge0;
                    bent1 = prevEdge1;
                } else {
                    bent0 = bendPoint(lerpVec(corner0, corner3, t0), limb, transform, bendable, offsets);
                    bent1 = bendPoint(lerpVec(corner1, corner2, t0), limb, transform, bendable, offsets);
                }

                Vector3f bent2 = bendPoint(lerpVec(corner1, corner2, t1), limb, transform, bendable, offsets);
                Vector3f bent3 = bendPoint(lerpVec(corner0, corner3, t1), limb, transform, bendable, offsets);

                // UVs are interpolated with the same t along the same edges as the positions,
                // keeping the texture aligned through the slices; corner order 0, 1, 2, 3 of the
                // original quad is kept.
                renderBentQuad(
                        bent0, lerp(v[0].texU(), v[3].texU(), t0), lerp(v[0].texV(), v[3].texV(), t0),
                        bent1, lerp(v[1].texU(), v[2].texU(), t0), lerp(v[1].texV(), v[2].texV(), t0),
                        bent2, lerp(v[1].texU(), v[2].texU(), t1), lerp(v[1].texV(), v[2].texV(), t1),
                        bent3, lerp(v[0].texU(), v[3].texU(), t1), lerp(v[0].texV(), v[3].texV(), t1),
                        bonePoseState, boneNormalState, buffer, packedLight, packedOverlay, red, green, blue, alpha, cube, quad
                );

                // This slice's top edge becomes the next slice's candidate bottom edge: bent3 on
                // the 0-3 side, bent2 on the 1-2 side.
                prevT = t1;
                prevEdge0 = bent3;
                prevEdge1 = bent2;
            }
        }
    }

    /**
     * Splits a quad's height into slice intervals (as fractions 0..1). Short quads stay whole,
     * body quads get 12 slices, and quads crossing the limb joint are split on either side of it.
     */
    private static List<float[]> getSliceIntervals(float py0, float py3, LimbType limb) {
        List<float[]> intervals = new ArrayList<>();
        float minY = Math.min(py0, py3);
        float maxY = Math.max(py0, py3);
        float height = maxY - minY;

        // Joint height in vanilla limb pixel space: 4 for arms, 6 for legs
        float jointY = (limb == LimbType.RIGHT_ARM || limb == LimbType.LEFT_ARM) ? 4.0f : 6.0f;
        // BODY never counts as crossing, so body quads 2 pixels tall or less stay whole. Example
        // for an arm: py0 = 0 and py3 = 12 straddle the joint at 4.
        boolean crossesJoint = (limb != LimbType.BODY) && (minY < jointY && maxY > jointY);

        // A quad at most 2 pixels tall that does not cross is emitted as one piece, with t running
        // from 0 to 1.
        if (height <= 2.0f && !crossesJoint) {
            intervals.add(new float[]{0.0f, 1.0f});
            return intervals;
        }

        if (limb == LimbType.BODY) {
            // Fixed 12 slices for smooth body bending
            int slices = 12;
            for (int i = 0; i < slices; i++) {
                intervals.add(new float[]{(float) i / slices, (float) (i + 1) / slices});
            }
            return intervals;
        }

        if (crossesJoint) {
            float tJoint = 0.5f;
            // py0 and py3 may run either way, since t is measured from corner 0. Example: py0 = 0,
            // py3 = 12 and jointY = 4 give tJoint = 4/12 ≈ 0.333; the guard avoids dividing by a
            // near-zero height.
            if (Math.abs(py3 - py0) > 0.001f) {
                tJoint = (jointY - py0) / (py3 - py0);
            }
            // Cap extremities to prevent zero-width slices
            tJoint = Math.max(0.05f, Math.min(0.95f, tJoint));
            float eps = 0.0002f; // tiny gap on either side of the joint

            // Split segments continuously up to tJoint-eps
            int slicesHalf = 6; 
            // Six slices cover 0 to tJoint - eps; with tJoint at 0.333 each spans about 0.0556 and
            // the last ends at 0.3331.
            for (int i = 0; i < slicesHalf; i++) {
                float t0 = (float) i / slicesHalf * tJoint;
                float t1 = (float) (i + 1) / slicesHalf * tJoint;
                if (i == slicesHalf - 1) {
                    t1 = tJoint - eps;
                }
                intervals.add(new float[]{t0, t1});
            }
            // Split segments up from tJoint+eps to end
            for (int i = 0; i < slicesHalf; i++) {
                // Six more slices split tJoint + eps to 1 evenly; with tJoint at 0.333 they start
                // at 0.3335 and each spans about 0.111, for twelve intervals in total.
                float start = tJoint + eps;
                float t0 = start + (float) i / slicesHalf * (1.0f - start);
                float t1 = start + (float) (i + 1) / slicesHalf * (1.0f - start);
                intervals.add(new float[]{t0, t1});
            }
        } else {
            // Up to 8 segments depending on length; 3 minimum
            int slices = (int) Math.min(8, Math.max(3, Math.ceil(height)));
            for (int i = 0; i < slices; i++) {
                intervals.add(new float[]{(float) i / slices, (float) (i + 1) / slices});
            }
        }
        return intervals;
    }

    /**
     * Emits a single (possibly bent) quad, with its normal recomputed from the bent corners
     * and falling back to the quad's own normal when degenerate.
     */
    private static void renderBentQuad(Vector3f bentPos0, float u0, float v0,
                                       Vector3f bentPos1, float u1, float v1,
                                       Vector3f bentPos2, float u2, float v2,
                                       Vector3f bentPos3, float u3, float v3,
                                       Matrix4f bonePoseState, Matrix3f boneNormalState,
                                       VertexConsumer buffer, int packedLight, int packedOverlay,
                                       float red, float green, float blue, float alpha,
                                       GeoCube cube, software.bernie.geckolib.cache.object.GeoQuad quad) {
        // Edges from corner 0 toward corners 1 and 3; vB × vA gives the face normal of the bent
        // slice in top-bone space.
        Vector3f vA = new Vector3f(bentPos1).sub(bentPos0);
        Vector3f vB = new Vector3f(bentPos3).sub(bentPos0);
        Vector3f normalLocal = new Vector3f(vB).cross(vA).normalize();
        // A degenerate slice normalizes to a non-finite or zero vector, so the quad's stored
        // normal is used instead; otherwise the computed normal is flipped when it points away
        // from the stored one, keeping the face's original side.
        if (!normalLocal.isFinite() || normalLocal.lengthSquared() < 0.001f) {
            normalLocal = new Vector3f(quad.normal());
        } else if (normalLocal.dot(quad.normal()) < 0.0f) {
            normalLocal.mul(-1.0f);
        }
        Vector3f worldNormal = boneNormalState.transform(new Vector3f(normalLocal));
        // GeckoLib's own adjustment for flat cubes is applied to the transformed normal before
        // use.
        software.bernie.geckolib.util.RenderUtils.fixInvertedFlatCube(cube, worldNormal);

        // Positions go through the pose matrix with w = 1 so its translation applies; all four
        // corners share one normal.
        Vector4f world0 = bonePoseState.transform(new Vector4f(bentPos0.x, bentPos0.y, bentPos0.z, 1.0f));
        Vector4f world1 = bonePoseState.transform(new Vector4f(bentPos1.x, bentPos1.y, bentPos1.z, 1.0f));
        Vector4f world2 = bonePoseState.transform(new Vector4f(bentPos2.x, bentPos2.y, bentPos2.z, 1.0f));
        Vector4f world3 = bonePoseState.transform(new Vector4f(bentPos3.x, bentPos3.y, bentPos3.z, 1.0f));

        // The four corners are written in the order 0, 1, 2, 3 they were received in, each with
        // the shared color, overlay, light and normal.
        buffer.m_5954_(world0.x, world0.y, world0.z, red, green, blue, alpha, u0, v0, packedOverlay, packedLight, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(world1.x, world1.y, world1.z, red, green, blue, alpha, u1, v1, packedOverlay, packedLight, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(world2.x, world2.y, world2.z, red, green, blue, alpha, u2, v2, packedOverlay, packedLight, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(world3.x, world3.y, world3.z, red, green, blue, alpha, u3, v3, packedOverlay, packedLight, worldNormal.x, worldNormal.y, worldNormal.z);
    }

    /**
     * Bends one point given in top-bone space. Limb points are passed through the bendable's
     * transform in vanilla limb pixel space; body points use {@link #transformBodyVertex}.
     */
    private static Vector3f bendPoint(Vector3f inTop, LimbType limb,
                                      java.util.function.Consumer<IPosWithOrigin> transform, BendableCuboid bendable, DynamicLimbOffsets offsets) {
        // Body vertices skip the pixel conversion and are bent directly in top-bone space.
        if (limb == LimbType.BODY && bendable != null) {
            return transformBodyVertex(inTop, bendable.getBend(), bendable.getBendAxis());
        }

        // Convert to vanilla pixel coordinates relative to the limb pivot.
        float vanillaWorldX = -(inTop.x * 16.0f);
        float vanillaWorldY = 24.0f - (inTop.y * 16.0f);
        float vanillaWorldZ = inTop.z * 16.0f;

        float vanillaX = vanillaWorldX - limb.vanillaPivotX;
        float vanillaY = vanillaWorldY - limb.vanillaPivotY;
        float vanillaZ = vanillaWorldZ - limb.vanillaPivotZ;

        if (offsets != null && offsets.isSlim && (limb == LimbType.RIGHT_ARM || limb == LimbType.LEFT_ARM)) {
            // Widen slim arms slightly around X = -1 (right) or X = 1 (left)
            if (limb == LimbType.RIGHT_ARM) {
                // Scales X by 1.06 about -1 for the right arm or 1 for the left, and Z about 0.
                // Example: a right-arm X of -3 becomes -1 + (-2)(1.06) = -3.12.
                vanillaX = -1.0f + (vanillaX - (-1.0f)) * 1.06f;
            } else {
                vanillaX = 1.0f + (vanillaX - 1.0f) * 1.06f;
            }
            vanillaZ = vanillaZ * 1.06f;
        }

        // The bent position is read back from the same RememberingPos after the transform has run
        // on it.
        RememberingPos pos = new RememberingPos(new Vector3f(vanillaX, vanillaY, vanillaZ));
        transform.accept(pos);
        Vector3f bentPixel = pos.getPos();

        // Map the bent coordinates back to top-bone space.
        float bentWorldX = bentPixel.x + limb.vanillaPivotX;
        float bentWorldY = bentPixel.y + limb.vanillaPivotY;
        float bentWorldZ = bentPixel.z + limb.vanillaPivotZ;

        float bentX = -bentWorldX / 16.0f;
        float bentY = (24.0f - bentWorldY) / 16.0f;
        float bentZ = bentWorldZ / 16.0f;

        return new Vector3f(bentX, bentY, bentZ);
    }

    /**
     * Bends a body vertex about a pivot at y = 1.125: vertices at or below the waist get the
     * full {@code bend}, which fades out smoothly towards the neck, where it reaches zero.
     */
    public static Vector3f transformBodyVertex(Vector3f inPos, float bend, float bendAxis) {
        // Works in the same top-bone space as the incoming vertex; only Y is turned into pixels,
        // to weight the bend.
        float pixelY = inPos.y * 16.0f;
        float waistY = 12.0f;   // waist height in pixels
        float neckY  = 24.0f;   // vertices at/above here are left unchanged

        // At or above 24 pixels the vertex is returned as an unrotated copy.
        if (pixelY >= neckY) return new Vector3f(inPos);

        float axisf = -bendAxis;
        // Same horizontal axis construction as applyWaistRotation: a bendAxis of 0 gives the X
        // axis.
        Vector3f axis = new Vector3f((float) Math.cos(axisf), 0.0f, (float) Math.sin(axisf));

        float t = Math.max(0.0f, Math.min(1.0f, (pixelY - waistY) / (neckY - waistY)));
        // Smoothstep easing. Example: pixelY 18 gives t = 0.5, smoothT = 0.5 and half the bend;
        // pixelY 21 gives t = 0.75, smoothT = 0.84375 and about 16 percent of it.
        float smoothT = t * t * (3.0f - 2.0f * t);
        float counterAngle = bend * (1.0f - smoothT);

        float pivotY = 1.125f;  // bend pivot height in blocks
        Vector3f fromPivot = new Vector3f(inPos.x, inPos.y - pivotY, inPos.z);
        // Rotation about the horizontal axis through y = 1.125 blocks (18 pixels), so the point
        // (0, 1.125, 0) does not move.
        fromPivot.rotate(new Quaternionf().rotateAxis(counterAngle, axis));
        return new Vector3f(fromPivot.x, fromPivot.y + pivotY, fromPivot.z);
    }

    /** Converts a top-space Y (blocks) to vanilla limb pixel space. */
    private static float toVanillaPixelY(float topY, LimbType limb) {
        // Body heights stay in model pixels; limb heights are measured downward from the limb
        // pivot. Example: a right-arm Y of 1.125 blocks gives 24 - 18 - 2 = 4, the arm joint
        // height, and a leg Y of 0.375 gives 24 - 6 - 12 = 6, the leg joint.
        if (limb == LimbType.BODY) return topY * 16.0f;   // body uses model-space pixels
        return 24.0f - (topY * 16.0f) - limb.vanillaPivotY;
    }

    /**
     * Linear interpolation per component into a new vector; t = 0 gives a's values and t = 1 gives
     * b's.
     */
    private static Vector3f lerpVec(Vector3f a, Vector3f b, float t) {
        return new Vector3f(lerp(a.x, b.x, t), lerp(a.y, b.y, t), lerp(a.z, b.z, t));
    }

    /**
     * Example: lerp(2, 6, 0.25) = 3.
     */
    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

}
