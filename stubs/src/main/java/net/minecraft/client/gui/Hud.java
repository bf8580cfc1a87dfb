/* Stand-in for the game's HUD, not the game's: it draws nothing itself, and holds the chat. */
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.DeltaTracker;

import org.slf4j.LoggerFactory;

public class Hud {
    private final ChatComponent chat = new ChatComponent();

    /** Drawn every frame; mods add to it. */
    public void extractCameraOverlays(GuiGraphicsExtractor graphics, DeltaTracker delta) {
    }

    public ChatComponent getChat() {
        return chat;
    }

    /** Where command feedback goes; each message is logged too. */
    public static final class ChatComponent {
        private final List<String> messages = new ArrayList<>();

        public void addMessage(String message) {
            messages.add(message);
            LoggerFactory.getLogger(ChatComponent.class).info("[CHAT] {}", message);
        }

        public void clearMessages(boolean history) {
            messages.clear();
        }
    }
}
