/*
 * Checks that GeckoLib armor drawn on a posed player follows bendy-lib bends, and tests the
 * GeckoLibCompat helpers that place that armor. Most tests build a player model from a map of limb
 * name to {bend, axis} with posed or Main.player, dress an entity with geckoArmor, and collect the
 * armor vertices of one frame with armor. They then check each unbent vertex against the bent
 * frame. The expected position is either the vertex itself or the result of bent, which runs the
 * limb's own BendableCuboid transform on it in pixel space. The remaining tests call slice,
 * counter-bend, offset, debug and layer code directly. The debug test sets the static DEBUG flag
 * and puts it back afterwards.
 */
package fr.jalriren.bendygeckocompat;

import static net.minecraft.world.entity.EquipmentSlot.CHEST;
import static net.minecraft.world.entity.EquipmentSlot.FEET;
import static net.minecraft.world.entity.EquipmentSlot.LEGS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.RememberingPos;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.main.Main;
import net.minecraft.client.main.Main.GeoArmor;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.cache.object.GeoCube;
import software.bernie.geckolib.cache.object.GeoQuad;
import software.bernie.geckolib.cache.object.GeoVertex;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

/** GeckoLib armor worn by a posed player, drawn through the armor layer with the mixins woven. */
class ArmorBendTest {
    /**
     * A right-angle bend, shared with CustomArmorTest through a static import.
     */
    static final float HALF_PI = (float) Math.PI / 2;

    /** The player wearing the test GeckoLib armor in the given slots only. */
    static LivingEntity geckoArmor(EquipmentSlot... slots) {
        // The entity comes dressed from the geo file. The loop then puts ItemStack.f_41583_
        // through m_8061_ into every slot that was not asked for, so only the requested pieces are
        // drawn.
        LivingEntity entity = Main.dress("src/test/resources/test_armor.geo.json");
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!List.of(slots).contains(slot)) entity.m_8061_(slot, ItemStack.f_41583_);
        }
        return entity;
    }

    /** The armor vertices of one frame, in model space (blocks, y down). */
    static List<float[]> armor(HumanoidModel<LivingEntity> player, LivingEntity entity) {
        List<float[]> drawn = new ArrayList<>();
        // Two collectors are passed in: the vertices sent to the first go into a fresh list that
        // is dropped, and only the second list is returned.
        Main.render(player, entity, Main.collect(new ArrayList<>()), Main.collect(drawn));
        return drawn;
    }

    /**
     * Map.of holds a single entry, so exactly one limb is posed and every other limb stays unbent.
     */
    static HumanoidModel<LivingEntity> posed(String limb, float bend, float axis) {
        return Main.player(Map.of(limb, new float[]{bend, axis}));
    }

    /** A model-space vertex moved by the player's bend of a part pivoted at (pivotX, pivotY) pixels. */
    static Vector3f bent(BendableCuboid bendable, float pivotX, float pivotY, float[] v) {
        // BendableCuboid works in the part's pixel space, so the block coordinates are scaled by
        // 16 and shifted to the pivot. Z is left alone because every pivot used here has z 0.
        // Example: (-9, 13, 3)/16 with pivot (-5, 2) becomes (-4, 11, 3).
        RememberingPos pos = new RememberingPos(new Vector3f(v[0] * 16 - pivotX, v[1] * 16 - pivotY, v[2] * 16));
        // The cuboid's current axis and bend are passed back to it unchanged, so the player's
        // state stays as it is. The lambda hands the single position to the transform.
        bendable.applyBend(bendable.getBendAxis(), bendable.getBend(), transform -> transform.accept(pos));
        // getPos returns the vector set by the transform, not the original. Adding the pivot back
        // and dividing by 16 returns it to blocks: with no bend, (-4, 11, 3) gives (-9, 13, 3)/16
        // again.
        return pos.getPos().add(pivotX, pivotY, 0).div(16);
    }

    static void assertDrawn(List<float[]> drawn, Vector3f expected) {
        // Only presence is checked, so order and duplicate vertices don't matter. The tolerance of
        // 1e-3 blocks is about 0.016 pixel, and the message supplier is only built when the check
        // fails.
        assertTrue(drawn.stream().anyMatch(v -> expected.distance(v[0], v[1], v[2]) < 1e-3f), () -> "not drawn: " + expected);
    }

    @Test
    void sleeveAndNestedBoneFollowTheArmBend() {
        List<float[]> plain = armor(Main.player(Map.of()), geckoArmor(CHEST));
        HumanoidModel<LivingEntity> player = posed("rightArm", HALF_PI, 0);
        List<float[]> bent = armor(player, geckoArmor(CHEST));
        // unbent, the sleeve sits on the vanilla right arm grown by one pixel
        assertDrawn(plain, new Vector3f(-9, -1, -3).div(16));
        assertDrawn(plain, new Vector3f(-9, 13, 3).div(16));

        // This is the bendable of the posed model's f_102811_, so its bend and axis are the ones
        // the frame was drawn with.
        BendableCuboid elbow = GeckoLibCompat.getBendable(player.f_102811_);
        int moved = 0;
        for (float[] v : plain) {
            if (v[0] >= -5.5f / 16) continue; // the sleeve's outer side and the pad nested in the arm bone
            // The elbow plane sits at y 6 pixels, the middle of the grown sleeve (-1..13). A
            // vertex exactly at 6 counts as above it, as in the strict comparison of the bend
            // transform.
            boolean belowElbow = v[1] * 16 > 6;
            // Vertices above the elbow must stay in place. Those below go through the elbow's
            // transform about the arm pivot (-5, 2).
            assertDrawn(bent, belowElbow ? bent(elbow, -5, 2, v) : new Vector3f(v[0], v[1], v[2]));
            if (belowElbow) moved++;
        }
        assertEquals(6 + 24, moved); // the sleeve's lower outer corners and the whole pad
    }

    @Test
    void torsoBendTurnsTheUpperBodyAboutTheWaist() {
        List<float[]> plain = armor(Main.player(Map.of()), geckoArmor(CHEST));
        // A body bend of 0.6 about axis 0, which is the x axis.
        List<float[]> bent = armor(posed("body", 0.6f, 0), geckoArmor(CHEST));
        for (float[] v : plain) {
            Vector3f p = new Vector3f(v[0], v[1], v[2]);
            // These are the vertices with |x| = 5 px and y below 12 px, the corners at the bottom
            // of the chest piece.
            boolean bodyBottom = Math.abs(Math.abs(v[0]) - 5 / 16f) < 1e-4f && v[1] > 12 / 16f;
            // the chest's lowest corners stay in line with the legs, the rest turns with the waist
            assertDrawn(bent, bodyBottom ? p : p.sub(0, 6 / 16f, 0).rotateX(0.6f).add(0, 6 / 16f, 0));
        }
    }

    @Test
    void bootTurnsAboutTheKnee() {
        List<float[]> plain = armor(Main.player(Map.of()), geckoArmor(FEET));
        // A negative bend with axis 0.4, so the turning axis (cos 0.4, 0, sin 0.4) is not a plain
        // x axis.
        HumanoidModel<LivingEntity> player = posed("rightLeg", -1.0f, 0.4f);
        List<float[]> bent = armor(player, geckoArmor(FEET));
        BendableCuboid knee = GeckoLibCompat.getBendable(player.f_102813_);
        // With only the feet slot filled, the frame draws exactly 24 boot vertices.
        assertEquals(24, plain.size());
        for (float[] v : plain) {
            // Every boot vertex goes through the knee transform about the leg pivot (-1.9, 12).
            // Vertices above the knee plane come back unchanged from that transform.
            assertDrawn(bent, bent(knee, -1.9f, 12, v));
        }
    }

    @Test
    void reRenderedBootAppliesNoLayersToItsChildBones() {
        List<String> layered = new ArrayList<>();
        // This anonymous renderer records the name of each bone it is asked to apply render layers
        // to, and applies no layers of its own.
        GeoArmorRenderer<GeoArmor> renderer = new GeoArmorRenderer<>(new GeoModel<GeoArmor>() {
            @Override
            public ResourceLocation getModelResource(GeoArmor boots) {
                return new ResourceLocation("src/test/resources/test_armor.geo.json");
            }
        }) {
            @Override
            public void applyRenderLayersForBone(PoseStack poseStack, GeoArmor boots, GeoBone bone, RenderType renderType,
                                                 MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick,
                                                 int packedLight, int packedOverlay) {
                layered.add(bone.getName());
            }
        };
        GeoArmor boots = new GeoArmor(FEET, renderer);
        VertexConsumer buffer = Main.collect(new ArrayList<>());
        // The renderer has to be prepared with an entity, stack, slot and base model before
        // m_7695_ can draw. The first draw gives it the bones that getRightBootBone reads.
        renderer.prepForRender(new LivingEntity(), new ItemStack(boots), FEET, Main.player(Map.of()));
        renderer.m_7695_(new PoseStack(), buffer, 0, 0, 1, 1, 1, 1);
        GeoBone boot = renderer.getRightBootBone();
        // The child bone is added after the first draw, so the second draw shows that a normal
        // pass reaches newly added child bones and applies layers to them.
        boot.getChildBones().add(new GeoBone(boot, "buckle", -1.9f, 3, 0));
        layered.clear();
        renderer.m_7695_(new PoseStack(), buffer, 0, 0, 1, 1, 1, 1);
        assertTrue(layered.contains("buckle"), layered::toString);

        // a re-render pass, such as a glow layer drawing the boot again, applies no layers
        layered.clear();
        // The flag set to true is the re-render flag. The render type and buffer source can be
        // null here because the overridden layer method never uses them.
        renderer.renderRecursively(new PoseStack(), boots, boot, null, null, buffer, true, 0, 0, 0, 1, 1, 1, 1);
        assertEquals(List.of(), layered);
    }

    @Test
    void unbentLimbsGetVanillaPivotsAndOffsetsFromTheirGeometry() {
        LivingEntity entity = geckoArmor(CHEST, LEGS);
        List<float[]> drawn = armor(Main.player(Map.of()), entity);
        ItemStack legs = entity.m_6844_(LEGS);
        // Passing null as the original model fetches the renderer of the worn leg item. That
        // renderer is checked against the frame drawn just before.
        GeoArmorRenderer<?> renderer = (GeoArmorRenderer<?>) ((ArmorItem) legs.m_41720_()).getGenericArmorModel(entity, legs, LEGS, null);
        assertEquals(5, renderer.getRightArmBone().getPivotX(), 1e-4);
        assertEquals(-5, renderer.getLeftArmBone().getPivotX(), 1e-4);
        assertEquals(1.9f, renderer.getRightLegBone().getPivotX(), 1e-4);
        assertEquals(-1.9f, renderer.getLeftLegBone().getPivotX(), 1e-4);

        // the left leg armor sits outside the vanilla leg (x 0.5..4.5 px): drawn moved in by its offset
        float lateral = GeckoLibCompat.getDynamicOffsets(renderer, renderer.getLeftLegBone(), GeckoLibCompat.LimbType.LEFT_LEG).lateralOffset;
        assertEquals(1.1f, lateral, 1e-4);
        assertDrawn(drawn, new Vector3f(0.5f - lateral, 12, -2).div(16));
        assertDrawn(drawn, new Vector3f(4.5f - lateral, 24, 2).div(16));
    }

    @Test
    void debugDumpsTheArmorStateAndBoneTree() throws Exception {
        // The flag is set before startForge, so the start message reads DEBUG=true. The finally
        // resets it because StartTest expects DEBUG=false.
        GeckoLibCompat.DEBUG = true;
        try {
            String log = StartTest.output(() -> {
                Main.startForge();
                armor(Main.player(Map.of()), geckoArmor(CHEST));
            });
            assertTrue(log.contains("Initializing BendyGeckoCompat (DEBUG=true)"), log);
            assertTrue(log.contains("--- Full BakedGeoModel Bone Tree ---"), log);
            assertTrue(log.contains("- Bone: 'rightPad'"), log);
            assertTrue(log.contains("[BendyDebug] Bone 'armorRightArm' matched limb RIGHT_ARM"), log);
        } finally {
            GeckoLibCompat.DEBUG = false;
        }
    }

    @Test
    void sliceIntervalsSplitAroundTheJoint() {
        List<float[]> arm = CustomModelPartCompat.getSliceIntervals(0, 12, GeckoLibCompat.LimbType.RIGHT_ARM);
        // The intervals are fractions of the range: the last one ends at 1. The counts match the
        // range height in pixels here, giving 12, 1 and 6.
        assertEquals(12, arm.size());
        assertEquals(0, arm.get(0)[0]);
        // The joint at 4 px of 12 lies at 4/12. The slices on either side stop and start 0.0002
        // from it, leaving a gap of 0.0004.
        assertEquals(4 / 12f - 0.0002f, arm.get(5)[1], 1e-6); // the elbow at y = 4, a gap either side
        assertEquals(4 / 12f + 0.0002f, arm.get(6)[0], 1e-6);
        assertEquals(1, arm.get(11)[1], 1e-6);
        assertEquals(12, CustomModelPartCompat.getSliceIntervals(0, 12, GeckoLibCompat.LimbType.BODY).size());
        assertEquals(1, CustomModelPartCompat.getSliceIntervals(4.5f, 5.5f, GeckoLibCompat.LimbType.RIGHT_ARM).size());
        assertEquals(6, CustomModelPartCompat.getSliceIntervals(6, 12, GeckoLibCompat.LimbType.RIGHT_LEG).size());
    }

    @Test
    void bodyCounterBendFadesFromWaistToNeck() {
        Vector3f neck = new Vector3f(0.25f, 1.5f, 0.1f);
        // A point at 1.5 blocks, the neck, comes back equal: no share of the bend reaches it.
        assertEquals(neck, GeckoLibCompat.transformBodyVertex(neck, 0.8f, 0.3f));
        // {height in blocks, share of the bend}: full at and below the waist, half midway to the neck
        for (float[] c : new float[][]{{0.5f, 1}, {0.75f, 1}, {1.125f, 0.5f}}) {
            Vector3f p = new Vector3f(0.25f, c[0], 0.1f);
            // The expected point turns about the height 1.125 blocks by the bend times its share.
            // The axis uses the negated bend axis, -0.3.
            Vector3f expected = new Vector3f(p).sub(0, 1.125f, 0)
                    .rotate(new Quaternionf().rotateAxis(0.8f * c[1], (float) Math.cos(-0.3), 0, (float) Math.sin(-0.3)))
                    .add(0, 1.125f, 0);
            assertTrue(expected.equals(GeckoLibCompat.transformBodyVertex(p, 0.8f, 0.3f), 1e-5f), "at " + c[0]);
        }
    }

    @Test
    void slimArmsAreToldFromTheirWidth() {
        // A quad 3 px wide is judged slim; one 4.5 px wide is not.
        assertTrue(GeckoLibCompat.getDynamicOffsets(arm(3), GeckoLibCompat.LimbType.RIGHT_ARM).isSlim);
        assertFalse(GeckoLibCompat.getDynamicOffsets(arm(4.5f), GeckoLibCompat.LimbType.RIGHT_ARM).isSlim);
    }

    static GeoBone arm(float width) {
        // The arm bone has pivot (5, 22, 0) and one front quad spanning x 4..4+width and y 10..22
        // px at z -2. The vertices are given in blocks, and the cube size (width, 12, 0) is given
        // in pixels.
        GeoBone bone = new GeoBone(null, "armorRightArm", 5, 22, 0);
        GeoVertex[] face = {new GeoVertex(new Vector3f(4, 22, -2).div(16), 0, 0), new GeoVertex(new Vector3f(4 + width, 22, -2).div(16), 1, 0),
                new GeoVertex(new Vector3f(4 + width, 10, -2).div(16), 1, 1), new GeoVertex(new Vector3f(4, 10, -2).div(16), 0, 1)};
        bone.getCubes().add(new GeoCube(new GeoQuad[]{new GeoQuad(face, new Vector3f(0, 0, -1))}, Vec3.f_82478_, Vec3.f_82478_, new Vec3(width, 12, 0)));
        return bone;
    }
}
