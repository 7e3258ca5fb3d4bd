/*
 * Stand-in for Minecraft's ArmorItem, with Forge's client item extension folded in: the model an
 * armor item supplies (a GeckoLib renderer, a custom model), else the default armor model.
 */
package net.minecraft.world.item;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class ArmorItem extends Item {
    private final EquipmentSlot slot;

    public ArmorItem(EquipmentSlot slot) {
        this.slot = slot;
    }

    /** getEquipmentSlot */
    public EquipmentSlot m_40402_() {
        return slot;
    }

    /** Forge: IClientItemExtensions.getGenericArmorModel */
    public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
        return original;
    }
}
