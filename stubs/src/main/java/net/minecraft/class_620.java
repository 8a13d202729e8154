// Stand-in for Minecraft's net.minecraft.client.render.entity.model.VillagerResemblingModel (intermediary class_620).
package net.minecraft;

/** The villager model; only its head is reached by the mod. */
public class class_620 extends class_583<class_10080> implements class_3882 {
    private final class_630 head;

    public class_620(class_630 root) {
        super(root);
        this.head = root.method_32086("head");
    }

    @Override
    public class_630 method_2838() {
        return head;
    }
}
