/* Stand-in for the game's frame timing, not the game's: handed to the HUD each frame. */
package net.minecraft.client;

public interface DeltaTracker {
}
