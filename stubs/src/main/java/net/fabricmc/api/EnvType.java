// Stand-in for Fabric Loader's EnvType: the client or the dedicated server; only the members this mod calls.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
