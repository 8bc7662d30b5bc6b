/*
 * Acts as a small host program. It reads each fabric.mod.json visible to the context class loader
 * and creates every class listed under entrypoints.main. It calls onInitialize on each, in file
 * order and list order, before any helper call, so the helper is set up first. Each argument is
 * then turned into a Path and passed to the client, whose result is printed.
 */
package com.selladex.example;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_fileops_helper.api.FileOpsHelperApi;
import com.selladex.dlc_manager.client.helper.DlcFileOpsHelperClient;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

import net.fabricmc.api.ModInitializer;

/**
 * Does the host's part: Fabric starts every main entrypoint, then DLC Manager reports the helper's
 * state, schedules the delete of each path given and lists what is pending.
 */
public final class ExampleHost {
    private ExampleHost() {}

    public static void main(String[] args) throws Exception {
        startMainEntrypoints();
        System.out.println("Helper state: " + DlcFileOpsHelperClient.detectState());
        for (String arg : args) {
            System.out.println("Delete " + arg + ": " + DlcFileOpsHelperClient.scheduleDelete(Path.of(arg)));
        }
        System.out.println("Pending: " + FileOpsHelperApi.getPendingOperations());
    }

    /**
     * getResources returns every matching file on the classpath, one per mod jar or directory, so
     * several mods can start in one run.
     */
    private static void startMainEntrypoints() throws Exception {
        Enumeration<URL> files = Thread.currentThread().getContextClassLoader().getResources("fabric.mod.json");
        while (files.hasMoreElements()) {
            try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                JsonObject entrypoints = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints");
                // Gson returns null for a missing entrypoints object, so mods without entrypoints
                // are skipped as well as those without a main list.
                if (entrypoints == null || !entrypoints.has("main")) {
                    continue;
                }
                for (JsonElement name : entrypoints.getAsJsonArray("main")) {
                    // Each entry is created through its public no-argument constructor.
                    ModInitializer mod = (ModInitializer) Class.forName(name.getAsString()).getDeclaredConstructor().newInstance();
                    mod.onInitialize();
                }
            }
        }
    }
}
