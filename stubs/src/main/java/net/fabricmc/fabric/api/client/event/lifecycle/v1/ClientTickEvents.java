/* Stand-in for Fabric API's client tick event, not the real API: fired at the end of each client tick. */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event END_CLIENT_TICK = new Event();

    private ClientTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }

    public static final class Event {
        private final List<EndTick> listeners = new ArrayList<>();

        public void register(EndTick listener) {
            listeners.add(listener);
        }

        /** Called by the client at the end of its tick. */
        public void invoke(Minecraft client) {
            for (EndTick listener : listeners) {
                listener.onEndTick(client);
            }
        }
    }
}
