// Stand-in for Fabric Loader's ModInitializer: the "main" entrypoint, run once at start.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
