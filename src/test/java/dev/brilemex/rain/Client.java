package dev.brilemex.rain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;

import javax.imageio.ImageIO;

import net.fabricmc.loader.launch.Launch;

/**
 * The stand-in client started in-process the way its launcher starts it, with the mod's classes
 * folder: each launch in a fresh class loader, so the mod's state is its own; no pacing.
 */
final class Client {
    final Path dir;
    private final Object minecraft;
    private final Class<?> lens;

    Client(Path dir, String... config) throws Exception {
        this.dir = dir;
        if (config.length > 0) {
            Files.createDirectories(dir.resolve("config"));
            Files.write(dir.resolve("config/brilemex_rain.properties"), List.of(config));
        }
        minecraft = Launch.launch(Path.of("target/classes"), dir);
        lens = Class.forName(RainLens.class.getName(), true, minecraft.getClass().getClassLoader());
    }

    /** Types the lines, then runs that many ticks; false once the client has stopped. */
    @SuppressWarnings("unchecked")
    boolean run(int ticks, String... lines) throws Exception {
        ((Queue<String>) minecraft.getClass().getField("typed").get(minecraft)).addAll(List.of(lines));
        for (int i = 0; i < ticks; i++) {
            if (!(boolean) minecraft.getClass().getMethod("runTick").invoke(minecraft)) {
                return false;
            }
        }
        return true;
    }

    /** Runs until the client stops by itself, at most max ticks; the ticks it ran. */
    int runToStop(int max) throws Exception {
        for (int i = 1; i <= max; i++) {
            if (!run(1)) {
                return i;
            }
        }
        return -1;
    }

    /** A static field of the mod's RainLens. */
    Object get(String field) throws Exception {
        var f = lens.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(null);
    }

    void set(String field, Object value) throws Exception {
        var f = lens.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Calls a static method of RainLens that takes nothing. */
    Object call(String method) throws Exception {
        var m = lens.getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(null);
    }

    int count() throws Exception {
        return (int) call("count");
    }

    /** Opens a menu, or closes it with false. */
    void menu(boolean open) throws Exception {
        var gui = minecraft.getClass().getField("gui").get(minecraft);
        var screen = Class.forName("net.minecraft.client.Minecraft$Screen", true, lens.getClassLoader());
        gui.getClass().getMethod("setScreen", screen).invoke(gui, open ? screen.getConstructor().newInstance() : null);
    }

    BufferedImage shot(String name) throws Exception {
        return ImageIO.read(dir.resolve("screenshots").resolve(name).toFile());
    }

    /** The newest screenshot, such as the one F2 took. */
    BufferedImage lastShot() throws Exception {
        File[] files = dir.resolve("screenshots").toFile().listFiles();
        File newest = files[0];
        for (File file : files) {
            newest = file.lastModified() > newest.lastModified() ? file : newest;
        }
        return ImageIO.read(newest);
    }

    String log() throws Exception {
        return Files.readString(dir.resolve("logs/latest.log"));
    }

    /** Pixels that differ from the top-left corner's: drops drawn on the plain frame. */
    static int painted(BufferedImage image) {
        int n = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                n += image.getRGB(x, y) != image.getRGB(0, 0) ? 1 : 0;
            }
        }
        return n;
    }

    /** The brightest red of any pixel: how strongly the white drops show. */
    static int brightest(BufferedImage image) {
        int max = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                max = Math.max(max, image.getRGB(x, y) >> 16 & 0xFF);
            }
        }
        return max;
    }
}
