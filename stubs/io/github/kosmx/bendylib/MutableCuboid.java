/* Stand-in for bendy-lib's MutableCuboid, the state bendy-lib adds to every ModelPart cube. */
package io.github.kosmx.bendylib;

import net.minecraft.util.Tuple;

public interface MutableCuboid {
    /** The active mutator and its name, or null. */
    Tuple<String, ICuboid> getActiveMutator();

    /** Registers a mutator under a name and makes it the active one. */
    void setActiveMutator(String name, ICuboid mutator);

    /** Takes over another cube's active mutator, bend included. */
    void copyStateFrom(MutableCuboid other);
}
