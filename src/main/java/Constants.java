/**
 * Tables and settings shared by the canvas, the bikes, the camera and the renderer. The screen is
 * 128x160; three circuits, six riders. HINT_FLAGS and CHAMPIONSHIP_STANDINGS are written at run
 * time.
 */
public interface Constants {

	// Loading and the HUD
	int[] DEFAULT_BEST_TIMES = { 36000, 40000, 55000 };
	// Nine tips: (state 0 armed / -1 pending / 1 shown, text lines)
	byte[] HINT_FLAGS = { 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2, 0, 2 };
	byte[] TITLE_PALETTES = { 0 };
	boolean[] HUD_TRANSPARENT = { true };
	// (offset, length) of the ten PNGs in /png_24_bits.bin
	int[] HUD_IMAGE_OFFSETS = { 0, 72, 72, 72, 144, 70, 214, 75, 289, 75, 364, 75, 439, 75, 514, 83, 597, 83, 680,
			84 };
	byte[] MENU_PALETTES = { 1 };
	boolean[] MENU_TRANSPARENT = { true };
	byte[] MENU_BAR_PALETTES = { 5 };
	byte[] MENU_ICON_PALETTES = { 6 };
	byte[] MENU_EXTRA_PALETTES = { 6 };
	// Main, options, language, game mode, championship
	byte[] MENU_SIZES = { 7, 6, 6, 3, 2 };
	byte[] MENU_DEFAULT_CURSOR = { 0, 0, 0, 0, 0 };
	byte[] CIRCUIT_PALETTES = { 7 };
	boolean[] CIRCUIT_TRANSPARENT = { false };
	byte[] CIRCUIT_SELECTED_PALETTES = { 8 };
	byte[] PROMO_LINE_COUNTS = { 4, 4, 4, 3 };
	byte[] CHAMPIONSHIP_POINTS = { 10, 6, 4, 3, 2, 1 };
	// Per road-sign code: (HUD image, 1 = mirrored)
	byte[] SIGN_ICONS = { 3, 0, 3, 1, 4, 0, 4, 1, 5, 0, 5, 1, 6, 0, 6, 1, 3, 0, 3, 1, 4, 0, 4, 1, 5, 0, 5, 1, 6, 0,
			6, 1 };
	int[] GEAR_NEEDLE_ANGLES = { 0, 40, 60, 80, 100, 120, 140 };
	// In-race sound cues 1..6: sounds 4 + |k|, a negative entry loops and ends the row
	byte[][] MUSIC_SEQUENCES = { { -1 }, { 4, -5 }, { 2, -3 }, { 6, -3 }, { 7, -5 }, { 0, 2, -3 } };
	String[] TRACK_FILES = { "circuito1.bin", "circuito2.bin", "circuito3.bin" };

	// Fonts: glyph cells run down columns of eight
	int[] SMALL_FONT_CELL = { 5, 7 };
	int[] LARGE_FONT_CELL = { 7, 9 };
	byte[] LARGE_FONT_WIDTHS = { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7 };
	byte[] SMALL_FONT_WIDTHS = { 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5 };
	// Glyph of each character 161..255: its unaccented letter
	short[] CHAR_MAP = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
			0, 33, 33, 33, 33, 33, 33, 0, 35, 37, 37, 37, 37, 41, 41, 41, 41, 0, 46, 47, 47, 47, 47, 47, 0, 0, 53, 53,
			53, 53, 57, 0, 0, 65, 65, 65, 65, 65, 65, 0, 67, 69, 69, 69, 69, 73, 73, 73, 73, 0, 78, 79, 79, 79, 79, 79,
			0, 0, 85, 85, 85, 85, 89, 0, 89 };
	byte[] HELP_SECTION_SIZES = { 5, 4, 4 };
	int[] ARROW_X = { 2, 60, 118 };
	int[] ARROW_Y = { 18, 76, 126 };
	int[] LOADING_BAR_SIZE = { 60, 6 };
	int[] TRACK_LENGTHS = { 2980, 3030, 4420 };
	// (points, wins) per rider
	int[] CHAMPIONSHIP_STANDINGS = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
	byte[][] WIPE_PATTERNS = { { 0, 5, 2, 7, 4, 9, 1, 6, 3, 8 } };
	byte[] DIGIT_PALETTES = { 9 };
	byte[] DIGIT_OUTLINE_PALETTES = { 10 };

	// Riders: the player is rider 0
	byte[] controlTypes = { 0, 1, 1, 1, 1, 1 };
	String[] riderNames = { "YOU", "ALEX", "BRUNO", "CARLOS", "DAVID", "ENZO" };
	// (body texture, rider texture, far figure) per tint
	byte[] tintTable = { 0, 2, 4, 2, 3, 18, 3, 4, 19, 4, 7, 4, 7, 0, 18, 0, 3, 19 };
	byte[] tintIndexes = { 0, 1, 2, 3, 4, 5 };
	// Start grid: (x, y, z) of six slots per circuit; slot 5 is the solo start
	short[] poseTable = { -120, 0, -1660, -190, 0, -1540, -260, 0, -1660, -330, 0, -1540, -400, 0, -1660, -470, 0,
			-1540, -370, 0, -2410, -440, 0, -2290, -510, 0, -2410, -580, 0, -2290, -650, 0, -2410, -720, 0, -2290,
			-2017, 0, -2609, -2087, 0, -2489, -2157, 0, -2609, -2227, 0, -2489, -2297, 0, -2609, -2367, 0, -2489 };

	// Race physics: speed bands (the last is the top speed), per band acceleration and boost,
	// braking steps
	float[] speedSteps = { 6, 12, 18, 24, 29, 34 };
	float[] speedOffsets = { 0, 1, 1.5f, 2, 2.5f, 3 };
	float[] accelTable = { 1.0f, 0.8f, 0.6f, 0.4f, 0.25f, 0.15f, 0 };
	float[] brakeTable = { 0.3f, 0.5f, 0.7f, 0.9f, 1.1f, 1.3f, 1.5f, 1.7f, 2.0f };
	byte[] boostBuckets = { 0, 0, 0, 1, 1, 0, 0 };
	// Length of a powerslide in frames
	byte slideFrames = 10;
	// Pull toward the track direction: counter-steering, curve, straight
	float[] nudgeTable = { 0.02f, 0.03f, 0.05f };
	// Lane order (best, first and second fallback) per segment class
	byte[][] segmentNeighbors = { { 1, 0, 2 }, { 0, 1, 2 }, { 2, 1, 0 }, { 1, 2, 0 }, { 0, 2, 1 }, { 2, 0, 1 },
			{ 1, 0, 2 }, { 1, 2, 0 } };

	// Renderer: wheel (up, forward) offsets front and rear, slide yaw per slide frame, per piece
	// (draw pass, texture), the sky sprite
	float[] wheelOffsets = { 12, 28, 12, -28 };
	byte[] steerTable = { 0, 4, 8, 12, 16, 20, 22, 24, 26, 28, 30 };
	byte[] drawLayers = { 0, 0, 1, 2, 2, 3, 0, 4, 1, 7, 2, 0, 0, 2, 1, 3, 2, 4, 0, 7, 1, 0, 2, 2, 0, 3, 1, 4, 2, 7,
			0, 0, 1, 2, 2, 3, 0, 4, 1, 7, 2, 0, 0, 2, 1, 3, 2, 4, 0, 7, 1, 0, 2, 2, 0, 3, 1, 4, 2, 7, 0, 0, 1, 2,
			2, 3, 0, 4, 1, 7, 2, 0, 0, 2, 1, 3, 2, 4, 0, 7, 1, 0, 2, 2, 0, 3, 1, 4, 2, 7, 0, 0, 1, 2, 2, 3, 0, 4,
			1, 7, 2, 0, 0, 2, 1, 3, 2, 4, 0, 7, 1, 0, 2, 2, 0, 3, 1, 4, 2, 7, 0, 0, 1, 2, 2, 3, 0, 4, 1, 7, 2, 0,
			0, 2, 1, 3, 2, 4, 0, 7, 1, 0, 2, 2, 0, 3, 1, 4, 2, 7, 0, 0, 1, 2, 2, 3, 0, 4, 1, 7, 2, 0, 0, 2, 1, 3,
			2, 4, 0, 7 };
	int[] skyVertexCoords = { 0, 0, 0 };
	int[] skyNormals = { 0, 0, 0 };
	int[] skyColors = { 0 };
}
