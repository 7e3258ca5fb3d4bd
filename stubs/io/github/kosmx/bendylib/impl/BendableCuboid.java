/*
 * Stand-in for bendy-lib's BendableCuboid: the bend of one box and the transform it puts on points
 * of the box (the part's pixel space, y down). The half beyond the box's middle plane (the lower half
 * of a limb, the upper half of a body) turns by the bend, in radians, about the axis
 * (cos bendAxis, 0, sin bendAxis) through the box centre.
 */
package io.github.kosmx.bendylib.impl;

import io.github.kosmx.bendylib.ICuboid;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class BendableCuboid implements ICuboid {
    private final Vector3f centre;
    private final boolean bendsTop;
    private float bend;
    private float bendAxis;

    /** A bendable box from (minX, minY, minZ) to (maxX, maxY, maxZ); bendsTop turns its upper half. */
    public BendableCuboid(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, boolean bendsTop) {
        this.centre = new Vector3f(minX + maxX, minY + maxY, minZ + maxZ).mul(0.5F);
        this.bendsTop = bendsTop;
    }

    public float getBend() {
        return bend;
    }

    public float getBendAxis() {
        return bendAxis;
    }

    public void applyBend(float bendAxis, float bendValue) {
        this.bendAxis = bendAxis;
        this.bend = bendValue;
    }

    /** Sets the bend and hands its transform to the positions. */
    public void applyBend(float bendAxis, float bendValue, IterableRePos positions) {
        applyBend(bendAxis, bendValue);
        Quaternionf rotation = new Quaternionf().rotateAxis(bendValue, (float) Math.cos(bendAxis), 0.0F, (float) Math.sin(bendAxis));
        positions.iteratePositions(pos -> {
            Vector3f p = new Vector3f(pos.getOriginalPos());
            if (bendsTop ? p.y < centre.y : p.y > centre.y) {
                p.sub(centre).rotate(rotation).add(centre);
            }
            pos.setPos(p);
        });
    }
}
