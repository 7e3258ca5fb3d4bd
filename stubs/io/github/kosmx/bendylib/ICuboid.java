/* Stand-in for bendy-lib's ICuboid: a mutator that takes over a cube. */
package io.github.kosmx.bendylib;

public interface ICuboid {
}
