/* Stand-in for Minecraft's VertexConsumer: receives each drawn vertex. */
package com.mojang.blaze3d.vertex;

public interface VertexConsumer {
    /** vertex(x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ) */
    void m_5954_(float x, float y, float z, float red, float green, float blue, float alpha,
                 float u, float v, int overlay, int light, float normalX, float normalY, float normalZ);
}
