// Stand-in for Minecraft's net.minecraft.text.Text (intermediary class_2561).
package net.minecraft;

import com.mojang.brigadier.Message;

/** Chat text; here always a plain literal whose getString() is the literal itself. */
public interface class_2561 extends Message {
    /** literal */
    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }
}
