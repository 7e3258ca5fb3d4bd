/* Stand-in for Minecraft's ItemStack. */
package net.minecraft.world.item;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null); // EMPTY

    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    /** getItem */
    public Item m_41720_() {
        // An empty stack gives null here, where Minecraft's gives air.
        return item;
    }
}
