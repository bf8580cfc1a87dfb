/* Stand-in for the game's player, not the game's: a position in a level, with no physics. */
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

public class LocalPlayer {
    public final Connection connection = new Connection();
    public double x;
    public double y = 64.0;
    public double z;
    public float yRot;
    public float xRot;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(new Vec3(x, y, z));
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + 1.62, z);
    }

    /** Water at the feet or at the eyes. */
    public boolean isInWater() {
        return !minecraft.level.getFluidState(blockPosition()).isEmpty() || !minecraft.level.getFluidState(BlockPos.containing(getEyePosition())).isEmpty();
    }

    public final class Connection {
        /** Runs a command without its slash; the feedback or the error goes to the chat. */
        public void sendCommand(String command) {
            var chat = minecraft.gui.hud.getChat();
            try {
                chat.addMessage(Commands.perform(minecraft, minecraft.level, command));
            } catch (RuntimeException e) {
                chat.addMessage("Unknown or incomplete command (" + e.getMessage() + "): /" + command);
            }
        }
    }
}
