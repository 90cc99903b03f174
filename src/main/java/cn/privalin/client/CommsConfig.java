/*
 * Holds every client setting as a static Value with a range or fallback, and stores the whole set
 * as one JSON document in client.json, plus per-player card files read and written through
 * PlayerCards. The static initializer runs load() once. load() reads client.json, or a legacy TOML
 * file when there is none, applies it through apply(), runs version migrations and makes sure the
 * four built-in text elements exist. Editing methods change values through Value.set, which clamps
 * them, and most end in save(), which writes the active card and then client.json from toJson().
 * Switching cards goes through applyCardData, which snapshots the chat, sound and list settings,
 * applies the card and then restores those settings.
 */
package cn.privalin.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.OptionalDouble;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Static-only holder: the private constructor prevents instances, and all state sits in static
 * fields that no method here synchronizes.
 */
public final class CommsConfig {
	private CommsConfig() {
	}

	/**
	 * Stored by name under the root key "filterMode"; setEnum upper-cases the stored text before
	 * Enum.valueOf, so "whitelist_only" also loads.
	 */
	public enum ChatFilter {
		ALL_PLAYERS,
		WHITELIST_ONLY
	}

	/**
	 * Stored by name under "portrait.anchor"; the Value wrapping it turns null into TOP_RIGHT.
	 */
	public enum Anchor {
		TOP_LEFT,
		TOP_CENTER,
		TOP_RIGHT,
		CENTER_LEFT,
		CENTER,
		CENTER_RIGHT,
		BOTTOM_LEFT,
		BOTTOM_CENTER,
		BOTTOM_RIGHT
	}

	/**
	 * Alignment of a TextElement; resetElementPositions forces every element to LEFT and TOP, so
	 * other values only survive until positions are reset.
	 */
	public enum Horizontal {
		LEFT,
		CENTER,
		RIGHT
	}

	public enum Vertical {
		TOP,
		CENTER,
		BOTTOM
	}

	/**
	 * One setting with a fallback and a normaliser. set() first replaces null with the fallback
	 * and then passes the result through clamp. reset() and the constructor assign the fallback
	 * directly without clamping, so each factory below must pick a fallback that already lies
	 * inside its range.
	 */
	public static final class Value<T> {
		private final Function<T, T> clamp;
		private final T fallback;
		private T value;

		private Value(T fallback, Function<T, T> clamp) {
			this.fallback = fallback;
			this.value = fallback;
			this.clamp = clamp;
		}

		public T get() {
			return value;
		}

		public void set(T value) {
			// Worked example for maxLines = integer(5, 1, 12): set(40) stores 12, set(0) stores 1,
			// and set(null) stores the fallback 5.
			this.value = clamp.apply(value == null ? fallback : value);
		}

		/**
		 * No clamp here; the fallback is trusted to be in range, as in the constructor.
		 */
		public void reset() {
			value = fallback;
		}
	}

	/**
	 * Each factory fixes the normalisation: integer and decimal clamp to an inclusive [min, max],
	 * color and text only replace null, bool keeps the value, and list stores an unmodifiable
	 * copy.
	 */
	public static final Value<Boolean> hudEnabled = bool(true);
	public static final Value<Integer> centerXOffset = integer(0, -1000, 1000);
	public static final Value<Integer> topYOffset = integer(24, 0, 1000);
	public static final Value<Integer> maxLines = integer(5, 1, 12);
	public static final Value<Integer> boxWidth = integer(300, 120, 900);
	public static final Value<Double> backgroundAlpha = decimal(0.62D, 0.0D, 1.0D);
	public static final Value<Double> lineHoldSeconds = decimal(6.0D, 0.5D, 60.0D);
	public static final Value<Double> holdMinSeconds = decimal(1.0D, 0.0D, 5.0D);
	public static final Value<Double> holdMaxSeconds = decimal(6.0D, 1.0D, 15.0D);
	public static final Value<Integer> chatBackgroundColor = color(0xFF1C2838);
	public static final Value<Integer> chatRightGap = integer(12, 0, 240);
	public static final Value<Integer> chatLeftMargin = integer(8, 0, 240);
	public static final Value<Integer> chatSymbolPadding = integer(4, 0, 16);
	/**
	 * The range is compared as signed ints: 0xFF000000 is -16777216 and 0xFFFFFFFF is -1, so only
	 * colours whose alpha byte is 0xFF pass unchanged. 0x00FFFFFF (positive 16777215) is clamped
	 * down to -1, opaque white, and 0x80FFFFFF (-2130706433) is clamped up to 0xFF000000, opaque
	 * black.
	 */
	public static final Value<Integer> chatSymbolColor = integer(0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF);
	public static final Value<Integer> chatNameMaxWidth = integer(120, 20, 400);
	public static final Value<Integer> chatNameColor = color(0xFF4C9AFF);
	public static final Value<Integer> chatPaddingX = integer(8, 0, 8);
	public static final Value<Integer> chatPaddingY = integer(5, 0, 8);
	public static final Value<Boolean> chatBorderEnabled = bool(false);
	public static final Value<Integer> chatBorderColor = color(0xFF63E66B);
	public static final Value<Integer> chatBorderThickness = integer(1, 0, 2);
	/**
	 * Enum settings use their own normaliser rather than a range; a null value becomes
	 * ALL_PLAYERS.
	 */
	public static final Value<ChatFilter> filter = new Value<>(
		ChatFilter.ALL_PLAYERS, value -> value == null ? ChatFilter.ALL_PLAYERS : value);
	public static final Value<Boolean> removeFromVanillaChat = bool(false);
	public static final Value<Integer> previewDragTarget = integer(0, 0, 3);
	public static final Value<Integer> chatVisibleLines = integer(5, 0, 30);
	public static final Value<Integer> chatScreenLines = integer(10, 0, 30);
	public static final Value<Boolean> debugTiming = bool(false);
	/**
	 * Name of the card that save() and saveCard() write through PlayerCards; "_default" is the
	 * card used whenever no per-player card applies.
	 */
	public static final Value<String> activeCard = text("_default");
	public static final Value<Boolean> autoCardByPlayer = bool(true);
	public static final Value<Boolean> vanillaPlayerChat = bool(false);
	public static final Value<Boolean> vanillaOtherMessages = bool(true);
	public static final Value<Boolean> includeActions = bool(false);
	/**
	 * Serialized under the root key "filter", not "whitelist"; apply() reads it back from the same
	 * key.
	 */
	public static final Value<List<String>> whitelist = list(List.of());
	public static final Value<Boolean> portraitEnabled = bool(true);
	public static final Value<Integer> portraitWidth = integer(110, 80, 300);
	public static final Value<Integer> portraitHeight = integer(138, 90, 340);
	public static final Value<Integer> portraitXOffset = integer(0, -1000, 1000);
	public static final Value<Integer> portraitYOffset = integer(0, -1000, 1000);
	public static final Value<Double> portraitScale = decimal(0.7D, 0.5D, 2.0D);
	public static final Value<Anchor> portraitAnchor = new Value<>(
		Anchor.TOP_RIGHT, value -> value == null ? Anchor.TOP_RIGHT : value);
	public static final Value<Double> portraitXRatio = decimal(0.8367924528301887D, 0.0D, 1.0D);
	public static final Value<Double> portraitYRatio = decimal(0.03478364100433349D, 0.0D, 1.0D);
	public static final Value<Boolean> portraitFollowChat = bool(false);
	public static final Value<Boolean> portraitAlwaysVisible = bool(false);
	public static final Value<Integer> portraitTint = color(0xFFFFFFFF);
	public static final Value<Integer> portraitOpacity = integer(100, 0, 100);
	public static final Value<Integer> portraitBrightness = integer(100, 30, 100);
	public static final Value<Integer> portraitPanelColor = color(0xFF1C2838);
	public static final Value<Integer> portraitPanelAlpha = integer(92, 0, 100);
	public static final Value<Integer> portraitBorderColor = color(0xFF63E66B);
	public static final Value<Integer> portraitBorderThickness = integer(1, 0, 2);
	public static final Value<Boolean> portraitBackdropEnabled = bool(true);
	public static final Value<Integer> portraitBackdropColor = color(0xFF0B1016);
	public static final Value<Integer> portraitBackdropAlpha = integer(85, 0, 100);
	public static final Value<Integer> portraitBackdropPadding = integer(5, 0, 16);
	public static final Value<Integer> portraitBustScale = integer(100, 40, 150);
	public static final Value<Integer> portraitPhotoMode = integer(1, 0, 4);
	public static final Value<Integer> portraitPhotoHeight = integer(60, 30, 90);
	public static final Value<Boolean> portraitPhotoDivider = bool(true);
	public static final Value<Boolean> filterEnabled = bool(false);
	public static final Value<String> filterName = text("");
	/**
	 * Same signed range as chatSymbolColor, so a tint without a full alpha byte is pulled to
	 * opaque white or opaque black.
	 */
	public static final Value<Integer> filterTint = integer(0xFFFFFFFF, 0xFF000000, 0xFFFFFFFF);
	public static final Value<Integer> filterBrightness = integer(100, 30, 180);
	public static final Value<Integer> filterContrast = integer(100, 30, 200);
	public static final Value<Integer> filterSaturation = integer(100, 0, 200);
	public static final Value<Integer> filterHue = integer(0, -180, 180);
	public static final Value<List<String>> filterEffectColors = list(List.of());
	public static final Value<Integer> filterAlpha = integer(65, 0, 100);
	public static final Value<Integer> filterBlend = integer(1, 0, 3);
	public static final Value<Boolean> gradeEnabled = bool(false);
	public static final Value<Integer> gradeBrightness = integer(100, 30, 180);
	public static final Value<Integer> gradeContrast = integer(100, 30, 200);
	public static final Value<Integer> gradeSaturation = integer(100, 0, 200);
	public static final Value<Integer> gradeHue = integer(0, -180, 180);
	public static final Value<Boolean> duotoneEnabled = bool(false);
	public static final Value<Integer> duotoneDark = color(0xFF14202B);
	public static final Value<Integer> duotoneLight = color(0xFF63E66B);
	public static final Value<Integer> duotoneAmount = integer(70, 0, 100);
	/**
	 * A plain list, not a Value: reset() and the FILTERS section clear it, while applyCardData
	 * copies it out and back so switching cards keeps it.
	 */
	public static final List<FilterTemplate> filterTemplates = new ArrayList<>();
	public static final Value<Boolean> portraitOuterLayer = bool(true);
	public static final Value<Boolean> capeEnabled = bool(true);
	public static final Value<Boolean> customPortraitEnabled = bool(true);
	public static final Value<List<String>> customPortraits = list(List.of());
	public static final Value<List<String>> displayNames = list(List.of());
	public static final Value<List<String>> customInfo = list(List.of());
	public static final Value<Boolean> blipEnabled = bool(true);
	public static final Value<Double> soundVolume = decimal(0.55D, 0.0D, 1.0D);
	public static final Value<String> newSoundPreset = text("radio_open");
	public static final Value<Integer> newSoundVolume = integer(100, 0, 200);
	public static final Value<Integer> newSoundPitch = integer(100, 50, 200);
	public static final Value<Integer> newSoundFadeIn = integer(0, 0, 200);
	public static final Value<Integer> newSoundFadeOut = integer(120, 0, 400);
	public static final Value<Integer> newSoundSpeed = integer(100, 25, 400);
	public static final Value<String> goneSoundPreset = text("radio_close");
	public static final Value<Integer> goneSoundVolume = integer(100, 0, 200);
	public static final Value<Integer> goneSoundPitch = integer(100, 50, 200);
	public static final Value<Integer> goneSoundFadeIn = integer(0, 0, 200);
	public static final Value<Integer> goneSoundFadeOut = integer(200, 0, 400);
	public static final Value<Integer> goneSoundSpeed = integer(100, 25, 400);
	public static final Value<Boolean> goneSoundEnabled = bool(true);
	public static final Value<Boolean> portraitUseImage = bool(false);
	public static final Value<Integer> skinOffsetX = integer(0, -120, 120);
	public static final Value<Integer> skinOffsetY = integer(2, -120, 120);
	public static final Value<Boolean> deathOverlayEnabled = bool(true);
	public static final Value<String> deathPreset = text("builtin:no_signal");
	public static final Value<Integer> deathImageMaxSize = integer(256, 64, 1024);
	public static final Value<Integer> deathImageScale = integer(100, 20, 400);
	public static final Value<Integer> deathImageOffsetX = integer(0, -200, 200);
	public static final Value<Integer> deathImageOffsetY = integer(0, -200, 200);
	public static final Value<String> portraitImageName = text("");
	public static final Value<Integer> portraitImageScale = integer(100, 10, 400);
	public static final Value<Integer> portraitImageOffsetX = integer(0, -200, 200);
	public static final Value<Integer> portraitImageOffsetY = integer(0, -200, 200);
	/**
	 * Entries are matched in list order by nameColor(), so the first matching entry wins.
	 */
	public static final List<NameColor> nameColors = new ArrayList<>();
	/**
	 * Order matters: ensureBuiltInElements puts name, vitals, food and armor first and keeps every
	 * other element after them in its previous order.
	 */
	public static final List<TextElement> textElements = new ArrayList<>();
	/**
	 * load() runs PrivaLinFolders.migrateLegacyIfNeeded() and ensure() before it reads
	 * CONFIG_FILE.
	 */
	public static final Path CONFIG_DIR = PrivaLinFolders.rootDir();
	public static final Path CONFIG_FILE = CONFIG_DIR.resolve("client.json");
	public static final Path EXPORT_DIR = CONFIG_DIR.resolve("export");
	/**
	 * Used to pretty-print client.json and exports, and to turn NameColor, FilterTemplate and
	 * TextElement objects into JSON trees and back by their public fields.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Guards load() so a second call does nothing; it is declared before the static block, so it
	 * is still false when load() first runs.
	 */
	private static boolean loaded;

	/**
	 * Wraps an int getter and setter pair so callers can read and write any int setting, or a
	 * derived one, through a single object.
	 */
	public static final class ValueAdapter {
		private final IntSupplier getter;
		private final IntConsumer setter;

		public ValueAdapter(final IntSupplier getter, final IntConsumer setter) {
			this.getter = getter;
			this.setter = setter;
		}

		public int get() {
			return getter.getAsInt();
		}

		public void set(final int value) {
			setter.accept(value);
		}
	}

	/**
	 * No range for booleans; Value.set has already replaced null with the fallback.
	 */
	private static Value<Boolean> bool(final boolean value) {
		return new Value<>(value, candidate -> candidate);
	}

	/**
	 * Clamps with Math.min and then Math.max, so for integer(0, -1000, 1000) a value of 5000
	 * becomes 1000 and -5000 becomes -1000.
	 */
	private static Value<Integer> integer(final int value, final int minimum, final int maximum) {
		return new Value<>(
			value,
			candidate -> Math.max(minimum, Math.min(
				maximum, candidate == null ? value : candidate)));
	}

	private static Value<Double> decimal(final double value, final double minimum, final double maximum) {
		return new Value<>(
			value,
			candidate -> Math.max(minimum, Math.min(
				maximum, candidate == null ? value : candidate)));
	}

	/**
	 * Colours are stored as full ARGB ints with no range, so any int, including one with zero
	 * alpha, is kept as given.
	 */
	private static Value<Integer> color(final int value) {
		return new Value<>(value, candidate -> candidate == null ? value : candidate);
	}

	private static Value<String> text(final String value) {
		return new Value<>(value, candidate -> candidate == null ? value : candidate);
	}

	/**
	 * List.copyOf makes an unmodifiable copy, so a list returned by get() throws on add; callers
	 * build a new list and set it, as setEffectColor does. List.copyOf also throws
	 * NullPointerException on null elements.
	 */
	private static Value<List<String>> list(final List<String> value) {
		return new Value<>(
			List.copyOf(value), candidate -> candidate == null ? List.of() : List.copyOf(candidate));
	}

	/**
	 * Named snapshot of the filter, grade and duotone settings, stored by Gson under
	 * "filterTemplates". The field defaults match the defaults of the corresponding Values, so
	 * fields missing from JSON keep them.
	 */
	public static final class FilterTemplate {
		public String name = "";
		public boolean filterEnabled;
		public String filterName = "";
		public int filterAlpha = 65;
		public int filterBlend = 1;
		public boolean gradeEnabled;
		public int gradeBrightness = 100;
		public int gradeContrast = 100;
		public int gradeSaturation = 100;
		public int gradeHue;
		public boolean duotoneEnabled;
		public int duotoneDark = 0xFF14202B;
		public int duotoneLight = 0xFF63E66B;
		public int duotoneAmount = 70;
	}

	/**
	 * Copies thirteen values. filterTint, filterBrightness, filterContrast, filterSaturation,
	 * filterHue and filterEffectColors are not part of a template, so applyTemplate leaves them as
	 * they are.
	 */
	public static FilterTemplate captureTemplate(final String name) {
		final FilterTemplate template = new FilterTemplate();
		template.name = name == null ? "" : name;
		template.filterEnabled = filterEnabled.get();
		template.filterName = filterName.get();
		template.filterAlpha = filterAlpha.get();
		template.filterBlend = filterBlend.get();
		template.gradeEnabled = gradeEnabled.get();
		template.gradeBrightness = gradeBrightness.get();
		template.gradeContrast = gradeContrast.get();
		template.gradeSaturation = gradeSaturation.get();
		template.gradeHue = gradeHue.get();
		template.duotoneEnabled = duotoneEnabled.get();
		template.duotoneDark = duotoneDark.get();
		template.duotoneLight = duotoneLight.get();
		template.duotoneAmount = duotoneAmount.get();
		return template;
	}

	/**
	 * Sets each value through Value.set, so out-of-range numbers from a stored template are
	 * clamped (a gradeHue of 500 becomes 180). PortraitGrade.invalidate() then runs, and save()
	 * writes both the active card and client.json.
	 */
	public static void applyTemplate(final FilterTemplate template) {
		if (template == null) {
			return;
		}
		filterEnabled.set(template.filterEnabled);
		filterName.set(template.filterName == null ? "" : template.filterName);
		filterAlpha.set(template.filterAlpha);
		filterBlend.set(template.filterBlend);
		gradeEnabled.set(template.gradeEnabled);
		gradeBrightness.set(template.gradeBrightness);
		gradeContrast.set(template.gradeContrast);
		gradeSaturation.set(template.gradeSaturation);
		gradeHue.set(template.gradeHue);
		duotoneEnabled.set(template.duotoneEnabled);
		duotoneDark.set(template.duotoneDark);
		duotoneLight.set(template.duotoneLight);
		duotoneAmount.set(template.duotoneAmount);
		PortraitGrade.invalidate();
		save();
	}

	/**
	 * Joins the four grade values and the four duotone values with "/"; with the defaults the key
	 * begins "100/100/100/0/false/". Any change to one of the eight values changes the key, while
	 * gradeEnabled and the filter values do not appear in it.
	 */
	public static String gradeKey() {
		return String.valueOf(gradeBrightness.get()) + "/"
			+ gradeContrast.get() + "/"
			+ gradeSaturation.get() + "/"
			+ gradeHue.get() + "/"
			+ duotoneEnabled.get() + "/"
			+ duotoneDark.get() + "/"
			+ duotoneLight.get() + "/"
			+ duotoneAmount.get();
	}

	/**
	 * Per-player name colour, matched by nameColor() on uuid or on name, both case-insensitive;
	 * color is a full ARGB int.
	 */
	public static final class NameColor {
		public String uuid = "";
		public String name = "";
		public int color = 0xFFFFFFFF;
		public String note = "";

		public NameColor() {
			// Used by Gson; keeps the field defaults.
		}

		public NameColor(final String uuid, final String name, final int color, final String note) {
			this.uuid = uuid;
			this.name = name;
			this.color = color;
			this.note = note;
		}
	}

	/**
	 * One text element drawn on the portrait, with public fields that Gson fills. kind separates
	 * the four built-ins ("name", "vitals", "food", "armor") from everything else; visible is a
	 * boxed Boolean, so it can be null, and isVisible(), copy() and ensureBuiltInElements all
	 * treat null as visible.
	 */
	public static final class TextElement {
		public String content = "%player_name%";
		public Horizontal horizontal = Horizontal.CENTER;
		public Vertical vertical = Vertical.BOTTOM;
		public int x;
		public int y = -4;
		public int size = 9;
		public int color = 0xFFFFFFFF;
		public boolean shadow = true;
		public int maxWidth = 120;
		public Boolean visible = true;
		public String kind = "custom";

		public TextElement() {
			// Used by Gson; keeps the field defaults.
		}

		/**
		 * Leaves visible and kind at their field defaults (true and "custom"); createBuiltIn
		 * overwrites kind afterwards.
		 */
		public TextElement(
			final String content,
			final Horizontal horizontal,
			final Vertical vertical,
			final int x,
			final int y,
			final int size,
			final int color,
			final boolean shadow,
			final int maxWidth
		) {
			this.content = content;
			this.horizontal = horizontal;
			this.vertical = vertical;
			this.x = x;
			this.y = y;
			this.size = size;
			this.color = color;
			this.shadow = shadow;
			this.maxWidth = maxWidth;
		}

		/**
		 * Field-by-field copy; every field is either a primitive, an enum, an immutable String or
		 * a Boolean, so the copy shares no mutable state with the source. A null visible becomes
		 * TRUE.
		 */
		public TextElement copy() {
			final TextElement copy = new TextElement(
				content,
				horizontal,
				vertical,
				x,
				y,
				size,
				color,
				shadow,
				maxWidth);
			copy.visible = visible == null ? Boolean.TRUE : visible;
			copy.kind = kind;
			return copy;
		}
	}

	/** Reference width that element positions are scaled against. */
	public static int elementBaseWidth = 0;

	/** Row offsets, sizes and x positions of the built-in elements. */
	static final int ROW_CUSTOM = 15;
	/**
	 * Offsets are added to elementLineTop(). Vitals and armor share the +28 row and are separated
	 * by their x values (-3 and 51), food sits at +41, and custom elements are stacked in steps of
	 * ROW_CUSTOM by resetElementPositions.
	 */
	static final int ROW_VITALS = 28;
	static final int ROW_FOOD = 41;
	static final int SIZE_NAME = 10;
	static final int SIZE_CUSTOM = 8;
	static final int SIZE_VITALS = 8;
	static final int SIZE_ARMOR = 9;
	static final int SIZE_FOOD = 8;
	static final int X_NAME = -1;
	static final int X_CUSTOM = -1;
	static final int X_VITALS = -3;
	static final int X_ARMOR = 51;
	static final int X_FOOD = -3;
	/**
	 * Both gaps are only used inside elementLineTop(), in unscaled pixels before the division by
	 * the element scale.
	 */
	static final int PHOTO_GAP = 4;
	static final int BOTTOM_GAP = 3;

	/**
	 * These kind strings are written into saved JSON. A stored kind that matches none of them is
	 * non-empty, so ensureBuiltInElements leaves it alone and customElements() treats the element
	 * as custom.
	 */
	public static final String KIND_NAME = "name";
	public static final String KIND_VITALS = "vitals";
	public static final String KIND_FOOD = "food";
	public static final String KIND_ARMOR = "armor";
	public static final String KIND_CUSTOM = "custom";
	/**
	 * The labelled texts given to new built-in elements; resolve() replaces the %…% placeholders,
	 * and the migrations compare element content against these texts.
	 */
	public static final String VITALS_CONTENT = "生命 %health%/%max_health%";
	public static final String FOOD_CONTENT = "饥饿 %food%/%max_food%";
	public static final String ARMOR_CONTENT = "护甲 %armor%";
	/**
	 * Combined health and food text that the version 13 and 14 migrations write; the version 17
	 * migration later splits it into VITALS_CONTENT and FOOD_CONTENT.
	 */
	private static final String LEGACY_VITALS_WITH_FOOD =
		"生命 %health%/%max_health%  饥饿 %food%/%max_food%";
	/**
	 * Text that resolve() and pingOf() put in place of a stat they cannot find.
	 */
	public static final String UNKNOWN = "Unknown";

	static {
		// Runs once when the class initializes, after every field declared above it has been set
		// up. Moving this block above the Value fields would make load() see null fields.
		load();
	}

	/** Scale factor for a box of width {@code boxW}, clamped to 0.6 - 1.8. */
	public static float elementScale(final int boxW) {
		// Takes elementBaseWidth when it has been set, otherwise the portrait width, and clamps
		// boxW / ref into 0.6 to 1.8. With ref 110, a box 98 wide gives about 0.891, and a box 220
		// wide gives 2.0, which is clamped to 1.8.
		final int ref = elementBaseWidth > 0
			? elementBaseWidth
			: Math.max(1, portraitWidth.get());
		return ref <= 0
			? 1.0F
			: Math.max(0.6F, Math.min(1.8F, (float) boxW / ref));
	}

	/** A missing visibility flag counts as visible. */
	public static boolean isVisible(final TextElement element) {
		// A null element also counts as visible, so callers never need a separate null check.
		return element == null
			|| element.visible == null
			|| element.visible;
	}

	/**
	 * Computes the y where the name row starts, in unscaled element units inside the framed
	 * portrait box. With the defaults (height 138, border 1, padding 5, width 110, photo height
	 * 60) the inset is 6, so availH = 126 and availW = 98, and the scale is 98/110 ≈ 0.891.
	 */
	static int elementLineTop() {
		final int boxH = Math.max(90, portraitHeight.get());
		final int frame = Math.max(0, portraitBorderThickness.get());
		final int inset = Math.max(0, portraitBackdropPadding.get());
		final int availH = Math.max(8, boxH - (frame + inset) * 2);
		final int availW = Math.max(8, portraitWidth.get() - (frame + inset) * 2);
		final int ph = Math.max(30, Math.min(90, portraitPhotoHeight.get()));
		final float scale = elementScale(availW);
		// The first term places the row below the photo (photo height percent of availH plus
		// PHOTO_GAP). The second keeps the food row and its text size above BOTTOM_GAP. With the
		// defaults these are about 89.35 and 89.06, so the result is 89.
		final int gap = Math.round(Math.min(
			(availH * (ph / 100.0F) + PHOTO_GAP) / scale,
			(availH - BOTTOM_GAP) / scale - ROW_FOOD - SIZE_VITALS));
		return Math.max(0, gap);
	}

	/**
	 * Every call recomputes elementLineTop() from the current portrait settings, so built-ins
	 * created at different times can get different y values.
	 */
	private static TextElement createBuiltIn(final String kind) {
		final TextElement element;
		if (KIND_NAME.equals(kind)) {
			element = new TextElement(
				"%player_name%", Horizontal.LEFT, Vertical.TOP,
				X_NAME, elementLineTop(), SIZE_NAME, 0xFFD6DEE8, true, 160);
		} else if (KIND_FOOD.equals(kind)) {
			element = new TextElement(
				FOOD_CONTENT, Horizontal.LEFT, Vertical.TOP,
				X_FOOD, elementLineTop() + ROW_FOOD, SIZE_FOOD, 0xFF9AA6B2, false, 160);
		} else if (KIND_ARMOR.equals(kind)) {
			element = new TextElement(
				ARMOR_CONTENT, Horizontal.LEFT, Vertical.TOP,
				X_ARMOR, elementLineTop() + ROW_VITALS, SIZE_ARMOR, 0xFF9AA6B2, false, 160);
		} else {
			// Any kind other than name, food or armor, including an unknown one, gets the vitals
			// text and layout.
			element = new TextElement(
				VITALS_CONTENT, Horizontal.LEFT, Vertical.TOP,
				X_VITALS, elementLineTop() + ROW_VITALS, SIZE_VITALS, 0xFF9AA6B2, false, 160);
		}
		// The caller's kind is stored as given, so createBuiltIn("x") returns an element with
		// vitals text and kind "x".
		element.kind = kind;
		element.visible = Boolean.TRUE;
		return element;
	}

	/**
	 * The built-in element of {@code kind}; when missing it is created and
	 * inserted next to the related built-ins.
	 */
	public static TextElement builtIn(final String kind) {
		// Returns the first element with this kind; kind must not be null, because kind.equals is
		// called on it.
		for (final TextElement existing : textElements) {
			if (kind.equals(existing.kind)) {
				return existing;
			}
		}
		final TextElement created = createBuiltIn(kind);
		// Armor goes after the last vitals or food element, or at the end when neither exists. For
		// [name, vitals, food, custom] insertAt becomes 3, which gives [name, vitals, food, armor,
		// custom].
		if (KIND_ARMOR.equals(kind)) {
			int insertAt = textElements.size();
			for (int i = 0; i < textElements.size(); i++) {
				final String token = textElements.get(i).kind;
				if (KIND_VITALS.equals(token) || KIND_FOOD.equals(token)) {
					insertAt = i + 1;
				}
			}
			textElements.add(insertAt, created);
		} else if (KIND_FOOD.equals(kind)) {
			// Food goes right after the first vitals element, or at the end when there is none.
			int insertAt = textElements.size();
			for (int i = 0; i < textElements.size(); i++) {
				if (KIND_VITALS.equals(textElements.get(i).kind)) {
					insertAt = i + 1;
					break;
				}
			}
			textElements.add(insertAt, created);
		} else {
			// Name and every other kind go to the front, so a missing vitals element created here
			// lands ahead of name until ensureBuiltInElements reorders the list.
			textElements.add(0, created);
		}
		return created;
	}

	/** Custom (non built-in) elements only. */
	public static List<TextElement> customElements() {
		// Returns the same element objects, not copies, so changes to them also change
		// textElements. An element with a null kind counts as custom here.
		final List<TextElement> out = new ArrayList<>();
		for (final TextElement element : textElements) {
			if (!KIND_NAME.equals(element.kind)
					&& !KIND_VITALS.equals(element.kind)
					&& !KIND_FOOD.equals(element.kind)
					&& !KIND_ARMOR.equals(element.kind)) {
				out.add(element);
			}
		}
		return out;
	}

	/** Guarantees exactly name, vitals, food and armor always exist, exactly once and in fixed order. */
	public static void ensureBuiltInElements() {
		TextElement name = null;
		TextElement vitals = null;
		TextElement food = null;
		TextElement armor = null;
		for (final TextElement element : textElements) {
			// Only null or empty kinds are inferred; apply() leaves the kind null for an element
			// stored without one. The tests run in order, so content with both %health% and
			// %food% becomes vitals.
			if (element.kind == null || element.kind.isEmpty()) {
				element.kind = "%player_name%".equals(element.content)
					? KIND_NAME
					: element.content != null && element.content.contains("%health%")
						? KIND_VITALS
						: element.content != null && element.content.contains("%food%")
							? KIND_FOOD
							: element.content != null && element.content.contains("%armor%")
								? KIND_ARMOR
								: KIND_CUSTOM;
			}
			// Fills in a missing visibility flag so later code can unbox visible without a null
			// check.
			if (element.visible == null) {
				element.visible = Boolean.TRUE;
			}
			// Only the first element of each built-in kind is taken. Later elements of the same
			// kind fall through and are kept among the remaining elements after the four
			// built-ins.
			if (KIND_NAME.equals(element.kind) && name == null) {
				name = element;
			} else if (KIND_VITALS.equals(element.kind) && vitals == null) {
				vitals = element;
			} else if (KIND_FOOD.equals(element.kind) && food == null) {
				food = element;
			} else if (KIND_ARMOR.equals(element.kind) && armor == null) {
				armor = element;
			}
		}
		if (name == null) {
			name = createBuiltIn(KIND_NAME);
		}
		if (vitals == null) {
			vitals = createBuiltIn(KIND_VITALS);
		}
		if (food == null) {
			food = createBuiltIn(KIND_FOOD);
		}
		// A newly created armor element is moved 10 below the food row, replacing the +28 row that
		// createBuiltIn gave it.
		if (armor == null) {
			armor = createBuiltIn(KIND_ARMOR);
			if (food != null) {
				armor.y = food.y + 10;
			}
		}
		// Rebuilds the order as name, vitals, food, armor, then every other element in its
		// previous relative order.
		final List<TextElement> ordered = new ArrayList<>();
		ordered.add(name);
		ordered.add(vitals);
		if (food != vitals) {
			ordered.add(food);
		}
		if (armor != food && armor != vitals) {
			ordered.add(armor);
		}
		for (final TextElement element : textElements) {
			if (element != name && element != vitals && element != food && element != armor) {
				ordered.add(element);
			}
		}
		// Clears and refills the same list object, so code holding a reference to textElements
		// sees the new order.
		textElements.clear();
		textElements.addAll(ordered);
	}

	/** Groups of settings that {@link #resetSection} resets together. */
	public enum Section { CHAT, PORTRAIT, PREVIEW, NAMES, ELEMENTS, FILTERS }

	/**
	 * Reset every value belonging to one editor page, leaving the rest of
	 * the configuration untouched.
	 */
	public static void resetSection(final Section section) {
		// Each case resets only its own Values. PREVIEW overlaps with PORTRAIT (size, scale,
		// anchor, ratios, offsets) and with CHAT (centerXOffset, topYOffset, boxWidth). No section
		// resets displayNames, customInfo, activeCard, autoCardByPlayer or debugTiming.
		switch (section) {
			case CHAT -> {
				hudEnabled.reset(); centerXOffset.reset(); topYOffset.reset();
				maxLines.reset(); boxWidth.reset(); backgroundAlpha.reset();
				lineHoldSeconds.reset(); holdMinSeconds.reset();
				holdMaxSeconds.reset();
				chatBackgroundColor.reset(); chatNameColor.reset();
				chatRightGap.reset(); chatLeftMargin.reset();
				chatNameMaxWidth.reset(); chatSymbolPadding.reset(); chatSymbolColor.reset();
				chatPaddingX.reset(); chatPaddingY.reset();
				chatBorderEnabled.reset(); chatBorderColor.reset();
				chatBorderThickness.reset();
				filter.reset(); removeFromVanillaChat.reset(); vanillaPlayerChat.reset();
				vanillaOtherMessages.reset(); includeActions.reset();
				whitelist.reset(); chatVisibleLines.reset(); chatScreenLines.reset();
				blipEnabled.reset(); goneSoundEnabled.reset();
				soundVolume.reset();
				newSoundPreset.reset(); newSoundVolume.reset(); newSoundPitch.reset();
				newSoundSpeed.reset(); newSoundFadeIn.reset(); newSoundFadeOut.reset();
				goneSoundPreset.reset(); goneSoundVolume.reset(); goneSoundPitch.reset();
				goneSoundSpeed.reset(); goneSoundFadeIn.reset(); goneSoundFadeOut.reset();
			}
			case PORTRAIT -> {
				portraitUseImage.reset(); portraitImageName.reset();
				portraitImageScale.reset();
				deathOverlayEnabled.reset(); deathPreset.reset(); deathImageMaxSize.reset();
				deathImageScale.reset();
				deathImageOffsetX.reset(); deathImageOffsetY.reset();
				portraitImageOffsetX.reset(); portraitImageOffsetY.reset();
				portraitEnabled.reset(); portraitWidth.reset(); portraitHeight.reset();
				portraitXOffset.reset(); portraitYOffset.reset(); portraitScale.reset();
				portraitAnchor.reset(); previewDragTarget.reset();
				portraitXRatio.reset(); portraitYRatio.reset(); portraitFollowChat.reset();
				portraitAlwaysVisible.reset(); portraitTint.reset(); portraitOpacity.reset(); portraitBrightness.reset();
				portraitPanelColor.reset(); portraitPanelAlpha.reset();
				portraitBorderColor.reset(); portraitBorderThickness.reset();
				portraitBackdropEnabled.reset(); portraitBackdropColor.reset();
				portraitBackdropAlpha.reset(); portraitBackdropPadding.reset();
				portraitBustScale.reset(); skinOffsetX.reset(); skinOffsetY.reset();
				portraitPhotoMode.reset(); portraitPhotoHeight.reset();
				portraitPhotoDivider.reset();
				portraitOuterLayer.reset(); capeEnabled.reset(); customPortraitEnabled.reset();
				customPortraits.reset();
			}
			case PREVIEW -> {
				portraitWidth.reset(); portraitHeight.reset(); portraitScale.reset();
				portraitAnchor.reset(); previewDragTarget.reset();
				portraitXRatio.reset(); portraitYRatio.reset();
				portraitXOffset.reset(); portraitYOffset.reset();
				centerXOffset.reset(); topYOffset.reset(); boxWidth.reset();
			}
			// Clears only the per-player colours; displayNames and customInfo stay.
			case NAMES -> nameColors.clear();
			// resetElementsSafe keeps custom elements, resets positions and saves on its own; the
			// save() below then writes again.
			case ELEMENTS -> resetElementsSafe();
			case FILTERS -> {
				filterEnabled.reset(); filterName.reset(); filterAlpha.reset();
				filterBlend.reset(); filterTint.reset();
				filterBrightness.reset(); filterContrast.reset();
				filterSaturation.reset(); filterHue.reset();
				filterEffectColors.reset();
				gradeEnabled.reset(); gradeBrightness.reset();
				gradeContrast.reset(); gradeSaturation.reset();
				gradeHue.reset();
				duotoneEnabled.reset(); duotoneDark.reset();
				duotoneLight.reset(); duotoneAmount.reset();
				// Templates are cleared along with the values, and PortraitGrade.invalidate() runs
				// after the grade values change.
				filterTemplates.clear();
				PortraitGrade.invalidate();
			}
		}
		// Writes the active card and client.json, so the reset also reaches the card file.
		save();
	}

	/**
	 * Looks up "actual=display" lines; with the line "abc = Captain", displayName("ABC") returns
	 * "Captain", and a name with no line is returned unchanged.
	 */
	public static String displayName(final String actualName) {
		return mappedValue(displayNames.get(), actualName, actualName);
	}

	/**
	 * Same "name=text" lookup as displayName, but an unmatched name gives "".
	 */
	public static String customInfo(final String actualName) {
		return mappedValue(customInfo.get(), actualName, "");
	}

	/**
	 * First entry wins. A non-blank uuid is compared case-insensitively with the entry's uuid, and
	 * the name with the entry's name; when nothing matches, opaque white 0xFFFFFFFF is returned.
	 */
	public static int nameColor(final String uuid, final String actualName) {
		for (final NameColor color : nameColors) {
			if ((uuid != null && !uuid.isBlank() && uuid.equalsIgnoreCase(color.uuid))
					|| (actualName != null && actualName.equalsIgnoreCase(color.name))) {
				return color.color;
			}
		}
		return 0xFFFFFFFF;
	}

	/** Stored colour for one effect key, or {@code fallback} if none is stored. */
	public static int effectColorFor(final String key, final int fallback) {
		// Entries have the form "key=unsigned decimal ARGB". The first entry whose part before '='
		// equals the key decides the result; if its number does not parse, the fallback is
		// returned without looking at later entries.
		if (key == null) {
			return fallback;
		}
		for (final String entry : filterEffectColors.get()) {
			final int equals = entry.indexOf('=');
			if (equals > 0 && entry.substring(0, equals).equals(key)) {
				try {
					// Parsing as long and casting back restores the signed int: the stored
					// "4294967295" becomes -1, which is 0xFFFFFFFF.
					return (int) Long.parseLong(entry.substring(equals + 1));
				} catch (final NumberFormatException ignored) {
					return fallback;
				}
			}
		}
		return fallback;
	}

	/** Store {@code color} for one component, replacing any earlier choice. */
	public static void setEffectColor(final String key, final int color) {
		// Drops every entry for this key and appends a new one, so a key has at most one entry and
		// the most recently set key is last. The colour is written unsigned, so 0xFFFFFFFF is
		// stored as "4294967295".
		final List<String> kept = new ArrayList<>();
		for (final String entry : filterEffectColors.get()) {
			final int equals = entry.indexOf('=');
			if (!(equals > 0 && entry.substring(0, equals).equals(key))) {
				kept.add(entry);
			}
		}
		kept.add(key + "=" + ((long) color & 0xFFFFFFFFL));
		filterEffectColors.set(kept);
	}

	public static String chatSymbolPad() {
		final int padding = Math.max(
			0, Math.min(16, chatSymbolPadding.get()));
		// Padding is clamped to 0..16 and divided by 4 with Math.round, which rounds halves up: 0
		// gives "", 4 gives one space, 6 gives two, and 16 gives four.
		return " ".repeat(Math.round(padding / 4.0F));
	}

	public static Style chatSymbolStyle() {
		// Drops the alpha byte because TextColor.fromRgb takes plain RGB.
		final int color = chatSymbolColor.get() & 0x00FFFFFF;
		return Style.EMPTY.withColor(TextColor.fromRgb(color));
	}

	public static Style chatBodyStyle() {
		return Style.EMPTY.withColor(TextColor.fromRgb(0x00FF_FFFF));
	}

	/** Build a chat line as {@code Name <body>}. */
	public static Component chatLine(
		final String displayName,
		final String body,
		final Style nameStyle
	) {
		final String symbolPadding = chatSymbolPad();
		final Style symbol = chatSymbolStyle();
		// With padding 4 the pieces form "Name < body >": the name in nameStyle, " < " and " >" in
		// the symbol colour, and the body in white. A null name or body becomes "".
		return Component.literal(
				displayName == null ? "" : displayName)
			.withStyle(nameStyle == null ? Style.EMPTY : nameStyle)
			.append(Component.literal(" <" + symbolPadding).withStyle(symbol))
			.append(Component.literal(
				body == null ? "" : body).withStyle(chatBodyStyle()))
			.append(Component.literal(
				symbolPadding + ">").withStyle(symbol));
	}

	public static Style nameStyleFor(final String uuid, final String actualName) {
		// The opaque white that nameColor() returns when nothing matches is treated as "no custom
		// colour", so an entry that stores exactly 0xFFFFFFFF also falls back to chatNameColor.
		final int custom = nameColor(uuid, actualName);
		final int rgb =
			custom == 0xFFFFFFFF ? chatNameColor.get() : custom;
		return Style.EMPTY.withColor(TextColor.fromRgb(rgb & 0x00FFFFFF));
	}

	/** Card currently applied, so the same card is not applied again. */
	private static String appliedCard;

	/** Apply the per-player card if the preference is on and the player changed. */
	public static void autoApplyCardFor(final String playerName) {
		// appliedCard remembers the last card applied here, so repeated calls for the same player
		// do not read and apply the card again. The lookup uses the mapped display name rather
		// than the raw player name.
		if (!autoCardByPlayer.get()) {
			return;
		}
		final String card = cardForPlayer(displayName(playerName));
		if (card.equals(appliedCard)) {
			return;
		}
		appliedCard = card;
		applyCard(card);
	}

	/** Re-apply the card being edited if another card is currently applied. */
	public static void restoreEditingCard() {
		// Does nothing until some card has been applied. After that it switches back to activeCard
		// when a player card is showing.
		if (appliedCard != null && !appliedCard.equals(activeCard.get())) {
			appliedCard = activeCard.get();
			applyCard(appliedCard);
		}
	}

	public static void selectCard(final String card) {
		// appliedCard is set first so that autoApplyCardFor does not apply the same card again.
		// applyCard replaces only the card-owned settings, and save() then writes the freshly
		// applied state back into the newly selected card.
		appliedCard = card;
		activeCard.set(card);
		applyCard(card);
		save();
	}

	public static void saveCard() {
		// Writes the full toJson() output, global settings included, into the card; applyCardData
		// restores those global settings after the card is read back.
		PlayerCards.write(activeCard.get(), toJson());
	}

	/** Apply a stored card; does nothing if it cannot be read. */
	public static void applyCard(final String card) {
		// A missing or unreadable card, which PlayerCards.read reports as null, leaves every
		// setting unchanged.
		final JsonObject json = PlayerCards.read(card);
		if (json == null) {
			return;
		}
		applyCardData(json);
	}

	/** Apply card values while keeping chat, sound, list and card settings unchanged. */
	private static void applyCardData(final JsonObject source) {
		// Snapshots every setting that must not follow the card, because apply() below overwrites
		// everything present in the card JSON. nameColors, debugTiming, elementBaseWidth,
		// previewDragTarget and the text elements are not in the snapshot, so they come from the
		// card.
		final boolean keepEnabled = hudEnabled.get();
		final int keepCenterX = centerXOffset.get();
		final int keepTopY = topYOffset.get();
		final int keepMaxLines = maxLines.get();
		final int keepBoxWidth = boxWidth.get();
		final double keepBackgroundAlpha = backgroundAlpha.get();
		final double keepLineHold = lineHoldSeconds.get();
		final double keepHoldMin = holdMinSeconds.get();
		final double keepHoldMax = holdMaxSeconds.get();
		final int keepBackgroundColor = chatBackgroundColor.get();
		final int keepNameColor = chatNameColor.get();
		final int keepRightGap = chatRightGap.get();
		final int keepLeftMargin = chatLeftMargin.get();
		final int keepNameMaxWidth = chatNameMaxWidth.get();
		final int keepSymbolPadding = chatSymbolPadding.get();
		final int keepSymbolColor = chatSymbolColor.get();
		final int keepPaddingX = chatPaddingX.get();
		final int keepPaddingY = chatPaddingY.get();
		final boolean keepBorderEnabled = chatBorderEnabled.get();
		final int keepBorderColor = chatBorderColor.get();
		final int keepBorderThickness = chatBorderThickness.get();
		final ChatFilter keepFilter = filter.get();
		final boolean keepRemoveFromVanilla = removeFromVanillaChat.get();
		final int keepVisibleLines = chatVisibleLines.get();
		final int keepScreenLines = chatScreenLines.get();
		final boolean keepVanillaPlayerChat = vanillaPlayerChat.get();
		final boolean keepVanillaOtherMessages = vanillaOtherMessages.get();
		final boolean keepIncludeActions = includeActions.get();
		// Copied before apply() because apply() replaces whitelist, displayNames, customInfo and
		// customPortraits with the card's lists, or empties them when the card has none.
		final List<String> keepWhitelist = new ArrayList<>(whitelist.get());
		final boolean keepBlipEnabled = blipEnabled.get();
		final double keepSoundVolume = soundVolume.get();
		final boolean keepGoneEnabled = goneSoundEnabled.get();
		final String keepNewPreset = newSoundPreset.get();
		final int keepNewVolume = newSoundVolume.get();
		final int keepNewPitch = newSoundPitch.get();
		final int keepNewSpeed = newSoundSpeed.get();
		final int keepNewFadeIn = newSoundFadeIn.get();
		final int keepNewFadeOut = newSoundFadeOut.get();
		final String keepGonePreset = goneSoundPreset.get();
		final int keepGoneVolume = goneSoundVolume.get();
		final int keepGonePitch = goneSoundPitch.get();
		final int keepGoneSpeed = goneSoundSpeed.get();
		final int keepGoneFadeIn = goneSoundFadeIn.get();
		final int keepGoneFadeOut = goneSoundFadeOut.get();
		final List<String> keepDisplayNames = new ArrayList<>(displayNames.get());
		final List<String> keepCustomInfo = new ArrayList<>(customInfo.get());
		final List<String> keepPortraitLibrary = new ArrayList<>(customPortraits.get());
		// Copied because apply() clears this same list object before it reads the card's
		// templates.
		final List<FilterTemplate> keepTemplates = new ArrayList<>(filterTemplates);
		final String keepActiveCard = activeCard.get();
		final boolean keepAutoCard = autoCardByPlayer.get();
		// apply() also runs the migrations for the card's stored version, and rebuilds the default
		// elements through resetElements (which saves at once) when the card has no text elements.
		apply(source);
		hudEnabled.set(keepEnabled);
		centerXOffset.set(keepCenterX);
		topYOffset.set(keepTopY);
		maxLines.set(keepMaxLines);
		boxWidth.set(keepBoxWidth);
		backgroundAlpha.set(keepBackgroundAlpha);
		lineHoldSeconds.set(keepLineHold);
		holdMinSeconds.set(keepHoldMin);
		holdMaxSeconds.set(keepHoldMax);
		chatBackgroundColor.set(keepBackgroundColor);
		chatNameColor.set(keepNameColor);
		chatRightGap.set(keepRightGap);
		chatLeftMargin.set(keepLeftMargin);
		chatNameMaxWidth.set(keepNameMaxWidth);
		chatSymbolPadding.set(keepSymbolPadding);
		chatSymbolColor.set(keepSymbolColor);
		chatPaddingX.set(keepPaddingX);
		chatPaddingY.set(keepPaddingY);
		chatBorderEnabled.set(keepBorderEnabled);
		chatBorderColor.set(keepBorderColor);
		chatBorderThickness.set(keepBorderThickness);
		filter.set(keepFilter);
		removeFromVanillaChat.set(keepRemoveFromVanilla);
		chatVisibleLines.set(keepVisibleLines);
		chatScreenLines.set(keepScreenLines);
		vanillaPlayerChat.set(keepVanillaPlayerChat);
		vanillaOtherMessages.set(keepVanillaOtherMessages);
		includeActions.set(keepIncludeActions);
		whitelist.set(keepWhitelist);
		blipEnabled.set(keepBlipEnabled);
		soundVolume.set(keepSoundVolume);
		goneSoundEnabled.set(keepGoneEnabled);
		newSoundPreset.set(keepNewPreset);
		newSoundVolume.set(keepNewVolume);
		newSoundPitch.set(keepNewPitch);
		newSoundSpeed.set(keepNewSpeed);
		newSoundFadeIn.set(keepNewFadeIn);
		newSoundFadeOut.set(keepNewFadeOut);
		goneSoundPreset.set(keepGonePreset);
		goneSoundVolume.set(keepGoneVolume);
		goneSoundPitch.set(keepGonePitch);
		goneSoundSpeed.set(keepGoneSpeed);
		goneSoundFadeIn.set(keepGoneFadeIn);
		goneSoundFadeOut.set(keepGoneFadeOut);
		displayNames.set(keepDisplayNames);
		customInfo.set(keepCustomInfo);
		customPortraits.set(keepPortraitLibrary);
		filterTemplates.clear();
		filterTemplates.addAll(keepTemplates);
		activeCard.set(keepActiveCard);
		autoCardByPlayer.set(keepAutoCard);
		// Restores the four built-ins in case the card's elements lacked some of them.
		ensureBuiltInElements();
	}

	/** Revert the active card to the default card, keeping custom elements. */
	public static boolean resetCardToDefault() {
		// Returns false when the default card cannot be read; in that case every setting is reset
		// to the built-in defaults instead of the card values.
		final JsonObject defaults = PlayerCards.read("_default");
		if (defaults == null) {
			reset();
			ensureBuiltInElements();
			resetElementPositions(false);
			// The active card is written only when it is not "_default", so resetting while
			// editing the default card never overwrites its file.
			save(!"_default".equals(activeCard.get()));
			return false;
		}
		// Keeps the active card's custom elements so they survive taking the built-ins and
		// settings from the default card.
		final List<TextElement> keptCustom = new ArrayList<>(customElements());
		applyCardData(defaults);
		// Drops the default card's own custom elements before the kept ones are appended, so the
		// customs are not doubled.
		textElements.removeIf(element -> !KIND_NAME.equals(element.kind)
			&& !KIND_VITALS.equals(element.kind)
			&& !KIND_FOOD.equals(element.kind)
			&& !KIND_ARMOR.equals(element.kind));
		textElements.addAll(keptCustom);
		ensureBuiltInElements();
		resetElementPositions(false);
		save(!"_default".equals(activeCard.get()));
		return true;
	}

	public static String cardForPlayer(final String playerName) {
		// A null or empty name, or a name without a card (checked through
		// PlayerCards.existsCached), maps to "_default".
		return playerName == null || playerName.isEmpty()
			? "_default"
			: (PlayerCards.existsCached(playerName) ? playerName : "_default");
	}

	public static String currentCard() {
		return activeCard.get();
	}

	/** Create the default card if missing, then apply the active card. */
	public static void bootstrapCards() {
		// The first run writes the current settings as the default card. An activeCard whose file
		// is missing falls back to "_default" without saving, and the chosen card is then applied.
		if (!PlayerCards.exists("_default")) {
			PlayerCards.write("_default", toJson());
		}
		String card = activeCard.get();
		if (!PlayerCards.exists(card)) {
			activeCard.set("_default");
			card = "_default";
		}
		applyCard(card);
	}

	public static void save() {
		save(true);
	}

	/**
	 * Save global client settings, and also the active card when
	 * {@code storeActiveCard} is set.
	 */
	private static void save(final boolean storeActiveCard) {
		// The card is written first, and its RuntimeException or LinkageError is swallowed so a
		// failure in PlayerCards does not stop client.json from being written. Write errors for
		// client.json are ignored as well, so save() never reports failure.
		if (storeActiveCard) {
			try {
				PlayerCards.write(activeCard.get(), toJson());
			} catch (final RuntimeException | LinkageError ignored) {
			}
		}
		try {
			Files.createDirectories(CONFIG_DIR);
			Files.writeString(
				CONFIG_FILE,
				GSON.toJson(toJson()),
				StandardCharsets.UTF_8);
		} catch (final IOException ignored) {
		}
	}

	/**
	 * The file name carries the time down to the second, so two exports in the same second write
	 * to the same file. Returns null when the directory or file cannot be written.
	 */
	public static Path export() {
		try {
			Files.createDirectories(EXPORT_DIR);
			final Path target = EXPORT_DIR.resolve(
				"client-export-"
					+ DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
					.format(LocalDateTime.now())
					+ ".json");
			Files.writeString(
				target,
				GSON.toJson(toJson()),
				StandardCharsets.UTF_8);
			return target;
		} catch (final IOException exception) {
			return null;
		}
	}

	public static String exportString() {
		return GSON.toJson(toJson());
	}

	/**
	 * A non-object, such as a JSON array, returns false before anything changes. An existing
	 * client.json is copied to client.json.bak, replacing an older backup, before the imported
	 * values are applied and saved. Any exception, including a parse error, gives false.
	 */
	public static boolean importString(final String serialized) {
		try {
			final JsonElement parsed = JsonParser.parseString(serialized);
			if (!parsed.isJsonObject()) {
				return false;
			}
			Files.createDirectories(CONFIG_DIR);
			if (Files.exists(CONFIG_FILE)) {
				Files.copy(
					CONFIG_FILE,
					CONFIG_FILE.resolveSibling("client.json.bak"),
					StandardCopyOption.REPLACE_EXISTING);
			}
			apply(parsed.getAsJsonObject());
			save();
			return true;
		} catch (final Exception exception) {
			return false;
		}
	}

	public static boolean importFile(final Path file) {
		try {
			// A read failure gives false before importString runs, so nothing changes.
			return importString(Files.readString(file, StandardCharsets.UTF_8));
		} catch (final IOException exception) {
			return false;
		}
	}

	/**
	 * Discards every element, custom ones included, and saves at once. apply() and loadLegacy()
	 * call this, so it can write files during load.
	 */
	public static void resetElements() {
		textElements.clear();
		textElements.add(createBuiltIn(KIND_NAME));
		textElements.add(createBuiltIn(KIND_VITALS));
		textElements.add(createBuiltIn(KIND_FOOD));
		textElements.add(createBuiltIn(KIND_ARMOR));
		save();
	}

	/** Ensure the built-ins exist and reset the position of every element. */
	public static void resetElementsSafe() {
		// Unlike resetElements, this keeps custom elements and only repositions them.
		ensureBuiltInElements();
		resetElementPositions();
		save();
	}

	/**
	 * Replaces the %…% placeholders in content; a null content gives "". Name and uuid are
	 * replaced first, and each stat is then taken from a loaded entity, from RemoteStats, or shown
	 * as UNKNOWN, in that order.
	 */
	public static String resolve(final String content, final String playerName, final String playerUuid) {
		if (content == null) {
			return "";
		}
		final Minecraft client = Minecraft.getInstance();
		String result = content
			.replace("%player_name%", playerName == null ? "" : playerName)
			.replace("%player_uuid%", playerUuid == null ? "" : playerUuid);
		final LivingEntity subject = living(client, playerName, playerUuid);
		final boolean self =
			subject != null
				&& client.player != null
				&& subject.getUUID().equals(client.player.getUUID());
		// A blank or malformed uuid string becomes null instead of throwing, and that null is
		// passed to the RemoteStats lookups.
		final UUID stableUuid;
		if (playerUuid != null && !playerUuid.isBlank()) {
			UUID parsed = null;
			try {
				parsed = UUID.fromString(playerUuid.trim());
			} catch (final IllegalArgumentException ignored) {
			}
			stableUuid = parsed;
		} else {
			stableUuid = null;
		}
		final OptionalDouble remoteHealth = RemoteStats.health(stableUuid);
		final OptionalDouble remoteMaxHealth = RemoteStats.maxHealth(stableUuid);
		final OptionalInt remoteFood = RemoteStats.food(stableUuid);
		final OptionalInt remoteArmor = RemoteStats.armor(stableUuid);
		// Entity health is rounded with Math.round, so 19.5 shows as 20; remote values are rounded
		// the same way.
		final String health =
			subject != null
				? String.valueOf(Math.round(subject.getHealth()))
				: remoteHealth.isPresent()
					? String.valueOf(Math.round(remoteHealth.getAsDouble()))
					: UNKNOWN;
		final String maxHealth =
			subject != null
				? String.valueOf(Math.round(subject.getMaxHealth()))
				: remoteMaxHealth.isPresent()
					? String.valueOf(Math.round(remoteMaxHealth.getAsDouble()))
					: UNKNOWN;
		// Food is only read locally for the client's own player, because the code reads it from
		// client.player; other players need a RemoteStats value.
		final String food =
			self && client.player != null
				? String.valueOf(client.player.getFoodData().getFoodLevel())
				: remoteFood.isPresent()
					? String.valueOf(remoteFood.getAsInt())
					: UNKNOWN;
		// The maximum is the fixed text "20" whenever a food value is known, whether local or
		// remote; otherwise it is UNKNOWN.
		final String maxFood = self && client.player != null
			? "20"
			: remoteFood.isPresent() ? "20" : UNKNOWN;
		// Armor tries the own player, then any loaded entity, then RemoteStats.
		final String armor =
			self && client.player != null
				? String.valueOf(client.player.getArmorValue())
				: subject != null
					? String.valueOf(subject.getArmorValue())
					: remoteArmor.isPresent()
						? String.valueOf(remoteArmor.getAsInt())
						: UNKNOWN;
		final String ping = pingOf(client, playerUuid);
		final String dimension =
			client.level == null
				? ""
				: client.level.dimension().location().toString();
		// Day time is taken modulo 24000. A day time of 30000 gives 6000, which is below 12000 and
		// picks the first label; 18000 picks the second. Without a loaded level the text is "".
		final String timeOfDay =
			client.level == null
				? ""
				: client.level.getDayTime() % 24000L < 12000L
					? "白天"
					: "夜晚";
		result = result
			.replace("%health%", health)
			.replace("%max_health%", maxHealth)
			.replace("%max_food%", maxFood)
			.replace("%food%", food)
			.replace("%armor%", armor)
			.replace("%ping%", ping)
			.replace("%dimension%", dimension)
			.replace("%world_time%", timeOfDay);
		return result;
	}

	/**
	 * The own player wins when the uuid string matches. Otherwise the first loaded player whose
	 * uuid string or exact profile name matches is returned. The uuid match compares text exactly
	 * with UUID.toString(), which is lower case.
	 */
	private static LivingEntity living(final Minecraft client, final String playerName, final String playerUuid) {
		if (client == null || client.level == null) {
			return null;
		}
		if (playerUuid != null
				&& client.player != null
				&& playerUuid.equals(client.player.getUUID().toString())) {
			return client.player;
		}
		for (final Player player : client.level.players()) {
			if (playerUuid != null && playerUuid.equals(player.getUUID().toString())) {
				return player;
			}
			if (playerName != null && !playerName.isEmpty()
					&& playerName.equals(player.getGameProfile().getName())) {
				return player;
			}
		}
		return null;
	}

	/**
	 * A malformed uuid makes UUID.fromString throw, which is caught and gives UNKNOWN, as does a
	 * player missing from the tab list; latency is shown as "<n> ms".
	 */
	private static String pingOf(final Minecraft client, final String playerUuid) {
		try {
			if (client == null || client.getConnection() == null || playerUuid == null) {
				return UNKNOWN;
			}
			final PlayerInfo information =
				client.getConnection().getPlayerInfo(UUID.fromString(playerUuid));
			return information == null ? UNKNOWN : information.getLatency() + " ms";
		} catch (final RuntimeException ignored) {
			return UNKNOWN;
		}
	}

	/**
	 * Builds the full document: chat and portrait settings, including the filter, grade and
	 * duotone values, sit in nested objects, and everything else sits at the root. apply() must
	 * read each key from the same place.
	 */
	private static JsonObject toJson() {
		final JsonObject root = new JsonObject();
		// Written on every save so that migrateLegacyDefaults skips all steps for this format; a
		// new migration needs this number raised together with a new "version < n" step.
		root.addProperty("version", 18);
		final JsonObject chat = new JsonObject();
		add(chat, "enabled", hudEnabled.get());
		// Written as a plain property because elementBaseWidth is a bare int, not a Value.
		chat.addProperty("elementBaseWidth", elementBaseWidth);
		add(chat, "centerXOffset", centerXOffset.get());
		add(chat, "topYOffset", topYOffset.get());
		add(chat, "maxLines", maxLines.get());
		add(chat, "boxWidth", boxWidth.get());
		add(chat, "backgroundAlpha", backgroundAlpha.get());
		add(chat, "lineHoldSeconds", lineHoldSeconds.get());
		add(chat, "holdMinSeconds", holdMinSeconds.get());
		add(chat, "holdMaxSeconds", holdMaxSeconds.get());
		add(chat, "backgroundColor", chatBackgroundColor.get());
		add(chat, "nameColor", chatNameColor.get());
		add(chat, "rightGap", chatRightGap.get());
		add(chat, "leftMargin", chatLeftMargin.get());
		add(chat, "nameMaxWidth", chatNameMaxWidth.get());
		add(chat, "paddingX", chatPaddingX.get());
		add(chat, "paddingY", chatPaddingY.get());
		add(chat, "symbolColor", chatSymbolColor.get());
		add(chat, "symbolPadding", chatSymbolPadding.get());
		add(chat, "borderEnabled", chatBorderEnabled.get());
		add(chat, "borderColor", chatBorderColor.get());
		add(chat, "borderThickness", chatBorderThickness.get());
		root.add("chat", chat);
		final JsonObject portrait = new JsonObject();
		add(portrait, "enabled", portraitEnabled.get());
		add(portrait, "width", portraitWidth.get());
		add(portrait, "height", portraitHeight.get());
		add(portrait, "xOffset", portraitXOffset.get());
		add(portrait, "yOffset", portraitYOffset.get());
		add(portrait, "scale", portraitScale.get());
		add(portrait, "anchor", portraitAnchor.get().name());
		add(portrait, "xRatio", portraitXRatio.get());
		add(portrait, "yRatio", portraitYRatio.get());
		add(portrait, "followChat", portraitFollowChat.get());
		add(portrait, "alwaysVisible", portraitAlwaysVisible.get());
		add(portrait, "tint", portraitTint.get());
		add(portrait, "opacity", portraitOpacity.get());
		add(portrait, "brightness", portraitBrightness.get());
		add(portrait, "panelColor", portraitPanelColor.get());
		add(portrait, "panelAlpha", portraitPanelAlpha.get());
		add(portrait, "borderColor", portraitBorderColor.get());
		add(portrait, "borderThickness", portraitBorderThickness.get());
		add(portrait, "backdropEnabled", portraitBackdropEnabled.get());
		add(portrait, "backdropColor", portraitBackdropColor.get());
		add(portrait, "backdropAlpha", portraitBackdropAlpha.get());
		add(portrait, "backdropPadding", portraitBackdropPadding.get());
		add(portrait, "bustScale", portraitBustScale.get());
		add(portrait, "photoMode", portraitPhotoMode.get());
		add(portrait, "photoHeight", portraitPhotoHeight.get());
		add(portrait, "photoDivider", portraitPhotoDivider.get());
		add(portrait, "outerLayer", portraitOuterLayer.get());
		add(portrait, "filterEnabled", filterEnabled.get());
		add(portrait, "filterName", filterName.get());
		add(portrait, "filterAlpha", filterAlpha.get());
		add(portrait, "filterBlend", filterBlend.get());
		add(portrait, "filterTint", filterTint.get());
		add(portrait, "filterBrightness", filterBrightness.get());
		add(portrait, "filterContrast", filterContrast.get());
		add(portrait, "filterSaturation", filterSaturation.get());
		add(portrait, "filterHue", filterHue.get());
		add(portrait, "filterEffectColors", filterEffectColors.get());
		add(portrait, "gradeEnabled", gradeEnabled.get());
		add(portrait, "gradeBrightness", gradeBrightness.get());
		add(portrait, "gradeContrast", gradeContrast.get());
		add(portrait, "gradeSaturation", gradeSaturation.get());
		add(portrait, "gradeHue", gradeHue.get());
		add(portrait, "duotoneEnabled", duotoneEnabled.get());
		add(portrait, "duotoneDark", duotoneDark.get());
		add(portrait, "duotoneLight", duotoneLight.get());
		add(portrait, "duotoneAmount", duotoneAmount.get());
		add(portrait, "cape", capeEnabled.get());
		add(portrait, "customPortraitEnabled", customPortraitEnabled.get());
		root.add("portrait", portrait);
		root.add("filter", array(whitelist.get()));
		root.add("customPortraits", array(customPortraits.get()));
		root.add("displayNames", array(displayNames.get()));
		root.add("customInfo", array(customInfo.get()));
		root.addProperty("removeFromVanillaChat", removeFromVanillaChat.get());
		root.addProperty("vanillaPlayerChat", vanillaPlayerChat.get());
		root.addProperty("vanillaOtherMessages", vanillaOtherMessages.get());
		root.addProperty("includeActions", includeActions.get());
		root.addProperty("filterMode", filter.get().name());
		root.addProperty("blipSound", blipEnabled.get());
		root.addProperty("soundVolume", soundVolume.get());
		root.addProperty("goneSound", goneSoundEnabled.get());
		root.addProperty("newSoundPreset", newSoundPreset.get());
		root.addProperty("newSoundVolume", newSoundVolume.get());
		root.addProperty("newSoundPitch", newSoundPitch.get());
		root.addProperty("newSoundFadeIn", newSoundFadeIn.get());
		root.addProperty("newSoundFadeOut", newSoundFadeOut.get());
		root.addProperty("newSoundSpeed", newSoundSpeed.get());
		root.addProperty("goneSoundPreset", goneSoundPreset.get());
		root.addProperty("goneSoundVolume", goneSoundVolume.get());
		root.addProperty("goneSoundPitch", goneSoundPitch.get());
		root.addProperty("goneSoundFadeIn", goneSoundFadeIn.get());
		root.addProperty("goneSoundFadeOut", goneSoundFadeOut.get());
		root.addProperty("goneSoundSpeed", goneSoundSpeed.get());
		root.addProperty("portraitUseImage", portraitUseImage.get());
		root.addProperty("portraitImageName", portraitImageName.get());
		root.addProperty("skinOffsetX", skinOffsetX.get());
		root.addProperty("skinOffsetY", skinOffsetY.get());
		root.addProperty("deathOverlay", deathOverlayEnabled.get());
		root.addProperty("chatVisibleLines", chatVisibleLines.get());
		root.addProperty("chatScreenLines", chatScreenLines.get());
		root.addProperty("previewDragTarget", previewDragTarget.get());
		root.addProperty("debugTiming", debugTiming.get());
		root.addProperty("activeCard", activeCard.get());
		root.addProperty("autoCardByPlayer", autoCardByPlayer.get());
		root.addProperty("deathPreset", deathPreset.get());
		root.addProperty("deathImageMaxSize", deathImageMaxSize.get());
		root.addProperty("deathImageScale", deathImageScale.get());
		root.addProperty("deathImageOffsetX", deathImageOffsetX.get());
		root.addProperty("deathImageOffsetY", deathImageOffsetY.get());
		root.addProperty("portraitImageScale", portraitImageScale.get());
		root.addProperty("portraitImageOffsetX", portraitImageOffsetX.get());
		root.addProperty("portraitImageOffsetY", portraitImageOffsetY.get());
		final JsonArray colors = new JsonArray();
		// Gson serialises each object by its public fields; a TextElement with a null visible
		// leaves that field out, because Gson skips nulls by default.
		nameColors.forEach(color -> colors.add(GSON.toJsonTree(color)));
		root.add("nameColors", colors);
		final JsonArray filters = new JsonArray();
		filterTemplates.forEach(t -> filters.add(GSON.toJsonTree(t)));
		root.add("filterTemplates", filters);
		final JsonArray elements = new JsonArray();
		textElements.forEach(element -> elements.add(GSON.toJsonTree(element)));
		root.add("textElements", elements);
		return root;
	}

	/**
	 * A key missing from root leaves its Value unchanged, and a value of the wrong type is ignored
	 * per key. The string lists, name colours, templates and text elements are the exception: they
	 * are always replaced, and become empty when the key is missing.
	 */
	private static void apply(final JsonObject root) {
		final JsonObject chat = object(root, "chat");
		final JsonObject portrait = object(root, "portrait");
		set(chat, "enabled", hudEnabled, JsonElement::getAsBoolean);
		// A non-numeric value is ignored and the current width kept; a value of 0 or less makes
		// elementScale fall back to the portrait width.
		if (chat.has("elementBaseWidth")) {
			try {
				elementBaseWidth = chat.get("elementBaseWidth").getAsInt();
			} catch (final RuntimeException ignored) {
			}
		}
		set(chat, "centerXOffset", centerXOffset, JsonElement::getAsInt);
		set(chat, "topYOffset", topYOffset, JsonElement::getAsInt);
		set(chat, "maxLines", maxLines, JsonElement::getAsInt);
		set(chat, "boxWidth", boxWidth, JsonElement::getAsInt);
		set(chat, "backgroundAlpha", backgroundAlpha, JsonElement::getAsDouble);
		set(chat, "lineHoldSeconds", lineHoldSeconds, JsonElement::getAsDouble);
		set(chat, "holdMinSeconds", holdMinSeconds, JsonElement::getAsDouble);
		set(chat, "holdMaxSeconds", holdMaxSeconds, JsonElement::getAsDouble);
		set(chat, "backgroundColor", chatBackgroundColor, JsonElement::getAsInt);
		set(chat, "nameColor", chatNameColor, JsonElement::getAsInt);
		set(chat, "rightGap", chatRightGap, JsonElement::getAsInt);
		set(chat, "leftMargin", chatLeftMargin, JsonElement::getAsInt);
		set(chat, "nameMaxWidth", chatNameMaxWidth, JsonElement::getAsInt);
		set(chat, "paddingX", chatPaddingX, JsonElement::getAsInt);
		set(chat, "paddingY", chatPaddingY, JsonElement::getAsInt);
		set(chat, "symbolColor", chatSymbolColor, JsonElement::getAsInt);
		set(chat, "symbolPadding", chatSymbolPadding, JsonElement::getAsInt);
		set(chat, "borderEnabled", chatBorderEnabled, JsonElement::getAsBoolean);
		set(chat, "borderColor", chatBorderColor, JsonElement::getAsInt);
		set(chat, "borderThickness", chatBorderThickness, JsonElement::getAsInt);
		set(portrait, "enabled", portraitEnabled, JsonElement::getAsBoolean);
		set(portrait, "width", portraitWidth, JsonElement::getAsInt);
		set(portrait, "height", portraitHeight, JsonElement::getAsInt);
		set(portrait, "xOffset", portraitXOffset, JsonElement::getAsInt);
		set(portrait, "yOffset", portraitYOffset, JsonElement::getAsInt);
		set(portrait, "scale", portraitScale, JsonElement::getAsDouble);
		// Enum values are parsed by name with upper-casing; an unknown name throws inside setEnum
		// and leaves the anchor unchanged.
		setEnum(portrait, "anchor", portraitAnchor, Anchor.class);
		set(portrait, "xRatio", portraitXRatio, JsonElement::getAsDouble);
		set(portrait, "yRatio", portraitYRatio, JsonElement::getAsDouble);
		set(portrait, "followChat", portraitFollowChat, JsonElement::getAsBoolean);
		set(portrait, "alwaysVisible", portraitAlwaysVisible, JsonElement::getAsBoolean);
		set(portrait, "tint", portraitTint, JsonElement::getAsInt);
		set(portrait, "opacity", portraitOpacity, JsonElement::getAsInt);
		set(portrait, "brightness", portraitBrightness, JsonElement::getAsInt);
		set(portrait, "panelColor", portraitPanelColor, JsonElement::getAsInt);
		set(portrait, "panelAlpha", portraitPanelAlpha, JsonElement::getAsInt);
		set(portrait, "borderColor", portraitBorderColor, JsonElement::getAsInt);
		set(portrait, "borderThickness", portraitBorderThickness, JsonElement::getAsInt);
		set(portrait, "backdropEnabled", portraitBackdropEnabled, JsonElement::getAsBoolean);
		set(portrait, "backdropColor", portraitBackdropColor, JsonElement::getAsInt);
		set(portrait, "backdropAlpha", portraitBackdropAlpha, JsonElement::getAsInt);
		set(portrait, "backdropPadding", portraitBackdropPadding, JsonElement::getAsInt);
		set(portrait, "bustScale", portraitBustScale, JsonElement::getAsInt);
		set(portrait, "photoMode", portraitPhotoMode, JsonElement::getAsInt);
		set(portrait, "photoHeight", portraitPhotoHeight, JsonElement::getAsInt);
		set(portrait, "photoDivider", portraitPhotoDivider, JsonElement::getAsBoolean);
		set(portrait, "outerLayer", portraitOuterLayer, JsonElement::getAsBoolean);
		set(portrait, "filterEnabled", filterEnabled, JsonElement::getAsBoolean);
		set(portrait, "filterName", filterName, JsonElement::getAsString);
		set(portrait, "filterAlpha", filterAlpha, JsonElement::getAsInt);
		set(portrait, "filterBlend", filterBlend, JsonElement::getAsInt);
		set(portrait, "filterTint", filterTint, JsonElement::getAsInt);
		set(portrait, "filterBrightness", filterBrightness, JsonElement::getAsInt);
		set(portrait, "filterContrast", filterContrast, JsonElement::getAsInt);
		set(portrait, "filterSaturation", filterSaturation, JsonElement::getAsInt);
		set(portrait, "filterHue", filterHue, JsonElement::getAsInt);
		// Missing or non-array data empties the list through readStrings, unlike the scalar
		// settings around it.
		filterEffectColors.set(readStrings(portrait, "filterEffectColors"));
		set(portrait, "gradeEnabled", gradeEnabled, JsonElement::getAsBoolean);
		set(portrait, "gradeBrightness", gradeBrightness, JsonElement::getAsInt);
		set(portrait, "gradeContrast", gradeContrast, JsonElement::getAsInt);
		set(portrait, "gradeSaturation", gradeSaturation, JsonElement::getAsInt);
		set(portrait, "gradeHue", gradeHue, JsonElement::getAsInt);
		set(portrait, "duotoneEnabled", duotoneEnabled, JsonElement::getAsBoolean);
		set(portrait, "duotoneDark", duotoneDark, JsonElement::getAsInt);
		set(portrait, "duotoneLight", duotoneLight, JsonElement::getAsInt);
		set(portrait, "duotoneAmount", duotoneAmount, JsonElement::getAsInt);
		set(portrait, "cape", capeEnabled, JsonElement::getAsBoolean);
		set(portrait, "customPortraitEnabled", customPortraitEnabled, JsonElement::getAsBoolean);
		set(root, "removeFromVanillaChat", removeFromVanillaChat, JsonElement::getAsBoolean);
		set(root, "vanillaPlayerChat", vanillaPlayerChat, JsonElement::getAsBoolean);
		set(root, "vanillaOtherMessages", vanillaOtherMessages, JsonElement::getAsBoolean);
		set(root, "includeActions", includeActions, JsonElement::getAsBoolean);
		setEnum(root, "filterMode", filter, ChatFilter.class);
		set(root, "blipSound", blipEnabled, JsonElement::getAsBoolean);
		set(root, "soundVolume", soundVolume, JsonElement::getAsDouble);
		set(root, "goneSound", goneSoundEnabled, JsonElement::getAsBoolean);
		set(root, "newSoundPreset", newSoundPreset, JsonElement::getAsString);
		set(root, "newSoundVolume", newSoundVolume, JsonElement::getAsInt);
		set(root, "newSoundPitch", newSoundPitch, JsonElement::getAsInt);
		set(root, "newSoundFadeIn", newSoundFadeIn, JsonElement::getAsInt);
		set(root, "newSoundFadeOut", newSoundFadeOut, JsonElement::getAsInt);
		set(root, "newSoundSpeed", newSoundSpeed, JsonElement::getAsInt);
		set(root, "goneSoundPreset", goneSoundPreset, JsonElement::getAsString);
		set(root, "goneSoundVolume", goneSoundVolume, JsonElement::getAsInt);
		set(root, "goneSoundPitch", goneSoundPitch, JsonElement::getAsInt);
		set(root, "goneSoundFadeIn", goneSoundFadeIn, JsonElement::getAsInt);
		set(root, "goneSoundFadeOut", goneSoundFadeOut, JsonElement::getAsInt);
		set(root, "goneSoundSpeed", goneSoundSpeed, JsonElement::getAsInt);
		set(root, "portraitUseImage", portraitUseImage, JsonElement::getAsBoolean);
		set(root, "portraitImageName", portraitImageName, JsonElement::getAsString);
		set(root, "skinOffsetX", skinOffsetX, JsonElement::getAsInt);
		set(root, "skinOffsetY", skinOffsetY, JsonElement::getAsInt);
		set(root, "deathOverlay", deathOverlayEnabled, JsonElement::getAsBoolean);
		set(root, "chatVisibleLines", chatVisibleLines, JsonElement::getAsInt);
		set(root, "chatScreenLines", chatScreenLines, JsonElement::getAsInt);
		set(root, "previewDragTarget", previewDragTarget, JsonElement::getAsInt);
		set(root, "debugTiming", debugTiming, JsonElement::getAsBoolean);
		set(root, "activeCard", activeCard, JsonElement::getAsString);
		set(root, "autoCardByPlayer", autoCardByPlayer, JsonElement::getAsBoolean);
		set(root, "deathPreset", deathPreset, JsonElement::getAsString);
		set(root, "deathImageMaxSize", deathImageMaxSize, JsonElement::getAsInt);
		set(root, "deathImageScale", deathImageScale, JsonElement::getAsInt);
		set(root, "deathImageOffsetX", deathImageOffsetX, JsonElement::getAsInt);
		set(root, "deathImageOffsetY", deathImageOffsetY, JsonElement::getAsInt);
		set(root, "portraitImageScale", portraitImageScale, JsonElement::getAsInt);
		set(root, "portraitImageOffsetX", portraitImageOffsetX, JsonElement::getAsInt);
		set(root, "portraitImageOffsetY", portraitImageOffsetY, JsonElement::getAsInt);
		// readStrings returns an empty list for a missing key, so these four lists are cleared
		// when the JSON has no entry for them.
		whitelist.set(readStrings(root, "filter"));
		customPortraits.set(readStrings(root, "customPortraits"));
		displayNames.set(readStrings(root, "displayNames"));
		customInfo.set(readStrings(root, "customInfo"));
		// Both lists are emptied first, and each entry that fails to deserialize is skipped on its
		// own.
		nameColors.clear();
		filterTemplates.clear();
		if (root.has("filterTemplates") && root.get("filterTemplates").isJsonArray()) {
			for (final JsonElement e : root.getAsJsonArray("filterTemplates")) {
				try {
					filterTemplates.add(GSON.fromJson(e, FilterTemplate.class));
				} catch (final RuntimeException ignored) {
				}
			}
		}
		if (root.has("nameColors") && root.get("nameColors").isJsonArray()) {
			for (final JsonElement element : root.getAsJsonArray("nameColors")) {
				try {
					nameColors.add(GSON.fromJson(element, NameColor.class));
				} catch (final RuntimeException ignored) {
				}
			}
		}
		// Elements are rebuilt from scratch; an entry that is not a JSON object throws inside the
		// try and is skipped.
		textElements.clear();
		if (root.has("textElements") && root.get("textElements").isJsonArray()) {
			for (final JsonElement element : root.getAsJsonArray("textElements")) {
				try {
					final TextElement value = GSON.fromJson(element, TextElement.class);
					if (value != null) {
						// An element saved before kinds existed gets a null kind, so
						// ensureBuiltInElements infers it from the content.
						if (!element.getAsJsonObject().has("kind")) {
							value.kind = null;
						}
						textElements.add(value);
					}
				} catch (final RuntimeException ignored) {
				}
			}
		}
		// An empty result is replaced by the four default built-ins, and resetElements saves right
		// away, before the migrations below run.
		if (textElements.isEmpty()) {
			resetElements();
		}
		// Migrations run after all values are read, so they can inspect and rewrite what was just
		// loaded.
		migrateLegacyDefaults(root);
	}

	/** Upgrade settings saved by older config versions. */
	private static void migrateLegacyDefaults(final JsonObject root) {
		// A missing or non-numeric version counts as 0, so every migration step runs.
		int version = 0;
		try {
			if (root.has("version")) {
				version = root.get("version").getAsInt();
			}
		} catch (final RuntimeException ignored) {
		}
		// Replaces one specific earlier stored colour with the current defaults and restores a
		// zero chat background alpha to 0.62.
		if (version < 4) {
			if (chatBackgroundColor.get() == 0xE810222E) {
				chatBackgroundColor.set(0xFF1C2838);
			}
			if (portraitPanelColor.get() == 0xE810222E) {
				portraitPanelColor.set(0xFF1C2838);
			}
			if (backgroundAlpha.get() <= 0.0D) {
				backgroundAlpha.set(0.62D);
			}
		}
		// The old two-element layout is replaced by the four built-ins; resetElements also saves.
		if (version < 5 && isOldDefaultElements()) {
			resetElements();
		}
		// Together with the version < 8 step, any config below version 8 ends with
		// removeFromVanillaChat set to true: it is set to false here and then to true below.
		if (version < 6) {
			removeFromVanillaChat.set(false);
		}
		// Photo mode becomes 4 when the portrait section has no photoMode key or holds 3.
		if (version < 7
				&& (!object(root, "portrait").has("photoMode") || portraitPhotoMode.get() == 3)) {
			portraitPhotoMode.set(4);
		}
		if (version < 8) {
			removeFromVanillaChat.set(true);
		}
		// The text steps run in order. Take a version 12 health-only element: step 13 gives it the
		// combined legacy text, step 14 finds %max_food% and leaves it, step 17 splits it back
		// into health and food elements, and step 18 moves the food element below health.
		if (version < 12) {
			migrateVitalsToHealthOnly();
		}
		if (version < 13) {
			migrateVitalsShowFood();
		}
		if (version < 14) {
			migrateVitalsShowMaxFood();
		}
		// For any config below version 15 the thickness is first set to 0 here and then back to 1
		// by the next step, so it ends at 1.
		if (version < 15) {
			migrateNoBackdropBorder();
		}
		if (version < 16) {
			migrateRestoreBorder();
		}
		if (version < 17) {
			migrateSplitVitals();
		}
		if (version < 18) {
			migrateFoodBelowVitals();
		}
		// Runs after the text migrations. Elements saved without a kind still have a null kind
		// until this point, so the builtInElements-based steps 13 and 14 pass over them.
		if (version < 11) {
			ensureBuiltInElements();
		}
		// Replaces one specific earlier stored name colour with the current chat name colour.
		if (version < 10) {
			for (final NameColor color : nameColors) {
				if (color.color == 0xFFFF5555) {
					color.color = chatNameColor.get();
				}
			}
		}
	}

	/** Built-in elements that show food without max food get the combined health and food text. */
	private static void migrateVitalsShowMaxFood() {
		// Only elements whose kind is already one of the four built-ins are checked; content that
		// has %food% but lacks %max_food% becomes the combined text.
		for (final TextElement element : builtInElements()) {
			if (element.content != null
					&& element.content.contains("%food%")
					&& !element.content.contains("%max_food%")) {
				element.content = LEGACY_VITALS_WITH_FOOD;
			}
		}
	}

	/** Built-in health elements without food get the combined health and food text. */
	private static void migrateVitalsShowFood() {
		// Same restriction to built-in kinds; health text without %food% becomes the combined
		// legacy text.
		for (final TextElement element : builtInElements()) {
			if (element.content != null
					&& element.content.contains("%health%")
					&& !element.content.contains("%food%")) {
				element.content = LEGACY_VITALS_WITH_FOOD;
			}
		}
	}

	/** Reset every element to its default position and save. */
	public static int resetElementPositions() {
		// Public form: saves and also writes the active card.
		return resetElementPositions(true);
	}

	/** Lay out the built-ins at their default rows and stack custom elements below the name. */
	private static int resetElementPositions(final boolean storeActiveCard) {
		// The base width is set to the current portrait width, so elementScale then depends only
		// on availW relative to portraitWidth. With the defaults top is 89: name at 89, vitals at
		// 117, armor at 117 with x 51, and food at 130.
		elementBaseWidth = Math.max(1, portraitWidth.get());
		final int top = elementLineTop();
		int customRank = 0;
		for (int i = 0; i < textElements.size(); i++) {
			final TextElement element = textElements.get(i);
			element.horizontal = Horizontal.LEFT;
			element.vertical = Vertical.TOP;
			if (KIND_NAME.equals(element.kind)) {
				element.x = X_NAME;
				element.y = top;
				element.size = SIZE_NAME;
				element.color = 0xFFD6DEE8;
				element.shadow = true;
				element.visible = true;
			} else if (KIND_VITALS.equals(element.kind)) {
				element.x = X_VITALS;
				element.y = top + ROW_VITALS;
				element.size = SIZE_VITALS;
				element.color = 0xFF9AA6B2;
				element.shadow = false;
				element.visible = true;
			} else if (KIND_FOOD.equals(element.kind)) {
				element.x = X_FOOD;
				element.y = top + ROW_FOOD;
				element.size = SIZE_FOOD;
				element.color = 0xFF9AA6B2;
				element.shadow = false;
				element.visible = true;
			} else if (KIND_ARMOR.equals(element.kind)) {
				element.x = X_ARMOR;
				element.y = top + ROW_VITALS;
				element.size = SIZE_ARMOR;
				element.color = 0xFF9AA6B2;
				element.shadow = false;
				element.visible = true;
			} else {
				element.x = X_CUSTOM;
				// Custom elements keep their size, colour and visibility and only move: the first
				// to top + 15 (104 with the defaults), the next to top + 30, and so on in list
				// order.
				element.y = top + ROW_CUSTOM * (customRank + 1);
				customRank++;
			}
		}
		save(storeActiveCard);
		// The count covers every element, built-in and custom.
		return textElements.size();
	}

	/** All built-in elements, in list order. */
	public static List<TextElement> builtInElements() {
		// Returns every element of a built-in kind, duplicates included; elements with a null kind
		// are left out.
		final List<TextElement> builtin = new ArrayList<>(4);
		for (final TextElement element : textElements) {
			if (KIND_NAME.equals(element.kind)
				|| KIND_VITALS.equals(element.kind)
				|| KIND_FOOD.equals(element.kind)
				|| KIND_ARMOR.equals(element.kind)) {
				builtin.add(element);
			}
		}
		return builtin;
	}

	/** Restore a one-pixel portrait border where the thickness is zero. */
	private static void migrateRestoreBorder() {
		// Only a thickness of exactly 0 is changed; 1 and 2 stay as they are.
		if (portraitBorderThickness.get() == 0) {
			portraitBorderThickness.set(1);
		}
	}

	/** Split a legacy vitals+food element. */
	private static void migrateSplitVitals() {
		// Only the first element that has both %health% and %food% is split, because of the break.
		// The new food element gets kind "custom" here, and the version 18 step changes that to
		// food.
		for (int index = 0; index < textElements.size(); index++) {
			final TextElement vitals = textElements.get(index);
			if (vitals.content == null
					|| !vitals.content.contains("%health%")
					|| !vitals.content.contains("%food%")) {
				continue;
			}
			vitals.content = VITALS_CONTENT;
			final TextElement food = new TextElement();
			food.kind = KIND_CUSTOM;
			food.content = FOOD_CONTENT;
			food.horizontal = vitals.horizontal;
			food.vertical = vitals.vertical;
			food.x = vitals.x;
			// The food element is placed above the health row by at least 6: for size 8 and y 117
			// the gap is max(6, 10) = 10, so food lands at 107.
			food.y = vitals.y - Math.max(6, vitals.size + 2);
			food.size = vitals.size;
			food.color = vitals.color;
			food.shadow = vitals.shadow;
			food.maxWidth = vitals.maxWidth;
			food.visible = vitals.visible;
			textElements.add(index + 1, food);
			break;
		}
	}

	/**
	 * Places food one row below the anchor using the anchor's alignment, size and colour. With a
	 * null anchor it defaults to bottom-left at x 6 and y -14 + max(6, 10) = -4.
	 */
	public static TextElement createFoodElement(final TextElement anchor) {
		final TextElement food = new TextElement();
		food.kind = KIND_FOOD;
		food.content = FOOD_CONTENT;
		food.horizontal =
			anchor == null ? Horizontal.LEFT : anchor.horizontal;
		food.vertical = anchor == null
			? Vertical.BOTTOM
			: anchor.vertical;
		food.x = anchor == null ? 6 : anchor.x;
		food.y = (anchor == null ? -14 : anchor.y)
			+ Math.max(6, (anchor == null ? 8 : anchor.size) + 2);
		food.size = anchor == null ? 8 : anchor.size;
		food.color = anchor == null ? 0xFF9AA6B2 : anchor.color;
		food.shadow = anchor != null && anchor.shadow;
		food.maxWidth = anchor == null ? 160 : anchor.maxWidth;
		food.visible = Boolean.TRUE;
		return food;
	}

	/** The health bar: recognized by kind, or by its %health% content (old saves). */
	private static TextElement findVitalsElement() {
		// Prefers an element of kind vitals and otherwise takes the first whose content contains
		// %health%; elements with null content are skipped.
		TextElement byKind = null;
		TextElement byContent = null;
		for (final TextElement element : textElements) {
			if (element.content == null) {
				continue;
			}
			if (KIND_VITALS.equals(element.kind) && byKind == null) {
				byKind = element;
			}
			if (element.content.contains("%health%") && byContent == null) {
				byContent = element;
			}
		}
		return byKind != null ? byKind : byContent;
	}

	/**
	 * Any element whose content contains %food%, the combined legacy text included, counts as a
	 * food element.
	 */
	private static boolean hasFoodElement() {
		for (final TextElement element : textElements) {
			if (element.content != null
					&& element.content.contains("%food%")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Mark food elements as the food kind and move a food element sitting
	 * above the health bar below it; add a food element if none exists.
	 */
	private static void migrateFoodBelowVitals() {
		// Every other element showing %food% gets kind food. One on the same column and alignment
		// at or above the health row swaps y with it: food at 107 and health at 117 become food at
		// 117 and health at 107.
		final TextElement vitals = findVitalsElement();
		if (vitals != null) {
			for (final TextElement element : textElements) {
				if (element == vitals
						|| element.content == null
						|| !element.content.contains("%food%")) {
					continue;
				}
				element.kind = KIND_FOOD;
				if (element.vertical == vitals.vertical
						&& element.x == vitals.x
						&& element.y <= vitals.y) {
					final int original = element.y;
					element.y = vitals.y;
					vitals.y = original;
				}
			}
		}
		// Adds a food element only when no element shows %food% at all; a null vitals makes
		// createFoodElement use its bottom-left defaults.
		if (!hasFoodElement()) {
			textElements.add(createFoodElement(vitals));
		}
	}

	/** Set the portrait border thickness to zero. */
	private static void migrateNoBackdropBorder() {
		// Sets the thickness to 0 unconditionally; for configs below version 16 the next migration
		// changes 0 back to 1.
		portraitBorderThickness.set(0);
	}

	/** Make health elements that also show food show health only. */
	private static void migrateVitalsToHealthOnly() {
		// Matches content that contains both %health% and the FOOD_CONTENT label with %food%, and
		// replaces all of it with VITALS_CONTENT.
		for (final TextElement element : textElements) {
			if (element.content != null
					&& element.content.contains("饥饿 %food%")
					&& element.content.contains("%health%")) {
				element.content = "生命 %health%/%max_health%";
			}
		}
	}

	private static boolean isOldDefaultElements() {
		// Recognises only the exact two-element layout, checked on content, alignment, size and
		// colour of both elements; anything else is left alone.
		if (textElements.size() != 2) {
			return false;
		}
		final TextElement first = textElements.get(0);
		final TextElement second = textElements.get(1);
		return "%player_name%".equals(first.content)
			&& first.horizontal == Horizontal.CENTER
			&& first.vertical == Vertical.BOTTOM
			&& first.size == 9
			&& first.color == 0xFFFFFFFF
			&& "%health%/%max_health%".equals(second.content)
			&& second.horizontal == Horizontal.RIGHT
			&& second.vertical == Vertical.TOP
			&& second.size == 8
			&& second.color == 0xFFFFD27A;
	}

	private static void load() {
		if (loaded) {
			return;
		}
		// Set before reading so that save() or resetElements called during load cannot start a
		// second load.
		loaded = true;
		PrivaLinFolders.migrateLegacyIfNeeded();
		PrivaLinFolders.ensure();
		try {
			if (Files.exists(CONFIG_FILE)) {
				// A file whose top level is not an object makes getAsJsonObject throw, which the
				// catch below handles.
				apply(JsonParser.parseString(
					Files.readString(CONFIG_FILE, StandardCharsets.UTF_8)).getAsJsonObject());
			} else {
				// Without client.json the old TOML settings are imported once, and save() then
				// creates client.json so this branch does not run again.
				loadLegacy();
				save();
			}
		} catch (final Exception ignored) {
			// On any read or parse failure the elements are reset and client.json is overwritten
			// with the current values, so the unreadable file is not kept.
			resetElements();
			save();
		}
		// Runs on every path, so the four built-ins exist even after a successful apply() of an
		// older file.
		ensureBuiltInElements();
	}

	private static void loadLegacy() {
		// Relative to the working directory, not to CONFIG_DIR.
		final Path legacy = Path.of("config", "ace_chat.toml");
		if (!Files.exists(legacy)) {
			resetElements();
			return;
		}
		try {
			final String text = Files.readString(legacy);
			hudEnabled.set(readLegacy(text, "enabled", true));
			maxLines.set(readLegacy(text, "max_lines", 5));
			boxWidth.set(readLegacy(text, "box_width", 300));
			// A missing key gives 1.0 here, not the field default 0.62; either way the value is
			// clamped to 0..1.
			backgroundAlpha.set(readLegacy(text, "background_alpha", 1.0D));
		} catch (final IOException ignored) {
		}
		// Runs after the import attempt even when the read failed, and saves the default elements.
		resetElements();
	}

	private static boolean readLegacy(final String text, final String key, final boolean fallback) {
		final String value = legacyValue(text, key);
		// Boolean.parseBoolean is true only for "true" in any letter case; any other present value
		// reads as false.
		return value == null ? fallback : Boolean.parseBoolean(value);
	}

	private static int readLegacy(final String text, final String key, final int fallback) {
		try {
			final String value = legacyValue(text, key);
			return value == null ? fallback : Integer.parseInt(value);
		} catch (final RuntimeException exception) {
			return fallback;
		}
	}

	private static double readLegacy(final String text, final String key, final double fallback) {
		try {
			final String value = legacyValue(text, key);
			return value == null ? fallback : Double.parseDouble(value);
		} catch (final RuntimeException exception) {
			return fallback;
		}
	}

	private static String legacyValue(final String text, final String key) {
		// A line matches when, after trimming, it starts with the key followed by exactly " =".
		// "max_lines = 7" gives "7", while "max_lines=7" does not match; quotes are stripped from
		// the value.
		for (final String line : text.split("\\R")) {
			if (line.trim().startsWith(key + " =")) {
				return line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
			}
		}
		return null;
	}

	private static JsonObject object(final JsonObject root, final String key) {
		// A missing or non-object section gives an empty object, so the lookups that follow find
		// nothing and keep the current values.
		return root.has(key) && root.get(key).isJsonObject()
			? root.getAsJsonObject(key)
			: new JsonObject();
	}

	private static <T> void set(
		final JsonObject source,
		final String key,
		final Value<T> target,
		final Function<JsonElement, T> parser
	) {
		// A missing key does nothing; a parse failure, such as getAsInt on a string, is swallowed
		// and the Value keeps its current setting.
		try {
			if (source.has(key)) {
				target.set(parser.apply(source.get(key)));
			}
		} catch (final RuntimeException ignored) {
		}
	}

	private static <T extends Enum<T>> void setEnum(
		final JsonObject source,
		final String key,
		final Value<T> target,
		final Class<T> type
	) {
		// The stored name is upper-cased with Locale.ROOT so that "top_right" loads as TOP_RIGHT
		// regardless of the default locale.
		try {
			if (source.has(key)) {
				target.set(Enum.valueOf(
					type,
					source.get(key).getAsString().toUpperCase(Locale.ROOT)));
			}
		} catch (final RuntimeException ignored) {
		}
	}

	private static List<String> readStrings(final JsonObject source, final String key) {
		// A missing key or a non-array gives an empty list. Entries that are not JSON strings are
		// dropped, so ["a", 1, null, "b"] becomes ["a", "b"].
		if (!source.has(key) || !source.get(key).isJsonArray()) {
			return List.of();
		}
		final List<String> values = new ArrayList<>();
		for (final JsonElement element : source.getAsJsonArray(key)) {
			if (element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
				values.add(element.getAsString());
			}
		}
		return values;
	}

	private static JsonArray array(final List<String> values) {
		final JsonArray array = new JsonArray();
		values.forEach(array::add);
		return array;
	}

	private static void add(final JsonObject target, final String key, final Object value) {
		// Goes through Gson so that lists, enums and boxed numbers all become JSON trees the same
		// way.
		target.add(key, GSON.toJsonTree(value));
	}

	private static String mappedValue(
		final List<String> lines,
		final String key,
		final String fallback
	) {
		// The first line with a non-empty key and at least one character after '=' wins. The key
		// is trimmed and compared case-insensitively; the returned value is trimmed, so "abc= x "
		// gives "x".
		for (final String line : lines) {
			final int separator = line.indexOf('=');
			if (separator > 0 && separator < line.length() - 1
					&& line.substring(0, separator).trim().equalsIgnoreCase(key)) {
				return line.substring(separator + 1).trim();
			}
		}
		return fallback;
	}

	/** Reset all settings and element positions, then save. */
	public static void saveAndResetDefaults() {
		// resetElementsSafe already saves, so the final save() writes the same state a second
		// time.
		reset();
		resetElementsSafe();
		save();
	}

	/** Restore every setting to its default value. */
	private static void reset() {
		// Resets everything except activeCard, autoCardByPlayer, debugTiming, elementBaseWidth and
		// textElements; callers that need default elements call resetElementsSafe or resetElements
		// as well.
		hudEnabled.reset(); centerXOffset.reset(); topYOffset.reset();
		maxLines.reset(); boxWidth.reset(); backgroundAlpha.reset();
		lineHoldSeconds.reset(); holdMinSeconds.reset(); holdMaxSeconds.reset();
		chatBackgroundColor.reset(); chatNameColor.reset();
		chatRightGap.reset(); chatLeftMargin.reset();
		chatNameMaxWidth.reset(); chatSymbolPadding.reset();
		chatSymbolColor.reset(); chatPaddingX.reset(); chatPaddingY.reset();
		chatBorderEnabled.reset(); chatBorderColor.reset();
		chatBorderThickness.reset();
		filter.reset(); removeFromVanillaChat.reset();
		vanillaPlayerChat.reset();
		vanillaOtherMessages.reset();
		includeActions.reset(); whitelist.reset();
		chatVisibleLines.reset(); chatScreenLines.reset();
		portraitEnabled.reset(); portraitWidth.reset(); portraitHeight.reset();
		portraitXOffset.reset(); portraitYOffset.reset(); portraitScale.reset();
		portraitAnchor.reset(); previewDragTarget.reset();
		portraitXRatio.reset(); portraitYRatio.reset();
		portraitFollowChat.reset(); portraitAlwaysVisible.reset();
		portraitTint.reset(); portraitOpacity.reset();
		portraitBrightness.reset();
		portraitPanelColor.reset(); portraitPanelAlpha.reset();
		portraitBorderColor.reset();
		portraitBorderThickness.reset();
		portraitBackdropEnabled.reset(); portraitBackdropColor.reset();
		portraitBackdropAlpha.reset(); portraitBackdropPadding.reset();
		portraitBustScale.reset(); skinOffsetX.reset(); skinOffsetY.reset();
		portraitPhotoMode.reset(); portraitPhotoHeight.reset();
		portraitPhotoDivider.reset();
		portraitOuterLayer.reset(); capeEnabled.reset(); customPortraitEnabled.reset();
		customPortraits.reset();
		displayNames.reset(); customInfo.reset();
		blipEnabled.reset(); goneSoundEnabled.reset();
		soundVolume.reset();
		newSoundPreset.reset(); newSoundVolume.reset();
		newSoundPitch.reset(); newSoundSpeed.reset();
		newSoundFadeIn.reset(); newSoundFadeOut.reset();
		goneSoundPreset.reset(); goneSoundVolume.reset();
		goneSoundPitch.reset(); goneSoundSpeed.reset();
		goneSoundFadeIn.reset(); goneSoundFadeOut.reset();
		portraitUseImage.reset(); portraitImageName.reset(); portraitImageScale.reset();
		deathOverlayEnabled.reset(); deathPreset.reset(); deathImageMaxSize.reset();
		deathImageScale.reset();
		deathImageOffsetX.reset(); deathImageOffsetY.reset();
		portraitImageOffsetX.reset(); portraitImageOffsetY.reset();
		nameColors.clear();
		filterTemplates.clear();
		filterEnabled.reset(); filterName.reset(); filterAlpha.reset();
		filterBlend.reset(); filterTint.reset();
		filterBrightness.reset(); filterContrast.reset();
		filterSaturation.reset(); filterHue.reset(); filterEffectColors.reset();
		gradeEnabled.reset(); gradeBrightness.reset(); gradeContrast.reset();
		gradeSaturation.reset(); gradeHue.reset();
		duotoneEnabled.reset(); duotoneDark.reset();
		duotoneLight.reset(); duotoneAmount.reset();
		// Called after the grade and duotone values return to their defaults.
		PortraitGrade.invalidate();
	}
}
