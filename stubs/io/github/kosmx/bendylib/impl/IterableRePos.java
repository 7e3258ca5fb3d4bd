/* Stand-in for bendy-lib's IterableRePos: whatever takes the bend transform to its points. */
package io.github.kosmx.bendylib.impl;

import java.util.function.Consumer;

@FunctionalInterface
public interface IterableRePos {
    void iteratePositions(Consumer<IPosWithOrigin> transform);
}
