/* Stand-in for Fabric Loader's client entrypoint type, not the real one. */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
