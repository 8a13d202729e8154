// Stand-in for Minecraft's net.minecraft.state.property.Properties (intermediary class_2741).
package net.minecraft;

/** The shared block-state properties; each block class re-exports the same objects. */
public final class class_2741 {
    public static final class_2754<class_2350> field_12481 = new class_2754<>("facing", class_2350.class,
        class_2350.field_11043, class_2350.field_11035, class_2350.field_11039, class_2350.field_11034);
    /**
     * Lower and foot come first here; vanilla lists these enums' values upper-first and
     * head-first.
     */
    public static final class_2754<class_2756> field_12533 = new class_2754<>("half", class_2756.class,
        class_2756.field_12607, class_2756.field_12609);
    public static final class_2754<class_2742> field_12483 = new class_2754<>("part", class_2742.class,
        class_2742.field_12557, class_2742.field_12560);
    public static final class_2746 field_12548 = new class_2746("lit");
    public static final class_2746 field_12537 = new class_2746("open");
    public static final class_2758 field_12556 = new class_2758("age", 0, 7);
    public static final class_2758 field_12497 = new class_2758("age", 0, 3);

    private class_2741() {}
}
