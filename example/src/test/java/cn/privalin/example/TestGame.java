package cn.privalin.example;

import cn.privalin.client.CommsConfig;
import cn.privalin.client.CommsConfigScreen;
import cn.privalin.client.CommsPageSlider;
import cn.privalin.client.CommsState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;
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

    /** Back to the default settings, no screen open and an empty HUD queue. */
    public static void reset() {
        mc().setScreen(null);
        CommsConfig.saveAndResetDefaults();
        CommsState.clear();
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

    /** Draws the screen, as a player sees it before clicking, then presses the first button showing the text. */
    public static void press(Screen screen, String text) {
        screen.render(new GuiGraphics(screen.width, screen.height), 0, 0, 0);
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

    /** The settings screen, opened at a height where each tab fits on as few pages as its page breaks allow. */
    public static CommsConfigScreen openSettings() {
        CommsConfigScreen settings = new CommsConfigScreen(null);
        mc().setScreen(settings);
        settings.init(mc(), 427, 4000);
        return settings;
    }

    /** Runs the check on every page of the screen's current tab, turning pages with its page slider. */
    public static void eachPage(Screen screen, Consumer<Screen> check) {
        for (int page = 0, pages = pageCount(screen); page < pages; page++) {
            turnTo(screen, page, pages);
            check.accept(screen);
        }
    }

    /** Turns to the first page that shows the given text. */
    public static void showPage(Screen screen, String text) {
        int pages = pageCount(screen);
        turnTo(screen, 0, pages);
        for (int page = 1; widgets(screen, text).isEmpty(); page++) {
            turnTo(screen, page, pages);
        }
    }

    private static int pageCount(Screen screen) {
        GuiGraphics frame = new GuiGraphics(screen.width, screen.height);
        screen.render(frame, 0, 0, 0);
        return texts(frame).stream().filter(t -> t.matches("\\d+ / \\d+")).findFirst()
                .map(t -> Integer.parseInt(t.substring(t.indexOf('/') + 2))).orElse(1);
    }

    private static void turnTo(Screen screen, int page, int pages) {
        screen.children().stream().filter(CommsPageSlider.class::isInstance).map(CommsPageSlider.class::cast)
                .findFirst().ifPresent(slider -> slider.onClick(
                        slider.getX() + 5 + (slider.getWidth() - 10) * page / Math.max(1, pages - 1.0), slider.getY()));
    }

    public static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            ExampleHost.clientTick();
        }
    }
}
