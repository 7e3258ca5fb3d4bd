/* Stand-in for GeckoLib 4's GeoAnimatable: anything GeckoLib renders. */
package software.bernie.geckolib.core.animatable;

public interface GeoAnimatable {
}
