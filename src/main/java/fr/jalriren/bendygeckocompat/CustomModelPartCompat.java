/*
 * Draws armor and attached model parts so they follow bendylib bends on a humanoid model. A
 * per-thread stack of RenderingContext objects is filled by pushContext and emptied by popContext.
 * Each context snapshots the five bendable cuboids of the current humanoid model.
 * setCurrentArmorModel then maps an armor model's parts to limbs, directly for humanoid models and
 * by field-name matching through a cached reflection scan. renderBendableModelPart walks a part
 * tree, building each part's local matrix and handing each bend-aware cube to
 * IBendableCuboidRenderer, whose implementations can use getSliceIntervals and renderBentQuad to
 * split faces and emit deformed, relit quads.
 */
package fr.jalriren.bendygeckocompat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IPosWithOrigin;
import io.github.kosmx.bendylib.impl.RememberingPos;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public class CustomModelPartCompat {

    /**
     * Snapshot of one humanoid render: the model, the entity, its five bendables read at
     * construction, and which armor parts were mapped to which limb.
     */
    public static class RenderingContext {
        public final HumanoidModel<?> playerModel;
        public final LivingEntity entity;
        /**
         * Keyed by object identity, so distinct parts that compare equal still map separately;
         * registering the same part again overwrites its limb.
         */
        public final Map<ModelPart, GeckoLibCompat.LimbType> limbMap = new IdentityHashMap<>();

        public final BendableCuboid rightArmBend;
        public final BendableCuboid leftArmBend;
        public final BendableCuboid rightLegBend;
        public final BendableCuboid leftLegBend;
        public final BendableCuboid bodyBend;

        /**
         * Computed once in the constructor, so bend changes made later are not seen; when it is
         * false, setCurrentArmorModel skips all mapping.
         */
        public final boolean hasAnyBend;

        public RenderingContext(HumanoidModel<?> playerModel, LivingEntity entity) {
            this.playerModel = playerModel;
            this.entity = entity;

            this.rightArmBend = GeckoLibCompat.getBendable(playerModel.f_102811_);
            this.leftArmBend = GeckoLibCompat.getBendable(playerModel.f_102812_);
            this.rightLegBend = GeckoLibCompat.getBendable(playerModel.f_102813_);
            this.leftLegBend = GeckoLibCompat.getBendable(playerModel.f_102814_);
            this.bodyBend = GeckoLibCompat.getBendable(playerModel.f_102810_);

            this.hasAnyBend = isBendActive(this.rightArmBend) || isBendActive(this.leftArmBend) ||
                    isBendActive(this.rightLegBend) || isBendActive(this.leftLegBend) || isBendActive(this.bodyBend);
        }

        /**
         * A cuboid counts as active when either its bend or its bend axis is nonzero; a null
         * cuboid is never active.
         */
        private static boolean isBendActive(BendableCuboid b) {
            return b != null && (b.getBend() != 0.0f || b.getBendAxis() != 0.0f);
        }

        public GeckoLibCompat.LimbType getLimbType(ModelPart part) {
            return limbMap.get(part);
        }

        /**
         * Returns null for a null limb, and also when that limb's part had no bendable.
         */
        public BendableCuboid getBendableForLimb(GeckoLibCompat.LimbType limb) {
            if (limb == null) return null;
            return switch (limb) {
                case RIGHT_ARM -> rightArmBend;
                case LEFT_ARM -> leftArmBend;
                case RIGHT_LEG -> rightLegBend;
                case LEFT_LEG -> leftLegBend;
                case BODY -> bodyBend;
            };
        }

        public void registerLimb(ModelPart part, GeckoLibCompat.LimbType limb) {
            if (part != null && limb != null) {
                limbMap.put(part, limb);
            }
        }
    }

    /**
     * One stack per thread, so nested entity renders each see their own context, with the
     * innermost on top.
     */
    private static final ThreadLocal<Deque<RenderingContext>> CONTEXT_STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * Only humanoid models push a context; for any other model nothing is pushed.
     */
    public static void pushContext(EntityModel<?> contextModel, LivingEntity entity) {
        if (contextModel instanceof HumanoidModel<?> biped) {
            CONTEXT_STACK.get().push(new RenderingContext(biped, entity));
        }
    }

    /**
     * Popping an empty stack does nothing rather than throwing.
     */
    public static void popContext() {
        Deque<RenderingContext> stack = CONTEXT_STACK.get();
        if (!stack.isEmpty()) stack.pop();
    }

    /**
     * Returns the innermost context, or null when none is active on this thread.
     */
    public static RenderingContext getCurrentContext() {
        Deque<RenderingContext> stack = CONTEXT_STACK.get();
        return stack.isEmpty() ? null : stack.peek();
    }

    /**
     * Associe les ModelPart d'un modèle d'armure aux limbs physiques du contexte courant.
     * Les variantes HumanoidModel sont traitées nativement d'abord, puis on balaie
     * tous les champs de type ModelPart qui correspondent à un nom de limb.
     */
    public static void setCurrentArmorModel(Model armorModel) {
        if (armorModel == null) return;
        RenderingContext ctx = getCurrentContext();
        // Without an active context that has at least one bend, the limb map is left untouched.
        if (ctx == null || !ctx.hasAnyBend) return;

        if (armorModel instanceof HumanoidModel<?> biped) {
            ctx.registerLimb(biped.f_102811_, GeckoLibCompat.LimbType.RIGHT_ARM);
            ctx.registerLimb(biped.f_102812_, GeckoLibCompat.LimbType.LEFT_ARM);
            ctx.registerLimb(biped.f_102813_, GeckoLibCompat.LimbType.RIGHT_LEG);
            ctx.registerLimb(biped.f_102814_, GeckoLibCompat.LimbType.LEFT_LEG);
            ctx.registerLimb(biped.f_102810_, GeckoLibCompat.LimbType.BODY);
        }

        // Reflected fields are registered after the humanoid parts, so a name match on the same
        // part object overwrites the limb set above; read or cast failures skip only that field.
        for (LimbField limbField : LIMB_FIELDS.get(armorModel.getClass())) {
            try {
                ModelPart part = (ModelPart) limbField.field().get(armorModel);
                if (part != null) ctx.registerLimb(part, limbField.limb());
            } catch (Throwable ignored) {
            }
        }
    }

    // --- Balayage des champs limb par reflection ---

    private record LimbField(java.lang.reflect.Field field, GeckoLibCompat.LimbType limb) {
    }

    /**
     * Retourne les champs de type ModelPart de la classe d'armure donnee dont le nom
     * correspond a un limb physique, deja setAccessible.
     */
    private static final ClassValue<List<LimbField>> LIMB_FIELDS = new ClassValue<>() {
        @Override
        protected List<LimbField> computeValue(Class<?> type) {
            List<LimbField> fields = new ArrayList<>();
            // Walks from the concrete class up through its superclasses and stops before Model and
            // Object, so fields declared on those two are never scanned.
            for (Class<?> clazz = type; clazz != null && clazz != Model.class && clazz != Object.class; clazz = clazz.getSuperclass()) {
                for (java.lang.reflect.Field field : clazz.getDeclaredFields()) {
                    // The name is tested before the type, so a field must both match a limb name
                    // and hold a ModelPart or subtype.
                    GeckoLibCompat.LimbType limb = matchLimbByName(field.getName());
                    if (limb == null) continue;
                    if (!ModelPart.class.isAssignableFrom(field.getType())) continue;
                    try {
                        // If access can't be granted, the field is skipped instead of failing the
                        // whole scan.
                        field.setAccessible(true);
                        fields.add(new LimbField(field, limb));
                    } catch (Throwable ignored) {
                    }
                }
            }
            // ClassValue computes this once per class and shares the resulting unmodifiable list.
            return List.copyOf(fields);
        }
    };

    public static GeckoLibCompat.LimbType matchLimbByName(String rawName) {
        if (rawName == null) return null;
        // Lowercases with Locale.ROOT and strips underscores, spaces and hyphens, so
        // "Right_Sleeve" and "right-sleeve" both become "rightsleeve".
        String name = rawName.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "").replace("-", "");

        // Checks run in the order right arm, left arm, right leg, left leg, body, and the first
        // hit wins, so "rightArmCoat" gives RIGHT_ARM, not BODY.
        if (name.contains("rightarm") || name.contains("rightsleeve") || name.contains("rightglove") || name.contains("righthand"))
            return GeckoLibCompat.LimbType.RIGHT_ARM;
        if (name.contains("leftarm") || name.contains("leftsleeve") || name.contains("leftglove") || name.contains("lefthand"))
            return GeckoLibCompat.LimbType.LEFT_ARM;
        if (name.contains("rightleg") || name.contains("rightboot") || name.contains("rightshoe") || name.contains("rightfoot") || name.contains("rightpants"))
            return GeckoLibCompat.LimbType.RIGHT_LEG;
        if (name.contains("leftleg") || name.contains("leftboot") || name.contains("leftshoe") || name.contains("leftfoot") || name.contains("leftpants"))
            return GeckoLibCompat.LimbType.LEFT_LEG;
        if (name.contains("body") || name.contains("torso") || name.contains("chest") || name.contains("skirt") || name.contains("robe") || name.contains("jacket") || name.contains("coat") || name.contains("tunic"))
            return GeckoLibCompat.LimbType.BODY;
        // A name that matches nothing, such as "head", gives null.
        return null;
    }

    // --- Logique Core du Rendu deforme ---
    public static void renderBendableModelPart(ModelPart rootPart, PoseStack matrices, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha, GeckoLibCompat.LimbType limb, BendableCuboid bendable) {
        // A root whose f_104207_ is false draws nothing, and so does a bendable for which
        // bendTransform returns null.
        if (!rootPart.f_104207_) return;

        Consumer<IPosWithOrigin> transform = GeckoLibCompat.bendTransform(bendable);
        if (transform == null) return;

        matrices.m_85836_();
        rootPart.m_104299_(matrices);

        // The pose and normal matrices are copied after m_104299_ runs, so every cube in the tree
        // draws against this one fixed pose and later stack changes can't alter it.
        Matrix4f topPose = new Matrix4f(matrices.m_85850_().m_252922_());
        Matrix3f topNormal = new Matrix3f(matrices.m_85850_().m_252943_());

        // The root's cubes use the identity matrix, and each descendant's offsets are built on top
        // of it in renderPartRecursive.
        Matrix4f rootRelMatrix = new Matrix4f().identity();

        renderPartRecursive(rootPart, rootRelMatrix, topPose, topNormal, limb, bendable, transform, buffer, light, overlay, red, green, blue, alpha, true);

        matrices.m_85849_();
    }

    private static void renderPartRecursive(ModelPart part, Matrix4f parentRelMatrix, Matrix4f topPose, Matrix3f topNormal, GeckoLibCompat.LimbType limb, BendableCuboid bendable, Consumer<IPosWithOrigin> transform, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha, boolean isRoot) {
        // A part whose f_104207_ is false is skipped along with all of its children.
        if (!part.f_104207_) return;

        Matrix4f currentRelMatrix;

        // The root reuses the matrix passed in, with none of its own offsets added; every other
        // part works on a copy, so siblings never change each other's matrix.
        if (isRoot) {
            currentRelMatrix = parentRelMatrix;
        } else {
            currentRelMatrix = new Matrix4f(parentRelMatrix);
            // Applies translate, then Z, Y and X rotation, then scale; zero angles and unit scale
            // are skipped because they change nothing.
            currentRelMatrix.translate(part.f_104200_, part.f_104201_, part.f_104202_);
            if (part.f_104205_ != 0.0f) currentRelMatrix.rotateZ(part.f_104205_);
            if (part.f_104204_ != 0.0f) currentRelMatrix.rotateY(part.f_104204_);
            if (part.f_104203_ != 0.0f) currentRelMatrix.rotateX(part.f_104203_);
            if (part.f_233553_ != 1.0f || part.f_233554_ != 1.0f || part.f_233555_ != 1.0f) {
                currentRelMatrix.scale(part.f_233553_, part.f_233554_, part.f_233555_);
            }
        }

        // When f_233556_ is true, the part's own cubes are not drawn, but its children still are.
        if (!part.f_233556_) {
            List<ModelPart.Cube> cuboids = ModelPartAccessor.getCuboids(part);
            if (cuboids != null) {
                for (ModelPart.Cube cuboid : cuboids) {
                    // Only cubes implementing IBendableCuboidRenderer are drawn; any other cube
                    // type is left out.
                    if (cuboid instanceof IBendableCuboidRenderer bRenderer) {
                        bRenderer.bendy$renderBent(topPose, topNormal, currentRelMatrix, limb, bendable, transform, buffer, light, overlay, red, green, blue, alpha);
                    }
                }
            }
        }

        Map<String, ModelPart> children = ModelPartAccessor.getChildren(part);
        if (children != null && !children.isEmpty()) {
            // Children are visited in the map's iteration order, and each receives this part's
            // accumulated matrix.
            for (ModelPart child : children.values()) {
                renderPartRecursive(child, currentRelMatrix, topPose, topNormal, limb, bendable, transform, buffer, light, overlay, red, green, blue, alpha, false);
            }
        }
    }

    // --- Operations mathematiques ---
    public static List<float[]> getSliceIntervals(float py0, float py1, GeckoLibCompat.LimbType limb) {
        // Returns fractions [t0, t1] of the span from py0 to py1, not pixel heights; the joint
        // sits at y 4 for arms and y 6 for everything else.
        List<float[]> intervals = new ArrayList<>();
        float minY = Math.min(py0, py1);
        float maxY = Math.max(py0, py1);
        float height = maxY - minY;
        float jointY = (limb == GeckoLibCompat.LimbType.RIGHT_ARM || limb == GeckoLibCompat.LimbType.LEFT_ARM) ? 4.0f : 6.0f;
        // BODY never crosses a joint, and any other limb crosses only when the joint lies strictly
        // inside the span.
        boolean crossesJoint = (limb != GeckoLibCompat.LimbType.BODY) && (minY < jointY && maxY > jointY);

        // A span of at most one unit that doesn't cross gets one full interval; for example, py0 0
        // and py1 0.5 give [0, 1].
        if (height <= 1.0f && !crossesJoint) {
            intervals.add(new float[]{0.0f, 1.0f});
            return intervals;
        }

        // A body span taller than one unit always gets twelve equal slices, whatever its height.
        if (limb == GeckoLibCompat.LimbType.BODY) {
            int slices = 12;
            for (int i = 0; i < slices; i++) {
                intervals.add(new float[]{(float) i / slices, (float) (i + 1) / slices});
            }
            return intervals;
        }

        if (crossesJoint) {
            // Example: an arm with py0 -2 and py1 10 gives tJoint (4 + 2) / 12 = 0.5, then six
            // slices up to 0.4998 and six from 0.5002 to 1, twelve in all. The clamp keeps at
            // least 5% of the span on each side.
            float tJoint = (Math.abs(py1 - py0) > 0.001f) ? (jointY - py0) / (py1 - py0) : 0.5f;
            tJoint = Math.max(0.05f, Math.min(0.95f, tJoint));
            // The eps gap keeps the two halves from sharing an edge exactly at the joint.
            float eps = 0.0002f;
            int slicesHalf = 6;

            for (int i = 0; i < slicesHalf; i++) {
                float t0 = (float) i / slicesHalf * tJoint;
                float t1 = (float) (i + 1) / slicesHalf * tJoint;
                if (i == slicesHalf - 1) t1 = tJoint - eps;
                intervals.add(new float[]{t0, t1});
            }
            for (int i = 0; i < slicesHalf; i++) {
                float start = tJoint + eps;
                float t0 = start + (float) i / slicesHalf * (1.0f - start);
                float t1 = start + (float) (i + 1) / slicesHalf * (1.0f - start);
                intervals.add(new float[]{t0, t1});
            }
        } else {
            // A span that doesn't cross gets ceil(height) slices, clamped to between 3 and 8; a
            // leg from 0 to 5 gives five slices of 0.2.
            int slices = (int) Math.min(8.0, Math.max(3.0, Math.ceil(height)));
            for (int i = 0; i < slices; i++) {
                intervals.add(new float[]{(float) i / slices, (float) (i + 1) / slices});
            }
        }
        return intervals;
    }

    /**
     * Bends four pixel-space corners, derives one flat normal for the quad, and emits the corners
     * in order 0 to 3 with their UVs.
     */
    public static void renderBentQuad(Vector3f raw0, float u0, float v0, Vector3f raw1, float u1, float v1, Vector3f raw2, float u2, float v2, Vector3f raw3, float u3, float v3, GeckoLibCompat.LimbType limb, BendableCuboid bendable, Consumer<IPosWithOrigin> transform, Matrix4f childRelMatrix, Vector3f defaultNormal, Matrix4f topPose, Matrix3f topNormal, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        Vector3f bent0 = transformPixelVertex(raw0, transform);
        Vector3f bent1 = transformPixelVertex(raw1, transform);
        Vector3f bent2 = transformPixelVertex(raw2, transform);
        Vector3f bent3 = transformPixelVertex(raw3, transform);

        // Transformation de la normale de base (w = 0, ignore la translation)
        Vector4f qNorm = childRelMatrix.transform(new Vector4f(defaultNormal.x(), defaultNormal.y(), defaultNormal.z(), 0.0f));
        // This normal, passed through childRelMatrix, is both the fallback and the reference
        // direction for the computed normal.
        Vector3f baseNorm = new Vector3f(qNorm.x, qNorm.y, qNorm.z).normalize();

        // Calcul strict de la normale via produit vectoriel des faces deformees
        Vector3f vA = new Vector3f(bent1).sub(bent0);
        Vector3f vB = new Vector3f(bent3).sub(bent0);
        // Normalizing a zero cross product from collapsed edges yields non-finite components,
        // which the isFinite check below catches.
        Vector3f normalLocal = new Vector3f(vA).cross(vB).normalize();

        if (!normalLocal.isFinite() || normalLocal.lengthSquared() < 0.001f) {
            normalLocal = new Vector3f(baseNorm);
        } else {
            // Flips the computed normal when it points away from the reference, so bending never
            // turns a face inside out for lighting.
            if (baseNorm.lengthSquared() > 0.001f && normalLocal.dot(baseNorm) < 0.0f) {
                normalLocal.mul(-1.0f);
            }
        }

        Vector3f worldNormal = topNormal.transform(new Vector3f(normalLocal));

        // Positions go through the bend, then scaling by 1/16, then topPose; childRelMatrix is not
        // applied to them here.
        Vector4f w0 = topPose.transform(new Vector4f(bent0.x / 16f, bent0.y / 16f, bent0.z / 16f, 1f));
        Vector4f w1 = topPose.transform(new Vector4f(bent1.x / 16f, bent1.y / 16f, bent1.z / 16f, 1f));
        Vector4f w2 = topPose.transform(new Vector4f(bent2.x / 16f, bent2.y / 16f, bent2.z / 16f, 1f));
        Vector4f w3 = topPose.transform(new Vector4f(bent3.x / 16f, bent3.y / 16f, bent3.z / 16f, 1f));

        // All four vertices share one normal, so the quad is lit flat.
        buffer.m_5954_(w0.x, w0.y, w0.z, red, green, blue, alpha, u0, v0, overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(w1.x, w1.y, w1.z, red, green, blue, alpha, u1, v1, overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(w2.x, w2.y, w2.z, red, green, blue, alpha, u2, v2, overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
        buffer.m_5954_(w3.x, w3.y, w3.z, red, green, blue, alpha, u3, v3, overlay, light, worldNormal.x, worldNormal.y, worldNormal.z);
    }

    /**
     * Bends a copy, leaving the caller's raw vector unchanged.
     */
    private static Vector3f transformPixelVertex(Vector3f raw, Consumer<IPosWithOrigin> transform) {
        RememberingPos pos = new RememberingPos(new Vector3f(raw));
        transform.accept(pos);
        return pos.getPos();
    }

    /**
     * Interpolates x, y and z only, dropping w.
     */
    public static Vector3f lerpVec(Vector4f a, Vector4f b, float t) {
        return new Vector3f(lerp(a.x, b.x, t), lerp(a.y, b.y, t), lerp(a.z, b.z, t));
    }

    /**
     * Unclamped linear blend: t of 0 gives a, t of 1 gives b, and lerp(2, 6, 0.25) gives 3; values
     * of t outside 0 to 1 extrapolate.
     */
    public static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }
}
