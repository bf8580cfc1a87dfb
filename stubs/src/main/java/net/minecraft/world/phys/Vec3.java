/* Stand-in for the game's points in space, not the game's. */
package net.minecraft.world.phys;

public record Vec3(double x, double y, double z) {
}
