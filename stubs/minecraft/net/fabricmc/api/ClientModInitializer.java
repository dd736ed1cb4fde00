// Stand-in for Fabric Loader's ClientModInitializer (not Fabric's class): a client entrypoint.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
