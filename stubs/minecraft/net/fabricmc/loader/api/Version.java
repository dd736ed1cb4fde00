// Stand-in for Fabric Loader's Version (not Fabric's class).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}
