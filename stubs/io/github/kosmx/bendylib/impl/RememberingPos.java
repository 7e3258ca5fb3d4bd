/* Stand-in for bendy-lib's RememberingPos. */
package io.github.kosmx.bendylib.impl;

import org.joml.Vector3f;

public class RememberingPos implements IPosWithOrigin {
    private final Vector3f originalPos;
    private Vector3f pos;

    public RememberingPos(Vector3f originalPos) {
        this.originalPos = originalPos;
        this.pos = originalPos;
    }

    @Override
    public Vector3f getOriginalPos() {
        return originalPos;
    }

    @Override
    public Vector3f getPos() {
        return pos;
    }

    @Override
    public void setPos(Vector3f pos) {
        this.pos = pos;
    }
}
