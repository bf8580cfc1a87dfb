/*
 * Runs a scripted client-side recording, one step per client tick, from a queue of steps built
 * once by install. Each tick the front step runs and is removed only when it reports it has
 * finished. Steps switch to creative, fix time and weather, seed the drop random, move to an
 * outdoor rainy spot, take 300 screenshots and stop the client. Wait steps share the waited
 * counter, which is reset whenever a step finishes.
 */
package dev.brilemex.rain;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Screenshot;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Drives the demo screen recording: a scripted sequence of console commands, pauses, and numbered
 * screenshots run on the client tick. The drop sequence is seeded with a fixed value so the
 * recording comes out the same each time.
 */
public final class VideoRecorder {

    /**
     * Consumed front first by tick; only install adds to it, so it must run before the first tick
     * that should record.
     */
    private static final Deque<Step> steps = new ArrayDeque<>();

    private static int waited;

    private VideoRecorder() {}

    public static void install() {
        // Holds the script until a player exists and no overlay is shown, because later steps send
        // commands through client.player.
        steps.add(client -> client.player != null && client.gui.overlay() == null);

        steps.add(command("gamemode creative"));
        steps.add(wait(100));
        steps.add(once(client -> client.gui.setScreen(null)));

        steps.add(once(client -> seed(20261114L)));

        steps.add(command("gamerule advance_time false"));
        steps.add(command("time set 6000"));
        steps.add(command("weather rain"));
        steps.add(wait(60));

        // The outdoor spot to stand at: a fixed coordinate (-Dbrilemex_rain.video.at="x y z"), or
        // found automatically.
        String at = System.getProperty("brilemex_rain.video.at");
        if (at != null) {
            steps.add(command("tp @s " + at + " 30 -5"));
            steps.add(wait(20));
        } else {
            // The array receives the last teleport target, so the success message can print it.
            steps.add(findRain(new int[3]));
        }
        steps.add(wait(300)); // let the scene settle

        steps.add(once(client -> client.gui.hud.getChat().clearMessages(false)));

        // One shot per tick, because a once step finishes on the tick it runs: gif-000 to gif-299.
        for (int shot = 0; shot < 300; shot++) {
            steps.add(shot("gif-%03d".formatted(shot)));
        }

        steps.add(command("weather clear"));
        steps.add(wait(10));
        steps.add(once(Minecraft::stop));

        ClientTickEvents.END_CLIENT_TICK.register(VideoRecorder::tick);
    }

    /** An outdoor spot with actual rain and no water in it, from a fixed list of offsets around the player. */
    private static Step findRain(int[] at) {
        final int[][] offsets = {
            {64, 0}, {0, 64}, {-64, 0}, {0, -64}, {64, 64}, {-64, -64},
            {96, 0}, {0, 96}, {-96, 0}, {0, -96}, {64, -64}, {-64, 64},
        };
        // index < 0: not started yet; phase < 0: about to teleport, else ticks waited at the spot
        final int[] state = {-1, 0, 0, 0}; // index, phase, centre x, centre z
        return client -> {
            if (state[0] < 0) {
                // The centre is taken once, on the first call, so later offsets stay relative to
                // the starting position and not to the last spot tried.
                state[2] = client.player.blockPosition().getX();
                state[3] = client.player.blockPosition().getZ();
                state[0] = 0;
                state[1] = -1;
            }
            if (state[0] >= offsets.length) {
                RainLens.LOG.info("video: no rainy spot found near {} {}", state[2], state[3]);
                return true;
            }
            int x = state[2] + offsets[state[0]][0];
            int z = state[3] + offsets[state[0]][1];
            if (state[1] < 0) {
                // The heightmap ignores leaves, so the teleport lands on the top solid or fluid
                // surface, not on a tree canopy.
                int y = client.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                at[0] = x;
                at[1] = y;
                at[2] = z;
                client.player.connection.sendCommand("tp @s " + x + " " + y + " " + z + " 30 -5");
                state[1] = 0;
                return false;
            }
            if (++state[1] < 15) {
                return false;
            }
            BlockPos feet = client.player.blockPosition();
            // Accepts the spot only if rain reaches eye level and neither the block at the feet
            // nor the one below holds fluid.
            boolean ok = client.level.isRainingAt(BlockPos.containing(client.player.getEyePosition()))
                    && client.level.getFluidState(feet.below()).isEmpty()
                    && client.level.getFluidState(feet).isEmpty();
            if (ok) {
                RainLens.LOG.info("video: rainy spot {} {} {}", at[0], at[1], at[2]);
                return true;
            }
            state[0]++;
            state[1] = -1;
            return false;
        };
    }

    private static void seed(long seed) {
        try {
            // Reseeds the static random field of RainLens. On failure it only logs a warning and
            // the script goes on unseeded.
            Field field = RainLens.class.getDeclaredField("random");
            field.setAccessible(true);
            ((Random) field.get(null)).setSeed(seed);
        } catch (ReflectiveOperationException e) {
            RainLens.LOG.warn("video: could not seed the drops: {}", e.toString());
        }
    }

    private static void tick(Minecraft client) {
        Step step = steps.peek();
        // When the queue is empty, peek returns null and every later tick does nothing.
        if (step != null && step.tick(client)) {
            steps.poll();
            waited = 0;
        }
    }

    private static Step wait(int ticks) {
        // For example, wait(100) returns true on its 100th call, because waited was reset to 0
        // when the step before it finished.
        return client -> ++waited >= ticks;
    }

    private static Step once(Consumer<Minecraft> action) {
        return client -> {
            action.accept(client);
            return true;
        };
    }

    private static Step command(String command) {
        return once(client -> client.player.connection.sendCommand(command));
    }

    private static Step shot(String name) {
        return once(client -> Screenshot.grab(client.gameDirectory, "demo-" + name + ".png",
            client.gameRenderer.mainRenderTarget(), 1, message -> {}));
    }

    /**
     * One step of the script; returns whether it has finished, so it runs over however many ticks
     * it takes instead of blocking the client thread.
     */
    private interface Step {
        boolean tick(Minecraft client);
    }
}
