/* Stand-in for the game's screenshots, not the game's: writes the frame as PNG. */
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

public final class Screenshot {
    private Screenshot() {
    }

    /** Writes target to dir/screenshots/name and tells callback what was done. */
    public static void grab(File dir, String name, Minecraft.RenderTarget target, int downscale, Consumer<String> callback) {
        var file = new File(dir, "screenshots/" + name);
        try {
            file.getParentFile().mkdirs();
            ImageIO.write(target.image, "png", file);
            callback.accept("Saved screenshot as " + name);
        } catch (IOException e) {
            callback.accept("Couldn't save screenshot: " + e.getMessage());
        }
    }
}
