package cn.privalin.example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;

/**
 * The game as the tests play it: each test class runs in its own JVM (see the surefire setup), so
 * start() loads the mod once into a clean working directory.
 */
public final class TestGame {
    public static ExampleHost.Loaded loaded;
    public static ExampleHost.Session session;

    private TestGame() {
    }

    /** No ACE_config or config/ left by an earlier class, the mod loaded, and Pilot in a world with Alex and Steve. */
    public static void start() {
        delete(Path.of("ACE_config"));
        delete(Path.of("config"));
        loaded = ExampleHost.load();
        session = ExampleHost.join("Pilot", List.of("Alex", "Steve"));
    }

    public static void delete(Path root) {
        if (!Files.exists(root)) {
            return;
        }
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(file);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** The screen's widgets whose message shows the given text. */
    public static List<AbstractWidget> widgets(Screen screen, String text) {
        return screen.children().stream()
                .filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().contains(text)).toList();
    }

    /** Presses the first button showing the given text. */
    public static void press(Screen screen, String text) {
        List<AbstractWidget> found = widgets(screen, text);
        if (found.isEmpty() || !(found.get(0) instanceof Button button)) {
            throw new AssertionError("No button showing '" + text + "' among " + screen.children().stream()
                    .map(w -> ((AbstractWidget) w).getMessage().getString()).toList());
        }
        button.onPress();
    }

    /** The strings a frame drew, in order. */
    public static List<String> texts(GuiGraphics frame) {
        return frame.drawn.stream().filter(d -> d.kind().equals("text")).map(GuiGraphics.Drawn::text).toList();
    }

    public static List<GuiGraphics.Drawn> drawn(GuiGraphics frame, String kind) {
        return frame.drawn.stream().filter(d -> d.kind().equals(kind)).toList();
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            ExampleHost.clientTick();
        }
    }
}
