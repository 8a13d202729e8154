// Stand-in for Minecraft's net.minecraft.block.entity.SignBlockEntity (intermediary class_2625).
package net.minecraft;

/** A sign's front and back text. */
public class class_2625 extends class_2586 {
    private class_8242 front = new class_8242(), back = new class_8242();

    public class_2625(class_2338 pos) {
        super(pos);
    }

    /** getFrontText */
    public class_8242 method_49853() { return front; }

    /** setText: true when the text changed. */
    public boolean method_49840(class_8242 text, boolean front) {
        class_8242 old = front ? this.front : back;
        if (front) this.front = text;
        else back = text;
        return text != old;
    }
}
