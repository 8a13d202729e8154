// Stand-in for Minecraft's net.minecraft.client.util.ScreenshotRecorder (intermediary class_318).
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/** Saves screenshots; nothing is rendered, so the picture is a blank image of the framebuffer's size. */
public final class class_318 {
    private class_318() {}

    /** saveScreenshot: writes {@code <gameDirectory>/screenshots/<fileName>} and reports the outcome. */
    public static void method_22690(File gameDirectory, String fileName, class_276 framebuffer,
                                    Consumer<class_2561> messageReceiver) {
        File file = new File(new File(gameDirectory, "screenshots"), fileName);
        try {
            file.getParentFile().mkdirs();
            BufferedImage image = new BufferedImage(Math.max(1, framebuffer.width), Math.max(1, framebuffer.height),
                    BufferedImage.TYPE_INT_RGB);
            ImageIO.write(image, "png", file);
            messageReceiver.accept(class_2561.method_43470("Saved screenshot as " + file.getName()));
        } catch (Exception e) {
            messageReceiver.accept(class_2561.method_43470("Couldn't save screenshot: " + e.getMessage()));
        }
    }
}
