/*
 * Checks, through rendered frames, how the comms HUD picks and draws a speaker's portrait: the
 * skin texture, the bust blits, custom images with brightness and hue grades, duotone, overlay
 * filters and death images. Each test changes CommsConfig settings, calls save, sends a chat line
 * with chat(), then renders a frame and inspects the recorded draw calls, matching blits by a
 * fragment of their texture id. Images are written as solid-colour PNGs into the portrait, filter
 * or death folders and are followed by the matching rescan call. A one-time setup step gives Alex
 * a slim skin with a known texture id.
 */
package cn.privalin.client;

import static cn.privalin.example.ExampleHost.chat;
import static cn.privalin.example.ExampleHost.renderFrame;
import static cn.privalin.example.ExampleHost.uuidOf;
import static cn.privalin.example.TestGame.drawn;
import static cn.privalin.example.TestGame.mc;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.privalin.example.ExampleHost;
import cn.privalin.example.GameTest;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Portraits: skins, the bust, custom images with their grade, filters and death images. */
class PortraitTest extends GameTest {
    /**
     * Texture id placed on Alex's player entry; tests match blits against its string form
     * skins:alex_real.png.
     */
    private static final ResourceLocation ALEX_SKIN = ResourceLocation.fromNamespaceAndPath("skins", "alex_real.png");

    @BeforeAll
    static void giveAlexARealSkin() {
        // Drops any existing Alex entry first so the online list holds a single Alex, the one
        // carrying ALEX_SKIN with the SLIM model that the slim assertion relies on.
        mc().getConnection().getOnlinePlayers().removeIf(info -> info.getProfile().getName().equals("Alex"));
        mc().getConnection().getOnlinePlayers().add(new PlayerInfo(new GameProfile(uuidOf("Alex"), "Alex"),
                new PlayerSkin(ALEX_SKIN, null, null, PlayerSkin.Model.SLIM), 40));
    }

    /**
     * Writes a width by height PNG where every pixel has the same ARGB value, so any pixel read
     * back shows what the grade or filter did to that one colour.
     */
    private static void png(Path file, int width, int height, int argb) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        ImageIO.write(image, "png", file.toFile());
    }

    /**
     * Keeps only the blit calls whose recorded text holds the given fragment; that text is the
     * texture id, which pixel() and the filter test parse back with ResourceLocation.tryParse.
     */
    private static List<GuiGraphics.Drawn> blits(GuiGraphics frame, String texture) {
        return drawn(frame, "blit").stream().filter(d -> d.text().contains(texture)).toList();
    }

    /** A pixel, as the game stores it (ABGR), of the first texture drawn whose id holds the text. */
    private static int pixel(String texture, int x, int y) {
        // The cast expects the texture manager to hold a DynamicTexture under the parsed id; in
        // the returned ABGR value red sits in the low byte.
        ResourceLocation id = ResourceLocation.tryParse(blits(renderFrame(), texture).get(0).text());
        return ((DynamicTexture) mc().getTextureManager().getTexture(id)).getPixels().getPixelRGBA(x, y);
    }

    @Test
    void sendersSkinResolvesFromThePlayerTheDefaultOrACustomMapping() {
        chat("Alex", "hi");
        // An online player with a skin gives that skin and its slim flag.
        assertEquals(ALEX_SKIN, CommsState.portrait().skinTexture());
        assertTrue(CommsState.portrait().slim());
        // clear() drops the current portrait so the next chat line resolves it again.
        CommsState.clear();
        chat("Steve", "hi");
        // Steve has no online entry, so the default skin for his UUID is expected.
        assertEquals(DefaultPlayerSkin.get(uuidOf("Steve")).texture(), CommsState.portrait().skinTexture());

        // A mapping reads name=texture id; the entry without '=' sits in the same list, and the
        // valid steve mapping still takes effect.
        CommsConfig.customPortraits.set(List.of("steve=privalin:textures/portraits/steve_art.png", "broken"));
        CommsState.clear();
        chat("Steve", "again");
        assertEquals("privalin:textures/portraits/steve_art.png", String.valueOf(CommsState.portrait().customTexture()));
    }

    @Test
    void bustIsDrawnFromTheSkinWithOrWithoutItsOuterLayer() {
        chat("Alex", "hi");
        assertEquals(8, blits(renderFrame(), "skins:alex_real.png").size(), "torso, two arms and head, each twice");
        // Turning the outer layer off halves the blits from 8 to 4.
        CommsConfig.portraitOuterLayer.set(false);
        CommsConfig.save();
        assertEquals(4, blits(renderFrame(), "skins:alex_real.png").size());
    }

    @Test
    void customImageIsLoadedWithTheGradeAppliedToItsPixels() throws Exception {
        // A 64 by 32 mid-grey image, every colour channel 0x80.
        png(PortraitFiles.portraitDir().resolve("art.png"), 64, 32, 0xFF808080);
        PortraitFiles.rescan();
        CommsConfig.portraitUseImage.set(true);
        CommsConfig.portraitImageName.set("art.png");
        // Brightness 150 scales by 1.5: 0x80 is 128, times 1.5 is 192, which is 0xC0 in each
        // colour channel while alpha stays 0xFF.
        CommsConfig.gradeBrightness.set(150);
        CommsConfig.save();
        chat("Alex", "hi");
        GuiGraphics.Drawn blit = blits(renderFrame(), "_art_png").get(0);
        assertEquals(2.0, blit.w() / blit.h(), 1e-3, "keeps the 64x32 shape");
        assertEquals(0xFFC0C0C0, pixel("_art_png", 10, 10), "0x80 brightened by half");
        // At 100 the pixel comes back unchanged, and setting 150 again must give 0xC0 once more.
        CommsConfig.gradeBrightness.set(100);
        CommsConfig.save();
        assertEquals(0xFF808080, pixel("_art_png", 10, 10));
        CommsConfig.gradeBrightness.set(150);
        CommsConfig.save();
        assertEquals(0xFFC0C0C0, pixel("_art_png", 10, 10), "each grade keeps its own bake");
    }

    @Test
    void aSpeakersOwnCardShowsItsGradedPortraitOnceBaked() throws Exception {
        // Registers a blank 64 by 64 DynamicTexture under the skin id so the texture manager holds
        // an image for Alex's skin.
        mc().getTextureManager().register(ALEX_SKIN, new DynamicTexture(new NativeImage(64, 64, true)));
        // The Alex card is made while _default is selected, the grade is saved on Alex's card
        // only, and _default is selected again, so the grade can come only from the speaker's own
        // card.
        CommsConfig.selectCard("_default");
        PlayerCards.createFromDefault("Alex");
        CommsConfig.selectCard("Alex");
        CommsConfig.gradeEnabled.set(true);
        CommsConfig.gradeHue.set(120);
        CommsConfig.save();
        CommsConfig.selectCard("_default");
        try {
            chat("Alex", "graded");
            // The graded texture can appear frames after the chat line, so the loop renders and
            // ticks the client up to 100 times, 20 ms apart (about two seconds), until a blit with
            // a privalin:graded/ id shows up.
            for (int frame = 0; frame < 100 && blits(renderFrame(), "privalin:graded/").isEmpty(); frame++) {
                Thread.sleep(20);
                ExampleHost.clientTick();
            }
            assertEquals(8, blits(renderFrame(), "privalin:graded/").size(), "the bust drawn from the graded skin");
            CommsState.clear();
            chat("Steve", "plain");
            assertTrue(blits(renderFrame(), "privalin:graded/").isEmpty(), "the default card has no grade");
        } finally {
            // Deletes the Alex card even when an assertion fails, so later tests start without it.
            PlayerCards.delete("Alex");
        }
    }

    @Test
    void redSettingsComeOutRedInPixelsAndTints() throws Exception {
        // An 8 by 8 pure white image; with duotone amount 100, white is expected to become the
        // light colour entirely.
        png(PortraitFiles.portraitDir().resolve("white.png"), 8, 8, 0xFFFFFFFF);
        PortraitFiles.rescan();
        CommsConfig.portraitUseImage.set(true);
        CommsConfig.portraitImageName.set("white.png");
        CommsConfig.duotoneEnabled.set(true);
        // Setting colours are ARGB, so 0xFFFF0000 is opaque red; pixels read back are ABGR, where
        // the same red is 0xFF0000FF.
        CommsConfig.duotoneLight.set(0xFFFF0000);
        CommsConfig.duotoneAmount.set(100);
        CommsConfig.filterEnabled.set(true);
        CommsConfig.filterName.set("builtin:dots");
        // The dots filter is given red as well; its pixel reads 0x320000FF, red with alpha 0x32.
        CommsConfig.setEffectColor("builtin:dots", 0xFFFF0000);
        CommsConfig.save();
        chat("Alex", "hi");
        assertEquals(0xFF0000FF, pixel("_white_png", 0, 0), "white is the light duotone colour, red");
        assertEquals(0x320000FF, pixel("_builtin_dots", 0, 0), "red dots");
        // With the filter off, the text colour is read once without and once with a grade of hue
        // 60.
        CommsConfig.filterEnabled.set(false);
        int plain = healthColour();
        CommsConfig.gradeEnabled.set(true);
        CommsConfig.gradeHue.set(60);
        CommsConfig.save();
        int warm = healthColour();
        // The colour is ARGB: bits 16 to 23 hold red and the low byte holds blue.
        assertEquals((plain >>> 16) & 0xFF, (warm >>> 16) & 0xFF, "hue 60 keeps red");
        assertTrue((warm & 0xFF) < (plain & 0xFF), "and cuts blue");
    }

    /**
     * Colour of the first text draw whose string starts with the given prefix; orElseThrow fails
     * the test if no such line is drawn.
     */
    private static int healthColour() {
        return drawn(renderFrame(), "text").stream().filter(d -> d.text().startsWith("生命")).findFirst()
                .orElseThrow().color();
    }

    @Test
    void imageWithNoNameChosenUsesTheFirstFileAndKeepsItsShape() throws Exception {
        // No portraitImageName is set here; the test expects the a_wide image to be taken as the
        // first file and drawn at its 2:1 shape.
        png(PortraitFiles.portraitDir().resolve("a_wide.png"), 64, 32, 0xFF204060);
        PortraitFiles.rescan();
        CommsConfig.portraitUseImage.set(true);
        CommsConfig.save();
        chat("Alex", "hi");
        GuiGraphics.Drawn blit = blits(renderFrame(), "_a_wide_png").get(0);
        assertEquals(2.0, blit.w() / blit.h(), 1e-3);
    }

    @Test
    void imagesFiltersAndDeathImagesNamedWithSpacesAreDrawn() throws Exception {
        // The file names contain spaces; the texture ids checked below are lowercased, with the
        // spaces and the dot turned into underscores, as in _soft_haze_png.
        png(PortraitFiles.portraitDir().resolve("my art.png"), 16, 16, 0xFF808080);
        png(PortraitFilters.filtersDir().resolve("Soft Haze.png"), 16, 16, 0x40FFFFFF);
        png(DeathPortraits.deathsDir().resolve("Red Leader.png"), 16, 16, 0xFF000000);
        PortraitFiles.rescan();
        PortraitFilters.rescan();
        DeathPortraits.rescan();
        CommsConfig.portraitUseImage.set(true);
        CommsConfig.portraitImageName.set("my art.png");
        CommsConfig.filterEnabled.set(true);
        CommsConfig.filterName.set("Soft Haze.png");
        // The death image is looked up by the display name Red Leader given to Alex here, not by
        // the player name.
        CommsConfig.displayNames.set(List.of("Alex=Red Leader"));
        CommsConfig.save();
        chat("Alex", "hi");
        GuiGraphics frame = renderFrame();
        assertEquals(1, blits(frame, "_my_art_png").size());
        assertEquals(1, blits(frame, "_soft_haze_png").size());
        // A generic death message naming Alex is what brings up the death image.
        ExampleHost.system(Component.translatable("death.attack.generic", Component.literal("Alex")));
        assertEquals(1, blits(renderFrame(), "_red_leader_png").size(), "the death image");
    }

    @Test
    void aFilterBakedForNewSettingsReleasesItsLastBakeAndClearCacheTheRest() throws Exception {
        CommsConfig.filterEnabled.set(true);
        CommsConfig.filterName.set("builtin:grain");
        CommsConfig.save();
        chat("Alex", "hi");
        // Id of the first bake of the grain filter.
        ResourceLocation first = ResourceLocation.tryParse(blits(renderFrame(), "_builtin_grain").get(0).text());
        Thread.sleep(510); // past the 500 ms between two bakes of one filter
        // Changing filterBrightness after the wait must produce a new bake with a new id, and the
        // old texture must then be gone from the texture manager.
        CommsConfig.filterBrightness.set(150);
        CommsConfig.save();
        ResourceLocation second = ResourceLocation.tryParse(blits(renderFrame(), "_builtin_grain").get(0).text());
        assertNotEquals(first, second);
        assertNull(mc().getTextureManager().getTexture(first));
        // clearCache releases the remaining bake as well.
        PortraitFilters.clearCache();
        assertNull(mc().getTextureManager().getTexture(second));
    }

    @Test
    void builtInAndUserFiltersAreGeneratedOrLoadedAndDrawn() throws Exception {
        CommsConfig.filterEnabled.set(true);
        CommsConfig.filterName.set("builtin:scanlines");
        CommsConfig.save();
        chat("Alex", "hi");
        GuiGraphics.Drawn scanlines = blits(renderFrame(), "_builtin_scanlines").get(0);
        assertEquals(77, Math.round(scanlines.w()), "spread over the whole panel");

        // User filter: a 16 by 16 white PNG at alpha 0x40.
        png(PortraitFilters.filtersDir().resolve("haze.png"), 16, 16, 0x40FFFFFF);
        PortraitFilters.rescan();
        CommsConfig.filterName.set("haze.png");
        CommsConfig.save();
        assertEquals(1, blits(renderFrame(), "_haze_png").size());
        // Alpha 0 makes the filter invisible, and the test expects no blit for it at all.
        CommsConfig.filterAlpha.set(0);
        CommsConfig.save();
        assertTrue(blits(renderFrame(), "_haze_png").isEmpty(), "an invisible filter is not drawn");
    }
}
