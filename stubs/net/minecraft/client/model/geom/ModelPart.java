/*
 * Stand-in for Minecraft's ModelPart (SRG names): a posed part made of boxes and child parts, drawn
 * through a PoseStack. Its cubes also carry bendy-lib's mutator state (MutableCuboid), which bendy-lib
 * adds to them with a mixin of its own, and a cube with an active bend is drawn bent, as with bendy-lib.
 */
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ICuboid;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.BendableCuboid;
import io.github.kosmx.bendylib.impl.IPosWithOrigin;
import io.github.kosmx.bendylib.impl.RememberingPos;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.util.Tuple;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float f_104200_; // x
    public float f_104201_; // y
    public float f_104202_; // z
    public float f_104203_; // xRot
    public float f_104204_; // yRot
    public float f_104205_; // zRot
    public float f_233553_ = 1.0F; // xScale
    public float f_233554_ = 1.0F; // yScale
    public float f_233555_ = 1.0F; // zScale
    public boolean f_104207_ = true; // visible
    public boolean f_233556_; // skipDraw
    private final List<Cube> f_104212_; // cubes
    private final Map<String, ModelPart> f_104213_; // children

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.f_104212_ = cubes;
        this.f_104213_ = children;
    }

    /** getChild */
    public ModelPart m_171324_(String name) {
        return f_104213_.get(name);
    }

    /** copyFrom: takes over another part's pose */
    public void m_104315_(ModelPart other) {
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
    }

    /** translateAndRotate */
    public void m_104299_(PoseStack poseStack) {
        poseStack.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            poseStack.m_252781_(new Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            poseStack.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** render: the part's cubes, then its children, in the part's pose */
    public void m_104306_(PoseStack poseStack, VertexConsumer buffer, int light, int overlay,
                          float red, float green, float blue, float alpha) {
        if (!f_104207_) return;
        poseStack.m_85836_();
        m_104299_(poseStack);
        if (!f_233556_) {
            for (Cube cube : f_104212_) {
                cube.m_171332_(poseStack.m_85850_(), buffer, light, overlay, red, green, blue, alpha);
            }
        }
        for (ModelPart child : f_104213_.values()) {
            child.m_104306_(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    public static class Cube implements MutableCuboid {
        // The faces -x, +x, -z, +z, -y, +y as box corners (bit 0: max x, bit 1: max y, bit 2: max z);
        // the side faces go from their min-y edge (vertices 0, 1) to their max-y edge (vertices 2, 3).
        private static final int[][] FACES = {{0, 4, 6, 2}, {5, 1, 3, 7}, {1, 0, 2, 3}, {4, 5, 7, 6}, {0, 1, 5, 4}, {3, 2, 6, 7}};

        private final Polygon[] f_104341_; // polygons
        public final float f_104335_; // minX
        public final float f_104336_; // minY
        public final float f_104337_; // minZ
        public final float f_104338_; // maxX
        public final float f_104339_; // maxY
        public final float f_104340_; // maxZ
        private Tuple<String, ICuboid> activeMutator;

        /** A box at (x, y, z) of the given size in pixels, grown by inflate on every side. */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                    float inflate, float texWidth, float texHeight) {
            f_104335_ = x;
            f_104336_ = y;
            f_104337_ = z;
            f_104338_ = x + width;
            f_104339_ = y + height;
            f_104340_ = z + depth;
            f_104341_ = bake(x - inflate, y - inflate, z - inflate, f_104338_ + inflate, f_104339_ + inflate, f_104340_ + inflate,
                    texU, texV, width, height, depth, texWidth, texHeight);
        }

        /** The six faces of the box from (x0, y0, z0) to (x1, y1, z1), with box-unwrapped texture coordinates. */
        public static Polygon[] bake(float x0, float y0, float z0, float x1, float y1, float z1,
                                     float u, float v, float w, float h, float d, float texWidth, float texHeight) {
            float[][] uvs = {{u, v + d, d, h}, {u + d + w, v + d, d, h}, {u + d, v + d, w, h},
                    {u + 2 * d + w, v + d, w, h}, {u + d, v, w, d}, {u + d + w, v, w, d}};
            Polygon[] polygons = new Polygon[FACES.length];
            for (int f = 0; f < FACES.length; f++) {
                Vertex[] vertices = new Vertex[4];
                for (int i = 0; i < 4; i++) {
                    int c = FACES[f][i];
                    vertices[i] = new Vertex(new Vector3f((c & 1) == 0 ? x0 : x1, (c & 2) == 0 ? y0 : y1, (c & 4) == 0 ? z0 : z1),
                            (uvs[f][0] + (i == 1 || i == 2 ? uvs[f][2] : 0)) / texWidth,
                            (uvs[f][1] + (i >= 2 ? uvs[f][3] : 0)) / texHeight);
                }
                float sign = f % 2 == 0 ? -1.0F : 1.0F;
                polygons[f] = new Polygon(vertices, new Vector3f(f < 2 ? sign : 0, f >= 4 ? sign : 0, f == 2 || f == 3 ? sign : 0));
            }
            return polygons;
        }

        /** compile: draws the polygons; with an active bend, each half of the box goes through it */
        public void m_171332_(PoseStack.Pose pose, VertexConsumer buffer, int light, int overlay,
                              float red, float green, float blue, float alpha) {
            Consumer<IPosWithOrigin> bend = activeBend();
            float middle = (f_104336_ + f_104339_) / 2.0F;
            for (Polygon polygon : f_104341_) {
                Vertex[] v = polygon.f_104359_;
                Vector3f normal = pose.m_252943_().transform(new Vector3f(polygon.f_104360_));
                float y0 = v[0].f_104371_.y;
                float y3 = v[3].f_104371_.y;
                if (bend != null && (y0 - middle) * (y3 - middle) < 0) {
                    // a side crossing the middle plane: each half of it is drawn on its own
                    float t = (middle - y0) / (y3 - y0);
                    Vertex[] near = {v[0], v[1], v[1].lerp(v[2], t - 1.0E-4F), v[0].lerp(v[3], t - 1.0E-4F)};
                    Vertex[] far = {v[0].lerp(v[3], t + 1.0E-4F), v[1].lerp(v[2], t + 1.0E-4F), v[2], v[3]};
                    draw(near, bend, pose, normal, buffer, light, overlay, red, green, blue, alpha);
                    draw(far, bend, pose, normal, buffer, light, overlay, red, green, blue, alpha);
                } else {
                    draw(v, bend, pose, normal, buffer, light, overlay, red, green, blue, alpha);
                }
            }
        }

        private Consumer<IPosWithOrigin> activeBend() {
            if (activeMutator == null || !(activeMutator.m_14419_() instanceof BendableCuboid bendable)
                    || (bendable.getBend() == 0 && bendable.getBendAxis() == 0)) {
                return null;
            }
            Consumer<IPosWithOrigin>[] transform = new Consumer[1];
            bendable.applyBend(bendable.getBendAxis(), bendable.getBend(), consumer -> transform[0] = consumer);
            return transform[0];
        }

        private static void draw(Vertex[] vertices, Consumer<IPosWithOrigin> bend, PoseStack.Pose pose, Vector3f normal,
                                 VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
            for (Vertex vertex : vertices) {
                Vector3f p = vertex.f_104371_;
                if (bend != null) {
                    RememberingPos pos = new RememberingPos(new Vector3f(p));
                    bend.accept(pos);
                    p = pos.getPos();
                }
                Vector4f world = pose.m_252922_().transform(new Vector4f(p.x / 16.0F, p.y / 16.0F, p.z / 16.0F, 1.0F));
                buffer.m_5954_(world.x, world.y, world.z, red, green, blue, alpha, vertex.f_104372_, vertex.f_104373_,
                        overlay, light, normal.x, normal.y, normal.z);
            }
        }

        @Override
        public Tuple<String, ICuboid> getActiveMutator() {
            return activeMutator;
        }

        @Override
        public void setActiveMutator(String name, ICuboid mutator) {
            activeMutator = new Tuple<>(name, mutator);
        }

        @Override
        public void copyStateFrom(MutableCuboid other) {
            activeMutator = other.getActiveMutator();
        }
    }

    public static class Polygon {
        public final Vertex[] f_104359_; // vertices
        public final Vector3f f_104360_; // normal

        public Polygon(Vertex[] vertices, Vector3f normal) {
            this.f_104359_ = vertices;
            this.f_104360_ = normal;
        }
    }

    public static class Vertex {
        public final Vector3f f_104371_; // pos, in pixels
        public final float f_104372_; // u
        public final float f_104373_; // v

        public Vertex(Vector3f pos, float u, float v) {
            this.f_104371_ = pos;
            this.f_104372_ = u;
            this.f_104373_ = v;
        }

        Vertex lerp(Vertex other, float t) {
            return new Vertex(new Vector3f(f_104371_).lerp(other.f_104371_, t),
                    f_104372_ + (other.f_104372_ - f_104372_) * t, f_104373_ + (other.f_104373_ - f_104373_) * t);
        }
    }
}
