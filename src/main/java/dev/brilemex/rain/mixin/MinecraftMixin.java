/*
 * Runs RainLens.tick at the end of each client tick, passing the Minecraft instance.
 */
package dev.brilemex.rain.mixin;

import dev.brilemex.rain.RainLens;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
abstract class MinecraftMixin
{
    @Inject(method = "tick()V", at = @At("TAIL"))
    private void brilemex_rain$tick(CallbackInfo ci)
    {
        // The cast through Object compiles because the mixin class is not a Minecraft subtype,
        // though at runtime this is the Minecraft instance.
        RainLens.tick((Minecraft) (Object) this);
    }
}
