/*
 * Stand-in for the game's commands, not the game's: parses the ones the stand-in world answers,
 * as the scripts write them, with ~ relative to the player.
 */
package net.minecraft.commands;

import java.util.Arrays;
import java.util.Locale;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;

public final class Commands {
    private static final Set<String> MODES = Set.of("survival", "creative", "adventure", "spectator");
    private static final Set<String> BIOMES = Set.of(ClientLevel.PLAINS, ClientLevel.SNOWY_PLAINS);

    private Commands() {
    }

    /** Runs command in level and returns its feedback; throws on an unknown or malformed one. */
    public static String perform(Minecraft client, ClientLevel level, String command) {
        String[] a = command.trim().split("\\s+");
        LocalPlayer player = client.player;
        switch (a[0]) {
            case "gamemode" -> {
                need(a, 2, MODES.contains(a[1]));
                return "Set own game mode to " + a[1];
            }
            case "gamerule" -> {
                // Any rule name and value pass here. The game checks both, and given a bare rule
                // name it reports that rule's current value.
                need(a, 3, true);
                return "Gamerule " + a[1] + " is now set to: " + a[2];
            }
            case "time" -> {
                // Only a plain number of ticks is read here. The game also takes day, noon, night,
                // midnight and times with units such as 1d.
                need(a, 3, a[1].equals("set"));
                level.time = Long.parseLong(a[2]);
                return "Set the time to " + a[2];
            }
            case "weather" -> {
                need(a, 2, Set.of("clear", "rain", "thunder").contains(a[1]));
                for (ClientLevel each : client.levels.values()) {
                    each.raining = !a[1].equals("clear");
                    each.thundering = a[1].equals("thunder");
                }
                return "Set the weather to " + a[1];
            }
            case "tp" -> {
                need(a, 5, a[1].equals("@s") && (a.length == 5 || a.length == 7));
                player.x = coordinate(a[2], player.x);
                player.y = coordinate(a[3], player.y);
                player.z = coordinate(a[4], player.z);
                if (a.length == 7) {
                    player.yRot = (float) coordinate(a[5], player.yRot);
                    player.xRot = (float) coordinate(a[6], player.xRot);
                }
                client.level = level;
                return String.format(Locale.ROOT, "Teleported Player to %.1f, %.1f, %.1f", player.x, player.y, player.z);
            }
            case "fill", "fillbiome" -> {
                need(a, 8, true);
                int[] c = new int[6];
                for (int i = 0; i < 6; i++) {
                    c[i] = (int) Math.floor(coordinate(a[i + 1], i % 3 == 0 ? player.x : i % 3 == 1 ? player.y : player.z));
                }
                String name = a[7].contains(":") ? a[7] : "minecraft:" + a[7];
                // Only air, stone and water exist here. The game accepts any block and caps the
                // volume a fill may touch.
                var block = a[0].equals("fill") ? ClientLevel.Block.valueOf(name.substring(10).toUpperCase(Locale.ROOT)) : null;
                need(a, 8, block != null || BIOMES.contains(name));
                int n = 0;
                for (int x = Math.min(c[0], c[3]); x <= Math.max(c[0], c[3]); x++) {
                    for (int y = Math.min(c[1], c[4]); y <= Math.max(c[1], c[4]); y++) {
                        for (int z = Math.min(c[2], c[5]); z <= Math.max(c[2], c[5]); z++, n++) {
                            if (block != null) {
                                level.setBlock(new BlockPos(x, y, z), block);
                            } else {
                                level.setBiome(new BlockPos(x, y, z), name);
                            }
                        }
                    }
                }
                return block != null ? "Successfully filled " + n + " block(s)" : n + " biome entries set";
            }
            case "execute" -> {
                need(a, 5, a[1].equals("in") && a[3].equals("run") && client.levels.containsKey(a[2]));
                return perform(client, client.levels.get(a[2]), String.join(" ", Arrays.copyOfRange(a, 4, a.length)));
            }
            default -> throw new IllegalArgumentException("no command " + a[0]);
        }
    }

    /** A number, or ~ and an optional offset from base. */
    private static double coordinate(String text, double base) {
        return text.startsWith("~") ? base + (text.length() > 1 ? Double.parseDouble(text.substring(1)) : 0.0) : Double.parseDouble(text);
    }

    private static void need(String[] args, int count, boolean valid) {
        if (args.length < count || !valid) {
            throw new IllegalArgumentException("malformed " + args[0]);
        }
    }
}
