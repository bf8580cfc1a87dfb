/*
 * Client-only mod entry that hooks the rain lens into rendering and ticking: one HUD layer draws
 * drops every frame, and post-tick listeners advance the lens and, optionally, the demo recorder.
 */
package dev.brilemex.rain;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.client.gui.VanillaGuiLayers;
import net.neoforged.neoforge.common.NeoForge;

@Mod(value = "brilemex_rain", dist = Dist.CLIENT)
public final class RainLensNeoForge {
    public RainLensNeoForge(IEventBus modBus) {
        // Drawn directly above the vanilla camera overlays layer, sized by the GUI-scaled width
        // and height rather than raw window pixels.
        modBus.addListener((RegisterGuiLayersEvent e) -> e.registerAbove(
            VanillaGuiLayers.CAMERA_OVERLAYS,
            ResourceLocation.fromNamespaceAndPath("brilemex_rain", "drops"),
            (g, delta) -> RainLens.draw(g, g.guiWidth(), g.guiHeight())));
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> RainLens.tick(Minecraft.getInstance()));
        // Checked once at construction; installation runs before its tick listener is registered.
        if (DemoRecorder.enabled()) {
            DemoRecorder.install();
            NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> DemoRecorder.tick(Minecraft.getInstance()));
        }
    }
}
