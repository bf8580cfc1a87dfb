/*
 * Tests for the rain-on-lens effect. Most tests drive a Client through game ticks, chat commands,
 * key presses and direct calls, then check its drop count, its fields and its screenshots. The
 * config test calls RainLens.load on the temp directory and reads the settings back from static
 * RainLens fields. Each test gets a fresh @TempDir, so no config file exists at the start and
 * defaults are written. The style system property is cleared in a finally block wherever it is
 * set, so it does not reach later tests.
 */
package dev.brilemex.rain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RainLensTest {
    @TempDir
    Path dir;

    @Test
    void rainLandsOnTheLensMoreInThunderAndDriesWhenItStops() throws Exception {
        var client = new Client(dir);
        client.run(100);
        assertEquals(0, client.count(), "clear weather");
        // Rain is summed first to give a baseline that the thunder sum must beat. Summing 300
        // ticks evens out the variation from tick to tick.
        int rain = sumOfCounts(client, "/weather rain");
        // F2 is pressed on one tick and the shot is read after a further tick.
        client.run(1, "F2");
        client.run(1);
        assertTrue(Client.painted(client.lastShot()) > 0, "F2 shows the drops over the HUD");
        int thunder = sumOfCounts(client, "/weather thunder");
        assertTrue(thunder > rain, "thunder " + thunder + " against rain " + rain);
        // Clear weather for 150 ticks gives the remaining drops time to slide off or dry. A
        // nonzero stuck would count drops that dried without sliding.
        client.run(150, "/weather clear");
        assertEquals(0, client.count(), "the lens dries when the rain stops");
        assertTrue((int) client.get("dried") > 20);
        assertEquals(0, client.get("stuck"), "every drop slid before it dried");
        // Client keeps its file under config/, unlike the direct load in the config test.
        assertTrue(Files.readString(dir.resolve("config/brilemex_rain.properties")).contains("amount=100"), "defaults written");
        // run reports false once quit has stopped the client.
        assertFalse(client.run(1, "quit"));
    }

    /** Drops on the lens, summed over 300 ticks after 150 to settle. */
    private static int sumOfCounts(Client client, String weather) throws Exception {
        // Each call runs 150 ticks to settle plus 300 measured ticks, 450 in all.
        client.run(150, weather);
        int sum = 0;
        for (int i = 0; i < 300; i++) {
            client.run(1);
            sum += client.count();
        }
        return sum;
    }

    @Test
    void pixelStyleOverrideDrawsSpritesAndIsNotSaved() throws Exception {
        // The property beats the file's style=smooth for this session, but the file keeps smooth.
        System.setProperty("brilemex_rain.style", "pixel");
        try {
            var client = new Client(dir, "style=smooth");
            client.run(1);
            // soak puts drops on the lens at once, so there is something to draw without waiting
            // for weather.
            client.call("soak");
            client.run(1);
            client.run(1, "F2");
            assertEquals("PIXEL", client.get("style").toString());
            assertTrue(Client.painted(client.lastShot()) > 0);
            assertTrue(Files.readString(dir.resolve("config/brilemex_rain.properties")).contains("style=smooth"));
        } finally {
            System.clearProperty("brilemex_rain.style");
        }
    }

    @Test
    void amountAndOpacityFromTheFileTakeEffect() throws Exception {
        var client = new Client(dir, "amount=0", "opacity=10");
        client.run(300, "/weather thunder");
        assertEquals(0, client.count(), "amount 0 lets no drop land");
        client.call("soak");
        client.run(1);
        client.run(1, "F2");
        // faint is the brightest pixel at opacity 10; at opacity 100 it must be more than 60
        // levels brighter.
        int faint = Client.brightest(client.lastShot());
        client.set("opacity", 100);
        client.run(1);
        client.run(1, "F2");
        assertTrue(Client.brightest(client.lastShot()) > faint + 60, "opacity 10 against 100");
    }

    @Test
    void configIsClampedReplacedAndWrittenBack() throws Exception {
        // With no file present, the defaults are all on, SMOOTH, amount 100 and opacity 100.
        RainLens.load(dir);
        assertTrue(RainLens.enabled && RainLens.waterDrops);
        assertEquals(RainLens.Style.SMOOTH, RainLens.style);
        assertEquals(List.of(100, 100), List.of(RainLens.amount, RainLens.opacity));

        var file = dir.resolve("brilemex_rain.properties");
        // Worked case: "enabled = FALSE" reads as false, Pixel maps to PIXEL, 450 clamps down to
        // 300, 5 clamps up to 10, and "no" is not false, so water drops stay on.
        Files.write(file, List.of("enabled = FALSE", "style=Pixel", "amount=450", "opacity=5", "water_drops=no"));
        RainLens.load(dir);
        assertFalse(RainLens.enabled);
        assertTrue(RainLens.waterDrops, "anything but false is true");
        assertEquals(RainLens.Style.PIXEL, RainLens.style);
        assertEquals(List.of(300, 10), List.of(RainLens.amount, RainLens.opacity));
        // The clamped amount is written back under its comment line.
        assertTrue(Files.readString(file).contains("# how many drops land, in percent (0 to 300)\namount=300\n"));

        // glass is not a known style, -3 clamps to 0, and abc falls back to the default 100.
        Files.write(file, List.of("style=glass", "amount=-3", "opacity=abc"));
        System.setProperty("brilemex_rain.style", "pixel");
        try {
            RainLens.load(dir);
        } finally {
            System.clearProperty("brilemex_rain.style");
        }
        assertEquals(RainLens.Style.PIXEL, RainLens.style);
        assertEquals(List.of(0, 100), List.of(RainLens.amount, RainLens.opacity));
        assertTrue(Files.readString(file).contains("style=smooth\n"), "an unknown style is replaced, the override not saved");

        Files.write(file, List.of("amount=50", "bad=\\u00zz", "water_drops=false"));
        var unread = Files.readString(file);
        RainLens.load(dir);
        assertEquals(50, RainLens.amount);
        assertEquals(unread, Files.readString(file), "a file that was not read in full is not rewritten");
    }

    @Test
    void noNewDropsInAMenuOrWhenDisabledWhileOldOnesDry() throws Exception {
        var client = new Client(dir);
        client.run(200, "/weather thunder");
        assertTrue(client.count() > 0);
        // A menu blocks new drops, and 140 ticks are enough for the existing drops to dry.
        client.menu(true);
        client.run(140);
        assertEquals(0, client.count(), "menu open");
        client.menu(false);
        client.run(200);
        assertTrue(client.count() > 0);
        client.set("enabled", false);
        client.run(140);
        assertEquals(0, client.count(), "disabled");
    }

    @Test
    void dropsAreCappedByTheAmount() throws Exception {
        var client = new Client(dir);
        client.run(1);
        for (int i = 0; i < 3; i++) {
            client.call("soak");
        }
        // Three soaks settle at 70 at amount 100. At amount 300, five soaks reach 210, three times
        // as many, so the cap scales with the amount.
        assertEquals(70, client.count());
        client.set("amount", 300);
        for (int i = 0; i < 5; i++) {
            client.call("soak");
        }
        assertEquals(210, client.count());
    }

    @Test
    void noNewDropsUnderARoofInTheNetherOrInSnowWhileOldOnesDry() throws Exception {
        var client = new Client(dir);
        client.run(1, "/weather rain");
        // Each place builds on the one before: first a stone roof, then the roof removed and a
        // teleport to the Nether, then back to the overworld in a snowy biome. The last command of
        // each place labels its failure.
        String[][] places = {
            {"/fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:stone"},
            {"/fill ~-3 ~3 ~-3 ~3 ~3 ~3 minecraft:air", "/execute in minecraft:the_nether run tp @s ~ 70 ~"},
            {"/execute in minecraft:overworld run tp @s 0 64 0", "/fillbiome ~-12 ~-2 ~-12 ~12 ~8 ~12 minecraft:snowy_plains"},
        };
        for (String[] place : places) {
            // Soaking first leaves drops that must dry even where no new ones can land.
            client.call("soak");
            client.run(140, place);
            assertEquals(0, client.count(), place[place.length - 1]);
        }
        client.run(200, "/fillbiome ~-12 ~-2 ~-12 ~12 ~8 ~12 minecraft:plains");
        assertTrue(client.count() > 0, "rain again in the open");
    }

    @Test
    void comingOutOfWaterLeavesABurstUnlessWaterDropsIsOff() throws Exception {
        var client = new Client(dir);
        // Ten ticks in water around the player, then clearing it, leaves a burst of exactly 25
        // drops.
        client.run(10, "/fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:water");
        client.run(1, "/fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:air");
        assertEquals(25, client.count());
        // 150 ticks let the first burst dry before the second try.
        client.run(150);
        client.set("waterDrops", false);
        client.run(10, "/fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:water");
        client.run(1, "/fill ~-1 ~ ~-1 ~1 ~1 ~1 minecraft:air");
        assertEquals(0, client.count());
    }
}
