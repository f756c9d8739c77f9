/*
 * The game's tables. Text ids index the string tables 80..84, sprite and
 * palette ids the numbered resources (see tools/pets).
 */
public final class GameData
{
	// { PNG id (0 none, <0 ends), background RGB }, 3 s each
	public static final int[][] splashScreens = {
		{ 1, 0xFFFFFF }, { 3, 0x000000 }, { -1, 0 }
	};

	// the step initGame takes after each: 2 language, 3 sound prompt, 4 main menu
	public static final int[] startupSequence = { 2, -1, 3, 4, -1 };

	// sound ids of each sound category, -1 ends a row
	public static final int[][] sounds = {
		{ 85, -1 }, { 86, -1 }, { 87, -1 }, { 88, -1 },
		{ 89, -1 }, { 90, -1 }, { 91, -1 }, { 92, -1 },
		{ 93, -1 }, { 94, -1 }, { 85, 86, -1 }, { 87, 88, -1 },
		{ 89, 90, -1 }, { 91, -1 }, { 92, 93, -1 }, { 94, -1 }
	};

	// hidden key codes (key bits, 0 ends): * # 1 sound test, * # 3 sound loop, # * 9 9 money
	public static final int[] soundOption = { 0x400, 0x800, 0x2, 0 };
	public static final int[] vibrationOption = { 0x400, 0x800, 0x8, 0 };
	public static final int[] shopTrigger = { 0x800, 0x400, 0x200, 0x200, 0 };

	// Sim look: [page][choice] { sprite or palette id, name text }; pages 0 body
	// (sprite), 1 skin (palette), 2 clothes (sprite per body; name per style), 3 colour (palette)
	public static final int[][][] moodFrames = {
		{ { 21, 40 }, { 23, 41 } },
		{ { 9, 42 }, { 10, 43 }, { 11, 44 }, { 12, 45 } },
		{ { 22, 46 }, { 24, 47 }, { -1, 48 } },
		{ { 25, 49 }, { 26, 50 }, { 27, 51 }, { 28, 52 } }
	};

	// title text of the Sim creation pages (the last is the name page)
	public static final int[] ids = { 53, 54, 55, 56, 57 };

	// pet look: [type] { { world sprite }, { menu sprite }, { palette of each variant }... }
	public static final int[][][] appearanceFrames = {
		{ { 33 }, { 34 }, { 13 }, { 29 } },
		{ { 35 }, { 36 }, { 30 }, { 13 } }
	};

	// locations: { -, name text, map data, tile PNG }
	public static final int[][] levelInfo = {
		{ 0, 176, 63, 64 },
		{ 1, 175, 65, 66 }
	};

	// shop rows: { name text, category text, price, -, unlock mask (0: stock
	// item), stock index, -, goal completed by the first purchase }
	public static final int[][] shopItems = {
		{ 277, 58, 3, 0, 0, 0, 0, 0 },
		{ 278, 58, 5, 0, 0, 1, 0, 0 },
		{ 279, 58, 4, 0, 0, 2, 0, 0 },
		{ 280, 58, 6, 0, 0, 3, 0, 0 },
		{ 281, 58, 2, 0, 0, 4, 0, 0 },
		{ 282, 58, 4, 0, 0, 5, 0, 0 },
		{ 283, 59, 3, 0, 0, 6, 0, 0 },
		{ 284, 60, 40, 0, 0x1, 0, 0, 0x30001 },
		{ 285, 59, 5, 0, 0, 7, 0, 0 },
		{ 286, 60, 30, 0, 0x2, 0, 0, 0 },
		{ 287, 60, 20, 0, 0x4, 0, 0, 0x30002 },
		{ 288, 60, 25, 0, 0x8, 0, 0, 0x30004 },
		{ 289, 60, 35, 0, 0x10, 0, 0, 0x30008 },
		{ 290, 60, 15, 0, 0x20, 0, 0, 0 },
		{ 291, 60, 15, 0, 0x40, 0, 0, 0 },
		{ 292, 0, 0, 0, 0, 8, 0, 0 },
		{ 293, 0, 0, 0, 0, 9, 0, 0 },
		{ 294, 0, 0, 0, 0, 10, 0, 0 },
		{ 295, 0, 0, 0, 0x80, 0, 0, 0 },
		{ 296, 0, 0, 0, 0x100, 0, 0, 0 },
		{ 297, 0, 0, 0, 0x200, 0, 0, 0 },
		{ 298, 0, 0, 0, 0x400, 0, 0, 0 },
		{ 299, 59, 8, 0, 0, 8, 0, 0 }
	};

	// shop categories: { row sprite sequence (<0 ends), category text }
	public static final int[][] shopCategories = {
		{ 0, 58 }, { 1, 59 }, { 2, 60 }, { -1, 0 }
	};

	// unlock masks of which only one may be owned, 0 ends
	public static final int[] exclusiveUnlocks = { 0x60, 0 };

	// shop rows a new game starts with, -1 ends
	public static final int[] startActions = { 0, 4, 6, -1 };

	// goals a new game starts with (slot << 16 | bit), 0 ends
	public static final int[] startEquipment = { 0x1, 0x10001, 0x20001, 0x30001, 0 };

	// goal names [bit][slot]; a negative entry ends a slot's column
	public static final int[][] items = {
		{ 300, 309, 312, 316 },
		{ 301, 310, 313, 317 },
		{ 302, 311, 314, 318 },
		{ 303, -1, 315, 319 },
		{ 304, -1, -1, -1 },
		{ 305, -1, -1, -1 },
		{ 306, -1, -1, -1 },
		{ 307, -1, -1, -1 },
		{ 308, -1, -1, -1 },
		{ -1, -1, -1, -1 }
	};

	// message of each completed goal [bit][slot] (185 names the pet)
	public static final int[][] itemUseMessages = {
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 },
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 },
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 }
	};

	// levels: { name text, -, money reward, goals needed (-1: last) }
	public static final int[][] levels = {
		{ 237, 0, 0, 1 },
		{ 238, 0, 10, 3 },
		{ 239, 0, 20, 6 },
		{ 240, 0, 30, 10 },
		{ 241, 0, 50, 15 },
		{ 242, 0, 100, -1 },
		{ 0, 0, 0, -1 }
	};

	// the item names of the "mastered" message, by item
	public static final int[][] messages = {
		{ 0, 125 }, { 0, 126 }, { 0, 127 }, { 0, 128 }, { 0, 129 }, { 0, 130 },
		{ 0, 131 }, { 0, 132 }, { 0, 133 }, { 0, 134 }, { 0, 135 }, { 0, 136 },
		{ 0, 137 }, { 0, 138 }, { 0, 139 }, { 0, 140 }, { 0, 141 }, { 0, 142 },
		{ 0, 143 }, { 0, 144 }, { 0, 145 }, { 0, 146 }, { 0, 147 }, { 0, 148 },
		{ 0, 149 }, { 0, 150 }, { 0, 151 }
	};

	// message of each event flag bit [group][bit], -1 none
	public static final int[][] flagMessages = {
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		  -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 },
		{ -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		  -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }
	};

	// pet mood tiers, ascending (20.12 fixed point of 100)
	public static final int[] tierThresholds = { 0, 102400, 204800, 307200 };

	// bar colours: { below this value (-1 ends), RGB }
	public static final int[][] unlockThresholds = {
		{ 102400, 0xE02020 }, { 204800, 0xE0A020 }, { 307200, 0xA0E020 }, { -1, 0x20E020 }
	};
}
