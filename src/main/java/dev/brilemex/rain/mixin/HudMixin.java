/*
 * Appends a call to RainLens.draw after Hud extracts its camera overlays, handing over the
 * graphics extractor and the GUI's current width and height.
 */
package dev.brilemex.rain.mixin;

import dev.brilemex.rain.RainLens;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.Hud;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Hud.class)
abstract class HudMixin
{
    // Drawn at the end of the camera overlays.
    @Inject(method = "extractCameraOverlays", at = @At("TAIL"))
    private void brilemex_rain$drops(GuiGraphicsExtractor g, DeltaTracker delta, CallbackInfo ci)
    {
        // Width and height are read from g on every call, so a resized window is picked up on the
        // next frame.
        RainLens.draw(g, g.guiWidth(), g.guiHeight());
    }
}
