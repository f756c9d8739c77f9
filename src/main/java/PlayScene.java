/*
 * Runs the pet play area as a Scene that works in fixed point, with 4096 as one unit. loadStep is
 * called once per step to build the scene: it creates the object lists and effect pools, loads the
 * level map, and builds a projection matrix and its inverse. It then creates the fixed actors,
 * walks the map grid row by row through spawnByCode, converts the collected bounds with
 * updateCameraBounds, and adds the late items and arrow buttons. Each frame, animate moves the
 * pooled effects, lets the children animate, eases the camera toward the selection, re-sorts the
 * children and runs the collision callbacks. dispatchAction and selectByEvent take app actions and
 * events, enabling hidden items, spending stock and steering the pet, and storePet copies the
 * pet's state back to the app on close.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayScene extends Scene {

	// ==========================
	// == 场景信息
	// ==========================

	public LevelMap level;

	/**
	 * Camera limits set by map codes 1 (top-left, indices 0 and 1) and 2 (bottom-right, indices 2
	 * and 3), each pushed out by half a cell (0x8000). They stay in map space. updateCollisions
	 * passes them to canMove and onBlocked, and their middle X and edges seed scrollRect.
	 */
	public int cameraLimits[];

	/**
	 * View rectangle set by map codes 101 and 102 and converted to world space in place by
	 * updateCameraBounds. shakeTarget clamps to it and containsInView tests against it.
	 */
	public int viewBounds[];

	/**
	 * Map rectangle set by codes 201 and 202 and converted like viewBounds. overlapsMapBounds
	 * tests against it, and updateCameraBounds puts the home entity at its centre.
	 */
	public int mapBounds[];

	/** 基点X */
	public int focusX;

	/** 基点Y */
	public int focusY;

	/** 地图行数 */
	public int mapRows;

	/**
	 * Grid size copied from the level at load step 10; mapColumns bounds the cell loop in each row
	 * step.
	 */
	public int mapColumns;

	/**
	 * Index of the next grid row to spawn during load steps 30 to 89; it starts at 0 and is only
	 * ever incremented.
	 */
	public int spawnRow;

	/** 变形矩阵 */
	public int projectionMatrix[][];

	/** 逆变矩阵 */
	public int inverseMatrix[][];

	/** 变形点 */
	public int scratchPoint[];

	/**
	 * World-space edges from updateCameraBounds: [0] and [3] come from the bottom middle of
	 * cameraLimits, [2] and [1] from the top middle. updateCollisions passes it to isBlocked and
	 * onMove.
	 */
	public int scrollRect[];

	// ==========================
	// == 精灵
	// ==========================

	public int currentFood = -1;

	/**
	 * Actors that can be cycled through and selected, the pet among them; the removal paths drop
	 * entries from colliders at the same time.
	 */
	public ObjectList selectables;

	/**
	 * Actors that updateCollisions tests each frame against the scene edges and against each
	 * other.
	 */
	public ObjectList colliders;

	/**
	 * MovableActors owned by the scene. getEntity searches this list by kind, so the actor of a
	 * kind added last wins.
	 */
	public ObjectList items;

	/**
	 * Disabled effect sprites waiting for reuse; together with activePool they never hold more
	 * than 20 sprites.
	 */
	public ObjectList idlePool;

	/**
	 * Effect sprites that are currently rising; each sprite's tag holds the time it has left.
	 */
	public ObjectList activePool;

	/**
	 * The pet, created at load step 20. Most methods use it without a null check, so it must exist
	 * before any frame or action runs.
	 */
	public Pet player;

	/**
	 * When true, the next updateCamera jumps straight to its target instead of easing toward it,
	 * and clears the flag.
	 */
	public boolean firstFrame;

	/**
	 * Set to true whenever one of the select methods sets the selection; this code never clears
	 * it.
	 */
	public boolean selectionChanged;

	/**
	 * Current selection. The camera follows it and action 1200 sends the pet to it. It can become
	 * null when a selection search hits an empty slot.
	 */
	public Actor selected;

	/**
	 * Arrow sprites (sequences 0 and 1 of resource 0x35). They are shown around the pet for
	 * activity 3 and hidden again when its result is applied.
	 */
	public AnimatedSprite leftBtn;

	/**
	 * Food sprite drawn on the kind-5 entity after a feeding action. Map code 26 creates it, and
	 * most other events hide it.
	 */
	public AnimatedSprite bowlFood;

	public AnimatedSprite rightBtn;

	/**
	 * Builds projectionMatrix as rotat × scale. scale keeps x, z and w at 4096 and squeezes y to
	 * 1024; rotat turns by 2896/4096 on each axis, a 45-degree turn. The method then inverts the
	 * result with cofactors so transformXY can map back. It must run after the constructor makes
	 * the arrays and before any spawnByCode call, which relies on inverseMatrix.
	 */
	private void initMatrices() {

		// 缩放
		final int scale[][] = { { 4096, 0, 0, 0 }, { 0, 1024, 0, 0 }, { 0, 0, 4096, 0 }, { 0, 0, 0, 4096 } };

		// 旋转
		final int rotat[][] = { { 2896, -2896, 0, 0 }, { 2896, 2896, 0, 0 }, { 0, 0, 4096, 0 }, { 0, 0, 0, 4096 } };

		// 变形矩阵
		for (int i = 0; i < 4; i++) {

			for (int j = 0; j < 4; j++) {

				// Each entry is cleared and then summed as row i of rotat times column j of scale.
				// With fixedMul treating 4096 as 1.0, the top-left block comes out as 2896, -724
				// over 2896, 724.
				this.projectionMatrix[i][j] = 0;

				for (int k = 0; k < 4; k++) {

					this.projectionMatrix[i][j] += GameApp.fixedMul(scale[k][j], rotat[i][k]);
				}
			}
		}

		// 逆变矩阵
		int key1[];
		int key2[];
		int key3[];

		// key2 is the projection flattened row-major, key1 holds twelve products taken from pairs
		// of its rows, and key3 collects the sixteen cofactor sums built from them.
		key1 = new int[12];
		key2 = new int[16];
		key3 = new int[16];

		for (int i = 0; i < 4; i++) {

			for (int j = 0; j < 4; j++) {

				key2[i * 4 + j] = this.projectionMatrix[i][j];
			}
		}

		// First batch: products from the bottom two rows (key2[8..15]), which build the cofactors
		// key3[0..7] for the top two rows.
		key1[0] = GameApp.fixedMul(key2[10], key2[15]);
		key1[1] = GameApp.fixedMul(key2[11], key2[14]);
		key1[2] = GameApp.fixedMul(key2[9], key2[15]);
		key1[3] = GameApp.fixedMul(key2[11], key2[13]);
		key1[4] = GameApp.fixedMul(key2[9], key2[14]);
		key1[5] = GameApp.fixedMul(key2[10], key2[13]);
		key1[6] = GameApp.fixedMul(key2[8], key2[15]);
		key1[7] = GameApp.fixedMul(key2[11], key2[12]);
		key1[8] = GameApp.fixedMul(key2[8], key2[14]);
		key1[9] = GameApp.fixedMul(key2[10], key2[12]);
		key1[10] = GameApp.fixedMul(key2[8], key2[13]);
		key1[11] = GameApp.fixedMul(key2[9], key2[12]);

		key3[0] = GameApp.fixedMul(key1[0], key2[5]) + GameApp.fixedMul(key1[3], key2[6]) + GameApp
				.fixedMul(key1[4], key2[7]);
		key3[0] -= GameApp.fixedMul(key1[1], key2[5]) + GameApp.fixedMul(key1[2], key2[6]) + GameApp
				.fixedMul(key1[5], key2[7]);
		key3[1] = GameApp.fixedMul(key1[1], key2[4]) + GameApp.fixedMul(key1[6], key2[6]) + GameApp
				.fixedMul(key1[9], key2[7]);
		key3[1] -= GameApp.fixedMul(key1[0], key2[4]) + GameApp.fixedMul(key1[7], key2[6]) + GameApp
				.fixedMul(key1[8], key2[7]);
		key3[2] = GameApp.fixedMul(key1[2], key2[4]) + GameApp.fixedMul(key1[7], key2[5]) + GameApp
				.fixedMul(key1[10], key2[7]);
		key3[2] -= GameApp.fixedMul(key1[3], key2[4]) + GameApp.fixedMul(key1[6], key2[5]) + GameApp
				.fixedMul(key1[11], key2[7]);
		key3[3] = GameApp.fixedMul(key1[5], key2[4]) + GameApp.fixedMul(key1[8], key2[5]) + GameApp
				.fixedMul(key1[11], key2[6]);
		key3[3] -= GameApp.fixedMul(key1[4], key2[4]) + GameApp.fixedMul(key1[9], key2[5]) + GameApp
				.fixedMul(key1[10], key2[6]);
		key3[4] = GameApp.fixedMul(key1[1], key2[1]) + GameApp.fixedMul(key1[2], key2[2]) + GameApp
				.fixedMul(key1[5], key2[3]);
		key3[4] -= GameApp.fixedMul(key1[0], key2[1]) + GameApp.fixedMul(key1[3], key2[2]) + GameApp
				.fixedMul(key1[4], key2[3]);
		key3[5] = GameApp.fixedMul(key1[0], key2[0]) + GameApp.fixedMul(key1[7], key2[2]) + GameApp
				.fixedMul(key1[8], key2[3]);
		key3[5] -= GameApp.fixedMul(key1[1], key2[0]) + GameApp.fixedMul(key1[6], key2[2]) + GameApp
				.fixedMul(key1[9], key2[3]);
		key3[6] = GameApp.fixedMul(key1[3], key2[0]) + GameApp.fixedMul(key1[6], key2[1]) + GameApp
				.fixedMul(key1[11], key2[3]);
		key3[6] -= GameApp.fixedMul(key1[2], key2[0]) + GameApp.fixedMul(key1[7], key2[1]) + GameApp
				.fixedMul(key1[10], key2[3]);
		key3[7] = GameApp.fixedMul(key1[4], key2[0]) + GameApp.fixedMul(key1[9], key2[1]) + GameApp
				.fixedMul(key1[10], key2[2]);
		key3[7] -= GameApp.fixedMul(key1[5], key2[0]) + GameApp.fixedMul(key1[8], key2[1]) + GameApp
				.fixedMul(key1[11], key2[2]);

		// Second batch: key1 is reused for products from the top two rows (key2[0..7]), which give
		// the cofactors key3[8..15] for the bottom two rows.
		key1[0] = GameApp.fixedMul(key2[2], key2[7]);
		key1[1] = GameApp.fixedMul(key2[3], key2[6]);
		key1[2] = GameApp.fixedMul(key2[1], key2[7]);
		key1[3] = GameApp.fixedMul(key2[3], key2[5]);
		key1[4] = GameApp.fixedMul(key2[1], key2[6]);
		key1[5] = GameApp.fixedMul(key2[2], key2[5]);
		key1[6] = GameApp.fixedMul(key2[0], key2[7]);
		key1[7] = GameApp.fixedMul(key2[3], key2[4]);
		key1[8] = GameApp.fixedMul(key2[0], key2[6]);
		key1[9] = GameApp.fixedMul(key2[2], key2[4]);
		key1[10] = GameApp.fixedMul(key2[0], key2[5]);
		key1[11] = GameApp.fixedMul(key2[1], key2[4]);

		key3[8] = GameApp.fixedMul(key1[0], key2[13]) + GameApp.fixedMul(key1[3], key2[14]) + GameApp
				.fixedMul(key1[4], key2[15]);
		key3[8] -= GameApp.fixedMul(key1[1], key2[13]) + GameApp.fixedMul(key1[2], key2[14]) + GameApp
				.fixedMul(key1[5], key2[15]);
		key3[9] = GameApp.fixedMul(key1[1], key2[12]) + GameApp.fixedMul(key1[6], key2[14]) + GameApp
				.fixedMul(key1[9], key2[15]);
		key3[9] -= GameApp.fixedMul(key1[0], key2[12]) + GameApp.fixedMul(key1[7], key2[14]) + GameApp
				.fixedMul(key1[8], key2[15]);
		key3[10] = GameApp.fixedMul(key1[2], key2[12]) + GameApp.fixedMul(key1[7], key2[13]) + GameApp
				.fixedMul(key1[10], key2[15]);
		key3[10] -= GameApp.fixedMul(key1[3], key2[12]) + GameApp.fixedMul(key1[6], key2[13]) + GameApp
				.fixedMul(key1[11], key2[15]);
		key3[11] = GameApp.fixedMul(key1[5], key2[12]) + GameApp.fixedMul(key1[8], key2[13]) + GameApp
				.fixedMul(key1[11], key2[14]);
		key3[11] -= GameApp.fixedMul(key1[4], key2[12]) + GameApp.fixedMul(key1[9], key2[13]) + GameApp
				.fixedMul(key1[10], key2[14]);
		key3[12] = GameApp.fixedMul(key1[2], key2[10]) + GameApp.fixedMul(key1[5], key2[11]) + GameApp
				.fixedMul(key1[1], key2[9]);
		key3[12] -= GameApp.fixedMul(key1[4], key2[11]) + GameApp.fixedMul(key1[0], key2[9]) + GameApp
				.fixedMul(key1[3], key2[10]);
		key3[13] = GameApp.fixedMul(key1[8], key2[11]) + GameApp.fixedMul(key1[0], key2[8]) + GameApp
				.fixedMul(key1[7], key2[10]);
		key3[13] -= GameApp.fixedMul(key1[6], key2[10]) + GameApp.fixedMul(key1[9], key2[11]) + GameApp
				.fixedMul(key1[1], key2[8]);
		key3[14] = GameApp.fixedMul(key1[6], key2[9]) + GameApp.fixedMul(key1[11], key2[11]) + GameApp
				.fixedMul(key1[3], key2[8]);
		key3[14] -= GameApp.fixedMul(key1[10], key2[11]) + GameApp.fixedMul(key1[2], key2[8]) + GameApp
				.fixedMul(key1[7], key2[9]);
		key3[15] = GameApp.fixedMul(key1[10], key2[10]) + GameApp.fixedMul(key1[4], key2[8]) + GameApp
				.fixedMul(key1[9], key2[9]);
		key3[15] -= GameApp.fixedMul(key1[8], key2[9]) + GameApp.fixedMul(key1[11], key2[10]) + GameApp
				.fixedMul(key1[5], key2[8]);

		// 行列式
		int det = GameApp.fixedMul(key2[0], key3[0]);
		// Determinant by expansion along the first row: each element times its cofactor.
		det += GameApp.fixedMul(key2[1], key3[1]);
		det += GameApp.fixedMul(key2[2], key3[2]);
		det += GameApp.fixedMul(key2[3], key3[3]);

		// 计算逆矩阵
		if (det != 0) {

			// Reached only with a non-zero determinant; otherwise inverseMatrix keeps its earlier
			// contents, all zeros after the constructor. The reciprocal computed here scales every
			// cofactor below.
			det = GameApp.fixedDiv(4096, det);

			for (int i = 0; i < 16; i++) {

				key3[i] = GameApp.fixedMul(key3[i], det);
			}

			for (int i = 0; i < 4; i++) {

				for (int j = 0; j < 4; j++) {

					// Entries are read as i + j * 4, so key3 is transposed as it is copied into
					// inverseMatrix.
					this.inverseMatrix[i][j] = key3[i + j * 4];
				}
			}
		}
	}

	/**
	 * 
	 * deforms a point with the matrix, only first two rows is needed.
	 */
	public final int[] transformPoint(int orgX, int orgY) {

		// Only the x and y rows and columns are used. Products are widened to long before the
		// shift by 12 so the intermediate value cannot overflow int. With the projection above,
		// (4096, 0) gives (2896, -724). The result lives in the shared scratchPoint, so the next
		// transform call overwrites it.
		scratchPoint[0] = (int) (((long) projectionMatrix[0][0] * (long) orgX + (long) projectionMatrix[1][0]
				* (long) orgY) >> 12);
		scratchPoint[1] = (int) (((long) projectionMatrix[0][1] * (long) orgX + (long) projectionMatrix[1][1]
				* (long) orgY) >> 12);
		return scratchPoint;
	}

	/**
	 * 
	 * deforms a point with inverse matrix, only first two rows is needed.
	 */
	public final int[] transformXY(int orgX, int orgY) {

		// Same form as transformPoint but with inverseMatrix, mapping projected map coordinates
		// back to world coordinates. It writes into and returns the same scratchPoint, so callers
		// must read both values before transforming again.
		scratchPoint[0] = (int) (((long) inverseMatrix[0][0] * (long) orgX + (long) inverseMatrix[1][0]
				* (long) orgY) >> 12);
		scratchPoint[1] = (int) (((long) inverseMatrix[0][1] * (long) orgX + (long) inverseMatrix[1][1]
				* (long) orgY) >> 12);
		return scratchPoint;
	}

	/**
	 * 设置地图是否有效
	 */
	public final void setLevelActive(boolean active) {

		// Does nothing until load step 10 has created the level.
		if (level != null) {
			level.enabled = active;
		}
	}

	/**
	 * 重置相机
	 */
	public final void resetCamera() {

		// Setting firstFrame makes this updateCamera call snap onto the selection instead of
		// stepping toward it.
		firstFrame = true;

		updateCamera();
	}

	/**
	 * 将目标随机移动到附近位置，并限制在视野范围内
	 */
	public final void shakeTarget(Actor sprite) {

		final int value1 = GameApp.nextRandom();

		// The magnitude is 100 whole units plus value1 % 25 more. Java keeps the sign of the
		// dividend, so a negative random value makes the extra part negative. Example: value1 =
		// 4099 gives 4099 % 25 = 24, so shakeX = 124 << 12.
		int shakeX = 100 * 4096 + (value1 % 25 << 12);

		// Bit 12 of the random value picks the X sign; for 4099 that bit is set, so shakeX becomes
		// -124 units.
		final int value2 = value1 >> 12;

		if ((value2 & 1) != 0) {
			shakeX = -shakeX;
		}

		// Y reuses the value shifted right by 13, so its extra part comes from higher bits and its
		// sign from bit 25 of the original. For 4099, value3 is 0, which gives shakeY = +100
		// units.
		final int value3 = value2 >> 1;

		int shakeY = 100 * 4096 + (value3 % 25 << 12);

		if ((value3 >> 12 & 1) != 0) {
			shakeY = -shakeY;
		}

		int targetX = shakeX + sprite.targetX;
		int targetY = shakeY + sprite.targetY;

		// Clamping uses the world-space viewBounds, so it only makes sense after
		// updateCameraBounds has converted them.
		if (targetX < viewBounds[0]) {
			targetX = viewBounds[0];
		}

		if (targetX > viewBounds[2]) {
			targetX = viewBounds[2];
		}

		if (targetY > viewBounds[3]) {
			targetY = viewBounds[3];
		}

		if (targetY < viewBounds[1]) {
			targetY = viewBounds[1];
		}

		// Depth is kept; only the ground position changes.
		sprite.moveTo(targetX, targetY, sprite.targetZ);
	}

	/**
	 * 是否在地图区域
	 */
	public final boolean overlapsMapBounds(Actor sprite) {

		if (sprite == null) {
			return false;
		}

		// Strict overlap between the sprite's box (left, top, right2, bottom2) and mapBounds;
		// edges that only touch do not count.
		if (this.mapBounds[0] < sprite.right2
				&& this.mapBounds[2] > sprite.left
				&& this.mapBounds[1] < sprite.bottom2
				&& this.mapBounds[3] > sprite.top) {
			return true;
		}

		return false;
	}

	/**
	 * 是否在可视区域
	 */
	public final boolean containsInView(Actor sprite) {

		if (sprite == null) {
			return false;
		}

		// Tests only the sprite's target position, not its box, and a point on an edge counts as
		// outside.
		if (this.viewBounds[0] < sprite.targetX
				&& this.viewBounds[2] > sprite.targetX
				&& this.viewBounds[1] < sprite.targetY
				&& this.viewBounds[3] > sprite.targetY) {
			return true;
		}

		return false;
	}

	/**
	 * 增加一个效果
	 */
	private final void spawnEffect() {

		// New sprites use resource 60 and start disabled in the idle pool, so they only appear
		// once spawnFromPool takes them.
		final AnimatedSprite effect = new AnimatedSprite();
		final Widget sprite = effect;

		effect.loadResource(60);

		addChild(sprite);

		sprite.enabled = false;

		idlePool.add(sprite);
	}

	/**
	 * 效果更新
	 */
	private void advanceEffects(int delta) {

		if (idlePool == null || activePool == null) {
			return;
		}

		final int numIdled = idlePool.size;
		final int numActived = activePool.size;

		// The pool grows by at most one sprite per frame while fewer than 16 exist in total;
		// spawnFromPool can take it up to 20.
		if (numIdled + numActived < 16 && numIdled + numActived < 20) {
			spawnEffect();
		}

		if (numActived <= 0) {
			return;
		}

		// The rise per frame is 60 times delta (61440 >> 10); for delta 50 that is 3000, less than
		// one whole unit.
		final int deltaY = 61440 * delta >> 10;

		// Walking backwards means removeAt never shifts a sprite that has not been visited yet.
		for (int i = numActived; --i >= 0;) {

			Widget sprite = null;

			sprite = (AnimatedSprite) activePool.elements[i];

			if (sprite == null) {
				activePool.removeAt(i);
				continue;
			}

			// tag counts down the lifetime of 3000 set by spawnFromPool. While time remains, the
			// sprite moves up and its layer rises by the same amount; once it runs out, the sprite
			// is disabled and returned to idlePool.
			final int remaining = sprite.tag - delta;

			if (remaining > 0) {
				sprite.tag = remaining;
				sprite.setPosition(sprite.posX, sprite.posY - deltaY);
				sprite.setLayer(sprite.layer + deltaY);
			} else {
				activePool.removeAt(i);
				sprite.enabled = false;
				idlePool.add(sprite);
			}
		}
	}

	/**
	 * 激活
	 */
	public final void spawnFromPool(int spawnX, int spawnY) {

		if (idlePool == null || activePool == null) {
			return;
		}

		final int numIdled = idlePool.size;
		final int numActived = activePool.size;

		// When the idle list is empty, one new sprite is added as long as the total stays below
		// 20; at the cap with nothing idle, the call does nothing.
		if (numIdled < 1 && numIdled + numActived < 20) {
			spawnEffect();
		}

		int index = idlePool.size;

		if (index > 0) {

			index--;

			// Takes the last idle sprite, so removing it needs no shifting.
			final Widget sprite = (AnimatedSprite) idlePool.elements[index];

			idlePool.removeAt(index);

			sprite.tag = 3000;

			sprite.setPosition(spawnX, spawnY);
			// The layer starts at 8192000 (2000 whole units) and falls as spawnY grows, so a
			// smaller spawnY gives a higher layer.
			sprite.setLayer(8192000 - spawnY);

			sprite.enabled = true;

			activePool.add(sprite);
		}
	}

	/**
	 * 应用结果
	 */
	public final void applyActivityResult(int result) {

		// Applies the result of the activity held in player.activity.
		final PetsApp app = (PetsApp) GameApp.instance;

		int gain = 0;
		int need = -1;
		int goal = -1;

		// Each activity sets a base gain, the need index it feeds and the goal a perfect result
		// completes. Activity 1 gives 75.0 to need 2; activity 2 gives 20.0 to need 4 with goal
		// 0x20002; activity 3 gives 80.0 to need 4 with goal 0x20004. Any other activity leaves
		// need and goal at -1.
		switch (player.activity) {
		case 1: {
			gain = 0x4B000;
			need = 2;
			break;
		}
		case 2: {
			gain = 0x14000;
			need = 4;
			goal = 0x20002;
			break;
		}
		case 3: {
			gain = 0x50000;
			need = 4;
			goal = 0x20004;

			// Activity 3 always hides its arrow buttons here, whatever the result.
			if (leftBtn != null) {
				leftBtn.enabled = false;
			}

			if (rightBtn != null) {
				rightBtn.enabled = false;
			}
			break;
		}
		}

		// A result of zero or less skips needs, targets and goals, and only resets the pet below.
		if (result > 0) {

			if (need > -1) {

				// result * 0x400 is result quarters of 1.0, so result 4 keeps the full gain, and
				// activity 2 with result 2 gives 20.0 * 0.5 = 10.0.
				gain = GameApp.fixedMul(gain, result * 0x400);

				player.addToNeed(need, gain);
			}

			// Results up to 2 pass 2 to setTarget, and higher ones pass 3. The exception is need 4
			// with a scaled gain of 20.0 or less, which passes 2 again. Activity 2 with result 4
			// gives exactly 0x14000 and so calls setTarget(4, 2), while activity 3 with result 3
			// gives 60.0 and calls setTarget(4, 3).
			if (result <= 2) {
				player.setTarget(need, 2);
			} else if (need != 4 || gain > 0x14000) {
				player.setTarget(need, 3);
			} else {
				player.setTarget(4, 2);
			}

			// Only a result of exactly 4 completes a goal, and only activities 2 and 3 have one.
			if (result == 4 && goal > -1) {
				app.completeGoal(goal);
			}
		}

		// The pet always leaves the activity: activity is cleared, state 9 is forced unless
		// already set, and its target is cancelled.
		player.activity = 0;

		final int STATE_STAND = 9;

		if (player.currentState != STATE_STAND) {
			player.setState(9);
		}

		player.cancelTarget();
	}

	/**
	 * 投掷物品
	 */
	public static void throwItem(MovableActor item, int r_x, int r_y, int dist, int force) {

		int speedX = 0;
		int speedY = 0;

		// Items other than balls keep this angle and get a counter-spin from their offset; balls
		// switch to -5018.
		int speedAngle = -40140;

		if (item == null) {
			return;
		}

		final int KIND_BALL = 0;

		// Kind 0 is thrown at a quarter of the distance with force scaled by 8.0; other kinds use
		// the full distance and 10.0. Either way the force is taken as its absolute value.
		if (item.kind == KIND_BALL) {

			dist = dist >> 2;

			item.setVelocityScaled(r_x, r_y, dist, GameApp.abs(GameApp.fixedMul(0x8000, force)));

			speedAngle = -5018;

		} else {

			item.setVelocityScaled(r_x, r_y, dist, GameApp.abs(GameApp.fixedMul(0xa000, force)));

			// offsetVec is read after setVelocityScaled. Each axis gets half a unit (2048) against
			// the sign of its component, or 0 when the component is 0.
			if (item.offsetVec[0] < 0) {
				speedX = 2048;
			} else if (item.offsetVec[0] > 0) {
				speedX = -2048;
			}

			if (item.offsetVec[1] < 0) {
				speedY = 2048;
			} else if (item.offsetVec[1] > 0) {
				speedY = -2048;
			}
		}

		item.onSize(1);
		item.setSpeed(speedX, speedY, speedAngle);
	}

	/**
	 * 清除选择
	 */
	private void clearSelection() {

		// Precondition: selected is non-null. If the selection is the kind-3 entity, it first gets
		// onSize(0) and target z 0; then its vectors are reset.
		if (selected == getEntity(3)) {

			selected.onSize(0);
			selected.setTargetZ(0);
		}

		selected.resetVectors();
	}

	private final void markSelectionChanged() {

		if (!selectionChanged) {
			selectionChanged = true;
		}
	}

	/**
	 * 增加到碰撞检测列表
	 */
	private void addToColliders(Actor sprite) {

		// colliders is not null-checked, so this needs load step 0 to have run; indexOf keeps each
		// actor listed only once.
		if (sprite != null && colliders.indexOf(sprite) == -1) {
			colliders.add(sprite);
		}
	}

	/**
	 * 增加到可选列表
	 */
	private void addToSelectables(Actor sprite) {

		// Nulls and duplicates are ignored, so activating an item again cannot list it twice.
		if (selectables != null && sprite != null) {
			if (selectables.indexOf(sprite) < 0) {
				selectables.add(sprite);
			}
		}
	}

	/**
	 * 增加到物品列表
	 */
	private void addToItems(MovableActor item) {

		if (items != null && item != null) {
			if (items.indexOf(item) < 0) {
				items.add(item);
			}
		}
	}

	/**
	 * 移除已隐藏的精灵
	 */
	public final void removeHiddenObjects() {

		Actor sprite = null;

		if (selectables != null && colliders != null) {

			// Only sprites that are both enabled and flagged hidden are removed; disabled ones
			// stay in the list.
			for (int i = 0; i < selectables.size; i++) {

				sprite = (Actor) selectables.elements[i];

				if (sprite != null && sprite.enabled) {

					if (sprite.hidden) {

						if (player != null) {

							// If the removed item is the pet's target, the pet drops it with
							// changeTarget(1, 0, null); if it is the carried item, that item is
							// disabled and the carry is cancelled.
							if (sprite == player.targetItem) {
								player.changeTarget(1, 0, null);
							}

							if (sprite == player.carriedItem) {
								player.carriedItem.enabled = false;
								player.cancelTarget();
							}
						}

						sprite.enabled = false;
						selectables.removeAt(i);
						colliders.remove(sprite);

						// removeAt shifts later entries down, so the index steps back to visit the
						// entry that moved into slot i.
						i--;
					}
				}
			}

			if (bowlFood != null) {
				bowlFood.enabled = false;
			}

			// Clearing selected makes selectNext search from index 0 and pick the first eligible
			// entry.
			selected = null;

			selectNext();
		}

		// This runs even when the lists are missing, so player must exist.
		player.setState(9);
	}

	/**
	 * 移除当前选中的精灵
	 */
	private void deselectIfSelected() {

		Widget sprite = null;

		if (selectables != null && colliders != null) {

			for (int i = 0; i < selectables.size; i++) {

				sprite = (Actor) selectables.elements[i];

				if (sprite != null && sprite.enabled) {

					// Only the selected sprite is disabled and dropped from both lists; selection
					// then restarts from the front.
					if (sprite == selected) {

						sprite.enabled = false;
						selectables.removeAt(i);
						colliders.remove(sprite);

						i--;
					}
				}
			}

			selected = null;

			selectNext();
		}
	}

	/**
	 * 选择上一个
	 */
	public boolean selectPrevious() {

		// Steps backward with wraparound from the current selection, or from the last entry when
		// nothing is selected or the selection is not listed. Entries that are disabled, have no
		// commands or are the carried item are skipped. The loop ends only at an eligible entry or
		// a null slot; a null slot leaves selected null, and the method still returns true.
		if (selectables != null && selectables.size > 0) {

			Actor sprite = null;

			int index = -1;

			if (selected != null) {
				index = selectables.indexOf(selected);
			}

			do {

				if (--index < 0) {
					index = selectables.size - 1;
				}

				sprite = (Actor) selectables.elements[index];

				if (sprite == null) {
					break;
				}

				if (!sprite.enabled) {
					continue;
				}

				if (sprite.commandCount <= 0) {
					continue;
				}

				if (sprite == player.carriedItem) {
					continue;
				}

				break;

			} while (true);

			selected = sprite;

			markSelectionChanged();

			sprite = null;

			return true;
		}

		return false;
	}

	/**
	 * 选择下一个
	 */
	public boolean selectNext() {

		// Mirror of selectPrevious, stepping forward. Example: with entries A, B, C, B selected
		// and C disabled, the index moves to 2, skips C, wraps to 0 and selects A.
		if (selectables != null && selectables.size > 0) {

			Actor sprite = null;

			int index = -1;

			if (selected != null) {
				index = selectables.indexOf(selected);
			}

			do {

				if (++index >= selectables.size) {
					index = 0;
				}

				sprite = (Actor) selectables.elements[index];

				if (sprite == null) {
					break;
				}

				if (!sprite.enabled) {
					continue;
				}

				if (sprite.commandCount <= 0) {
					continue;
				}

				if (sprite == player.carriedItem) {
					continue;
				}

				break;

			} while (true);

			selected = sprite;

			markSelectionChanged();

			sprite = null;
			return true;
		}

		return false;
	}

	/**
	 * Selects the sprite if valid.
	 */
	public final boolean selectIfValid(Actor sprite) {

		if (sprite != null) {

			// The sprite must already be in selectables, be enabled, have at least one command and
			// not be carried; in any other case the selection stays unchanged.
			int index = selectables.indexOf(sprite);

			if (index > -1 && sprite.enabled) {

				if (sprite.commandCount <= 0) {
					return false;
				}

				if (sprite == player.carriedItem) {
					return false;
				}

				selected = sprite;

				markSelectionChanged();

				return true;
			}

		}

		return false;
	}

	/**
	 * 点击
	 */
	public final void onTap(Actor sprite, int x, int y, int velocity) {

		// Throws the tapped actor from home; without the home entity (kind 2) the method does
		// nothing.
		Actor home = null;
		final MovableActor thrown = (MovableActor) sprite;

		if ((home = getEntity(2)) != null) {

			// Tapping the carried item sends message 0x193 to the pet instead of selecting it.
			if (player.carriedItem == thrown) {
				player.handleMessage(null, 0x193);
			} else {
				selectIfValid(sprite);
			}

			// The actor starts 32 units (0x20000) above home before the throw.
			thrown.moveTo(home.targetX, home.targetY, home.targetZ + 0x20000);

			int r_x = 0;
			int r_y = 0;

			int dist = 0;

			r_x = x - home.targetX;
			r_y = y - home.targetY;

			// Distance from home to the tap point: the squared length in fixed point, then its
			// square root; a zero length skips the sqrt.
			dist = GameApp.fixedMul(r_x, r_x) + GameApp.fixedMul(r_y, r_y);

			if (dist != 0) {
				dist = GameApp.sqrt(dist);
			}

			// The throw uses seven eighths of the tap velocity, so 800 becomes 700.
			throwItem(thrown, r_x, r_y, dist, velocity - (velocity >> 3));
			player.shortenStateTimer();
		}
	}

	/**
	 * 按类型查找
	 */
	public final MovableActor getEntity(int type) {

		MovableActor item = null;

		if (items != null) {

			// Scans from the end, so of several actors with the same kind the one added last is
			// returned. Returns null if items is missing or nothing matches.
			int i = items.size;

			while (--i >= 0) {
				if ((item = (MovableActor) items.elements[i]) != null && item.kind == type) {

					return item;
				}
			}

		}

		return null;
	}

	/**
	 * 迭代相机
	 */
	private void updateCamera() {

		// Does nothing when nothing is selected.
		if (selected != null) {

			final PetsApp app = (PetsApp) GameApp.instance;

			final int STEP_SPEED = 0x9000;

			int newX = selected.posX;
			int newY = selected.posY;

			// When the pet is inside the map area, the camera aims a quarter of its height higher
			// (height << 10 in 4096-per-unit terms).
			if (selected == player && overlapsMapBounds(player)) {
				newY -= selected.getHeight() << 10;
			}

			// Subtracting half the screen size in fixed point centres the target.
			final int transX = newX - (app.screenWidth << 12 >> 1);
			final int transY = newY - (app.screenHeight << 12 >> 1);

			newX = transX;
			newY = transY;

			if (firstFrame) {
				firstFrame = false;
			} else {

				// After the first frame, each axis moves at most 0x9000 (9 units) per call toward
				// the target. Example: with camera X at 0 and the target at 0x20000, X becomes
				// 0x9000 this frame and reaches the target on the fourth frame.
				final int diffX = GameApp.abs(newX - posX);
				final int diffY = GameApp.abs(newY - posY);

				if (diffX > STEP_SPEED) {
					newX = posX + ((newX - posX > 0) ? STEP_SPEED : -STEP_SPEED);
				}

				if (diffY > STEP_SPEED) {
					newY = posY + ((newY - posY > 0) ? STEP_SPEED : -STEP_SPEED);
				}
			}

			setPosition(newX, newY);
		}

	}

	/**
	 * 检查碰撞
	 */
	private void updateCollisions() {

		Actor sprite = null;
		Actor sprite2 = null;

		// The count is read once, so colliders added by the callbacks wait until the next frame.
		final int count = colliders.size;

		for (int i = 0; i < count; i++) {

			sprite = (Actor) colliders.elements[i];

			if (sprite != null) {

				// First pass: each collider is checked against scrollRect (isBlocked, then onMove)
				// and against cameraLimits (canMove, then onBlocked).
				if (sprite.isBlocked(this.scrollRect)) {
					sprite.onMove(this.scrollRect);
				}

				if (sprite.canMove(this.cameraLimits)) {
					sprite.onBlocked(this.cameraLimits);
				}
			}
		}

		for (int i = 0; i < count; i++) {
			if ((sprite = (Actor) colliders.elements[i]) != null) {
				// Each unordered pair is visited once. If the first actor's mark matches the
				// second's flag, the second actor tests and reacts. The reverse direction is tried
				// only when that fails, so a pair that matches both ways is handled from one side.
				for (int j = i + 1; j < count; j++) {

					sprite2 = (Actor) colliders.elements[j];

					if ((sprite.mark & sprite2.flag) != 0) {

						if (sprite2.overlaps(sprite)) {
							sprite2.onOverlap(sprite);
						}

					} else if ((sprite.flag & sprite2.mark) != 0) {

						if (sprite.overlaps(sprite2)) {
							sprite.onOverlap(sprite2);
						}
					}
				}
			}
		}

		sprite = null;
		sprite2 = null;
	}

	/**
	 * 找到优先级最高的目标
	 */
	public final Actor findMostWantedItem() {

		Actor sprite = null;
		Actor nearest = null;

		int priority = 0;
		int targetPriority = 0;

		if (selectables != null && selectables.size > 0) {

			// Every selectable except the pet is cast to MovableActor and scored against the pet.
			// The highest strictly positive score wins and ties keep the earlier entry, so null
			// means nothing scored above zero.
			for (int i = 0; i < selectables.size; i++) {

				sprite = (Actor) selectables.elements[i];

				if (sprite == player) {
					continue;
				}

				priority = ((MovableActor) sprite).computePriority(player);

				if (priority > targetPriority) {
					if (priority > 0) {

						targetPriority = priority;
						nearest = sprite;
					}
				}
			}
		}

		sprite = null;

		return nearest;
	}

	/**
	 * 随机生成物品
	 */
	public final void trySpawnRandom() {

		final PetsApp app = (PetsApp) GameApp.instance;

		int type = GameApp.nextRandom() & 0x7FFFFFFF;

		final Actor kind3Item = getEntity(3);
		final Actor ball = getEntity(0);

		// No random item appears while the kind-3 entity or the ball is present and enabled.
		if ((kind3Item != null && kind3Item.enabled) || (ball != null && ball.enabled)) {
			return;
		}

		MovableActor item = null;
		AnimatedSprite target = null;

		// Masking with 0x7FFFFFFF makes the value non-negative. Something spawns only when the low
		// two bits are 01, which is one value in four.
		if ((type & 3) == 1) {

			int t = 0;
			t = type >> 2;

			// An active goal forces its item type, checked in the order 0x30002, 0x30004, 196616.
			// Otherwise the bits above the low two pick a type from 0 to 3, and types 0, 2 and 3
			// fall back to type 1 while their goal is not owned. For example, t % 4 = 2 without
			// 0x30004 owned gives type 1.
			if (app.isGoalActive(0x30002)) {

				type = 0;

			} else if (app.isGoalActive(0x30004)) {

				type = 2;

			} else if (app.isGoalActive(196616)) {

				type = 3;
			} else if ((type = t % 4) == 0 && !app.isGoalOwned(0x30002)
					|| type == 2 && !app.isGoalOwned(0x30004)
					|| type == 3 && !app.isGoalOwned(196616)) {

				type = 1;
			}

			// Types 0 and 1 create a kind-13 MovableActor that the pet is told to pick up (0x192).
			// Types 2 and 3 create a plain sprite that the pet is told to carry (0x197); it is
			// added as a child but not to items.
			switch (type) {
			case 0: {

				final int RANDOM_SPRITE_0 = 0x37;

				(item = new MovableActor(0xd, 0)).loadResource(RANDOM_SPRITE_0);

				break;
			}
			case 1: {

				final int RANDOM_SPRITE_1 = 0x36;

				(item = new MovableActor(0xd, 0)).loadResource(RANDOM_SPRITE_1);

				break;
			}
			case 2: {

				final int RANDOM_SPRITE_2 = 0x3d;

				target = new AnimatedSprite();

				target.loadResource(RANDOM_SPRITE_2);

				break;
			}
			case 3: {

				final int RANDOM_SPRITE_3 = 0x3e;

				target = new AnimatedSprite();

				target.loadResource(RANDOM_SPRITE_3);

				break;
			}
			}

			if (item != null) {

				addChild(item);
				addToItems(item);

				final int MSG_PICK_UP = 0x192;

				player.handleMessage(item, MSG_PICK_UP);
			}

			if (target != null) {
				addChild(target);

				final int MSG_CARRY = 0x197;

				player.handleMessage(target, MSG_CARRY);
			}

			// Re-sorting straight away puts the new child in draw order before the next frame.
			sortChildren();

			item = null;

			// The home entity, which must exist here, gets interest 400 * 1024, the same 409600
			// used elsewhere. The chosen type reaches the pet through spareValue before onReset.
			item = getEntity(2);

			item.interest = 400 * 1024;

			player.isDone = true;
			player.spareValue = type;
			player.onReset();
		}
	}

	/**
	 * 设置边界
	 */
	public final void spawnAt(int beginX, int beginY, int endX, int endY) {
		// Only forwards to setBounds.
		setBounds(beginX, beginY, endX, endY);
	}

	/**
	 * 选择
	 */
	public final void selectByEvent(int type) {

		final PetsApp app = (PetsApp) GameApp.instance;

		Actor target = null;

		int posX = 0;
		int posY = 0;

		// The home entity's position is the default drop point for whatever gets activated.
		if ((target = getEntity(2)) != null) {
			posX = target.targetX;
			posY = target.targetY;
		}

		// Each case fetches the entity for the event and clears target if that entity is already
		// enabled, so only inactive entities are activated. Events 8 and 9 use kind 5, 10 uses
		// kind 11, 15 uses kind 3, 16 uses the ball (kind 0), 17 uses kind 10 and 23 uses kind 7.
		// Activating kind 3 or the ball also posts an app event.
		switch (type) {
		case 8:
		case 9:
			if ((target = getEntity(5)) != null && target.enabled) {
				target = null;
			}
			break;
		case 10:
			if ((target = getEntity(11)) != null && target.enabled) {
				target = null;
			}
			break;
		case 15:
			if ((target = getEntity(3)) != null) {

				if (target.enabled) {
					target = null;
				} else {
					app.postEvent(0x80000080);
				}
			}
			break;
		case 16:
			if ((target = getEntity(0)) != null) {

				if (target.enabled) {
					target = null;
				} else {
					app.postEvent(0x80000100);
				}
			}
			break;
		case 17:
			if ((target = getEntity(10)) != null && target.enabled) {
				target = null;
			}
			break;
		case 23:
			if ((target = getEntity(7)) != null) {

				if (target.enabled) {
					target = null;
				} else {

					// A kind-7 entity appears at the pet instead of at home.
					posX = player.targetX;
					posY = player.targetY;
				}
			}

			// Event 23 posts 0x20000000 whenever the location is not 1, even if nothing is
			// activated.
			if (app.getLocation() != 1) {
				app.postEvent(0x20000000);
			}

			break;
		}

		// Every event except the feeding ones (8 and 9) hides the food sprite.
		if (type != 8 && type != 9) {
			if (bowlFood != null) {
				bowlFood.enabled = false;
			}
		}

		if (target != null) {

			// Order matters here. Hidden items are swept first while the target is still disabled,
			// so the sweep leaves it alone. selectPrevious then gives clearSelection a selection
			// to work on, and only after that is the target listed and moved.
			removeHiddenObjects();

			selectPrevious();

			target.enabled = true;

			clearSelection();

			addToSelectables(target);
			addToColliders(target);

			target.moveTo(posX, posY, target.targetZ);

			// The ball gets selected. If the pet is also inside the map area, the kind-1 entity
			// becomes the pet's target with interest 409600. The kind-3 entity is only selected.
			if (type == 16) {

				selectIfValid(target);

				if (!overlapsMapBounds(player)) {
					return;
				}

				if ((target = getEntity(1)) != null) {

					player.changeTarget(0, 0, target);

					target.interest = 409600;
				}
			} else if (type == 15) {
				selectIfValid(target);
			}
		}
	}

	/**
	 * 处理事件
	 */
	public final void dispatchAction(int action) {

		final PetsApp app = (PetsApp) GameApp.instance;

		// Feeding actions 1300 to 1800 map, in steps of 100, to food stock indices 0 to 5 before
		// the main switch handles them.
		switch (action) {
		case 1300:
			currentFood = 0;
			break;
		case 1400:
			currentFood = 1;
			break;
		case 1500:
			currentFood = 2;
			break;
		case 1600:
			currentFood = 3;
			break;
		case 1700:
			currentFood = 4;
			break;
		case 1800:
			currentFood = 5;
			break;
		default:
			break;
		}

		switch (action) {
		// Starts activity 1: home gains interest, two app events are posted, and a pet focus index
		// of 5 or more is cleared.
		case 0: {

			final int KIND_HOME = 0x2;

			final MovableActor target = getEntity(KIND_HOME);

			target.interest = 409600;

			player.activity = 1;

			app.postEvent(0x20);

			app.postEvent(0x80);

			if (player.focusedIndex >= 5) {

				player.setFocus(-1);
			}

			break;
		}
		case 1100: {

			break;
		}
		case 1200: {

			Actor target;

			// The selection, if there is one, gains interest and becomes the pet's target; with no
			// selection, the pet is still given a null target.
			if ((target = (MovableActor) this.selected) != null) {
				target.interest = 409600;
			}

			player.changeTarget(0, 0, target);
			player.shortenStateTimer();
			break;
		}
		case 2100: {

			break;
		}
		case 1900: {

			// Actions 1900 and 2000 both remove the current selection, but only when a kind-7
			// entity exists.
			final Actor kind7Item = getEntity(0x7);

			if (kind7Item != null) {
				deselectIfSelected();
			}
			break;
		}
		case 2000: {

			final Actor target = getEntity(0x7);

			if (target != null) {
				deselectIfSelected();
			}
			break;
		}
		// Any action without its own case is passed to the pet.
		default:
			player.onEvent(action);
			break;
		case 2200: {

			final int KIND_HOME = 0x2;

			final MovableActor target = getEntity(KIND_HOME);

			target.interest = 409600;

			// Starts activity 2, raising home's interest and posting two app events.
			player.activity = 2;

			app.postEvent(-2147482624);

			app.postEvent(-2147481600);

			break;
		}
		case 2300: {

			final int STOCK_INDEX = 0x7;

			// One unit of stock 7 is spent if there is any, but activity 3 starts either way.
			if (app.getStock(STOCK_INDEX) > 0) {
				app.setStock(STOCK_INDEX, app.getStock(STOCK_INDEX) - 1);
			}

			final int KIND_HOME = 0x2;

			final MovableActor target = getEntity(KIND_HOME);

			target.interest = 409600;

			player.activity = 3;

			app.postEvent(-2147479552);

			app.postEvent(-2147475456);

			// The pet waits in state 7 while the arrows sit on its position, 400 units (0x64000)
			// above and below its layer.
			final int STATE_WAIT_FOR_GAME = 0x7;
			player.setState(STATE_WAIT_FOR_GAME);

			int spawnX;
			int spawnY;
			int spawnLayer;

			spawnX = player.posX;
			spawnY = player.posY;

			spawnLayer = player.layer;

			if (leftBtn != null) {
				// To the left.
				leftBtn.setPosition(spawnX, spawnY);
				leftBtn.setLayer(spawnLayer + 0x64000);

				leftBtn.enabled = true;
			}

			if (rightBtn != null) {
				// To the right.
				rightBtn.setPosition(spawnX, spawnY);
				rightBtn.setLayer(spawnLayer - 0x64000);

				rightBtn.enabled = true;
			}
			break;
		}
		case 2400: {

			Actor target = null;

			// Activates kind 10 through event 17 if needed. Only when a unit of stock 6 is spent
			// does its interest rise and the pet's timer shorten.
			if ((target = getEntity(10)) != null) {

				if (!target.enabled) {
					selectByEvent(17);
				}

				final int STOCK_INDEX = 0x6;

				if (app.getStock(STOCK_INDEX) > 0) {
					app.setStock(STOCK_INDEX, app.getStock(STOCK_INDEX) - 1);

					target.interest = 409600;

					player.shortenStateTimer();
				}
			}
			break;
		}
		case 2500: {

			// Activates kind 11 through event 10 if needed; this action spends no stock.
			Actor kind11Item = getEntity(11);

			if (kind11Item != null) {

				if (!kind11Item.enabled) {
					selectByEvent(10);
				}

				kind11Item.interest = 409600;

				player.shortenStateTimer();

			}
			break;
		}
		case 1300:
		case 1400:
		case 1500:
		case 1600:
		case 1700:
		case 1800: {

			MovableActor target = null;

			// Activates the kind-5 entity through event 8, which leaves the food sprite alone. If
			// the chosen food has stock, it picks sequence 1 when the shop unlock is owned and
			// spends one unit. It then shows bowlFood one unit (0x1000) above the entity's layer
			// and sends the pet to it unless the pet is asleep (state 8).
			if ((target = getEntity(5)) != null) {

				if (!target.enabled) {
					selectByEvent(8);
				}

				if (currentFood != -1) {

					if (app.getStock(currentFood) > 0) {

						if (app.hasUnlock(GameData.shopItems[9][4])) {
							target.setSequence(1, 0, true);
						} else {
							target.setSequence(0, 0, true);
						}

						app.setStock(currentFood, app.getStock(currentFood) - 1);

						bowlFood.enabled = true;

						bowlFood.setPosition(target.posX, target.posY);
						bowlFood.setLayer(target.layer + 0x1000);

						final int STATE_SLEEP = 0x8;

						if (player.currentState != STATE_SLEEP) {

							target.interest = 409600;

							player.changeTarget(0, 0, target);
						}

						player.shortenStateTimer();
					}
				}
			}
			break;
		}
		}
	}

	/**
	 * 更新舞台边缘
	 */
	private void updateCameraBounds() {

		// Addition binds before the shift, so this is the average of the left and right limits.
		scratchPoint[0] = this.cameraLimits[0] + this.cameraLimits[2] >> 1;
		scratchPoint[1] = this.cameraLimits[3];

		// transformXY overwrites scratchPoint, but its values were already passed in by value, so
		// reading the results back is fine.
		transformXY(scratchPoint[0], scratchPoint[1]);

		this.scrollRect[0] = scratchPoint[0];
		this.scrollRect[3] = scratchPoint[1];

		scratchPoint[0] = this.cameraLimits[0] + this.cameraLimits[2] >> 1;
		scratchPoint[1] = this.cameraLimits[1];

		transformXY(scratchPoint[0], scratchPoint[1]);

		this.scrollRect[2] = scratchPoint[0];
		this.scrollRect[1] = scratchPoint[1];

		// viewBounds, mapBounds and the focus point are converted in place, so this must run
		// exactly once, after every map row has been spawned.
		transformXY(this.viewBounds[0], this.viewBounds[1]);

		this.viewBounds[0] = scratchPoint[0];
		this.viewBounds[1] = scratchPoint[1];

		transformXY(this.viewBounds[2], this.viewBounds[3]);

		this.viewBounds[2] = scratchPoint[0];
		this.viewBounds[3] = scratchPoint[1];

		transformXY(this.mapBounds[0], this.mapBounds[1]);

		this.mapBounds[0] = scratchPoint[0];
		this.mapBounds[1] = scratchPoint[1];

		transformXY(this.mapBounds[2], this.mapBounds[3]);

		this.mapBounds[2] = scratchPoint[0];
		this.mapBounds[3] = scratchPoint[1];

		transformXY(this.focusX, this.focusY);

		this.focusX = scratchPoint[0];

		this.focusY = scratchPoint[1];

		// Home is centred on the converted map rectangle at z 0.
		Actor home = getEntity(2);

		if (home != null) {
			home.moveTo(this.mapBounds[0] + this.mapBounds[2] >> 1, this.mapBounds[3] + this.mapBounds[1] >> 1, 0);
		}

		home = null;
	}

	/**
	 * 按地图指令码生成对象或设置边界
	 */
	private void spawnByCode(int code, int spawnX, int spawnY) {

		final PetsApp app = (PetsApp) GameApp.instance;

		Actor sprite = null;

		MovableActor item = null;
		AnimatedSprite decoration = null;

		// Actor positions use the inverse-transformed cell position, read before any other
		// transform. Bounds codes and decorations use the raw position instead.
		transformXY(spawnX, spawnY);

		final int deltaX = scratchPoint[0];
		final int deltaY = scratchPoint[1];

		switch (code) {

		case 1:
			// Bounds codes push the cell position out by half a cell (0x8000). Codes 1, 101 and
			// 201 set top-left corners; codes 2, 102 and 202 set bottom-right ones.
			cameraLimits[0] = spawnX - 0x8000;
			cameraLimits[1] = spawnY - 0x8000;
			break;
		case 2:
			cameraLimits[2] = spawnX + 0x8000;
			cameraLimits[3] = spawnY + 0x8000;
			break;
		case 3:

			(item = new MovableActor(4, 0)).loadResource(48);

			addChild(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);

			// Only location 0 enables this kind-4 actor, choosing sequence 1 when the shop unlock
			// is owned.
			if (app.getLocation() == 0) {

				if (app.hasUnlock(GameData.shopItems[7][4])) {
					item.setSequence(1, 0, false);
				} else {
					item.setSequence(0, 0, false);
				}

				item.enabled = true;
			}

			item.allocData(0x2c);
			item.setThreshold(1, 0xA000);
			item.setBonus(1, 0x64000);

			item.stopInterest = 0;
			item.startInterest = 0x64000;

			addToSelectables(item);
			addToColliders(item);

			break;
		case 4:

			(item = new MovableActor(5, 0)).loadResource(49);

			addChild(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);

			// The kind 5, 3 and 0 actors from codes 4, 8 and 9 start disabled and hidden. They are
			// in items but stay out of selectables and colliders until selectByEvent activates
			// them.
			item.enabled = false;

			item.allocData(0x1d);
			item.stopInterest = 0;
			item.startInterest = 0x64000;

			item.hidden = true;

			item.addCommand(1000, 220);

			break;
		case 7:

			if (player != null) {
				player.moveTo(deltaX, deltaY, 0);
			}

			sprite = getEntity(1);

			if (sprite != null) {
				sprite.moveTo(deltaX, deltaY, 0);
			}
			break;
		case 8:

			(item = new MovableActor(3, 0)).loadResource(50);

			addChild(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);

			item.enabled = false;

			item.allocData(0x38);

			item.stopInterest = 0;
			item.hidden = true;

			item.addCommand(1100, 24);
			item.addCommand(1000, 220);

			break;
		case 9:

			(item = new MovableActor(0, 0)).loadResource(51);

			addChild(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);

			item.enabled = false;

			item.allocData(0x39);

			item.stopInterest = 0;
			item.hidden = true;

			item.addCommand(0x834, 119);
			item.addCommand(0x3e8, 220);

			break;
		case 10:
		case 11:

			decoration = new AnimatedSprite();

			decoration.loadResource(15);

			addChild(decoration);

			// Codes 10 and 11 map to sequences 0 and 1 of one resource; the other decoration
			// ranges work the same way from their own base code.
			decoration.setSequence(code - 10, 0, false);
			decoration.setPosition(spawnX, spawnY);
			// Adding Integer.MIN_VALUE, the level map's own layer, puts decorations near the
			// bottom of the layer range while keeping them ordered by their bottom edge.
			decoration.setLayer(decoration.bottom + Integer.MIN_VALUE);

			break;
		case 12:
		case 13:
		case 14:

			decoration = new AnimatedSprite();

			decoration.loadResource(14);

			addChild(decoration);

			decoration.setSequence(code - 12, 0, false);
			decoration.setPosition(spawnX, spawnY);
			decoration.setLayer(decoration.bottom + Integer.MIN_VALUE);

			break;
		case 15:
		case 16:
		case 17:
		case 18:

			(item = new MovableActor(8, 0)).loadResource(16);

			// Codes 15 to 18 create kind-8 actors with sequences 0 to 3; they collide but cannot
			// be selected.
			item.setSequence(code - 15, 0, false);

			addChild(item);
			addToItems(item);

			addToColliders(item);

			item.moveTo(deltaX, deltaY, 0);

			item.stopInterest = 0;
			break;
		case 19:
		case 20:
			decoration = new AnimatedSprite();

			decoration.loadResource(17);

			addChild(decoration);

			decoration.setSequence(code - 19, 0, false);
			decoration.setPosition(spawnX, spawnY);
			decoration.setLayer(decoration.bottom + Integer.MIN_VALUE);

			break;
		case 22: {

			decoration = new AnimatedSprite();

			decoration.loadResource(18);

			addChild(decoration);

			decoration.setPosition(spawnX, spawnY);
			decoration.setLayer(decoration.bottom + Integer.MIN_VALUE);

			break;
		}
		case 24: {

			(item = new MovableActor(9, 0)).loadResource(20);

			addChild(item);
			addToColliders(item);
			addToSelectables(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);
			break;
		}
		case 25: {

			decoration = new AnimatedSprite();

			decoration.loadResource(19);

			addChild(decoration);

			decoration.setPosition(spawnX, spawnY);
			decoration.setLayer(decoration.bottom + Integer.MIN_VALUE);

			break;
		}
		case 26: {

			// The food sprite starts hidden and is only positioned when food is served.
			bowlFood = new AnimatedSprite();

			if (bowlFood != null) {

				bowlFood.loadResource(0x39);

				addChild(bowlFood);

				bowlFood.enabled = false;
			}

			break;
		}
		case 27: {

			(item = new MovableActor(12, 0)).loadResource(59);

			addChild(item);
			addToColliders(item);
			addToSelectables(item);
			addToItems(item);

			item.moveTo(deltaX, deltaY, 0);
			break;
		}
		case 101:
			viewBounds[0] = spawnX - 0x8000;
			viewBounds[1] = spawnY - 0x8000;
			break;
		case 102:
			viewBounds[2] = spawnX + 0x8000;
			viewBounds[3] = spawnY + 0x8000;
			break;
		case 110:
			focusX = spawnX + 0x8000;
			focusY = spawnY + 0x8000;
			break;
		case 201:
			mapBounds[0] = spawnX - 0x8000;
			mapBounds[1] = spawnY - 0x8000;
			break;
		case 202:
			mapBounds[2] = spawnX + 0x8000;
			mapBounds[3] = spawnY + 0x8000;
			break;
		}
	}

	/**
	 * The bound arrays hold six ints, though only indices 0 to 3 are used here. firstFrame starts
	 * true so the first camera update snaps.
	 */
	public PlayScene() {

		cameraLimits = new int[6];

		viewBounds = new int[6];

		mapBounds = new int[6];

		firstFrame = true;

		projectionMatrix = new int[4][4];

		inverseMatrix = new int[4][4];

		scratchPoint = new int[4];

		scrollRect = new int[6];
	}

	/**
	 * 分步加载场景，返回下一步
	 */
	public final int loadStep(int type) {

		final PetsApp app = (PetsApp) GameApp.instance;

		MovableActor item = null;

		// Each call does one step and returns the next: 0, 5, 10, 15, 20, 25, then 30 to 89 for
		// the map rows, then 90, 92 and 95. From 96 on, the step just counts up.
		switch (type) {

		case 0: {

			super.loadStep(type);

			// The lists come first because every later step adds actors to them.
			colliders = new ObjectList();
			selectables = new ObjectList();
			items = new ObjectList();

			type = 5;
			break;
		}
		case 5: {

			idlePool = new ObjectList();
			activePool = new ObjectList();

			type = 10;
			break;
		}
		// Loads the level for the current location, takes its size as the scene size, and builds
		// the matrices the row steps need.
		case 10:
			// 加载地图数据
			level = new LevelMap(GameData.levelInfo[app.getLocation()][2],
					GameData.levelInfo[app.getLocation()][3]);

			if (level != null) {
				level.loadResource(0x0);
				level.setLayer(0x80000000);

				addChild(level);

				width = level.width;
				height = level.height;
			}

			mapRows = level.rows;
			mapColumns = level.columns;

			initMatrices();
			type = 15;

			break;
		case 15: {

			// The kind-1 actor gets a 10 by 10 unit view box, a 1 by 1 size and its interest
			// settings, then stops.
			item = new MovableActor(1, 0);

			addChild(item);

			addToItems(item);

			item.setViewWidth(0xa000);
			item.setViewHeight(0xa000);

			item.width = 4096;
			item.height = 4096;

			item.startRate = -12288;
			item.stopRate = 4096;
			item.startInterest = -1;
			item.stopInterest = -1;
			item.setMaxInterest(0x4b000);
			item.setMinInterest(4096 / 2);

			item.timerBase = 250;
			item.secondTimer = 2000;

			item.stop();

			addToSelectables(item);
			addToColliders(item);

			type = 20;
			break;
		}
		case 20:

			// The pet is created before the rows are spawned so that map code 7 can place it.
			player = new Pet(this);

			if (player != null) {

				final int dress_form = app.getAppearance(0);
				final int dress_profile = app.getAppearance(1);

				// Outfit form and profile choose the frame set from appearanceFrames; the 27 item
				// scores are the same ones storePet writes back.
				player.loadPriority = GameData.appearanceFrames[dress_form][2 + dress_profile][0];

				player.loadResource(GameData.appearanceFrames[dress_form][0][0]);

				for (int i = 0; i < 27; i++) {
					player.setItemScore(i, app.getItemScore(i));
				}

				player.visible = false;

				addChild(player);
				addToSelectables(player);

				addToColliders(player);

				item = new MovableActor(7, 0);

				final int IMAGE_INDEX = 0x34;
				item.loadResource(IMAGE_INDEX);

				item.enabled = false;

				item.hidden = true;

				addChild(item);
				addToItems(item);
				addToSelectables(item);

				final int KIND7_ACTION = 0x76c;
				item.addCommand(KIND7_ACTION, 0x75);

				if (app.getPetName() != null) {
					player.setData(app.getPetName());
				}

				player.initCounters();
			}

			type = 25;
			break;

		case 25:

			// Home (kind 2) is created before step 90 so updateCameraBounds can centre it.
			item = new MovableActor(2, 0);

			addChild(item);
			addToItems(item);

			item.setViewWidth(0xa000);
			item.setViewHeight(0xa000);

			item.width = 4096;
			item.height = 4096;

			addToSelectables(item);

			item.stopInterest = 0;

			addToColliders(item);

			type = 30;
			break;
		// Reached only after all rows have been spawned.
		case 90:

			updateCameraBounds();

			type = 92;
			break;
		case 92:

			// Kinds 10 and 11 exist only at location 0. They start disabled and hidden until
			// actions 2400 and 2500 activate them.
			if (app.getLocation() == 0) {

				item = new MovableActor(10, 0);

				final int IMAGE_0 = 0x38;

				item.loadResource(IMAGE_0);

				addChild(item);
				addToColliders(item);
				addToSelectables(item);
				addToItems(item);

				item.stopInterest = 0;

				item.enabled = false;
				item.hidden = true;

				item = new MovableActor(11, 0);

				final int IMAGE_1 = 0x3a;

				item.loadResource(IMAGE_1);

				addChild(item);
				addToColliders(item);
				addToSelectables(item);
				addToItems(item);

				item.stopInterest = 0;
				item.enabled = false;
				item.hidden = true;
			}

			type = 95;
			break;
		case 95:

			// 选择下一个
			selectNext();

			// Selection starts only once all selectables exist; the arrow buttons are then created
			// hidden.
			leftBtn = new AnimatedSprite();

			if (leftBtn != null) {
				leftBtn.loadResource(0x35);
				addChild(leftBtn);

				final int LEFT_ARROW = 0x0;

				leftBtn.setSequence(LEFT_ARROW, 0, false);

				leftBtn.enabled = false;
			}

			rightBtn = new AnimatedSprite();

			if (rightBtn != null) {
				rightBtn.loadResource(0x35);
				addChild(rightBtn);

				final int RIGHT_ARROW = 0x1;

				rightBtn.setSequence(RIGHT_ARROW, 0, false);

				rightBtn.enabled = false;
			}

			type = 96;
			break;
		default:

			// 管理时间轴
			if (30 <= type && type < 90) {

				// Once spawnRow reaches mapRows, the next step is 90. Otherwise one row's non-zero
				// cells go through spawnByCode, with cell coordinates shifted into fixed point,
				// and the returned step tracks progress. With 12 rows, finishing row 3 (spawnRow
				// 3) returns 30 + 3 * 60 / 12 = 45. After the last row the step is returned
				// unchanged, and the next call moves to 90.
				if (spawnRow >= mapRows) {

					type = 90;
					break;
				}

				if (30 <= type && type < 90) {

					int cellData = 0;

					for (int i = 0; i < mapColumns; i++) {

						// 获取列数据
						cellData = level.getCellData(i, spawnRow);

						// 如果有数据
						if (cellData > 0) {

							spawnByCode(cellData, level.getCellX(i, spawnRow) << 12,
									level.getCellY(i, spawnRow) << 12);
						}
					}

					spawnRow++;

					if (spawnRow < mapRows) {

						type = 30 + spawnRow * 60 / mapRows;
					}
				}

				break;
			}

			// Steps past 96 only count upward.
			if (type >= 96) {
				type++;
			}
			break;
		}

		return type;
	}

	/**
	 * 每帧更新
	 */
	public final void animate(int delta) {

		// 计算粒子效果
		advanceEffects(delta);

		// Effects move before the children animate; the camera then follows, the children are
		// re-sorted, and collisions run on the new positions.
		super.animate(delta);

		// 更新相机
		updateCamera();

		// 排序子节点
		sortChildren();

		// 计算碰撞
		updateCollisions();

		// 更新选择物体
		if (player.carriedItem == getEntity(3)) {
			// While the pet carries the kind-3 entity, the selection is held on the pet.
			if (player.carriedItem != null) {
				if (selected != player) {
					selected = player;
				}
			}
		}
	}

	/**
	 * 把玩家数据同步到应用
	 */
	public final int onClose() {
		// Saves the pet's state before the scene closes.
		storePet();
		return super.onClose();
	}

	// the pet's state into the save data
	public final void storePet() {

		final PetsApp app = (PetsApp) GameApp.instance;

		// Writes needLimits[0] as level progress, then the combo count, the five needs and the 27
		// item scores.
		app.setLevelProgress(player.needLimits[0]);
		app.setComboLevel(player.comboCount);

		for (int i = 0; i < 5; i++) {
			app.setNeed(i, player.needs[i]);
		}

		for (int i = 0; i < 27; i++) {
			app.setItemScore(i, player.itemScores[i]);
		}
	}

	/**
	 * 设置边界并应用标志
	 */
	public final int onLoaded() {

		final PetsApp app = (PetsApp) GameApp.instance;

		int[] selects = this.bounds;

		// Re-applies the current bounds through setBounds, then posts ten app events before the
		// base class finishes.
		setBounds(selects[0], selects[1], selects[2], selects[3]);

		app.postEvent(-2147467264);
		app.postEvent(-2147450880);
		app.postEvent(-2147418112);
		app.postEvent(-2147352576);
		app.postEvent(-2147221504);
		app.postEvent(-2146959360);
		app.postEvent(-2146435072);
		app.postEvent(-2145386496);
		app.postEvent(1);
		app.postEvent(65536);

		selects = null;

		return super.onLoaded();
	}

	public final void paint(Graphics g) {

		// bounds and size are fixed point, so >> 12 gives pixels. The scene area is clipped and
		// filled black before the children draw.
		g.setClip(bounds[0] >> 12, bounds[1] >> 12, width >> 12, height >> 12);

		// Draws the background.
		g.setColor(0x000000);

		g.fillRect(bounds[0] >> 12, bounds[1] >> 12, width >> 12, height >> 12);

		super.paint(g);
	}
}
