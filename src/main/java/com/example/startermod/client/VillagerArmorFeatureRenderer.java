package com.example.startermod.client;

import com.example.startermod.config.SapienceConfig;

import java.util.Optional;

import net.minecraft.class_10034;
import net.minecraft.class_10080;
import net.minecraft.class_10186;
import net.minecraft.class_10192;
import net.minecraft.class_10197;
import net.minecraft.class_10394;
import net.minecraft.class_1304;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5321;
import net.minecraft.class_5602;
import net.minecraft.class_5617;
import net.minecraft.class_572;
import net.minecraft.class_620;
import net.minecraft.class_630;
import net.minecraft.class_9334;

/**
 * Renders a villager's worn armour using Minecraft's own equipment renderer ({@link class_10197}) and the
 * inner/outer humanoid armour models.
 *
 * <p>Both models copy the villager head's pose each frame so a helmet follows the head, and only the body parts a
 * slot covers are shown ({@link #setVisibleFor}).
 *
 * <p><b>Safety:</b> if armour rendering ever throws, the renderer turns itself off for the session rather than
 * breaking entity rendering.
 */
public class VillagerArmorFeatureRenderer
        extends class_3887<class_10080, class_620> {

    private final class_10197 equipmentRenderer;

    // Two persistent inner/outer humanoid models, re-posed each frame from the villager's head (see poseHead()).
    private final class_572<class_10034> innerArmor;
    private final class_572<class_10034> outerArmor;

    /**
     * Per renderer instance, set only on failure and never reset, so it lasts until the renderer
     * is rebuilt.
     */
    private boolean disabled;

    public VillagerArmorFeatureRenderer(class_3883<class_10080, class_620> context,
                                        class_5617.class_5618 ctx) {
        super(context);
        this.equipmentRenderer = ctx.method_64072();
        this.innerArmor = new class_572<>(ctx.method_32167(class_5602.field_27579));
        this.outerArmor = new class_572<>(ctx.method_32167(class_5602.field_27580));
    }

    @Override
    @SuppressWarnings("null")
    public void method_4199(class_4587 matrices, class_4597 vc, int light,
                            class_10080 state, float limbAngle, float limbDistance) {
        // The config is checked every frame, so switching armour back on works at once unless a
        // failure has already set disabled.
        if (disabled || !SapienceConfig.get().enableVillagerArmor) return;
        net.minecraft.class_1799[] s = VillagerArmorData.get(state);
        // s = {head, chest, legs, feet}: needs all four to know which slot is which.
        if (s == null || s.length < 4) return;
        try {
            // Must run before any piece is drawn, so that both models carry the head pose for this
            // frame.
            poseHead();
            renderPiece(matrices, vc, light, s[0], class_1304.field_6169); // helm     -> OUTER, head only
            renderPiece(matrices, vc, light, s[1], class_1304.field_6174); // chest    -> OUTER, body + arms
            // Leggings are the only slot that uses the inner model and the other layer; head,
            // chest and feet all share outerArmor.
            renderPiece(matrices, vc, light, s[2], class_1304.field_6172); // leggings -> INNER, body + legs
            renderPiece(matrices, vc, light, s[3], class_1304.field_6166); // boots    -> OUTER, legs
        } catch (Throwable t) {
            // A throw in any slot skips the remaining slots for this frame and every later frame.
            // Pieces already drawn this frame stay drawn.
            disabled = true; // never let armour rendering down entity rendering
            com.example.startermod.StarterMod.LOGGER.error(
                "Sapience: villager armor rendering failed; disabling it for this session.", t);
        }
    }

    /**
     * Copy the villager's already-animated head rotation onto our models so the helmet nods/turns with the head.
     */
    private void poseHead() {
        class_620 vm = method_17165();
        // With no model, both armour models keep whatever head pose they were last given.
        if (vm == null) return;
        class_630 vh = vm.method_2838();  // head
        // Only the head is copied; the other parts of the armour models are never posed here.
        copyHead(vh, innerArmor.field_3398);
        copyHead(vh, outerArmor.field_3398);
    }

    private void copyHead(class_630 from, class_630 to) {
        // Rotation and pivot are copied; nothing else on the part is touched.
        to.field_3654 = from.field_3654; // pitch (nod)
        to.field_3675 = from.field_3675; // yaw (turn)
        to.field_3674 = from.field_3674; // roll
        to.field_3657 = from.field_3657; // rotationPointX
        to.field_3656 = from.field_3656; // rotationPointY
        to.field_3655 = from.field_3655; // rotationPointZ
    }

    /**
     * Render one armour piece: resolve its equippable asset, pick inner vs outer model + layer, show only the relevant
     * body parts, and hand it to the equipment renderer. Empty stacks and items without an equippable asset are skipped.
     */
    private void renderPiece(class_4587 matrices, class_4597 vc, int light,
                             net.minecraft.class_1799 stack, class_1304 slot) {
        // Null or empty stacks draw nothing for that slot.
        if (stack == null || stack.method_7960()) return;
        class_10192 equippable = stack.method_57824(class_9334.field_54196); // EQUIPPABLE
        if (equippable == null) return;
        Optional<class_5321<class_10394>> assetOpt = equippable.comp_3176();
        // An item that is equippable but has no asset is skipped rather than drawn.
        if (assetOpt.isEmpty()) return;

        boolean isLegs = slot == class_1304.field_6172;
        class_572<class_10034> model = isLegs ? innerArmor : outerArmor;
        // Visibility must be set right before each draw, because outerArmor is shared by three
        // slots and keeps the last slot's settings.
        setVisibleFor(model, slot);
        class_10186.class_10190 layer =
                isLegs ? class_10186.class_10190.field_54126 : class_10186.class_10190.field_54125;

        equipmentRenderer.method_64077(layer, assetOpt.get(), model, stack, matrices, vc, light);
    }

    /** Show only the body parts this slot covers; hide the rest so e.g. boots don't render a whole body. */
    private void setVisibleFor(class_572<?> m, class_1304 slot) {
        // Everything is hidden first, then the slot's parts are turned back on. For any slot not
        // listed below, every part stays hidden.
        m.method_2805(false);
        switch (slot) {
            case field_6169: // HEAD
                m.field_3398.field_3665 = true;             // head
                break;
            case field_6174: // CHEST - torso + both arms
                m.field_3391.field_3665 = true;             // body
                m.field_3401.field_3665 = true;             // rightArm
                m.field_27433.field_3665 = true;            // leftArm
                break;
            case field_6172: // LEGS - hips + both legs
                m.field_3391.field_3665 = true;             // body (hips)
                m.field_3392.field_3665 = true;             // rightLeg
                m.field_3397.field_3665 = true;             // leftLeg
                break;
            case field_6166: // FEET
                m.field_3392.field_3665 = true;             // rightLeg
                m.field_3397.field_3665 = true;             // leftLeg
                break;
            default:
                break;
        }
    }
}
