/*
 * Simulates raindrops that land on the screen and slide down it, and draws them over the GUI. Each
 * tick loads the config on first use, ages and removes dried drops, moves the rest, and adds new
 * drops when rain reaches the player's eyes or the player comes out of water. The drops live in
 * one shared list that draw reads, with positions kept as fractions of the screen so they survive
 * a resize. Counters updated along the way let the demo test judge the motion.
 */
package dev.brilemex.rain;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RainLens {
	public static final String MOD_ID = "brilemex_rain";
	public static final Logger LOG = LoggerFactory.getLogger(MOD_ID);

	private static final Identifier DROP = Identifier.fromNamespaceAndPath(MOD_ID, "textures/gui/drop.png");
	private static final Identifier PIXEL = Identifier.fromNamespaceAndPath(MOD_ID, "textures/gui/drop_pixel.png");
	/**
	 * Base drop cap; add scales it by the amount setting but never below this: amount 300 allows
	 * 210 drops, and amount 50 still allows 70.
	 */
	private static final int MAX = 70;
	/**
	 * Speed above which a drop tick counts toward ranTicks.
	 */
	private static final float RUN_SPEED = 0.0024F;
	/**
	 * Each row is {u, width, height} of one sprite on the 64 by 16 pixel-style sheet, from
	 * smallest to largest; each sprite is followed by a one-texel gap.
	 */
	private static final int[][] SPRITES = {{0, 3, 4}, {4, 4, 5}, {9, 6, 7}, {16, 8, 10}, {25, 11, 13}, {37, 14, 16}};
	/** The slowest a drop is born falling, in screen heights per tick. */
	static final float MIN_SPEED = 0.0007F;

	enum Style {SMOOTH, PIXEL}

	private static final class Drop {
		float x;
		float y; // normalized: fraction of screen width and height
		float size; // GUI pixels
		float sizeN; // 0..1 = smallest..largest
		float base; // base speed before aging and spurts
		float speed; // screen heights per tick
		/**
		 * Total distance slid, in screen heights; it drives the wobble and the stuck count.
		 */
		float traveled;
		float wobble;
		float phase;
		/**
		 * Ticks of spurt left; spurtMul applies while this is above zero.
		 */
		int spurt;
		float spurtMul;
		/**
		 * Ticks since landing, advanced by gone; the drop dries once age passes life, which is 60
		 * to 139.
		 */
		int age;
		int life;
	}

	private static final List<Drop> drops = new ArrayList<>();
	private static final Random random = new Random();
	/**
	 * Whether the player was in water on the last tick, used to catch the moment of leaving it.
	 */
	private static boolean wasInWater;

	/**
	 * Set on the first tick, so the config file is read once, when the game directory is known.
	 */
	private static boolean loaded;
	static boolean enabled = true;
	static Style style = Style.SMOOTH;
	static int amount = 100; // percent of what the sky delivers
	static int opacity = 100; // percent
	static boolean waterDrops = true; // drops on the lens when you come up out of water

	public static void tick(Minecraft client) {
		if (!loaded) {
			loaded = true;
			load(client.gameDirectory.toPath().resolve("config"));
		}
		animate(client);
	}

	private static void animate(Minecraft client) {
		// Ageing and removal run before movement, and both keep going while disabled, with no
		// world, or in a menu, so drops already on the lens always finish and clear; the checks
		// below only stop new drops.
		drops.removeIf(RainLens::gone);
		for (var drop : drops) {
			slide(drop);
		}

		if (!enabled || client.level == null || client.player == null || client.gui.screen() != null) {
			return;
		}

		// Coming up out of water: the lens does not dry instantly,
		// a few drops cling to it for a moment.
		final boolean inWater = client.player.isInWater();
		if (wasInWater && !inWater && waterDrops) {
			// 25 drops at amount 100, 75 at amount 300 and none at 0; they land in the top 90% of
			// the screen at 1.4 times the size.
			for (int i = 0; i < 25 * amount / 100; i++) {
				add(random.nextFloat(), random.nextFloat() * 0.9F, 1.4F);
			}
		}
		wasInWater = inWater;

		// If it does not rain at eye level (a roof, a dry or cold place),
		// no new drops land.
		var head = BlockPos.containing(client.player.getEyePosition());
		if (!client.level.isRainingAt(head)) {
			return;
		}

		// Rain falling past your face: 18% per tick with full rain, more in a
		// thunderstorm, scaled by the amount setting.
		float rain = client.level.getRainLevel(1.0F) + client.level.getThunderLevel(1.0F);
		// Rain and thunder levels each run from 0 to 1, so at amount 100 the chance is 18% in
		// plain rain and 36% in a full storm; at amount 300 a storm passes 1 and a drop lands
		// every tick. At most one drop lands per tick.
		if (random.nextFloat() < 0.18F * rain * amount / 100) {
			add(random.nextFloat(), random.nextFloat() * 0.8F, 1.0F);
		}
	}

	private static boolean gone(Drop drop) {
		// gone is a removeIf predicate with side effects: it ages every drop and records
		// statistics for each one that dries.
		drop.age++;
		// A drop dries when its life is over or it has slid off the bottom;
		// one that barely traveled counts as stuck.
		if (drop.age > drop.life || drop.y >= 1.1F) {
			dried++;
			shortestTravel = Math.min(shortestTravel, drop.traveled);
			// Less than 0.03 screen heights traveled counts as stuck.
			if (drop.traveled < 0.03F) {
				stuck++;
			}
			return true;
		}
		return false;
	}

	/**
	 * A drop never goes backwards and creeps down slowly; now and then it
	 * spurts several times its speed for a few ticks, bigger drops more often.
	 */
	private static void slide(Drop drop) {
		// No new spurt can start while one runs. The count drops before speed is computed, so a
		// spurt set to 4 gives four fast ticks: the starting tick and three more.
		if (drop.spurt > 0) {
			drop.spurt--;
		} else if (random.nextFloat() < 0.008F + drop.sizeN * 0.02F) {
			drop.spurt = 4 + random.nextInt(9);
			drop.spurtMul = 3.0F + random.nextFloat() * 3.0F;
		}

		// It starts moving slowly and picks up speed with age.
		drop.speed = drop.base * (1.0F + drop.age / 120.0F) * (drop.spurt > 0 ? drop.spurtMul : 1.0F);
		// age/120 doubles the base speed at 120 ticks; every factor is at least 1, so y only
		// grows.
		drop.y += drop.speed;

		// The wobble rides on distance traveled instead of age, so the path is
		// the same whether the drop spurts or lingers.
		float before = (float) Math.sin(drop.traveled * 90.0F + drop.phase);
		drop.traveled += drop.speed;
		float after = (float) Math.sin(drop.traveled * 90.0F + drop.phase);
		// Adding only the change in the sine keeps x at its start plus wobble times the sine's
		// change, within two wobbles; one full sway takes about 0.07 screen heights of travel.
		drop.x += (after - before) * drop.wobble;

		// Statistics for the demo test.
		slowestSpeed = Math.min(slowestSpeed, drop.speed);
		dropTicks++;
		if (drop.speed > RUN_SPEED) {
			ranTicks++;
		}
	}

	private static void add(float x, float y, float scale) {
		if (drops.size() >= MAX * Math.max(amount, 100) / 100) {
			return;
		}
		var drop = new Drop();
		drop.x = x;
		drop.y = y;
		// Biased toward small drops; scale enlarges them (1.4 for water drops).
		float r = random.nextFloat();
		// Squaring r biases sizes small: r = 0.5 gives sizeN 0.25 and a size of 11.5 GUI pixels at
		// scale 1; sizes run from 5 to 31 pixels, times scale.
		drop.sizeN = Math.min(1.0F, r * r * scale);
		drop.size = (5.0F + r * r * 26.0F) * scale;
		// Bigger drops fall faster, but none slower than the minimum.
		drop.base = MIN_SPEED + drop.sizeN * 0.0016F + random.nextFloat() * 0.0004F;
		drop.speed = drop.base;
		// Sway amplitude is 0.0008 to 0.0024 of the screen width, with a random starting phase;
		// the base speed above runs 0.0007 to 0.0027.
		drop.wobble = 0.0008F + random.nextFloat() * 0.0016F;
		drop.phase = random.nextFloat() * 6.2832F;
		drop.life = 60 + random.nextInt(80);
		drops.add(drop);
	}

	/**
	 * width and height are the scaled GUI size that the normalized positions are multiplied by.
	 */
	public static void draw(GuiGraphicsExtractor graphics, int width, int height) {
		if (style == Style.PIXEL) {
			drawPixel(graphics, width, height);
			return;
		}

		for (var drop : drops) {
			int alpha = alpha(drop);
			int s = Math.round(drop.size);
			// The faster it runs, the longer it stretches.
			float run = clamp((drop.speed - 0.0018F) / 0.0025F, 0.0F, 1.0F);
			int h = Math.round(s * (1.0F + 0.5F * run));
			int x = Math.round(drop.x * width) - s / 2;
			int y = Math.round(drop.y * height) - h / 2;
			if (run > 0.0F) {
				// A fading trail of three small copies above a running drop.
				int trail = Math.max(2, s / 4);
				for (int k = 1; k <= 3; k++) {
					// The trail copies get 33%, 21% and 9% of the drop's alpha, times run; each is
					// trail pixels wide and twice as tall, stacked upward.
					int ta = (int) (alpha * run * (0.45F - k * 0.12F));
					graphics.blit(RenderPipelines.GUI_TEXTURED, DROP, x + (s - trail) / 2, y - k * trail * 2, 0.0F, 0.0F, trail, trail * 2, 16, 16, 16, 16, ta << 24 | 0xFFFFFF);
				}
			}
			// The whole 16 by 16 texture is scaled to s by h and tinted white, with the drop's
			// alpha in the top byte.
			graphics.blit(RenderPipelines.GUI_TEXTURED, DROP, x, y, 0.0F, 0.0F, s, h, 16, 16, 16, 16, alpha << 24 | 0xFFFFFF);
		}
	}

	private static void drawPixel(GuiGraphicsExtractor graphics, int width, int height) {
		// Picks the sprite nearest the drop size and snaps it to the texel
		// grid; large drops use two-pixel texels.
		for (var drop : drops) {
			int alpha = alpha(drop);
			// Example: size 20 gives want 15, one-pixel texels and the 14-wide sprite; size 31
			// gives want 23.25, two-pixel texels and the 11-wide sprite drawn 22 wide.
			float want = drop.size * 0.75F;
			int texel = want > 17.0F ? 2 : 1;
			int[] sp = SPRITES[0];
			for (int[] c : SPRITES) {
				// Strict less-than keeps the smaller sprite on a tie.
				if (Math.abs(c[1] - want / texel) < Math.abs(sp[1] - want / texel)) {
					sp = c;
				}
			}
			int w = sp[1] * texel;
			int h = sp[2] * texel;
			// Dividing and then multiplying by texel snaps the corner to the texel grid.
			int x = (Math.round(drop.x * width) - w / 2) / texel * texel;
			int y = (Math.round(drop.y * height) - h / 2) / texel * texel;
			graphics.blit(RenderPipelines.GUI_TEXTURED, PIXEL, x, y, sp[0], 0.0F, w, h, sp[1], sp[2], 64, 16, alpha << 24 | 0xFFFFFF);
		}
	}

	/**
	 * Fades in over the first five ticks and out over the last twenty; peak
	 * 200 of 255, scaled by the opacity setting.
	 */
	private static int alpha(Drop drop) {
		// Example: age 2 of life 100 gives 0.4 times 1, so alpha 80 at full opacity; when age
		// equals life, alpha is 0.
		float a = Math.min(1.0F, drop.age / 5.0F) * Math.min(1.0F, (drop.life - drop.age) / 20.0F);
		return (int) (Math.max(0.0F, a) * 200.0F * opacity / 100.0F) & 0xFF;
	}

	/** Puts a burst of drops on the lens at once, for the demo. */
	static void soak() {
		// Still subject to the drop cap, so fewer than 45 drops may be added.
		for (int i = 0; i < 45; i++) {
			add(random.nextFloat(), random.nextFloat() * 0.9F, 1.0F);
		}
		// Every drop on the lens, old or new, is set to age 10, past the five-tick fade-in, so all
		// of them show at full strength at once.
		for (var d : drops) {
			d.age = 10;
		}
	}

	/**
	 * The demo test uses this to tell whether any drops are on the lens.
	 */
	static int count() {
		return drops.size();
	}

	/**
	 * Statistics for the demo test: the slowest speed any drop had, the
	 * shortest distance a drop traveled before it dried, how many dried and
	 * how many barely moved.
	 */
	static float slowestSpeed = Float.MAX_VALUE;
	static float shortestTravel = Float.MAX_VALUE;
	static int dried;
	static int stuck;
	/** Ticks in which a drop ran fast, out of all drop ticks. */
	static int ranTicks;
	static int dropTicks;

	// ---- configuration ----

	static void load(Path configDir) {
		// The file is read only if it exists; a read error is logged, and the defaults fill in
		// whatever was not read.
		var file = configDir.resolve(MOD_ID + ".properties");
		var props = new Properties();
		var read = true;
		if (Files.isRegularFile(file)) {
			try (var reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
				props.load(reader);
			} catch (IOException | IllegalArgumentException e) {
				LOG.warn("could not read {}: {}", file, e.toString());
				read = false;
			}
		}

		// Anything but "false", in any letter case, counts as true.
		enabled = !"false".equalsIgnoreCase(props.getProperty("enabled", "true").trim());
		try {
			// Locale.ROOT keeps case conversion independent of the user's language; an unknown
			// style falls back to SMOOTH.
			style = Style.valueOf(props.getProperty("style", "smooth").trim().toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			style = Style.SMOOTH;
		}
		// amount is clamped to 0..300 and opacity to 10..100, then rounded: "450" becomes 300, and
		// "abc" becomes the default of 100.
		amount = Math.round(clamp(number(props, "amount", 100.0F), 0.0F, 300.0F));
		opacity = Math.round(clamp(number(props, "opacity", 100.0F), 10.0F, 100.0F));
		waterDrops = !"false".equalsIgnoreCase(props.getProperty("water_drops", "true").trim());

		// Write the file back with comments, so the user sees what the
		// options are without going to the documentation; a file that could not be read in full is
		// left as it is, so the settings that were not read are not lost.
		if (read) {
			try {
				// Rewrites only these five keys with the values just parsed, so the file always shows
				// clamped, valid settings.
				Files.createDirectories(file.getParent());
				try (var writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
					writer.write("# Rain on Lens\n");
					writer.write("# true or false: drops on the screen at all\nenabled=" + enabled + "\n");
					writer.write("# smooth (soft glassy drops) or pixel (pixel-art drops on the GUI pixel grid)\n");
					writer.write("style=" + style.name().toLowerCase(Locale.ROOT) + "\n");
					writer.write("# how many drops land, in percent (0 to 300)\namount=" + amount + "\n");
					writer.write("# how visible the drops are, in percent (10 to 100)\nopacity=" + opacity + "\n");
					writer.write("# drops left on the lens when you come up out of water\nwater_drops=" + waterDrops + "\n");
				}
			} catch (IOException e) {
				LOG.warn("could not write {}: {}", file, e.toString());
			}
		}

		// Applied after the file is written, so the demo's style override is never saved.
		var demo = System.getProperty(MOD_ID + ".style");
		if (demo != null) {
			style = Style.valueOf(demo.toUpperCase(Locale.ROOT));
		}
	}

	/**
	 * A missing key parses the fallback's own text, and an unparseable value returns the fallback.
	 */
	private static float number(Properties props, String key, float fallback) {
		try {
			return Float.parseFloat(props.getProperty(key, String.valueOf(fallback)).trim());
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	private RainLens() {
	}
}
