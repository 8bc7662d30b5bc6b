// Stand-in for Architectury API's Platform, with the static members that the mods call.
// The game folder is the system property stubs.gameFolder, else the working directory.
package dev.architectury.platform;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

public final class Platform {
    private Platform() {}

    public static Path getGameFolder() {
        return Path.of(System.getProperty("stubs.gameFolder", "")).toAbsolutePath().normalize();
    }

    public static Path getModsFolder() {
        return getGameFolder().resolve("mods");
    }

    public static String getMinecraftVersion() {
        return "1.20.1";
    }

    /**
     * A mod is loaded when a fabric.mod.json on the context class loader's classpath declares its id.
     */
    public static boolean isModLoaded(String id) {
        try {
            Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonElement modId = JsonParser.parseReader(reader).getAsJsonObject().get("id");
                    if (modId != null && modId.getAsString().equals(id)) {
                        return true;
                    }
                }
            }
            return false;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
