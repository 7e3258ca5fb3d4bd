/* Stand-in for bendy-lib's ModelPartAccessor: reaches a ModelPart's private cubes and children. */
package io.github.kosmx.bendylib;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.model.geom.ModelPart;

public final class ModelPartAccessor {
    private static final Field CUBES = field("f_104212_");
    private static final Field CHILDREN = field("f_104213_");

    private ModelPartAccessor() {
    }

    private static Field field(String name) {
        try {
            Field field = ModelPart.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Field field, ModelPart part) {
        try {
            return field.get(part);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static List<ModelPart.Cube> getCuboids(ModelPart part) {
        return (List<ModelPart.Cube>) get(CUBES, part);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, ModelPart> getChildren(ModelPart part) {
        return (Map<String, ModelPart>) get(CHILDREN, part);
    }

    public static Optional<MutableCuboid> optionalGetCuboid(ModelPart part, int index) {
        List<ModelPart.Cube> cubes = getCuboids(part);
        return index < cubes.size() ? Optional.of((MutableCuboid) cubes.get(index)) : Optional.empty();
    }
}
