/*
 * Wears a chest armor model built from vanilla ModelParts, plus a separate sleeve part, and checks
 * that its parts are bent like the player's limbs. The armor model itself holds no bendables. The
 * compat must leave no current context after a frame. The test reuses ArmorBendTest's helpers for
 * posing, drawing and computing expected bent positions. One static SleeveModel serves every call
 * and test, so changing its sleeve visibility must be undone in a finally. A last test covers
 * matching limbs by part name.
 */
package fr.jalriren.bendygeckocompat;

import static fr.jalriren.bendygeckocompat.ArmorBendTest.HALF_PI;
import static fr.jalriren.bendygeckocompat.ArmorBendTest.armor;
import static fr.jalriren.bendygeckocompat.ArmorBendTest.assertDrawn;
import static fr.jalriren.bendygeckocompat.ArmorBendTest.bent;
import static fr.jalriren.bendygeckocompat.ArmorBendTest.posed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.impl.BendableCuboid;

import java.util.List;
import java.util.Map;

import net.minecraft.client.main.Main;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

/** A custom ModelPart armor model worn by a posed player, drawn through the armor layer with the mixins woven. */
class CustomArmorTest {
    /** An armor mod's chest model: the humanoid parts, with no bends of their own, and a separate sleeve. */
    static class SleeveModel extends HumanoidModel<LivingEntity> {
        /**
         * hiddenCustomPartIsNotDrawn expects only this sleeve to produce vertices at x -10 px.
         */
        final ModelPart rightSleeve = new ModelPart(List.of(new ModelPart.Cube(0, 0, -5, 6, -3, 7, 4, 6, 0, 64, 32)), Map.of());

        SleeveModel() {
            // Mesh deformation 1 here, where StartTest builds its model with 0.
            super(HumanoidModel.createMesh(1));
            // These are -5 and 2, the same pivot the test passes to bent() for the elbow.
            rightSleeve.f_104200_ = -5;
            rightSleeve.f_104201_ = 2;
        }

        @Override
        public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
            super.m_7695_(poseStack, buffer, light, overlay, red, green, blue, alpha);
            // The sleeve is drawn after the humanoid parts with the same pose stack and is not a
            // child of any limb. Even so, the test expects its lower half to follow the elbow.
            rightSleeve.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
    }

    /**
     * A single shared instance: getGenericArmorModel returns it for every entity and slot.
     */
    static final SleeveModel MODEL = new SleeveModel();

    static LivingEntity wearingSleeveArmor() {
        LivingEntity entity = new LivingEntity();
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(new ArmorItem(EquipmentSlot.CHEST) {
            @Override
            public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
                return MODEL;
            }
        }));
        return entity;
    }

    @Test
    void customArmorPartsFollowThePlayersBend() {
        List<float[]> plain = armor(Main.player(Map.of()), wearingSleeveArmor());
        HumanoidModel<LivingEntity> player = posed("rightArm", HALF_PI, 0);
        List<float[]> bent = armor(player, wearingSleeveArmor());
        // Once the frame is drawn no context is left current, and the armor model's own part got
        // no bendable. The bend is taken from the player's part instead.
        assertNull(CustomModelPartCompat.getCurrentContext());
        assertNull(GeckoLibCompat.getBendable(MODEL.f_102811_));

        BendableCuboid elbow = GeckoLibCompat.getBendable(player.f_102811_);
        int moved = 0;
        for (float[] v : plain) {
            Vector3f p = new Vector3f(v[0], v[1], v[2]);
            // x below -5.5 px keeps the right arm and sleeve's outer side; y below 6 px, meaning
            // greater y, keeps only what lies below the elbow.
            if (v[0] < -5.5f / 16 && v[1] * 16 > 6) { // the outer side of the right arm and sleeve, below the elbow
                assertDrawn(bent, bent(elbow, -5, 2, v));
                moved++;
            } else if (v[0] < -5.5f / 16 || v[0] > 5.5f / 16) { // above the elbow, and the unbent left arm
                assertDrawn(bent, p);
            }
        }
        // Checks how many vertices were moved, so a bend that reaches too few or too many of them
        // fails.
        assertEquals(6 + 12, moved);
    }

    @Test
    void hiddenCustomPartIsNotDrawn() {
        // The sleeve's f_104207_ is set false for this test only. The finally restores it because
        // MODEL is shared with the other test.
        MODEL.rightSleeve.f_104207_ = false;
        try {
            List<float[]> bent = armor(posed("rightArm", HALF_PI, 0), wearingSleeveArmor());
            assertTrue(bent.stream().noneMatch(v -> Math.abs(v[0] + 10 / 16f) < 1e-3f));
        } finally {
            MODEL.rightSleeve.f_104207_ = true;
        }
    }

    @Test
    void limbsAreMatchedByPartName() {
        assertEquals(GeckoLibCompat.LimbType.RIGHT_ARM, CustomModelPartCompat.matchLimbByName("rightSleeve"));
        // Matching ignores case and an underscore here: "Left_Boot" gives the left leg.
        assertEquals(GeckoLibCompat.LimbType.LEFT_LEG, CustomModelPartCompat.matchLimbByName("Left_Boot"));
        assertEquals(GeckoLibCompat.LimbType.BODY, CustomModelPartCompat.matchLimbByName("chestPlate"));
        // A name with no limb in it gives null.
        assertNull(CustomModelPartCompat.matchLimbByName("helmet"));
    }
}
