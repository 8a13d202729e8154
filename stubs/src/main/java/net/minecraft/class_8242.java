// Stand-in for Minecraft's net.minecraft.block.entity.SignText (intermediary class_8242).
package net.minecraft;

/** The four lines of one side of a sign; immutable. */
public final class class_8242 {
    private final class_2561[] messages;

    public class_8242() {
        this(new class_2561[] {class_2561.method_43470(""), class_2561.method_43470(""),
            class_2561.method_43470(""), class_2561.method_43470("")});
    }

    private class_8242(class_2561[] messages) {
        this.messages = messages;
    }

    /** withMessage: a copy with that line replaced. */
    public class_8242 method_49857(int line, class_2561 message) {
        class_2561[] copy = messages.clone();
        copy[line] = message;
        return new class_8242(copy);
    }

    /** getMessage(line, filtered) */
    public class_2561 method_49859(int line, boolean filtered) { return messages[line]; }
}
