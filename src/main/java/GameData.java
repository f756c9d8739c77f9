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

	// hidden key codes (key bits, 0 ends): * # 1 sound test, * # 3 sound loop, # * 9 9 money,
	// * * * * memory display (every screen: ResourceScene)
	public static final int[] memoryOption = { 0x400, 0x400, 0x400, 0x400, 0 };
	/**
	 * Going by these sequences, 0x400 is *, 0x800 is # and 0x2 is the 1 key. A 0 entry ends a
	 * sequence, so no step can be 0.
	 */
	public static final int[] soundOption = { 0x400, 0x800, 0x2, 0 };
	/**
	 * 0x8 is the 3 key.
	 */
	public static final int[] vibrationOption = { 0x400, 0x800, 0x8, 0 };
	/**
	 * 0x200 is the 9 key, pressed twice.
	 */
	public static final int[] shopTrigger = { 0x800, 0x400, 0x200, 0x200, 0 };

	// Sim look: [page][choice] { sprite or palette id, name text }; pages 0 body
	// (sprite), 1 skin (palette), 2 clothes (sprite per body; name per style), 3 colour (palette)
	public static final int[][][] simLookFrames = {
		{ { 21, 402 }, { 23, 403 } },
		{ { 9, 404 }, { 10, 405 }, { 11, 406 }, { 12, 407 } },
		{ { 22, 408 }, { 24, 409 }, { -1, 410 } },
		{ { 25, 411 }, { 26, 412 }, { 27, 413 }, { 28, 414 } }
	};

	// title text of the Sim creation pages (the last is the name page)
	public static final int[] ids = { 415, 416, 417, 418, 419 };

	// pet look: [type] { { world sprite }, { menu sprite, type name }, { palette, name } of each variant... }
	public static final int[][][] appearanceFrames = {
		{ { 7 }, { 34, 504 }, { 13, 506 }, { 29, 507 } },
		{ { 8 }, { 36, 505 }, { 30, 508 }, { 13, 506 } }
	};

	// locations: { -, name text, map data, tile PNG }
	public static final int[][] levelInfo = {
		{ 0, 176, 63, 64 },
		{ 1, 175, 65, 66 }
	};

	// shop rows: { name text, category text, price, -, unlock mask (0: stock
	// item), stock index, -, goal completed by the first purchase }; rows 0-5 are the
	// food slots, 6 the chews (stock 6), 8 the races (stock 7), 22 ten chews (PetsApp.applyAction)
	public static final int[][] shopItems = {
		{ 423, 420, 3, 0, 0, 0, 0, 0 },
		{ 424, 420, 5, 0, 0, 1, 0, 0 },
		{ 425, 420, 4, 0, 0, 2, 0, 0 },
		{ 426, 420, 6, 0, 0, 3, 0, 0 },
		{ 427, 420, 2, 0, 0, 4, 0, 0 },
		{ 428, 420, 4, 0, 0, 5, 0, 0 },
		{ 429, 421, 3, 0, 0, 6, 0, 0x10001 },
		{ 430, 422, 40, 0, 0x1, 0, 0, 0x10008 },
		{ 431, 421, 5, 0, 0, 7, 0, 0x10002 },
		{ 432, 422, 30, 0, 0x2, 0, 0, 0x10004 },
		{ 433, 422, 20, 0, 0x4, 0, 0, 0x30002 },
		{ 434, 422, 25, 0, 0x8, 0, 0, 0x30004 },
		{ 435, 422, 35, 0, 0x10, 0, 0, 0x30008 },
		{ 436, 422, 15, 0, 0x20, 0, 0, 0 },
		{ 437, 422, 15, 0, 0x40, 0, 0, 0 },
		{ 438, 0, 0, 0, 0, 8, 0, 0 },
		{ 439, 0, 0, 0, 0, 9, 0, 0 },
		{ 440, 0, 0, 0, 0, 10, 0, 0 },
		{ 441, 0, 0, 0, 0x80, 0, 0, 0 },
		{ 442, 0, 0, 0, 0x100, 0, 0, 0 },
		{ 443, 0, 0, 0, 0x200, 0, 0, 0 },
		{ 444, 0, 0, 0, 0x400, 0, 0, 0 },
		{ 445, 421, 25, 0, 0, 6, 0, 0 }
	};

	// shop categories: { row sprite sequence (<0 ends), category text }
	public static final int[][] shopCategories = {
		{ 0, 420 }, { 1, 421 }, { 2, 422 }, { -1, 0 }
	};

	// unlock masks of which only one may be owned, 0 ends
	public static final int[] exclusiveUnlocks = { 0x60, 0 };

	// shop rows a new game starts with, -1 ends
	public static final int[] startActions = { 0, 4, 6, -1 };

	// goals a new game starts with (slot << 16 | bit), 0 ends
	public static final int[] startGoals = { 0x1, 0x10001, 0x20001, 0x30001, 0 };

	// goal names [bit][slot]; a negative entry ends a slot's column. Slot 0: learn the
	// trick PetData.itemList[bit] (its name); 1: buy the shop row whose [7] is the goal
	// (its name); 2: house training (item 22), win a game, win a race, stop chewing
	// (item 13); 3: play catch (Pet.onOverlap), buy the row whose [7] is the goal
	public static final int[][] items = {
		{ 477, 429, 458, 462 },
		{ 478, 431, 459, 463 },
		{ 479, 432, 460, 464 },
		{ 480, 430, 461, 465 },
		{ 481, -1, -1, -1 },
		{ 482, -1, -1, -1 },
		{ 483, -1, -1, -1 },
		{ 484, -1, -1, -1 },
		{ 486, -1, -1, -1 },
		{ -1, -1, -1, -1 }
	};

	// message of each completed goal [bit][slot] (185 names the pet)
	public static final int[][] goalDoneMessages = {
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 },
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 },
		{ 185, 185, 185, 185 }, { 185, 185, 185, 185 }, { 185, 185, 185, 185 }
	};

	// levels: { name text, -, money reward, goals needed (-1: last) }
	public static final int[][] levels = {
		{ 466, 0, 0, 1 },
		{ 467, 0, 10, 3 },
		{ 468, 0, 20, 6 },
		{ 469, 0, 30, 10 },
		{ 470, 0, 50, 15 },
		{ 471, 0, 100, -1 },
		{ 0, 0, 0, -1 }
	};

	// the item names of the "mastered" message, by item (PetData.itemList; 0 unused)
	public static final int[][] messages = {
		{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 477 },
		{ 0, 478 }, { 0, 479 }, { 0, 480 }, { 0, 481 }, { 0, 482 }, { 0, 483 },
		{ 0, 484 }, { 0, 485 }, { 0, 486 }, { 0, 0 }, { 0, 0 }, { 0, 0 },
		{ 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { 0, 494 }, { 0, 0 },
		{ 0, 0 }, { 0, 0 }, { 0, 0 }
	};

	// message of each event flag bit [group][bit], -1 none: 0 first visit, 5 a game, 11 a trick
	// done, 16 how to play, 20/21 hunger, 22 fun, 24 energy, 26 bladder, 27 social, 29 an accident;
	// high group: 0 no food, 4 item 13, 5 a catch, 6 item 22
	public static final int[][] flagMessages = {
		{ 570, -1, -1, -1, -1, 571, -1, -1, -1, -1, -1, 572, -1, -1, -1, -1,
		  573, -1, -1, -1, 574, 575, 576, -1, 577, -1, 578, 579, -1, 580, -1, -1 },
		{ 581, -1, -1, -1, 582, 583, 584, -1, -1, -1, -1, -1, -1, -1, -1, -1,
		  -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }
	};

	// pet mood tiers, ascending (20.12 fixed point of 100)
	public static final int[] tierThresholds = { 0, 102400, 204800, 307200 };

	// bar colours: { below this value (-1 ends), RGB }
	public static final int[][] unlockThresholds = {
		{ 102400, 0xE02020 }, { 204800, 0xE0A020 }, { 307200, 0xA0E020 }, { -1, 0x20E020 }
	};
}
