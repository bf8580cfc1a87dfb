/*
 * Stand-in for the game's world, not the game's: flat ground, solid up to y = 63 and air above,
 * plains everywhere, changed only by commands; weather; and what the mod asks of it about rain.
 */
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.levelgen.Heightmap;

public class ClientLevel {
    public static final String OVERWORLD = "minecraft:overworld";
    public static final String NETHER = "minecraft:the_nether";
    public static final String PLAINS = "minecraft:plains";
    /** Snows instead of raining. */
    public static final String SNOWY_PLAINS = "minecraft:snowy_plains";
    private static final int BOTTOM = -64;
    private static final int TOP = 319;

    public enum Block {
        AIR, STONE, WATER;

        public boolean isAir() {
            return this == AIR;
        }
    }

    public record FluidState(boolean isEmpty) {
    }

    public final String dimension;
    public boolean raining;
    public boolean thundering;
    public long time;
    private final Map<BlockPos, Block> blocks = new HashMap<>();
    private final Map<BlockPos, String> biomes = new HashMap<>();

    public ClientLevel(String dimension) {
        this.dimension = dimension;
    }

    public Block getBlockState(BlockPos pos) {
        return blocks.getOrDefault(pos, pos.getY() <= 63 ? Block.STONE : Block.AIR);
    }

    public void setBlock(BlockPos pos, Block block) {
        blocks.put(pos, block);
    }

    public void setBiome(BlockPos pos, String biome) {
        biomes.put(pos, biome);
    }

    public FluidState getFluidState(BlockPos pos) {
        return new FluidState(getBlockState(pos) != Block.WATER);
    }

    /** One above the highest solid or water block of the column. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int y = TOP; y >= BOTTOM; y--) {
            if (!getBlockState(new BlockPos(x, y, z)).isAir()) {
                return y + 1;
            }
        }
        return BOTTOM;
    }

    /** Rain reaches pos: it rains here, nothing solid or wet stands at or above it, and the biome is not snowy. */
    public boolean isRainingAt(BlockPos pos) {
        return raining && dimension.equals(OVERWORLD) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY()
                && !biomes.getOrDefault(pos, PLAINS).equals(SNOWY_PLAINS);
    }

    public float getRainLevel(float partialTick) {
        return raining ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        return thundering ? 1.0F : 0.0F;
    }
}
