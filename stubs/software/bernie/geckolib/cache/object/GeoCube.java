/* Stand-in for GeckoLib 4's GeoCube: its quads, its pivot (pixels), rotation (radians) and size. */
package software.bernie.geckolib.cache.object;

import net.minecraft.world.phys.Vec3;

public record GeoCube(GeoQuad[] quads, Vec3 pivot, Vec3 rotation, Vec3 size) {
}
