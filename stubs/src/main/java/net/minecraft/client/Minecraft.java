/*
 * Stand-in for the game client, not the game: the world is loaded at start (no title screen),
 * each runTick() takes the typed lines, runs tick() (which ends with END_CLIENT_TICK) and draws
 * one frame of plain colour with the HUD's camera overlays on it. No world rendering, entities,
 * physics, network or server.
 */
package net.minecraft.client;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Color SKY = new Color(0x5A7896);
    private static final DeltaTracker DELTA = new DeltaTracker() {
    };
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final GameRenderer gameRenderer = new GameRenderer();
    /** Both dimensions, by name; level is the one the player is in. */
    public final Map<String, ClientLevel> levels = new LinkedHashMap<>();
    public ClientLevel level;
    public LocalPlayer player;
    /** Lines typed on standard input, taken at the start of each runTick(). */
    public final Queue<String> typed = new ConcurrentLinkedQueue<>();
    private final Window window = new Window();
    private boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        instance = this;
        for (String name : new String[]{ClientLevel.OVERWORLD, ClientLevel.NETHER}) {
            levels.put(name, new ClientLevel(name));
        }
        level = levels.get(ClientLevel.OVERWORLD);
        player = new LocalPlayer(this);
        resizeGui();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public void resizeGui() {
        int auto = 1;
        while (Window.WIDTH / (auto + 1) >= 320 && Window.HEIGHT / (auto + 1) >= 240) {
            auto++;
        }
        window.scale = options.guiScale.value > 0 ? options.guiScale.value : auto;
    }

    public void stop() {
        LoggerFactory.getLogger(Minecraft.class).info("Stopping!");
        running = false;
    }

    public void tick() {
        ClientTickEvents.END_CLIENT_TICK.invoke(this);
    }

    /** One pass of the client loop; false once the client has stopped. */
    public boolean runTick() {
        for (String line; (line = typed.poll()) != null; ) {
            type(line.trim());
        }
        tick();
        var image = gameRenderer.target.image;
        var g = image.createGraphics();
        g.setColor(SKY);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        gui.hud.extractCameraOverlays(new GuiGraphicsExtractor(image, window.scale, window.getGuiScaledWidth(), window.getGuiScaledHeight()), DELTA);
        return running;
    }

    private void type(String line) {
        if (line.startsWith("/")) {
            player.connection.sendCommand(line.substring(1));
        } else if (line.equalsIgnoreCase("F2")) {
            String base = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH.mm.ss"));
            String name = base;
            for (int n = 1; new File(gameDirectory, "screenshots/" + name + ".png").exists(); n++) {
                name = base + "_" + n;
            }
            Screenshot.grab(gameDirectory, name + ".png", gameRenderer.target, 1, gui.hud.getChat()::addMessage);
        } else if (line.equals("quit")) {
            stop();
        } else if (!line.isEmpty()) {
            gui.hud.getChat().addMessage("<Player> " + line);
        }
    }

    public static final class Gui {
        public final Hud hud = new Hud();
        private Screen screen;

        public Screen screen() {
            return screen;
        }

        public void setScreen(Screen screen) {
            this.screen = screen;
        }

        /** A loading overlay; none is ever shown here. */
        public Screen overlay() {
            return null;
        }
    }

    /** An open menu. */
    public static class Screen {
    }

    public static final class Options {
        private final OptionInstance guiScale = new OptionInstance();

        /** 0 is auto: the largest scale that keeps the GUI at least 320 by 240. */
        public OptionInstance guiScale() {
            return guiScale;
        }
    }

    public static final class OptionInstance {
        private int value;

        public Integer get() {
            return value;
        }

        public void set(Integer value) {
            this.value = value;
        }
    }

    public static final class Window {
        static final int WIDTH = 854;
        static final int HEIGHT = 480;
        private int scale;

        public int getGuiScaledWidth() {
            return (WIDTH + scale - 1) / scale;
        }

        public int getGuiScaledHeight() {
            return (HEIGHT + scale - 1) / scale;
        }
    }

    public static final class GameRenderer {
        private final RenderTarget target = new RenderTarget();

        public RenderTarget mainRenderTarget() {
            return target;
        }
    }

    /** The frame, an image the size of the window. */
    public static final class RenderTarget {
        public final BufferedImage image = new BufferedImage(Window.WIDTH, Window.HEIGHT, BufferedImage.TYPE_INT_RGB);
    }
}
