/*
 * Stand-in for the game's GUI drawing, not the game's: blits texture regions into the frame at the
 * GUI scale, tinted and faded by a colour. Textures load from assets/<namespace>/<path> on the class
 * path; a missing one fails the frame.
 */
package net.minecraft.client.gui;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public class GuiGraphicsExtractor {
    private static final Map<Identifier, BufferedImage> textures = new HashMap<>();
    private final BufferedImage target;
    private final int scale;
    private final int width;
    private final int height;

    public GuiGraphicsExtractor(BufferedImage target, int scale, int width, int height) {
        this.target = target;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    /**
     * Draws the region (u, v, uw, vh) of a texW by texH texture stretched to w by h GUI pixels at
     * x, y, its colour multiplied by argb's RGB and its alpha by argb's alpha.
     */
    public void blit(RenderPipelines.Pipeline pipeline, Identifier id, int x, int y, float u, float v, int w, int h, int uw, int vh, int texW, int texH, int argb) {
        var texture = textures.computeIfAbsent(id, GuiGraphicsExtractor::load);
        float alpha = (argb >>> 24) / 255.0F;
        for (int py = Math.max(0, y * scale); py < Math.min(target.getHeight(), (y + h) * scale); py++) {
            int ty = (int) ((v + (py - y * scale + 0.5F) * vh / (h * scale)) * texture.getHeight() / texH);
            for (int px = Math.max(0, x * scale); px < Math.min(target.getWidth(), (x + w) * scale); px++) {
                int tx = (int) ((u + (px - x * scale + 0.5F) * uw / (w * scale)) * texture.getWidth() / texW);
                int src = texture.getRGB(tx, ty);
                int dst = target.getRGB(px, py);
                float a = (src >>> 24) / 255.0F * alpha;
                int rgb = 0;
                for (int shift = 0; shift < 24; shift += 8) {
                    float c = (src >> shift & 0xFF) * (argb >> shift & 0xFF) / 255.0F;
                    rgb |= Math.round(c * a + (dst >> shift & 0xFF) * (1.0F - a)) << shift;
                }
                target.setRGB(px, py, rgb);
            }
        }
    }

    private static BufferedImage load(Identifier id) {
        var url = GuiGraphicsExtractor.class.getClassLoader().getResource("assets/" + id.namespace() + "/" + id.path());
        if (url == null) {
            throw new IllegalStateException("missing texture " + id);
        }
        try {
            return ImageIO.read(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
