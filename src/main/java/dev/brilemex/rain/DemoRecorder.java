/*
 * Drives the client through a queued script of steps to take demo screenshots, or to run a
 * pass/fail check of the rain lens. The head Step is polled at the end of every client tick until
 * it reports done, and is then dropped from the queue, so steps run strictly in the order they
 * were added. A shared tick counter feeds the wait steps, and a shared failure count feeds the
 * final verdict. install must run once, before any tick, because it fills the queue and only then
 * registers the tick handler.
 */
package dev.brilemex.rain;

import static dev.brilemex.rain.RainLens.LOG;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Running with {@code -Dbrilemex_rain.demo=true} plays a small script
 * (gamemode creative, time, weather, camera angle) and takes screenshots along
 * the way. The default is the gallery; {@code -Dbrilemex_rain.demo.mode=test}
 * runs a checked test instead and logs PASS or FAIL.
 */
public final class DemoRecorder {
	/**
	 * Script queue; the head step runs each tick and is removed only once it returns true, so it
	 * is retried until it is done.
	 */
	private static final Deque<Step> steps = new ArrayDeque<>();
	/**
	 * Ticks counted by the current wait step; tick() zeroes it after every finished step, so each
	 * wait starts from zero.
	 */
	private static int waited;
	/**
	 * Checks that returned false so far; the final test step reads it to log PASS or FAIL.
	 */
	private static int failed;

	private DemoRecorder() {
	}

	public static boolean enabled() {
		return Boolean.getBoolean("brilemex_rain.demo");
	}

	public static void install() {
		// "test" runs the checked test, otherwise the gallery.
		if ("test".equals(System.getProperty("brilemex_rain.demo.mode"))) {
			installTest();
		} else {
			installGallery();
		}
		// Registered after the queue is filled, so the first tick already sees the whole script.
		ClientTickEvents.END_CLIENT_TICK.register(DemoRecorder::tick);
	}

	private static void installTest() {
		// One-element and three-element arrays are mutable holders that the step lambdas share:
		// findRain writes the rainy spot into origin, and an early step saves the GUI scale so the
		// last step can restore it.
		final var origin = new int[3];
		final var scale = new int[1];
		// The game starts from the title screen: wait for a world first.
		steps.add(client -> client.player != null && client.gui.overlay() == null);
		steps.add(command("gamemode creative"));
		steps.add(wait(100));
		steps.add(once(client -> client.gui.setScreen(null)));
		steps.add(once(client -> {
			scale[0] = client.options.guiScale().get();
			LOG.info("TEST style={}", RainLens.style);
		}));
		steps.add(command("gamerule advance_time false"));
		steps.add(command("time set 6000"));
		steps.add(command("weather clear"));
		steps.add(command("tp @s ~ ~ ~ 30 -5"));
		// 260 ticks outlast the longest drop life in RainLens (60 plus at most 79, so 139 ticks),
		// so any drop still present would have been newly added.
		steps.add(wait(260));
		steps.add(check("rain off: no drops", c -> RainLens.count() == 0));

		steps.add(command("weather rain"));
		steps.add(wait(60));
		// Moves the player until it rains at eye level; origin keeps that spot for the return from
		// the nether.
		steps.add(findRain(origin));
		steps.add(wait(220));
		steps.add(check("rain on: drops land", c -> RainLens.count() > 0));
		steps.add(once(c -> c.gui.hud.getChat().clearMessages(false)));
		steps.add(shot("t-chuva"));

		// Tries GUI scales 2, 3 and 4; each check only needs drops to be present, and the log line
		// records the scaled GUI size so it can be read by hand.
		for (int gui = 2; gui <= 4; gui++) {
			final int n = gui;
			steps.add(once(c -> {
				c.options.guiScale().set(n);
				c.resizeGui();
			}));
			steps.add(wait(30));
			steps.add(check("gui scale " + n + " (gui size logged)", c -> {
				LOG.info("TEST gui scale {} -> gui {}x{}, {} drops", n, c.getWindow().getGuiScaledWidth(), c.getWindow().getGuiScaledHeight(), RainLens.count());
				return RainLens.count() > 0;
			}));
			steps.add(shot("t-escala-" + n));
		}

		steps.add(command("weather thunder"));
		steps.add(wait(200));
		steps.add(check("thunder: drops land", c -> RainLens.count() > 0));
		steps.add(shot("t-trovoada"));

		// A stone layer 7 by 7 blocks, three blocks above the player; 170 ticks is again longer
		// than any drop lives, so only new drops could remain.
		steps.add(command("fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:stone"));
		steps.add(wait(170));
		steps.add(check("under a roof: lens dried, none new", c -> RainLens.count() == 0));

		// The roof stays up during the water steps, so rain adds nothing, and any drop counted
		// after leaving the water comes from the out-of-water burst.
		steps.add(command("fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:water"));
		steps.add(wait(40));
		steps.add(command("fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:air"));
		steps.add(wait(6));
		steps.add(check("out of water: drops left on the lens", c -> RainLens.count() > 0));
		steps.add(shot("t-agua"));

		steps.add(command("fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:air"));
		steps.add(command("execute in minecraft:the_nether run tp @s ~ 70 ~"));
		steps.add(wait(200));
		steps.add(check("nether: no rain, lens dry", c -> RainLens.count() == 0));

		// Built when the step runs, not when it is queued, so it reads the spot findRain stored
		// earlier.
		steps.add(once(c -> c.player.connection.sendCommand("execute in minecraft:overworld run tp @s " + origin[0] + " " + origin[1] + " " + origin[2])));
		steps.add(wait(200));
		steps.add(check("back in the rain: drops land again", c -> RainLens.count() > 0));

		steps.add(command("weather clear"));
		steps.add(wait(260));
		steps.add(check("rain stopped: lens dried", c -> RainLens.count() == 0));

		// Enough drops lived and dried for the checks above to mean something,
		// and none of them stood still or barely moved.
		steps.add(check("enough drops lived and dried to judge (count logged)", c -> {
			// The running percentage is integer division over all drop ticks, guarded for the case
			// where no drop ever moved.
			LOG.info("TEST drops dried {}, stuck {}, slowest {} per tick (min {}), shortest run {} of the screen, running {}% of drop ticks", RainLens.dried, RainLens.stuck, RainLens.slowestSpeed, RainLens.MIN_SPEED, RainLens.shortestTravel, RainLens.dropTicks == 0 ? 0 : 100 * RainLens.ranTicks / RainLens.dropTicks);
			return RainLens.dried > 20;
		}));
		steps.add(check("no drop ever slower than the visible minimum", c -> RainLens.slowestSpeed >= RainLens.MIN_SPEED));
		steps.add(check("no drop dried where it landed", c -> RainLens.stuck == 0));

		// Leave the options as found, and say what happened in the log.
		steps.add(once(c -> {
			c.options.guiScale().set(scale[0]);
			c.resizeGui();
			if (failed == 0) {
				LOG.info("PASS rain lens test, style {}", RainLens.style);
			} else {
				LOG.info("FAIL rain lens test, style {}: {} checks failed", RainLens.style, failed);
			}
		}));
		steps.add(wait(10));
		// Stopping the client ends the scripted run.
		steps.add(once(Minecraft::stop));
	}

	/** Tries spots around the player until one where it rains at eye level and the player is not in a fluid. */
	private static Step findRain(int[] at) {
		// Twelve candidate spots 64 or 96 blocks from the starting position, tried in this order.
		final int[][] offsets = {{64, 0}, {0, 64}, {-64, 0}, {0, -64}, {64, 64}, {-64, -64}, {96, 0}, {0, 96}, {-96, 0}, {0, -96}, {64, -64}, {-64, 64}};
		final var state = new int[]{-1, 0, 0, 0}; // offset index, settle counter, origin x, origin z
		return client -> {
			// First tick: remember where the player stood; every offset is relative to this point,
			// not to the previous spot.
			if (state[0] < 0) {
				state[2] = client.player.blockPosition().getX();
				state[3] = client.player.blockPosition().getZ();
				state[0] = 0;
				state[1] = -1;
			}
			// Every spot was tried: the step ends anyway, at keeps the last spot teleported to, if
			// there was one, and the script carries on.
			if (state[0] >= offsets.length) {
				LOG.info("TEST no rainy spot found near {} {}", state[2], state[3]);
				return true;
			}
			final int x = state[2] + offsets[state[0]][0];
			final int z = state[3] + offsets[state[0]][1];
			// A settle counter of -1 means the player has not yet been teleported to this spot.
			if (state[1] < 0) {
				// Checks the block just under the heightmap height before teleporting, so no tick
				// is spent on a spot with nothing to stand on.
				final int y = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
				if (client.level.getBlockState(new BlockPos(x, y - 1, z)).isAir()) {
					state[0]++; // nothing solid to stand on: try the next spot
					return false;
				}
				at[0] = x;
				at[1] = y;
				at[2] = z;
				// Uses the same yaw and pitch as the script's other teleports, so the screenshots
				// share the camera angle.
				client.player.connection.sendCommand("tp @s " + x + " " + y + " " + z + " 30 -5");
				state[1] = 0;
				return false;
			}
			// state[1] reaches 15 on the fifteenth tick after the teleport, and only then is rain
			// checked at the new spot.
			if (++state[1] < 15) {
				return false;
			}
			final var feet = client.player.blockPosition();
			// Rain must reach the eye block, and neither the feet block nor the block below may
			// hold any fluid.
			final boolean ok = client.level.isRainingAt(BlockPos.containing(client.player.getEyePosition())) && client.level.getFluidState(feet.below()).isEmpty() && client.level.getFluidState(feet).isEmpty();
			if (ok) {
				LOG.info("TEST rainy spot {} {} {}", at[0], at[1], at[2]);
				return true;
			}
			// Rejected: move on to the next offset and mark it as not yet teleported.
			state[0]++;
			state[1] = -1;
			return false;
		};
	}

	/**
	 * Wraps a predicate as a one-tick step; a false result only raises the failure count, so the
	 * script always runs to the end and reports all failures together.
	 */
	private static Step check(String what, Predicate<Minecraft> test) {
		return once(client -> {
			boolean ok = test.test(client);
			if (!ok) {
				failed++;
			}
			// "ok  " is padded to the width of "FAIL" so the log columns line up.
			LOG.info("TEST {} {} ({} drops)", ok ? "ok  " : "FAIL", what, RainLens.count());
		});
	}

	/** Screenshots of the effect in rain, under a roof, out of water and in snow. */
	private static void installGallery() {
		// Same start as the test: the script is blocked until a player exists and no overlay is
		// showing.
		steps.add(client -> client.player != null && client.gui.overlay() == null);
		steps.add(command("gamemode creative"));
		steps.add(wait(100));
		steps.add(once(client -> client.gui.setScreen(null)));
		steps.add(command("gamerule advance_time false"));
		steps.add(command("time set 6000"));
		steps.add(command("weather rain"));
		steps.add(command("tp @s ~ ~ ~ 30 -5"));
		steps.add(wait(200));
		steps.add(once(client -> client.gui.hud.getChat().clearMessages(false)));
		steps.add(shot("01-chuva"));

		// The lens: first a pour big enough to film, then twelve frames five
		// ticks apart for a GIF.
		steps.add(once(client -> RainLens.soak()));
		steps.add(wait(8));
		steps.add(shot("02-lente"));
		// Twelve frames five ticks apart cover 60 ticks of the lens.
		for (int i = 0; i < 12; i++) {
			steps.add(wait(5));
			steps.add(shot(String.format("gif-%02d", i)));
		}

		// Under a stone roof: the lens dries and stays empty. As in the test, 170 ticks outlast any
		// drop that landed just before the roof.
		steps.add(command("fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:stone"));
		steps.add(wait(170));
		steps.add(shot("03-coberto"));

		// Out of a pool: drops are left on the lens.
		steps.add(command("fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:water"));
		steps.add(wait(40));
		steps.add(command("fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:air"));
		steps.add(wait(6)); // a few ticks after leaving the water, while they cling
		steps.add(shot("04-saindo-da-agua"));

		// Into the cold: snow instead of rain.
		steps.add(command("fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:air"));
		// Turns a 25 by 25 area around the player, from 2 blocks below to 8 above, into snowy
		// plains.
		steps.add(command("fillbiome ~-12 ~-2 ~-12 ~12 ~8 ~12 minecraft:snowy_plains"));
		steps.add(wait(200));
		steps.add(once(client -> client.gui.hud.getChat().clearMessages(false)));
		steps.add(shot("05-neve"));

		steps.add(command("weather clear"));
		steps.add(wait(20));
		steps.add(once(Minecraft::stop));
	}

	/**
	 * Runs at the end of every client tick; with an empty queue it does nothing, so the recorder
	 * sits idle once the script is done.
	 */
	private static void tick(Minecraft client) {
		Step step = steps.peek();
		if (step != null && step.tick(client)) {
			steps.poll();
			waited = 0;
		}
	}

	// ---- steps ----

	private interface Step {
		boolean tick(Minecraft client);
	}

	/**
	 * Counts through the shared waited field: wait(100) finishes on the 100th tick it spends at
	 * the head of the queue.
	 */
	private static Step wait(int ticks) {
		return client -> ++waited >= ticks;
	}

	/**
	 * Runs the action once and finishes on the same tick.
	 */
	private static Step once(Consumer<Minecraft> action) {
		return client -> {
			action.accept(client);
			return true;
		};
	}

	/**
	 * The command text is fixed when the step is created; sending it needs a player, so it belongs
	 * only after the first step, which waits for one.
	 */
	private static Step command(String command) {
		return once(client -> client.player.connection.sendCommand(command));
	}

	private static Step shot(String name) {
		// Saves the main render target into the game directory as demo-<name>.png; the message
		// callback ignores the result.
		return once(client -> Screenshot.grab(client.gameDirectory, "demo-" + name + ".png", client.gameRenderer.mainRenderTarget(), 1, message -> {
		}));
	}
}
