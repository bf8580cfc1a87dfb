package dev.brilemex.rain;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scripted dev runs, each started by RainLensClient from its -D properties, run to their end. */
class DemoTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        System.clearProperty("brilemex_rain.demo");
        System.clearProperty("brilemex_rain.demo.mode");
    }

    private Client demo(Path gameDir, String mode) throws Exception {
        System.setProperty("brilemex_rain.demo", "true");
        if (mode != null) {
            System.setProperty("brilemex_rain.demo.mode", mode);
        }
        var client = new Client(gameDir);
        assertTrue(client.runToStop(5000) > 0, "stops by itself");
        return client;
    }

    @Test
    void galleryTakesItsShotsAndStops() throws Exception {
        var client = demo(dir, null);
        for (String name : new String[]{"01-chuva", "02-lente", "gif-00", "gif-11", "04-saindo-da-agua"}) {
            assertTrue(Client.painted(client.shot("demo-" + name + ".png")) > 0, name);
        }
        assertEquals(0, Client.painted(client.shot("demo-03-coberto.png")), "under the roof");
        assertEquals(0, Client.painted(client.shot("demo-05-neve.png")), "in the snow");
    }

    @Test
    void checkedTestPassesAndStops() throws Exception {
        var log = demo(dir, "test").log();
        assertTrue(log.contains("PASS rain lens test"), log);
        assertFalse(log.contains("TEST FAIL"));
    }

    @Test
    void videoTakesTheSame300FramesEachRun() throws Exception {
        var first = demo(dir.resolve("a"), "video");
        var second = demo(dir.resolve("b"), "video");
        assertTrue(first.log().contains("video: rainy spot"));
        assertEquals(300, first.dir.resolve("screenshots").toFile().list().length);
        for (String frame : new String[]{"000", "150", "299"}) {
            Path a = first.dir.resolve("screenshots/demo-gif-" + frame + ".png");
            assertArrayEquals(Files.readAllBytes(a), Files.readAllBytes(second.dir.resolve("screenshots/demo-gif-" + frame + ".png")), frame);
        }
    }
}
