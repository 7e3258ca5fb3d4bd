/* Stand-in for GeckoLib 4's BakedGeoModel: the bone tree of a loaded model. */
package software.bernie.geckolib.cache.object;

import java.util.List;

public record BakedGeoModel(List<GeoBone> topLevelBones) {
}
