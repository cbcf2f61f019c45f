// Stand-in for Fabric Loader's FabricLoader: the game and config folders of the stand-in client.
package net.fabricmc.loader.api;

import java.nio.file.Path;

public class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private Path gameDir = Path.of("run");

    public static FabricLoader getInstance() { return INSTANCE; }

    public Path getConfigDir() { return gameDir.resolve("config"); }

    /** Set by the stand-in client before any entrypoint runs. */
    public void setGameDir(Path dir) { gameDir = dir; }
}
