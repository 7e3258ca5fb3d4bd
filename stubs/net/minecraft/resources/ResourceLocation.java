/* Stand-in for Minecraft's ResourceLocation: here a resource is a plain file, named by its path. */
package net.minecraft.resources;

public class ResourceLocation {
    private final String path;

    public ResourceLocation(String path) {
        this.path = path;
    }

    /** getPath */
    public String m_135815_() {
        return path;
    }
}
