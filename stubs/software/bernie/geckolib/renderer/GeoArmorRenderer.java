/*
 * Stand-in for GeckoLib 4's GeoArmorRenderer: an armor model drawn in place of the default one. It
 * finds its bones by the usual armor bone names, follows the pose of the base model it was prepared
 * with, shows the bones of the slot being drawn and renders them in armor space (x = -vanilla x,
 * y = 24 - vanilla y, in pixels; base-model rotations copied as (-xRot, -yRot, zRot)).
 */
package software.bernie.geckolib.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.util.RenderUtils;

@SuppressWarnings("rawtypes")
public class GeoArmorRenderer<T extends Item & GeoItem> extends HumanoidModel implements GeoRenderer<T> {
    protected final GeoModel<T> model;
    protected T animatable;
    protected HumanoidModel<?> baseModel;
    protected Entity currentEntity;
    protected ItemStack currentStack;
    protected EquipmentSlot currentSlot;
    protected GeoBone head;
    protected GeoBone body;
    protected GeoBone rightArm;
    protected GeoBone leftArm;
    protected GeoBone rightLeg;
    protected GeoBone leftLeg;
    protected GeoBone rightBoot;
    protected GeoBone leftBoot;

    public GeoArmorRenderer(GeoModel<T> model) {
        super(HumanoidModel.createMesh(0));
        this.model = model;
    }

    /** Sets what the next render draws: the worn stack, its slot, and the default model it replaces. */
    @SuppressWarnings("unchecked")
    public void prepForRender(Entity entity, ItemStack stack, EquipmentSlot slot, HumanoidModel<?> baseModel) {
        this.currentEntity = entity;
        this.currentStack = stack;
        this.currentSlot = slot;
        this.baseModel = baseModel;
        this.animatable = (T) stack.m_41720_();
    }

    @Override
    public void m_7695_(PoseStack poseStack, VertexConsumer buffer, int packedLight, int packedOverlay,
                        float red, float green, float blue, float alpha) {
        BakedGeoModel bakedModel = model.getBakedModel(model.getModelResource(animatable));
        head = findBone(bakedModel.topLevelBones(), "armorHead");
        body = findBone(bakedModel.topLevelBones(), "armorBody");
        rightArm = findBone(bakedModel.topLevelBones(), "armorRightArm");
        leftArm = findBone(bakedModel.topLevelBones(), "armorLeftArm");
        rightLeg = findBone(bakedModel.topLevelBones(), "armorRightLeg");
        leftLeg = findBone(bakedModel.topLevelBones(), "armorLeftLeg");
        rightBoot = findBone(bakedModel.topLevelBones(), "armorRightBoot");
        leftBoot = findBone(bakedModel.topLevelBones(), "armorLeftBoot");
        applyBaseTransformations(baseModel);
        applyBoneVisibilityBySlot(currentSlot);

        poseStack.m_85836_();
        // from model space (y down, from the neck) to armor space (y up, from the feet)
        poseStack.m_252880_(0, 24 / 16f, 0);
        poseStack.m_85841_(-1, -1, 1);
        for (GeoBone bone : bakedModel.topLevelBones()) {
            // This stub draws the bones straight away, with a null render type and buffer source
            // and a partial tick of 0. Unlike GeckoLib, whose render path runs the model's
            // animations first, nothing here changes the bones before they are drawn.
            renderRecursively(poseStack, animatable, bone, null, null, buffer, false, 0, packedLight, packedOverlay,
                    red, green, blue, alpha);
        }
        poseStack.m_85849_();
    }

    private static GeoBone findBone(List<GeoBone> bones, String name) {
        for (GeoBone bone : bones) {
            GeoBone found = bone.getName().equals(name) ? bone : findBone(bone.getChildBones(), name);
            if (found != null) return found;
        }
        return null;
    }

    /** Gives the armor bones the pose of the base model's parts. */
    protected void applyBaseTransformations(HumanoidModel<?> baseModel) {
        matchPart(head, baseModel.f_102808_, 0, 0);
        matchPart(body, baseModel.f_102810_, 0, 0);
        matchPart(rightArm, baseModel.f_102811_, -5, 2);
        matchPart(leftArm, baseModel.f_102812_, 5, 2);
        matchPart(rightLeg, baseModel.f_102813_, -1.9f, 12);
        matchPart(leftLeg, baseModel.f_102814_, 1.9f, 12);
        matchPart(rightBoot, baseModel.f_102813_, -1.9f, 12);
        matchPart(leftBoot, baseModel.f_102814_, 1.9f, 12);
    }

    /** Moves a bone by its part's offset from the part's rest pivot (restX, restY), and turns it as the part. */
    private static void matchPart(GeoBone bone, ModelPart part, float restX, float restY) {
        if (bone == null) return;
        bone.updateRotation(-part.f_104203_, -part.f_104204_, part.f_104205_);
        bone.updatePosition(part.f_104200_ - restX, restY - part.f_104201_, part.f_104202_);
    }

    /** Shows only the bones of the slot being drawn. */
    protected void applyBoneVisibilityBySlot(EquipmentSlot slot) {
        setVisible(head, slot == EquipmentSlot.HEAD);
        setVisible(body, slot == EquipmentSlot.CHEST);
        setVisible(rightArm, slot == EquipmentSlot.CHEST);
        setVisible(leftArm, slot == EquipmentSlot.CHEST);
        setVisible(rightLeg, slot == EquipmentSlot.LEGS);
        setVisible(leftLeg, slot == EquipmentSlot.LEGS);
        setVisible(rightBoot, slot == EquipmentSlot.FEET);
        setVisible(leftBoot, slot == EquipmentSlot.FEET);
    }

    private static void setVisible(GeoBone bone, boolean visible) {
        if (bone != null) bone.setHidden(!visible);
    }

    @Override
    public void renderRecursively(PoseStack poseStack, T animatable, GeoBone bone, RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {
        poseStack.m_85836_();
        RenderUtils.prepMatrixForBone(poseStack, bone);
        renderCubesOfBone(poseStack, bone, buffer, packedLight, packedOverlay, red, green, blue, alpha);
        if (!isReRender) {
            applyRenderLayersForBone(poseStack, animatable, bone, renderType, bufferSource, buffer, partialTick, packedLight, packedOverlay);
        }
        renderChildBones(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick,
                packedLight, packedOverlay, red, green, blue, alpha);
        poseStack.m_85849_();
    }

    @Override
    public GeoModel<T> getGeoModel() {
        return model;
    }

    @Override
    public T getAnimatable() {
        return animatable;
    }

    public Entity getCurrentEntity() {
        return currentEntity;
    }

    public ItemStack getCurrentStack() {
        return currentStack;
    }

    public EquipmentSlot getCurrentSlot() {
        return currentSlot;
    }

    public GeoBone getHeadBone() {
        return head;
    }

    public GeoBone getBodyBone() {
        return body;
    }

    public GeoBone getRightArmBone() {
        return rightArm;
    }

    public GeoBone getLeftArmBone() {
        return leftArm;
    }

    public GeoBone getRightLegBone() {
        return rightLeg;
    }

    public GeoBone getLeftLegBone() {
        return leftLeg;
    }

    public GeoBone getRightBootBone() {
        return rightBoot;
    }

    public GeoBone getLeftBootBone() {
        return leftBoot;
    }
}
