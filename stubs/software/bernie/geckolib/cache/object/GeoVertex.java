/* Stand-in for GeckoLib 4's GeoVertex: a position in blocks and its texture coordinates. */
package software.bernie.geckolib.cache.object;

import org.joml.Vector3f;

public record GeoVertex(Vector3f position, float texU, float texV) {
}
