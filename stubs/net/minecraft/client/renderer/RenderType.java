/* Stand-in for Minecraft's RenderType: nothing is textured here, so it carries nothing. */
package net.minecraft.client.renderer;

public class RenderType {
}
