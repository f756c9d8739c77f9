/*
 * The pet-AI tables Pet and MovableActor read: the pet's actions (sprite sequences of
 * resources 7/8), the items it learns, its own commands, and the need numbers.
 * Needs and scores are 20.12 fixed point of 100 (409600 = full).
 */
public final class PetData
{
	// per action: { sequence, mirrored, can turn to a new target, sound while walking,
	// idle action after it, pose group (0 standing, 1 sitting, 2 lying) }
	public static final int[][] actionInfo = {
		{ 0, 0, 1, 0, 0, 0 },     // 0 stand
		{ 1, 0, 1, 0, 1, 1 },     // 1 sit
		{ 2, 0, 1, 0, 2, 2 },     // 2 lie
		{ 3, 0, 1, 1, 0, 0 },     // 3 walk down
		{ 4, 0, 1, 1, 0, 0 },     // 4 walk right
		{ 5, 0, 0, 0, 0, 0 },     // 5 eat, use
		{ 6, 0, 1, 1, 0, 0 },     // 6 run down
		{ 7, 0, 1, 1, 0, 0 },     // 7 run right
		{ 8, 0, 0, 0, 0, 0 },     // 8 bark
		{ 9, 0, 0, 0, 1, 1 },     // 9 wait for a game
		{ 10, 0, 0, 0, 2, 2 },    // 10 sleep
		{ 11, 0, 0, 0, 0, 0 },    // 11 stretch
		{ 12, 0, 0, 0, 1, 1 },    // 12 scratch
		{ 13, 0, 0, 0, 0, 0 },    // 13
		{ 14, 0, 0, 0, 0, 0 },    // 14 sniff
		{ 15, 0, 0, 0, 0, 0 },    // 15 jump for joy
		{ 16, 0, 0, 0, 0, 0 },    // 16
		{ 17, 0, 0, 0, 1, 1 },    // 17 shake
		{ 18, 0, 0, 0, 1, 1 },    // 18 beg for food
		{ 19, 0, 0, 0, 2, 2 },    // 19 roll about
		{ 20, 0, 0, 0, 0, 0 },    // 20
		{ 21, 0, 0, 0, 0, 0 },    // 21
		{ 22, 0, 0, 0, 1, 0 },    // 22 sit down
		{ 23, 0, 0, 0, 2, 1 },    // 23 lie down
		{ 1, 1, 1, 0, 24, 1 },    // 24 sit, facing left
		{ 2, 1, 1, 0, 25, 2 },    // 25 lie, facing left
		{ 4, 1, 1, 1, 0, 0 },     // 26 walk left
		{ 27, 0, 1, 1, 0, 0 },    // 27 walk up
		{ 7, 1, 1, 1, 0, 0 },     // 28 run left
		{ 29, 0, 1, 1, 0, 0 },    // 29 run up
		{ 22, 0, 0, 0, 0, 0 },    // 30 stand up (22 played backwards)
		{ 23, 0, 0, 0, 1, 1 },    // 31 sit up (23 played backwards)
		{ 32, 0, 0, 0, 0, 0 },    // 32-40 the tricks of items 5-12 and 14
		{ 33, 0, 0, 0, 0, 0 },
		{ 34, 0, 0, 0, 0, 0 },
		{ 35, 0, 0, 0, 0, 0 },
		{ 36, 0, 0, 0, 0, 0 },
		{ 37, 0, 0, 0, 0, 0 },
		{ 38, 0, 0, 0, 0, 0 },
		{ 39, 0, 0, 0, 0, 0 },
		{ 40, 0, 0, 0, 0, 0 }
	};

	// [new group][current group]: the action played first to change pose, -1 none
	public static final int[][] actionTransitions = {
		{ -1, 30, 31 },
		{ 22, -1, 31 },
		{ 22, 23, -1 }
	};

	// per item: { -, -, trick action (-1 none), -, kind: -1 a trick (praise teaches
	// it), 0 a habit (praise or scold teaches it, as the code decides) }
	public static final int[][] itemInfo = {
		{ 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 },
		{ 0, 0, -1, 0, -1 }, { 0, 0, 32, 0, -1 }, { 0, 0, 33, 0, -1 }, { 0, 0, 34, 0, -1 },
		{ 0, 0, 35, 0, -1 }, { 0, 0, 36, 0, -1 }, { 0, 0, 37, 0, -1 }, { 0, 0, 38, 0, -1 },
		{ 0, 0, 39, 0, -1 }, { 0, 0, -1, 0, 0 }, { 0, 0, 40, 0, -1 }, { 0, 0, -1, 0, -1 },
		{ 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 },
		{ 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, 0 }, { 0, 0, -1, 0, -1 },
		{ 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }, { 0, 0, -1, 0, -1 }
	};

	// the tricks the pet can be asked for { item, name text }, in the order it learns
	// them (goal bit = index); -1 ends
	public static final int[][] itemList = {
		{ 5, 477 }, { 6, 478 }, { 7, 479 }, { 8, 480 }, { 9, 481 },
		{ 10, 482 }, { 11, 483 }, { 12, 484 }, { 14, 486 }, { -1, -1 }
	};

	// the pet's own commands { action code, name text }, -1 ends: 0 and 2200/2300 the
	// games, 1 praise, 3 scold, 1300-1800 the six foods, 2400/2500 the chew and the
	// squeaky toy, 2700/2800 bring out the ball and the frisbee
	public static final int[][] commandList = {
		{ 0, 550 }, { 1, 551 }, { 3, 552 }, { 1300, 423 }, { 1400, 424 }, { 1500, 425 },
		{ 1600, 426 }, { 1700, 427 }, { 1800, 428 }, { 2200, 553 }, { 2300, 554 },
		{ 2400, 555 }, { 2500, 556 }, { 2700, 57 }, { 2800, 56 }, { -1, -1 }
	};

	// score change of a lesson [row][0 scold, 1 praise]
	public static final int[][] effectAmounts = { { 61440, 102400 } };

	// focus order of the pet's wishes (lower first): needs 0-3, 4, woken 5, refused 6
	public static final int[] focusPriority = { 0, 1, 2, 3, 4, 5, 6 };

	// below these the need comes first and the pet refuses tricks
	public static final int[] needThresholds = { 81920, 81920, 81920, 81920 };

	// money for two good rests in the bed, { -, money }; Pet indexes it by PetsApp.getLanguage(),
	// so every row is the same
	public static final int[][] stageRewards = {
		{ 0, 5 }, { 0, 5 }, { 0, 5 }, { 0, 5 }, { 0, 5 }, { 0, 5 }
	};

	// per food: { hunger gain, bladder change, fun gain } of one meal
	public static final int[][] foodEffects = {
		{ 122880, -40960, 0 }, { 163840, -61440, 0 }, { 204800, -61440, 20480 },
		{ 204800, -61440, 20480 }, { 81920, -81920, 0 }, { 40960, -20480, 61440 }
	};
}
