/* Stand-in for Minecraft's Tuple. */
package net.minecraft.util;

/**
 * Unlike Minecraft's Tuple, this stub has final fields, no setters and no getA.
 */
public class Tuple<A, B> {
    private final A a;
    private final B b;

    public Tuple(A a, B b) {
        this.a = a;
        this.b = b;
    }

    /** getB */
    public B m_14419_() {
        return b;
    }
}
