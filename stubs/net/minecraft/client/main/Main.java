/*
 * Stand-in for Minecraft's client main, doing the host's part for this mod and no more. It starts the
 * mod as Forge does (finds the @Mod class of the id in META-INF/mods.toml, constructs it, then sends
 * FMLClientSetupEvent to its mod-bus subscriber) or, with --fabric, through the mod's Fabric entry
 * point. Then it poses the player from the command line (a bendy-lib bend on each arm, leg and the
 * body), dresses it in vanilla armor or in the GeckoLib armor of a .geo.json file, renders one frame of
 * the player and its armor layer and prints what was drawn as OBJ text.
 */
package net.minecraft.client.main;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.kosmx.bendylib.ModelPartAccessor;
import io.github.kosmx.bendylib.MutableCuboid;
import io.github.kosmx.bendylib.impl.BendableCuboid;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoArmorRenderer;

public class Main {
    private static final String FABRIC_ENTRY = "fr.jalriren.bendygeckocompat.fabric.Init";
    private static final List<String> LIMBS = List.of("rightArm", "leftArm", "rightLeg", "leftLeg", "body");
    private static final String USAGE = "usage: [--fabric] [--geo FILE.geo.json] [LIMB=BEND[,AXIS] ...], LIMB one of "
            + String.join(" ", LIMBS) + ", BEND and AXIS in radians";
    private static final int LIGHT = 15728880;
    private static final int NO_OVERLAY = 655360;

    public static void main(String[] args) throws Exception {
        boolean fabric = false;
        String geoFile = null;
        Map<String, float[]> pose = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            String[] limb = args[i].split("=", 2);
            try {
                if (args[i].equals("--fabric")) {
                    fabric = true;
                } else if (args[i].equals("--geo") && i + 1 < args.length && Files.isRegularFile(Path.of(args[i + 1]))) {
                    geoFile = args[++i];
                } else if (limb.length == 2 && LIMBS.contains(limb[0]) && limb[1].split(",").length <= 2) {
                    String[] values = limb[1].split(",");
                    pose.put(limb[0], new float[]{Float.parseFloat(values[0]), values.length > 1 ? Float.parseFloat(values[1]) : 0});
                } else {
                    throw new IllegalArgumentException();
                }
            } catch (IllegalArgumentException e) {
                System.err.println("cannot read " + args[i] + "; " + USAGE);
                System.exit(2);
            }
        }
        if (fabric) {
            ((ClientModInitializer) Class.forName(FABRIC_ENTRY).getConstructor().newInstance()).onInitializeClient();
        } else {
            startForge();
        }
        List<float[]> skin = new ArrayList<>();
        List<float[]> armor = new ArrayList<>();
        render(player(pose), dress(geoFile), collect(skin), collect(armor));
        System.out.print(obj("skin", skin, 1) + obj("armor", armor, 1 + skin.size()));
    }

    /** Starts the mod as Forge does: constructs its @Mod class, then on a client sends it the client setup event. */
    public static Object startForge() throws Exception {
        Class<?> modClass = modClass();
        String modId = modClass.getAnnotation(Mod.class).value();
        Object mod = modClass.getConstructor().newInstance();
        if (!FMLLoader.getDist().isClient()) return mod;
        FMLClientSetupEvent event = new FMLClientSetupEvent();
        // Only the nested classes of the @Mod class are searched for subscribers in this stub,
        // unlike Forge, which registers any class of the mod that carries @Mod.EventBusSubscriber.
        for (Class<?> subscriber : modClass.getDeclaredClasses()) {
            Mod.EventBusSubscriber bus = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            if (bus == null || !bus.modid().equals(modId) || bus.bus() != Mod.EventBusSubscriber.Bus.MOD) continue;
            for (Method method : subscriber.getMethods()) {
                if (method.isAnnotationPresent(SubscribeEvent.class) && method.getParameterTypes()[0] == FMLClientSetupEvent.class) {
                    method.invoke(null, event);
                }
            }
        }
        return mod;
    }

    /** Finds the mod as Forge does: the id in META-INF/mods.toml, then the class file beside it carrying @Mod of that id, read unloaded. */
    static Class<?> modClass() throws Exception {
        URI uri = Main.class.getClassLoader().getResource("META-INF/mods.toml").toURI();
        Path toml = uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/META-INF/mods.toml") : Path.of(uri);
        Matcher modId = Pattern.compile("modId\\s*=\\s*\"([^\"]*)\"").matcher(Files.readString(toml));
        String id = modId.find() ? modId.group(1) : "";
        try (Stream<Path> files = Files.walk(toml.getParent().getParent())) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                for (AnnotationNode annotation : node.visibleAnnotations == null ? List.<AnnotationNode>of() : node.visibleAnnotations) {
                    if (annotation.desc.equals(Type.getDescriptor(Mod.class)) && List.of("value", id).equals(annotation.values)) {
                        return Class.forName(Type.getObjectType(node.name).getClassName());
                    }
                }
            }
        }
        System.err.println("no class carries @Mod(\"" + id + "\") of META-INF/mods.toml");
        System.exit(1);
        return null;
    }

    /** The player's model, with a bendy-lib bend {bend, axis} on each limb named in the pose. */
    public static HumanoidModel<LivingEntity> player(Map<String, float[]> pose) {
        HumanoidModel<LivingEntity> player = new HumanoidModel<>(HumanoidModel.createMesh(0));
        ModelPart[] parts = {player.f_102811_, player.f_102812_, player.f_102813_, player.f_102814_, player.f_102810_};
        for (int i = 0; i < parts.length; i++) {
            ModelPart.Cube cube = ModelPartAccessor.getCuboids(parts[i]).get(0);
            BendableCuboid bendable = new BendableCuboid(cube.f_104335_, cube.f_104336_, cube.f_104337_,
                    cube.f_104338_, cube.f_104339_, cube.f_104340_, parts[i] == player.f_102810_);
            float[] bend = pose.getOrDefault(LIMBS.get(i), new float[2]);
            bendable.applyBend(bend[1], bend[0]);
            ((MutableCuboid) cube).setActiveMutator("bend", bendable);
        }
        return player;
    }

    /** An entity wearing vanilla armor in every slot, or the GeckoLib armor of the given .geo.json file. */
    public static LivingEntity dress(String geoFile) {
        LivingEntity entity = new LivingEntity();
        GeoArmorRenderer<GeoArmor> renderer = geoFile == null ? null : new GeoArmorRenderer<>(new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(GeoArmor animatable) {
                return new ResourceLocation(geoFile);
            }
        });
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            entity.m_8061_(slot, new ItemStack(renderer == null ? new ArmorItem(slot) : new GeoArmor(slot, renderer)));
        }
        return entity;
    }

    /** Renders one frame, in model space: the player's model into skin, then its armor layer into armor. */
    public static void render(HumanoidModel<LivingEntity> player, LivingEntity entity, VertexConsumer skin, VertexConsumer armor) {
        PoseStack poseStack = new PoseStack();
        player.m_7695_(poseStack, skin, LIGHT, NO_OVERLAY, 1, 1, 1, 1);
        new HumanoidArmorLayer<>(() -> player, new HumanoidModel<LivingEntity>(HumanoidModel.createMesh(0.5F)),
                new HumanoidModel<LivingEntity>(HumanoidModel.createMesh(1.0F)))
                .m_6494_(poseStack, renderType -> armor, LIGHT, entity, 0, 0, 0, 0, 0, 0);
    }

    /** A buffer keeping each vertex's position. */
    public static VertexConsumer collect(List<float[]> positions) {
        return (x, y, z, red, green, blue, alpha, u, v, overlay, light, normalX, normalY, normalZ) -> positions.add(new float[]{x, y, z});
    }

    /** An OBJ object of quads, stood on its feet as the entity renderer turns the model; first is its first vertex's index. */
    private static String obj(String name, List<float[]> positions, int first) {
        StringBuilder out = new StringBuilder("o " + name + "\n");
        for (float[] p : positions) {
            out.append(String.format(Locale.ROOT, "v %.4f %.4f %.4f%n", -p[0], 1.5F - p[1], p[2]));
        }
        for (int i = first; i < first + positions.size(); i += 4) {
            out.append("f ").append(i).append(' ').append(i + 1).append(' ').append(i + 2).append(' ').append(i + 3).append('\n');
        }
        return out.toString();
    }

    /** An armor mod's GeckoLib armor piece: its renderer replaces the default armor model. */
    public static class GeoArmor extends ArmorItem implements GeoItem {
        private final GeoArmorRenderer<GeoArmor> renderer;

        public GeoArmor(EquipmentSlot slot, GeoArmorRenderer<GeoArmor> renderer) {
            super(slot);
            this.renderer = renderer;
        }

        @Override
        public Model getGenericArmorModel(LivingEntity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> original) {
            renderer.prepForRender(entity, stack, slot, original);
            return renderer;
        }
    }
}
