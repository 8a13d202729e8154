// Stand-in for Minecraft's net.minecraft.text.MutableText (intermediary class_5250).
package net.minecraft;

import java.util.Objects;

/** A literal text with an optional colour. */
public class class_5250 implements class_2561 {
    private final String text;
    private class_124 formatting;

    class_5250(String text) {
        this.text = text;
    }

    /** formatted: colours this text (getString stays the plain literal); returns this, as vanilla. */
    public class_5250 method_27692(class_124 formatting) {
        this.formatting = formatting;
        return this;
    }

    /** Host: the colour given by formatted, or null. */
    public class_124 formatting() { return formatting; }

    @Override
    public String getString() { return text; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_5250 t && text.equals(t.text) && formatting == t.formatting;
    }

    @Override
    public int hashCode() { return Objects.hash(text, formatting); }

    @Override
    public String toString() {
        return "literal{" + text + "}" + (formatting == null ? "" : "[color=" + formatting.method_537() + "]");
    }
}
