/* Stand-in for the game's commands, not the game's: parses the ones the stand-in world answers. */
package net.minecraft.commands;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

public final class Commands {
    private Commands() {
    }

    /** Runs command in level and returns its feedback; throws on an unknown or malformed one. */
    public static String perform(Minecraft client, ClientLevel level, String command) {
        String[] a = command.trim().split("\\s+");
        switch (a[0]) {
            case "weather" -> {
                need(a, 2);
                boolean rain = !a[1].equals("clear");
                if (rain && !a[1].equals("rain") && !a[1].equals("thunder")) {
                    throw new IllegalArgumentException("no weather " + a[1]);
                }
                for (ClientLevel each : client.levels.values()) {
                    each.raining = rain;
                    each.thundering = a[1].equals("thunder");
                }
                return "Set the weather to " + a[1];
            }
            default -> throw new IllegalArgumentException("no command " + a[0]);
        }
    }

    private static void need(String[] args, int count) {
        if (args.length < count) {
            throw new IllegalArgumentException("expected " + (count - 1) + " arguments");
        }
    }
}
