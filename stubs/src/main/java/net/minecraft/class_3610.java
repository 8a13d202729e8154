// Stand-in for Minecraft's net.minecraft.fluid.FluidState (intermediary class_3610).
package net.minecraft;

/** The fluid in a block (empty for all but water and lava). */
public final class class_3610 {
    private final class_3611 fluid;

    class_3610(class_3611 fluid) {
        this.fluid = fluid;
    }

    /** isEmpty */
    public boolean method_15769() { return fluid == class_3612.field_15906; }

    /** isIn: a fluid tag holds the fluid of the same name (FluidTags.WATER holds water). */
    public boolean method_15767(class_6862<class_3611> tag) {
        return !method_15769() && tag.comp_327().method_12832().equals(fluid.name);
    }
}
