/* Stand-in for Forge's FMLLoader: knows the side the game was launched on. */
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLLoader {
    /** set by the launcher */
    public static Dist dist = Dist.CLIENT;

    /**
     * In this stub the side is client unless a caller sets dist, where Forge fixes it at launch.
     */
    public static Dist getDist() {
        return dist;
    }
}
