// Stand-in for the Minecraft client's main class together with the Fabric loader: sets up the log
// (console and logs/latest.log), reads fabric.mod.json from the classpath, creates the client,
// calls the mod's main then client entrypoints, and opens the title screen.
package net.minecraft.client.main;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

public class Main {
    public static void main(String[] args) throws Exception {
        // The game directory is taken from the first argument as it stands, not from Minecraft's
        // named options such as --gameDir.
        boot(Path.of(args.length > 0 ? args[0] : "run")).run();
        System.exit(0);
    }

    public static Minecraft boot(Path gameDir) throws Exception {
        Files.createDirectories(gameDir.resolve("logs"));
        Files.createDirectories(gameDir.resolve("config"));
        OutputStream file = new FileOutputStream(gameDir.resolve("logs/latest.log").toFile());
        PrintStream console = System.err;
        System.setErr(new PrintStream(new OutputStream() {
            @Override public void write(int b) throws java.io.IOException { console.write(b); file.write(b); }
            @Override public void write(byte[] b, int off, int len) throws java.io.IOException { console.write(b, off, len); file.write(b, off, len); }
            @Override public void flush() throws java.io.IOException { console.flush(); file.flush(); }
        }, true, StandardCharsets.UTF_8));
        System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
        System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", "HH:mm:ss");

        FabricLoader.getInstance().setGameDir(gameDir);
        Minecraft mc = new Minecraft(gameDir);
        JsonObject entrypoints;
        try (Reader r = new InputStreamReader(Main.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            entrypoints = JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        for (JsonElement e : list(entrypoints, "main")) ((ModInitializer) create(e)).onInitialize();
        for (JsonElement e : list(entrypoints, "client")) ((ClientModInitializer) create(e)).onInitializeClient();
        mc.gui.setScreen(null);
        return mc;
    }

    private static JsonArray list(JsonObject entrypoints, String kind) {
        return entrypoints.has(kind) ? entrypoints.getAsJsonArray(kind) : new JsonArray();
    }

    /** An entrypoint is a class name, or an object whose "value" is one. */
    private static Object create(JsonElement entry) throws Exception {
        String name = entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString();
        // Only a plain class with a no-argument constructor works here; Fabric's default adapter
        // also accepts a static field or method given with "::", and an entry's "adapter" field is
        // ignored.
        return Class.forName(name).getDeclaredConstructor().newInstance();
    }
}
