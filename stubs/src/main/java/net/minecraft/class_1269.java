// Stand-in for Minecraft's net.minecraft.util.ActionResult (intermediary class_1269).
package net.minecraft;

/** Outcome of an interaction: PASS lets others handle it, SUCCESS consumed it. */
public interface class_1269 {
    class_9859 field_5811 = new class_9859();
    class_9860 field_5812 = new class_9860();

    /** ActionResult.Pass */
    final class class_9859 implements class_1269 {
        private class_9859() {}

        @Override
        public String toString() { return "PASS"; }
    }

    /** ActionResult.Success */
    final class class_9860 implements class_1269 {
        private class_9860() {}

        @Override
        public String toString() { return "SUCCESS"; }
    }
}
