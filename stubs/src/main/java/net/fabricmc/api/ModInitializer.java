// Stand-in for Fabric Loader's main entrypoint interface: Fabric creates the class that
// fabric.mod.json names under entrypoints.main and calls onInitialize() once at start.
package net.fabricmc.api;

public interface ModInitializer {
    void onInitialize();
}
