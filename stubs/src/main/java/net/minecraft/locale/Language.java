// Stand-in for the game (Minecraft 1.21.1): the en_us translations of every mod on the classpath and of the game.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Language {
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"([^\"]+)\"");
    private static Language instance;
    private final Map<String, String> lines;

    private Language(Map<String, String> lines) {
        this.lines = lines;
    }

    /** Loads assets/minecraft and assets/(each mod id in a META-INF/neoforge.mods.toml)/lang/en_us.json. */
    public static synchronized Language getInstance() {
        // Built once from the classpath and always en_us; the game's client replaces it with the
        // chosen language from its resource packs.
        if (instance == null) {
            ClassLoader loader = Language.class.getClassLoader();
            Set<String> namespaces = new LinkedHashSet<>();
            namespaces.add("minecraft");
            Map<String, String> lines = new HashMap<>();
            try {
                Enumeration<URL> tomls = loader.getResources("META-INF/neoforge.mods.toml");
                while (tomls.hasMoreElements()) {
                    try (InputStream in = tomls.nextElement().openStream()) {
                        Matcher m = MOD_ID.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        while (m.find()) {
                            namespaces.add(m.group(1));
                        }
                    }
                }
                for (String namespace : namespaces) {
                    Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStreamReader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                                lines.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException("Cannot read the language files", e);
            }
            instance = new Language(lines);
        }
        return instance;
    }

    public String getOrDefault(String key) {
        return lines.getOrDefault(key, key);
    }

    public boolean has(String key) {
        return lines.containsKey(key);
    }
}
