/**
 * Simulates a pet that moves around a play scene. Five need meters decay every frame, and
 * crossings of fixed thresholds post app events and raise the interest of scene entities; the pet
 * then chooses, approaches and interacts with the most interesting items. Movement is a small mode
 * machine: pivotY is the current mode and width2 the mode to return to, changed through onSize,
 * setBaseAction, restoreBaseState and changeTarget, and ticked by updateAiTick. High-level
 * behaviour lives in currentState, which setState maps to an action row of PetData.actionInfo;
 * applyActionVisual plays that action, inserting a transition and queueing the requested action
 * when the animation group changes. animate is the per-frame driver: it runs every timer, the AI
 * tick and need decay, then the base animation, then places carried objects. isLooping applies
 * queued actions and follow-up states tied to the loaded sequence.
 */
public final class Pet extends Actor {
	/**
	 * Scene used for entity lookups by fixed index through getEntity and for coordinate
	 * transforms.
	 */
	public PlayScene world;
	/**
	 * Item currently held; drawCarried positions it each frame, and messages 403 and 405 and
	 * sequence 5 in isLooping clear it.
	 */
	public MovableActor carriedItem;
	/**
	 * Five meters kept within 0..409600 by addToNeed; the same 409600 cap bounds item scores.
	 */
	public int[] needs;
	/**
	 * Lower limits clamped to 0..409600 by setNeedLimit; when needs[0] falls to needLimits[0],
	 * animate restores slot 0's default rate and zeroes the limit.
	 */
	public int[] needLimits;
	/**
	 * Per-slot change per 1024 ms, applied in animate as rate*elapsed>>10; for example -54 over
	 * 1024 ms lowers the need by 54.
	 */
	public int[] needRates;
	/**
	 * Indexed by item id (27 entries); applyItemEffect keeps them within 0..409600, and a score of
	 * 409600 counts as maxed.
	 */
	public int[] itemScores;
	/**
	 * Number of fear episodes; the fear timer is only armed or counted down while this is below 3,
	 * and onEvent resets it.
	 */
	public int emergencyCount;
	/**
	 * While set, animate forces slot 1's rate to 40960 and its limit to 409600 on every frame.
	 */
	public boolean isEmergency;

	/**
	 * -1 means no focus; setFocus replaces a focus only with one of lower focusPriority, and
	 * animate clears it after 5000 ms in idleCounter.
	 */
	public int focusedIndex;
	public int lastAction;
	/**
	 * Sum of needs minus half their maximum, quantized by updateTotalDeficit; negative means the
	 * average need is below half.
	 */
	public int totalDeficit;
	/**
	 * Need slot that crossed a low threshold; setFocus receives it when the pet reaches a kind-2
	 * target, and addToNeed clears it once that slot rises above 102400.
	 */
	public int trackedIndex;
	public boolean needsRefresh;
	public boolean wasInitialised;
	/**
	 * Counted down in animate; on expiry it sets needsRefresh and raises entity 1's interest to
	 * the maximum.
	 */
	public int delayTimer;
	/**
	 * fromValue eases toward toValue over moveSteps ms in animate; fromValue is -1 while nothing
	 * is easing.
	 */
	public int fromValue;
	public int toValue;
	/**
	 * A negative value marks a fresh start and is flipped positive on the next frame, so that
	 * frame takes no step.
	 */
	public int moveSteps;
	/**
	 * A running window (usually 30000 ms) in which offersCommand can accept events 1 and 3 and
	 * offersTrick refuses everything; on expiry super.spare is cleared.
	 */
	public int stateTimer;
	/**
	 * Item id that events 1 and 3 score through applyItemEffect; -1 means none.
	 */
	public int nextAction;
	public int fearTimer;
	/**
	 * When nonzero, animate keeps the home entity (index 2) at maximum interest and unlocked.
	 */
	public int activity;
	/**
	 * Counts overlaps with entity 0 in mode 4; every fifth overlap raises comboCount.
	 */
	public int touchCount;
	/**
	 * Combo level 0..5, loaded from the app in loadResource and used by rollChance.
	 */
	public int comboCount;

	/**
	 * Moved to frame offset 2 every frame by updateAttachments, measured from the right edge when
	 * mirrored.
	 */
	private Actor attachmentAtPoint2;

	private Actor attachmentAtPoint4;

	/**
	 * Action to play once a transition animation ends, applied by isLooping; -1 means none.
	 */
	public int queuedAction;
	/**
	 * Sprite installed by message 407 and placed at frame offset 4 by updateCarriedPanel.
	 */
	private AnimatedSprite carriedPanel;
	/**
	 * Shared by the 350 ms choose/stay delay and the 2000 ms wait delay in animate.
	 */
	public int actionTimer;
	public int pendingAction;
	/**
	 * Action taken from itemInfo column 2 for the last item event, shown when state 12 is entered;
	 * -1 means none.
	 */
	public int pendingGoal;
	public boolean isStaying;
	public boolean isWaiting;
	public int waitTimer;
	public boolean justArrived;
	public boolean isChoosing;
	/**
	 * Score of the commanded item at command time; a value of 409600 cancels the goal in animate
	 * and sizes waitTimer in applyActionVisual.
	 */
	public int targetCost;
	/**
	 * High-level state recorded by setState (states 2 and 3 are not recorded); the pet starts in
	 * 9.
	 */
	public int currentState;
	public int pauseTimer;
	public int idleTimer;
	public boolean followActive;
	public int targetX2;
	public int targetY2;
	public boolean isDone;
	public MovableActor targetItem;
	/**
	 * hasTarget and isIdle are set by onBlocked and suppress the horizontal or the vertical
	 * approach in adjustToTarget.
	 */
	public boolean hasTarget;
	public boolean isIdle;
	/**
	 * Row of PetData.actionInfo currently shown, which may be a transition while the requested
	 * action waits in queuedAction.
	 */
	public int currentAction;
	public boolean wantsFood;
	public int idleCounter;
	/**
	 * Idle picks in setState(0) that keep the default action before a random choice is allowed;
	 * the count starts at 1.
	 */
	public int cooldownCount;
	public boolean wantsSleep;
	public boolean wantsRest;
	public boolean wantsHide;
	/**
	 * Set to 2000 ms when a command is refused; while nonzero, shaking a kind-1 target and
	 * dropping a kind-8 target are skipped.
	 */
	public int blockTimer;
	/**
	 * Delay before a held food sequence replays forward, handled in animate.
	 */
	public int replayTimer;
	public boolean wasBlocked;
	public int spareValue;
	public boolean boosted;

	/**
	 * Starts in state 9 and mode 0, with every index field set to -1 to mean none.
	 */
	public Pet(PlayScene world) {
		super(99311);
		super.mark = 1;
		super.flag = 2;
		this.needs = new int[5];
		this.needLimits = new int[5];
		this.needRates = new int[5];
		this.itemScores = new int[27];
		this.world = world;
		super.pivotY = 0;
		this.targetItem = null;
		this.emergencyCount = 0;
		this.delayTimer = 0;
		this.idleCounter = 0;
		this.isEmergency = false;
		this.focusedIndex = -1;
		this.targetX2 = -1;
		this.targetY2 = -1;
		this.trackedIndex = -1;
		this.needsRefresh = false;
		this.fromValue = -1;
		this.nextAction = -1;
		this.pendingGoal = -1;
		this.currentState = 9;
		this.touchCount = 0;
		this.lastAction = -1;
		this.queuedAction = -1;
		this.actionTimer = 0;
		this.pendingAction = -1;
		this.pauseTimer = 0;
		this.idleTimer = 0;
		this.cooldownCount = 1;
	}

	/**
	 * Steers toward targetItem along the first axis that still shows a gap between the two boxes,
	 * checking x before y; hasTarget blocks the x checks and isIdle blocks the y checks. Velocity
	 * is the gap with speed 28672 when fast, otherwise 12288, and each direction has its own walk
	 * action. Example: target.left 20480 and our right2 8192 give a distance of 12288 toward +x.
	 */
	private final void adjustToTarget() {
		boolean fast = false;
		// Fast when needs[0] is below 40960 or needs[1] is at least 40960.
		if (this.needs[0] < 40960 || this.needs[1] >= 40960) {
			fast = true;
		}

		if (this.targetItem == null) {
			return;
		}

		int distance;
		if (this.targetItem.left > this.right2 && !this.hasTarget) {
			distance = this.targetItem.left - this.right2;
			if (fast) {
				this.setVelocityScaled(distance, 0, 0, 28672);
				this.applyActionVisual(7);
				return;
			}

			this.setVelocityScaled(distance, 0, 0, 12288);
			this.applyActionVisual(4);
			return;
		}

		if (this.left > this.targetItem.right2 && !this.hasTarget) {
			distance = this.targetItem.right2 - this.left;
			if (fast) {
				this.setVelocityScaled(distance, 0, 0, 28672);
				this.applyActionVisual(28);
				return;
			}

			this.setVelocityScaled(distance, 0, 0, 12288);
			this.applyActionVisual(26);
			return;
		}

		if (this.bottom2 < this.targetItem.top && !this.isIdle) {
			distance = this.targetItem.top - this.bottom2;
			if (fast) {
				this.setVelocityScaled(0, distance, 0, 28672);
				this.applyActionVisual(6);
				return;
			}

			this.setVelocityScaled(0, distance, 0, 12288);
			this.applyActionVisual(3);
			return;
		}

		if (this.top > this.targetItem.bottom2 && !this.isIdle) {
			distance = this.targetItem.bottom2 - this.top;
			if (fast) {
				this.setVelocityScaled(0, distance, 0, 28672);
				this.applyActionVisual(29);
				return;
			}

			this.setVelocityScaled(0, distance, 0, 12288);
			this.applyActionVisual(27);
			return;
		}

		// Reaching here means no unblocked axis still has a gap, so the flags set by onBlocked are
		// cleared and both axes are tried again on the next tick.
		if (this.bottom2 >= this.targetItem.top || this.top <= this.targetItem.bottom2) {
			this.hasTarget = false;
			this.isIdle = false;
		}
	}

	/**
	 * Needs at least four frame offsets. The vertical gap between offsets 3 and 2 becomes the
	 * item's lift in z, and offset 2, taken relative to the anchor, is transformed into scene
	 * coordinates.
	 */
	private final void drawCarried() {
		if (this.carriedItem == null || this.getFrameCount() < 4) {
			return;
		}

		this.getFrameOffset(3, scratch);
		// scratch is overwritten by the next call, so offset 3's y is saved first.
		int lowerY = scratch[1];
		this.getFrameOffset(2, scratch);
		int height = scratch[1] - lowerY;
		height <<= 12;
		int[] point = this.world.transformXY(scratch[0] - this.getAnchorX() << 12, scratch[1] - this.getAnchorY() << 12);
		this.carriedItem.moveTo(targetX + point[0], targetY + point[1], targetZ + height);
	}

	/**
	 * Sets the timer to 1 rather than 0 so that the next animate tick expires it through the
	 * branch that also clears super.spare.
	 */
	public final void shortenStateTimer() {
		if (this.stateTimer > 0) {
			this.stateTimer = 1;
		}

	}

	public final void setTarget(int x, int y) {
		this.targetX2 = x;
		this.targetY2 = y;
	}

	public final void setNeed(int slot, int value) {
		this.needs[slot] = value;
	}

	public final void setNeedRate(int slot, int rate) {
		this.needRates[slot] = rate;
	}

	public final void setItemScore(int item, int score) {
		this.itemScores[item] = score;
	}

	public final void setNeedLimit(int slot, int limit) {
		if (limit > 409600) {
			limit = 409600;
		} else if (limit < 0) {
			limit = 0;
		}

		this.needLimits[slot] = limit;
	}

	/**
	 * Applies the change and clamps to 0..409600, then reacts only to downward crossings of
	 * 204800, 102400, 40960 and 0 by comparing against the value before the change. An
	 * out-of-range slot skips all of this but still recomputes totalDeficit.
	 */
	public final void addToNeed(int slot, int amount) {
		PetsApp app = (PetsApp) GameApp.instance;
		if (slot >= 0 && slot < 5) {
			int previous = this.needs[slot];
			this.needs[slot] += amount;
			if (this.needs[slot] <= 0) {
				this.needs[slot] = 0;
			}

			if (this.needs[slot] >= 409600) {
				this.needs[slot] = 409600;
			}

			if (this.needs[slot] > 102400 && this.trackedIndex == slot) {
				this.trackedIndex = -1;
			}

			if (this.needs[slot] <= 204800 && previous > 204800) {
				app.postEvent(262144);
				app.postEvent(-2139095040);
			}

			// Unlike the checks around it, this one fires on every call while slot 0 is at or
			// below 204800 at location 1, not only on the crossing.
			if (slot == 0 && app.getLocation() == 1 && this.needs[slot] <= 204800) {
				this.needsRefresh = true;
				MovableActor entity = this.world.getEntity(1);
				entity.interest = 409600;
			}

			if (this.needs[slot] <= 102400 && previous > 102400 || this.needs[slot] <= 40960 && previous > 40960) {
				MovableActor entity;
				switch (slot) {
					case 0:
						// Slot 0 uses item 22's score to choose between entity 2 and entity 1.
						// With a score of 204800 the roll is 0..99 shifted by 12: at or below
						// 40960 it hits when the roll is at most 102400 (values 0..25, 26
						// percent), otherwise when it is at most 204800 (values 0..50, 51
						// percent).
						int itemScore = this.itemScores[22];
						this.resetNeedRate(0);
						if (app.getLocation() != 1) {
							app.postEvent(67108864);
						}

						// A maxed item-22 score always chooses entity 2.
						if (itemScore >= 409600 && app.getLocation() != 1) {
							this.trackedIndex = slot;
							entity = this.world.getEntity(2);
							entity.interest = 409600;
						} else if (itemScore != 0 && app.getLocation() != 1) {
							if (itemScore > 0 && app.getLocation() != 1) {
								boolean hit = false;
								int roll = (GameApp.nextRandom() & 2147483647) % 100 << 12;
								if (this.needs[slot] <= 40960 && roll <= itemScore >> 1) {
									hit = true;
								} else if (this.needs[slot] <= 102400 && roll <= itemScore) {
									hit = true;
								}

								// On a miss the slot is not tracked, and break leaves the switch
								// after raising entity 1.
								if (!hit) {
									this.needsRefresh = true;
									entity = this.world.getEntity(1);
									entity.interest = 409600;
									break;
								}

								this.trackedIndex = slot;
								entity = this.world.getEntity(2);
								entity.interest = 409600;
							}
						} else {
							this.needsRefresh = true;
							entity = this.world.getEntity(1);
							entity.interest = 409600;
						}
						break;
					case 1:
						app.postEvent(16777216);
						// Entity 2 is raised only when entity 4 exists but is disabled, while the
						// slot is tracked either way.
						Widget item = this.world.getEntity(4);
						if (null != item && !item.enabled) {
							entity = this.world.getEntity(2);
							entity.interest = 409600;
						}

						this.trackedIndex = slot;
						break;
					case 2:
					case 3:
						if (slot == 2) {
							app.postEvent(4194304);
						} else if (slot == 3) {
							app.postEvent(1048576);
						}

						entity = this.world.getEntity(2);
						entity.interest = 409600;
						this.trackedIndex = slot;
						break;
					case 4:
						app.postEvent(134217728);
				}
			}

			// Reaching zero triggers a second, separate reaction for each slot.
			if (this.needs[slot] <= 0 && previous > 0) {
				MovableActor entity;
				switch (slot) {
					case 0:
						this.needsRefresh = true;
						entity = this.world.getEntity(1);
						entity.interest = 409600;
						break;
					case 1:
						app.postEvent(33554432);
						break;
					case 2:
						entity = this.world.getEntity(2);
						entity.interest = 409600;
						break;
					case 3:
						app.postEvent(2097152);
						entity = this.world.getEntity(2);
						entity.interest = 409600;
						break;
					case 4:
						app.postEvent(268435456);
				}
			}
		}

		this.updateTotalDeficit();
	}

	/**
	 * The maximum sums to 5*409600 = 2048000, so the midpoint is 1024000. The difference is
	 * divided by 12288 (truncating toward zero) and shifted back up by 12: a total of 800000 gives
	 * -224000, which becomes -18 and then -73728. A negative result arms a 15000 ms fear timer
	 * when none is running and fewer than 3 episodes have occurred.
	 */
	private void updateTotalDeficit() {
		if (this.world == null) {
			return;
		}

		int maximum = 0;
		int total = 0;

		for (int slot = 0; slot < 5; ++slot) {
			maximum += 409600;
			total += this.needs[slot];
		}

		this.totalDeficit = total - (maximum >> 1);
		this.totalDeficit /= 12288;
		this.totalDeficit <<= 12;
		if (this.totalDeficit < 0 && this.fearTimer == 0 && this.emergencyCount < 3) {
			this.fearTimer = 15000;
		}

	}

	/**
	 * Default decay rates per slot; slot 4 decays only at location 1, and out-of-range slots are
	 * ignored.
	 */
	public final void resetNeedRate(int slot) {
		PetsApp app = (PetsApp) GameApp.instance;
		if (slot < 0 || slot >= 5) {
			return;
		}

		if (slot == 1) {
			this.needRates[slot] = -153;
		} else if (slot == 3) {
			this.needRates[slot] = -153;
		} else if (slot == 2) {
			this.needRates[slot] = -352;
		} else if (slot == 0) {
			this.needRates[slot] = -54;
		} else if (slot == 4) {
			if (app.getLocation() == 1) {
				this.needRates[slot] = -409;
			} else {
				this.needRates[slot] = 0;
			}
		}

	}

	public final void resetAllNeedRates() {
		for (int slot = 0; slot < 5; ++slot) {
			this.resetNeedRate(slot);
		}

	}

	// An item is usable once the item listed before it is at its maximum score.
	private boolean isPreviousItemMaxed(int item) {
		// Item 5 is always usable, and so is an item absent from the list, which ends at the first
		// negative id.
		if (item != 5) {
			for (int index = 0; PetData.itemList[index][0] > -1; ++index) {
				if (PetData.itemList[index][0] == item) {
					if (this.itemScores[PetData.itemList[index - 1][0]] >= 409600) {
						return true;
					}

					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Accepts a new focus when none is set, when the call clears it, or when the new index has a
	 * lower focusPriority; repeating the current index does nothing. Focusing slot 0 while heading
	 * for a kind-5 target drops that target.
	 */
	public final void setFocus(int index) {
		if (this.focusedIndex == -1 || index == -1 || this.focusedIndex > -1 && PetData.focusPriority[index] < PetData.focusPriority[this.focusedIndex]) {
			if (index == this.focusedIndex) {
				return;
			}

			this.focusedIndex = index;
			if (this.focusedIndex == 0 && this.targetItem != null && this.targetItem.kind == 5) {
				this.changeTarget(1, 0, null);
			}
		}

	}

	/**
	 * Copies commandCount into super.spare, opens a 30000 ms window and clears the focus.
	 */
	private void startStateTimer() {
		super.spare = super.commandCount;
		this.stateTimer = 30000;
		this.setFocus(-1);
	}

	/**
	 * Returns true to keep the target and false to drop it; updateAiTick drops the target on
	 * false. While target.secondTimer runs, the target is kept untouched. Every case that breaks
	 * out of the switch ends in false.
	 */
	private boolean interactWithTarget(MovableActor target) {
		PetsApp app = (PetsApp) GameApp.instance;
		boolean result = true;
		int kind = target.kind;
		if (target.secondTimer > 0) {
			return true;
		}

		this.hasTarget = false;
		this.isIdle = false;
		switch (kind) {
			case 0:
			case 3:
			case 10:
			case 11: {
				// Already carrying this item: it is dropped just below the holder's interest and
				// the target is released.
				if (this.carriedItem != null && this.carriedItem == target) {
					Actor holder = this.world.getEntity(1);
					if (holder != null) {
						target.interest = holder.interest - 4096;
						target.locked = false;
					}

					return false;
				}

				// Pickup happens for enabled items of kinds 3, 10 and 11, and for kind 0 only when
				// it does not overlap the map bounds.
				if (target.kind == 0 && !this.world.overlapsMapBounds(target) && target.enabled
						|| target.kind == 3 && target.enabled
						|| target.kind == 10 && target.enabled
						|| target.kind == 11 && target.enabled) {
					// Message 402 makes the target the carried item and sets state 2; onSize(2)
					// enters mode 2.
					this.handleMessage(target, 402);
					target.onSize(2);
					// Picking up kind 10 arms a 5000 ms pause; when it ends, animate switches to
					// state 4 and targets entity 10.
					if (kind == 10 && this.pauseTimer <= 0) {
						this.pauseTimer = 5000;
					}

					return result;
				}

				Actor holder = this.world.getEntity(1);
				if (holder != null) {
					target.interest = holder.interest - 4096;
					target.locked = false;
				}

				return false;
			}
			// When entity 0 is carried, still and enabled, overlaps the map bounds and the target
			// is in view, entity 2 is raised and changeTarget(2) resets the pet to state 9.
			case 1: {
				MovableActor first = this.world.getEntity(0);
				if (this.world.containsInView(target) && first != null && first.enabled && !first.hasMotion()
						&& this.world.overlapsMapBounds(first) && this.carriedItem != null && this.carriedItem == first) {
					MovableActor entity = this.world.getEntity(2);
					entity.interest = 405504;
					this.changeTarget(2, 0, null);
					return result;
				}

				if (this.blockTimer == 0) {
					this.world.shakeTarget(target);
					break;
				}

				return result;
			}
			// Home target: its interestRate is restored to -8192 and it is unlocked; a carried
			// item is dropped there through message 403.
			case 2: {
				Actor home = this.world.getEntity(2);
				if (home.interestRate != -8192 || home.interestRate != -8192) {
					home.locked = false;
					home.interestRate = -8192;
				}

				if (this.carriedItem != null) {
					this.carriedItem.onSize(0);
					this.handleMessage(null, 403);
					return result;
				}

				if (this.activity != 0 && this.currentState != 7) {
					this.setState(7);
				}

				return result;
			}
			// Only once need 1 reaches its limit: every second rest pays the stage reward chosen
			// by the language index and resets the count to 0, then the pet returns to state 9 and
			// the target is dropped.
			case 4:
				if (this.needs[1] >= this.needLimits[1]) {
					int rests = app.getRestCount();
					if (++rests >= 2) {
						int stage = app.getLanguage();
						int reward = PetData.stageRewards[stage][1];
						app.setPendingCommand(224);
						app.appendPendingValue(reward);
						app.commitPending();
						app.addPendingEarnings(reward);
						app.bankEarnings();
						rests = 0;
					}

					app.setRestCount(rests);
					this.resetNeedRate(0);
					this.setState(9);
					break;
				}

				return result;
			// A zero limit for need 3 drops the target at once; reaching the limit drops it and
			// picks a random state; otherwise the target is kept.
			case 5:
				if (this.needLimits[3] > 0) {
					if (this.needs[3] >= this.needLimits[3]) {
						result = false;
						this.pickRandomState();
					}

					return result;
				}

				return false;
			case 8:
				if (this.blockTimer == 0) {
					break;
				}

				return result;
			// Advances the target's sequence, removes its interest, raises need 2, and opens a
			// 30000 ms window for item 13 so offersCommand can accept event 3.
			case 9: {
				target.setSequence(target.loadedSequenceId + 1, 0, false);
				target.interest = 0;
				this.addToNeed(2, 81920);
				this.nextAction = 13;
				this.stateTimer = 30000;
				MovableActor entity = this.world.getEntity(1);
				entity.interest = 409600;
				app.vibrate();
				break;
			}
			case 12: {
				MovableActor item = this.world.getEntity(12);
				item.enabled = false;
				this.addToNeed(2, 81920);
				this.nextAction = 13;
				this.stateTimer = 30000;
				MovableActor entity = this.world.getEntity(1);
				entity.interest = 409600;
				app.vibrate();
				break;
			}
			default:
				break;
		}

		result = false;
		return result;
	}

	/**
	 * Maps a state to an action row and applies it only when it differs from currentAction; action
	 * 8 also plays sound group 0. States 2 and 3 return early and leave currentState unchanged.
	 */
	public final void setState(int state) {
		int action = -1;
		switch (state) {
			case 0: {
				int random = GameApp.nextRandom() & 2147483647;
				int maxedCount = 0;
				int choice = 0;
				boolean keepCooldown = false;

				// Counts the listed items whose score is maxed.
				for (int index = 0; PetData.itemList[index][0] > -1; ++index) {
					if (this.itemScores[PetData.itemList[index][0]] >= 409600) {
						++maxedCount;
					}
				}

				// A pending cooldown is spent first and leaves choice 0, the default idle action;
				// a random choice from the low three bits is made only when nothing is carried.
				if (this.cooldownCount > 0) {
					--this.cooldownCount;
				} else if (this.carriedItem == null) {
					choice = random & 7;
				}

				// Choice 4 needs at least one maxed item, which also keeps the modulo below away
				// from zero.
				if (maxedCount == 0 && choice == 4) {
					choice = 0;
				}

				switch (choice) {
					case 7:
						// With totalDeficit at 307200 or more a random state is chosen instead of
						// idling.
						if (this.totalDeficit >= 307200) {
							this.pickRandomState();
							return;
						}
						// otherwise falls through to the default idle action
					case 0:
					case 5:
					case 6:
						action = PetData.actionInfo[this.currentAction][4];
						keepCooldown = true;
						break;
					case 1:
						action = 12;
						break;
					case 2:
						action = 19;
						break;
					case 3:
						action = 14;
						break;
					case 4: {
						// Example: with 3 maxed items and random%3 equal to 1, the loop below
						// walks past the first maxed entry (left 1 to 0) and stops on the second
						// (left -1).
						int pick = random % maxedCount;
						// the place in the list of the pick-th maxed item
						int index = -1;
						for (int left = pick; left >= 0; ) {
							if (this.itemScores[PetData.itemList[++index][0]] >= 409600)
								--left;
						}
						pick = index;
						int item = PetData.itemList[pick][0];
						action = PetData.itemInfo[item][2];
						if (item == 20) {
							this.wantsFood = true;
						}
						break;
					}
					default:
						break;
				}

				// Saves the current mode and enters mode 2, where waitTimer counts down and
				// message 401 later restores the saved mode.
				this.setBaseAction(super.pivotY);
				this.onSize(2);
				// A new cooldown of 2..5 picks, taken from bits 16 and 17 of the same random,
				// starts only after a non-default pick.
				if (this.cooldownCount <= 0 && !keepCooldown) {
					this.cooldownCount = 2 + (random >> 16 & 3);
				}

				this.waitTimer = 3000 + GameApp.nextRandom() % 2000;
				break;
			}
			case 1:
				action = 8;
				break;
			case 2:
			case 3:
				return;
			case 4:
				action = 5;
				break;
			case 5:
				action = 16;
				break;
			case 7:
				action = 9;
				break;
			case 8:
				action = 10;
				break;
			case 9:
				// Plays action 0 when heading for an active kind-2 target; otherwise plays the
				// pose's default action from column 4.
				if (this.targetItem != null && this.targetItem.kind == 2 && this.targetItem.active) {
					action = 0;
				} else {
					action = PetData.actionInfo[this.currentAction][4];
				}
				break;
			case 10:
				action = 17;
				break;
			case 12:
				action = this.pendingGoal;
				break;
			case 13:
				action = 15;
				break;
			case 14:
				action = 21;
				break;
			case 15:
				action = 11;
				break;
			default:
				break;
		}

		if (action > -1 && this.currentAction != action) {
			if (action == 8) {
				PetsApp app = (PetsApp) GameApp.instance;
				app.playRandomSound(0);
			}

			this.applyActionVisual(action);
		}

		this.currentState = state;
	}

	/**
	 * Splits a roll of 0..99: 0–29 gives state 1; 30–59 gives state 1 with wantsSleep; 60–79 gives
	 * state 13; 80–89 gives state 1 with wantsRest; 90–99 gives state 13 with wantsHide. isLooping
	 * consumes these flags.
	 */
	public final void pickRandomState() {
		int roll;
		if ((roll = (GameApp.nextRandom() & 2147483647) % 100) < 30) {
			this.setState(1);
		} else if (roll >= 30 && roll < 60) {
			this.setState(1);
			this.wantsSleep = true;
		} else if (roll >= 60 && roll < 80) {
			this.setState(13);
		} else if (roll >= 80 && roll < 90) {
			this.setState(1);
			this.wantsRest = true;
		} else if (roll >= 90) {
			this.setState(13);
			this.wantsHide = true;
		}

	}

	/**
	 * Only state 6 with an action flagged in column 3 plays sound group 1, and only when that
	 * group is not already playing.
	 */
	private final void updateCurrentAction() {
		switch (this.currentState) {
			case 6:
				if (PetData.actionInfo[this.currentAction][3] != 0) {
					PetsApp app;
					if (!(app = (PetsApp) GameApp.instance).isSoundPlaying(1)) {
						app.playRandomSound(1);
					}
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Level is comboCount less one unless wasBlocked. Level 1 passes rolls up to 81920 (values
	 * 0..20, 21 percent), levels below 1 never pass, and higher levels allow 81920*comboCount.
	 * Example: comboCount 3 without wasBlocked gives level 2 and a chance of 245760, so rolls
	 * 0..60 pass.
	 */
	private final boolean rollChance() {
		int roll = (GameApp.nextRandom() & 2147483647) % 100 << 12;
		int level = this.comboCount;
		if (!this.wasBlocked) {
			--level;
		}

		int chance;
		if (level == 1) {
			chance = 81920;
		} else {
			if (level < 2) {
				return false;
			}

			chance = 81920 * this.comboCount;
		}

		if (roll <= chance) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Needs at least five frame offsets. The panel is placed at offset 4 relative to the anchor
	 * and layered just above the transformed top-right corner; the pose picks sequence 0, 1 or 2,
	 * with poses 24 and 25 as mirrored forms of 1 and 2.
	 */
	private final void updateCarriedPanel() {
		if (this.getFrameCount() < 5) {
			return;
		}

		int pose = PetData.actionInfo[this.currentAction][4];
		int sequence = 0;
		boolean mirrorPanel = false;
		boolean shown = true;
		this.getFrameOffset(4, scratch);
		int baseX = posX - (this.getAnchorX() << 12);
		int baseY = posY - (this.getAnchorY() << 12);
		this.carriedPanel.setPosition(baseX + (scratch[0] << 12), baseY + (scratch[1] << 12));
		int[] point = this.world.transformPoint(this.right2, this.top);
		this.carriedPanel.setLayer(point[1] + 4096);
		switch (pose) {
			case 0:
				sequence = 0;
				break;
			case 24:
				mirrorPanel = true;
				// falls through
			case 1:
				sequence = 1;
				break;
			case 25:
				mirrorPanel = true;
				// falls through
			case 2:
				// On pose 2, frame 62 of the panel hides it and keeps sequence 0.
				if (this.carriedPanel.frameIndex == 62) {
					shown = false;
					break;
				}

				sequence = 2;
				break;
			default:
				break;
		}

		this.carriedPanel.setSequence(sequence, 0, mirrorPanel);
		this.carriedPanel.enabled = shown;
	}

	/**
	 * Changes an item's score by effectAmounts[row][column], clamped to 0..409600. Item type 0
	 * with mode 1, or type 1 with mode 3, lowers the score, and item 22 at location 1 reverses
	 * that rule; items with a negative type are lowered only in mode 3. The first time a score
	 * reaches the maximum it posts events and completes a goal.
	 */
	private void applyItemEffect(int item, int column, int row, int mode) {
		PetsApp app = (PetsApp) GameApp.instance;
		boolean increase = true;
		int oldScore = this.itemScores[item];
		int amount = PetData.effectAmounts[row][column];
		int itemType = PetData.itemInfo[item][4];
		int newScore;
		if (itemType > -1) {
			if (itemType == 0 && mode == 1 || itemType == 1 && mode == 3) {
				if (item != 22 || app.getLocation() != 1) {
					increase = false;
				}
			} else if (item == 22 && app.getLocation() == 1) {
				increase = false;
			}
		} else if (mode == 3) {
			increase = false;
		}

		if (increase) {
			newScore = oldScore + amount;
		} else {
			newScore = oldScore - amount;
		}

		if (newScore >= 409600) {
			newScore = 409600;
			if (409600 > oldScore) {
				if (item == 22) {
					app.postEvent(-2147483584);
					app.completeGoal(131073);
				} else if (item == 13) {
					app.postEvent(-2147483632);
					app.completeGoal(131080);
				} else {
					app.queueMessage(item);
					int index = 0;

					while (PetData.itemList[index][0] > -1) {
						if (PetData.itemList[index][0] == item) {
							// Other items complete the goal bit for their list position; the
							// fourth entry (index 3) gives 8.
							app.completeGoal(0 | 1 << index);
							break;
						}

						++index;
					}
				}
			}
		} else if (newScore < 0) {
			newScore = 0;
		}

		// A changed score starts a 2500 ms eased display from the old value to the new one.
		if (newScore != oldScore) {
			this.moveSteps = -2500;
			this.fromValue = oldScore;
			this.toValue = newScore;
		}

		// The home entity is raised unless it is already the target.
		Actor home = this.world.getEntity(2);
		if (this.targetItem != home) {
			home.interest = 409600;
		}

		this.setItemScore(item, newScore);
	}

	/**
	 * Keeps both attachments at frame offsets 2 and 4 without changing their z; when mirrored, the
	 * x offset is measured from the right edge using width minus anchorX.
	 */
	private void updateAttachments() {
		if (this.attachmentAtPoint2 != null) {
			this.getFrameOffset(2, scratch);
			if (this.mirrored) {
				this.attachmentAtPoint2.moveTo(targetX + (scratch[0] - (this.getWidth() - this.getAnchorX()) << 12), targetY + (scratch[1] - this.getAnchorY() << 12), this.attachmentAtPoint2.targetZ);
			} else {
				this.attachmentAtPoint2.moveTo(targetX + (scratch[0] - this.getAnchorX() << 12), targetY + (scratch[1] - this.getAnchorY() << 12), this.attachmentAtPoint2.targetZ);
			}
		}

		if (this.attachmentAtPoint4 != null) {
			this.getFrameOffset(4, scratch);
			if (this.mirrored) {
				this.attachmentAtPoint4.moveTo(targetX + (scratch[0] - (this.getWidth() - this.getAnchorX()) << 12), targetY + (scratch[1] - this.getAnchorY() << 12), this.attachmentAtPoint4.targetZ);
				return;
			}

			this.attachmentAtPoint4.moveTo(targetX + (scratch[0] - this.getAnchorX() << 12), targetY + (scratch[1] - this.getAnchorY() << 12), this.attachmentAtPoint4.targetZ);
		}

	}

	/**
	 * Registers every listed command and trick from the tables, each list ending at a negative id,
	 * plus command 2600, which offersCommand answers from isDone; then enables the actor.
	 */
	public final void initCounters() {
		int index;
		for (index = 0; PetData.commandList[index][0] >= 0; ++index) {
			this.addCommand(PetData.commandList[index][0], PetData.commandList[index][1]);
		}

		for (index = 0; PetData.itemList[index][0] >= 0; ++index) {
			this.addTrick(PetData.itemList[index][0], PetData.itemList[index][1]);
		}

		this.addCommand(2600, 0);
		this.enabled = true;
	}

	/**
	 * Message 401 restores the saved mode: mode 0 returns to state 9 only from states 12 or 0, and
	 * mode 3 finds a target if needed and heads for it at speed 24576.
	 */
	public final void handleMessage(Widget sender, int message) {
		switch (message) {
			case 401:
				this.restoreBaseState();
				switch (super.pivotY) {
					case 0:
						if (this.currentState != 12 && this.currentState != 0) {
							return;
						}

						this.setState(9);
						break;
					case 3:
						MovableActor nearest;
						if (this.targetItem == null && (nearest = (MovableActor) this.world.findMostWantedItem()) != null) {
							this.changeTarget(0, 0, nearest);
						}

						if (this.targetItem != null) {
							this.targetItem.locked = false;
							this.setVelocityScaled(this.targetItem.targetX - targetX, this.targetItem.targetY - targetY, 0, 24576);
						}

						this.setBaseAction(1);
						return;
					default:
						break;
				}
				return;
			case 402:
				// Unless isDone, a different carried item is dropped first and the pet heads home,
				// then enters mode 2; the sender always becomes the carried item.
				if (!this.isDone) {
					if (this.carriedItem != null && this.carriedItem != sender) {
						this.handleMessage(null, 403);
						Actor home = this.world.getEntity(2);
						this.changeTarget(0, 0, home);
						home.interest = 409600;
					}

					if (this.world != null) {
						this.world.selectIfValid(this);
					}

					this.setBaseAction(super.pivotY);
					this.onSize(2);
				}

				this.carriedItem = (MovableActor) sender;
				this.setState(2);
				return;
			case 403:
				// Drops the carried item at z 0. Kind 0 sends the pet to the holder; other kinds
				// get interest just above the holder's and the home entity is raised. Afterwards
				// entity 0 is selected when enabled, otherwise the saved mode becomes 0.
				if (this.carriedItem != null) {
					this.carriedItem.visible = false;
					this.carriedItem.stop();
					this.setState(3);
					Actor holder = this.world.getEntity(1);
					if (this.carriedItem.kind != 0) {
						this.carriedItem.interest = holder.interest + 4096;
						this.carriedItem.locked = false;
						Actor home = this.world.getEntity(2);
						home.locked = false;
						home.interest = 409600;
					} else {
						this.changeTarget(0, 0, holder);
						holder.interest = 409600;
						this.carriedItem.interest = 0;
					}

					this.carriedItem.moveTo(this.carriedItem.targetX, this.carriedItem.targetY, 0);
					this.carriedItem = null;
					this.blockTimer = 0;
					this.replayTimer = 0;
					MovableActor first;
					if ((first = this.world.getEntity(0)) != null && first.enabled) {
						this.world.selectIfValid(first);
						return;
					}

					this.setBaseAction(0);
					return;
				}
				break;
			case 404:
				this.setState(10);
				this.setBaseAction(super.pivotY);
				this.onSize(2);
				return;
			case 405:
				if (this.carriedItem != null) {
					this.carriedItem.visible = false;
					this.carriedItem.stop();
					// Throws the item with a random offset and maximum interest; in mode 2 the
					// saved mode is restored.
					int offsetX = GameApp.nextRandom() % 4096;
					int offsetY = GameApp.nextRandom() % 4096;
					PlayScene.throwItem(this.carriedItem, offsetX, offsetY, 0, 1024);
					this.carriedItem.interest = 409600;
					this.carriedItem = null;
				}

				if (super.pivotY == 2) {
					this.restoreBaseState();
					return;
				}
				break;
			case 407:
				// Disables and replaces any earlier panel; a null sender only removes it.
				if (this.carriedPanel != null) {
					this.carriedPanel.enabled = false;
					this.carriedPanel = null;
				}

				if (sender != null) {
					this.carriedPanel = (AnimatedSprite) sender;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Mode 0 sets a new target (releasing the old one through mode 1), notifies it with 401 and
	 * waits its timerBase in mode 2 with mode 3 saved, so the approach starts when the wait ends.
	 * Mode 1 releases the target. Mode 2 goes through mode 3 and then shows action 0. Mode 3
	 * resets vectors, enters mode 4 and state 9. Returns true for modes 0–2 only.
	 */
	public final boolean changeTarget(int mode, int reason, Actor target) {
		boolean changed = false;
		switch (mode) {
			case 0:
				this.waitTimer = 0;
				if (this.targetItem != null) {
					this.changeTarget(1, reason, null);
				}

				this.targetItem = (MovableActor) target;
				if (this.targetItem != null) {
					this.targetItem.handleEvent(401);
					this.waitTimer = this.targetItem.timerBase;
				}

				if (this.currentState == 0) {
					this.setState(9);
				}

				this.onSize(2);
				this.setBaseAction(3);
				changed = true;
				break;
			case 1:
				this.onSize(2);
				this.waitTimer = 0;
				if (this.targetItem != null) {
					// An active target is stopped, and releasing the home target also clears
					// super.spare, unlocks it and drops focus; an inactive target receives event
					// 402.
					if (this.targetItem.active) {
						this.targetItem.stop();
						if (this.targetItem == this.world.getEntity(2)) {
							super.spare = 0;
							this.targetItem.locked = false;
							this.setFocus(-1);
						}
					} else {
						this.targetItem.handleEvent(402);
					}
				}

				this.targetItem = null;
				this.setBaseAction(0);
				changed = true;
				break;
			case 2:
				this.changeTarget(3, 0, null);
				this.applyActionVisual(0);
				changed = true;
				break;
			case 3:
				this.resetVectors();
				this.setBaseAction(super.pivotY);
				this.onSize(4);
				this.setState(9);
				break;
			default:
				break;
		}

		return changed;
	}

	/**
	 * Restores default rates and clears slot 0's limit. When entity 7 exists it is disabled, event
	 * 23 is selected and need 0 is refilled.
	 */
	public final void resetState() {
		PetsApp app = (PetsApp) GameApp.instance;
		this.resetAllNeedRates();
		this.setNeedLimit(0, 0);
		Widget item;
		if (this.world != null && (item = this.world.getEntity(7)) != null) {
			if (item.enabled) {
				item.enabled = false;
			}

			this.world.selectByEvent(23);
			this.addToNeed(0, 409600);
			this.wasInitialised = false;
		}

		// When item 22 is not maxed, a 30000 ms window opens for it.
		if (this.itemScores[22] < 409600) {
			this.nextAction = 22;
			this.stateTimer = 30000;
		}

		this.setState(10);
		this.needsRefresh = false;
		this.addToNeed(4, -122880);
		this.setTarget(4, 1);
		app.vibrate();
	}

	/**
	 * Column 2 of the current action tells whether the approach may steer or switch targets.
	 */
	private boolean canRetarget() {
		if (PetData.actionInfo[this.currentAction][2] != 0) {
			return true;
		}

		return false;
	}

	/**
	 * One AI step per mode. Mode 0 looks for the most wanted item. Mode 1 drops the target when
	 * the interaction says so, when its priority is 0, or when another item ranks higher. Mode 2
	 * freezes once. Mode 3 enters state 6, then retargets or steers.
	 */
	private void updateAiTick() {
		MovableActor nearest;
		switch (super.pivotY) {
			case 0:
				if (this.targetItem == null && (nearest = (MovableActor) this.world.findMostWantedItem()) != null) {
					this.changeTarget(0, 0, nearest);
					return;
				}
				break;
			case 1:
				boolean dropTarget;
				int nearestPriority = 0;
				if ((nearest = (MovableActor) this.world.findMostWantedItem()) != null && nearest != this.targetItem) {
					nearestPriority = nearest.computePriority(this);
				}

				if (this.targetItem != null) {
					dropTarget = !this.interactWithTarget(this.targetItem);
					if (this.targetItem.computePriority(this) == 0 || this.targetItem.computePriority(this) < nearestPriority) {
						dropTarget = true;
					}
				} else {
					dropTarget = true;
				}

				if (dropTarget) {
					this.changeTarget(1, 0, null);
				}
				break;
			case 2:
				if (!this.frozen) {
					this.frozen = true;
					return;
				}
				break;
			case 3:
				if (this.currentState != 6) {
					this.setState(6);
					return;
				}

				if (this.canRetarget()) {
					if (this.world != null && (nearest = (MovableActor) this.world.findMostWantedItem()) != null && nearest != this.targetItem && this.targetItem != null
							&& (this.targetItem.computePriority(this) <= 0 || this.targetItem.computePriority(this) < nearest.computePriority(this))) {
						this.changeTarget(1, 0, null);
						return;
					}

					this.setBaseAction(1);
					this.frozen = false;
					this.adjustToTarget();
					return;
				}
				break;
			default:
				break;
		}

	}

	/**
	 * Checks slots 0–3 only and sets focusedIndex directly to the first one below its threshold,
	 * without setFocus's priority rule.
	 */
	public final boolean findLowNeed() {
		for (int slot = 0; slot < 4; ++slot) {
			if (this.needs[slot] < PetData.needThresholds[slot]) {
				this.focusedIndex = slot;
				return true;
			}
		}

		return false;
	}

	/**
	 * Lowers the mood, requests focus 5, cancels a pending stay and enters state 15 (action 11).
	 */
	public final void onWakeUp() {
		PetsApp app;
		(app = (PetsApp) GameApp.instance).lowerPetMood(20480);
		this.setFocus(5);
		this.queuedAction = -1;
		if (this.isStaying) {
			this.isStaying = false;
			this.actionTimer = 0;
			this.pendingAction = -1;
		}

		this.setState(15);
	}

	/**
	 * Enters mode 0 with mode 0 saved, zeroes the home entity's interest, releases the target and
	 * forgets a disabled carried item.
	 */
	public final void cancelTarget() {
		this.onSize(0);
		this.setBaseAction(0);
		MovableActor home = this.world.getEntity(2);
		home.interest = 0;
		if (this.targetItem != null) {
			this.changeTarget(1, 0, null);
		}

		if (this.carriedItem != null && !this.carriedItem.enabled) {
			this.carriedItem = null;
		}

		this.setState(9);
	}

	/**
	 * Every event raises the home entity, resets its rate and clears followActive and
	 * emergencyCount. -1 only unlocks a home target once the window has closed. Events 1 and 3
	 * score nextAction (1 raises it, 3 lowers it) and close the window; events 0, 2 and 4 go to
	 * the base class; any other value is an item id.
	 */
	public final void onEvent(int event) {
		Actor home = this.world.getEntity(2);
		home.interest = 409600;
		home.locked = false;
		home.interestRate = -8192;
		PetsApp app = (PetsApp) GameApp.instance;
		this.followActive = false;
		this.emergencyCount = 0;
		if (event == -1) {
			if (this.stateTimer <= 0) {
				super.spare = 0;
				if (this.targetItem == this.world.getEntity(2)) {
					this.targetItem.locked = false;
				}
			}

			return;
		}

		if (this.focusedIndex == 5 || this.focusedIndex == 6) {
			this.setFocus(-1);
		}

		switch (event) {
			case 0:
			case 2:
			case 4:
				super.onEvent(event);
				return;
			case 1:
				this.addToNeed(2, 81920);
				this.applyItemEffect(this.nextAction, 1, 0, 1);
				this.stateTimer = 0;
				this.setState(11);
				this.lastAction = this.nextAction;
				this.nextAction = -1;
				super.onEvent(event);
				return;
			case 3:
				this.addToNeed(2, -81920);
				this.setState(11);
				this.applyItemEffect(this.nextAction, 0, 0, 3);
				this.stateTimer = 0;
				this.lastAction = this.nextAction;
				this.nextAction = -1;
				super.onEvent(event);
				return;
			default:
				for (int slot = 0; slot < 4; ++slot) {
					if (this.needs[slot] < PetData.needThresholds[slot]) {
						this.followActive = true;
					}
				}

				// A command is refused only when some need among slots 0–3 is low and totalDeficit
				// is negative.
				this.followActive &= this.totalDeficit < 0;
				if (!this.followActive) {
					this.addToNeed(2, 40960);
					int score;
					// nextAction is set only for items that are not yet maxed.
					if ((score = this.itemScores[event]) < 409600) {
						this.nextAction = event;
					}

					// An item without a goal action raises the mood and opens the window directly;
					// otherwise animate enters state 12 after 350 ms.
					this.pendingGoal = PetData.itemInfo[event][2];
					if (this.pendingGoal != -1) {
						this.wantsFood = event == 20;
						this.isChoosing = true;
					} else {
						app.addPetMood(40960);
						this.stateTimer = 30000;
					}

					this.targetCost = score;
				} else {
					this.setFocus(6);
					app.playRandomSound(2);
					this.blockTimer = 2000;
					this.nextAction = event;
					app.lowerPetMood(40960);
				}

				// State 11 maps to no action, so this only records the state unless the pet is
				// already in 12.
				if (this.currentState != 12) {
					this.setState(11);
				}
				return;
		}
	}

	/**
	 * Returns the base looping result, but false whenever the reversed flag changed or a food
	 * sequence is being held. Also finishes goals, carries and transitions tied to the loaded
	 * sequence.
	 */
	public final boolean isLooping() {
		PetsApp app = (PetsApp) GameApp.instance;
		boolean looping = super.isLooping();
		boolean wasReversed = this.reversed;
		// Ends a pending goal, unless action 18 is still reversed; with an item waiting, animate
		// opens the window after 2000 ms.
		if (this.currentState == 12 && this.pendingGoal != -1 && (this.currentAction != 18 || this.currentAction == 18 && !this.reversed)) {
			app.addPetMood(40960);
			if (this.nextAction != -1) {
				this.isWaiting = true;
				app.postEvent(2048);
			}

			if (this.currentAction == 18) {
				this.queuedAction = 0;
			}

			this.pendingGoal = -1;
		}

		// Sequence 5 ends the carry; when entity 10 is enabled, hidden objects are removed and
		// need 2 is raised.
		if (this.loadedSequenceId == 5) {
			this.carriedItem = null;
			Widget item;
			if ((item = this.world.getEntity(10)) != null && item.enabled) {
				this.world.removeHiddenObjects();
				this.setState(9);
				this.addToNeed(2, 81920);
				this.setTarget(2, 2);
			}
		}

		if (this.loadedSequenceId == 17) {
			this.setState(9);
		}

		if (this.loadedSequenceId == 15) {
			this.setState(9);
			MovableActor first;
			if (this.carriedItem != null && (first = this.world.getEntity(0)) != null && this.carriedItem == first) {
				Actor home = this.world.getEntity(2);
				this.changeTarget(0, 0, home);
				home.interest = 409600;
				if (this.carriedItem == null) {
					this.carriedItem = this.world.getEntity(0);
				}
			}

			if (this.wantsHide) {
				this.wantsHide = false;
				this.setState(1);
			}
		}

		// Reversed sequence 18 with wantsFood is held and replayed forward by animate after 2000
		// ms; the forward pass ends the food action and queues action 0 with waitTimer 1.
		if (this.loadedSequenceId == 18) {
			if (this.reversed) {
				if (this.wantsFood) {
					if (this.replayTimer <= 0) {
						this.replayTimer = 2000;
					}

					return false;
				}

				this.reversed = false;
			} else {
				this.wantsFood = false;
				looping = false;
				this.queuedAction = 0;
				this.waitTimer = 1;
			}
		}

		// A queued action follows its finished transition; otherwise states 1 and 15 chain to
		// another state 1 when wantsSleep is set, to 13 when wantsRest is set, or else to 9.
		if (this.queuedAction != -1) {
			this.applyActionVisual(this.queuedAction);
		} else {
			if (this.currentAction == 9) {
				looping = false;
			} else if (this.currentAction == 8 || this.currentAction == 11 || this.currentAction == 14) {
				this.applyActionVisual(0);
			}

			if (this.currentState == 1 || this.currentState == 15) {
				if (this.wantsSleep) {
					this.wantsSleep = false;
					this.setState(1);
				} else if (this.wantsRest) {
					this.wantsRest = false;
					this.setState(13);
				} else {
					this.setState(9);
				}
			}
		}

		// An expired wait in mode 2 restores the saved mode, saving mode 1 when that is mode 3, or
		// goes to mode 0 when there is no target.
		if (super.pivotY == 2 && this.waitTimer <= 0) {
			if (this.targetItem != null) {
				this.interest = this.targetItem.interest;
				this.restoreBaseState();
				if (super.pivotY == 3) {
					this.setBaseAction(1);
				}
			} else {
				this.onSize(0);
				this.setBaseAction(0);
			}
		}

		if (wasReversed != this.reversed) {
			return false;
		}

		return looping;
	}

	/**
	 * Arriving anywhere but home sets justArrived and gives home an interest of 405504; at home,
	 * commandCount is copied into spare. An idle walk or stand action returns the pet to state 9.
	 */
	public final void onReset() {
		super.onReset();
		Actor home = this.world.getEntity(2);
		if (this.targetItem != home) {
			home.interest = 405504;
			this.justArrived = true;
			this.idleCounter = 0;
		} else {
			super.spare = super.commandCount;
			this.idleCounter = 0;
		}

		if (this.currentState == 0 && (this.currentAction == 0 || this.currentAction == 1 || this.currentAction == 24 || this.currentAction == 2 || this.currentAction == 25)) {
			this.setState(9);
		}

	}

	/**
	 * bounds holds left, top, right, bottom. While invisible, true when on some axis the box
	 * crosses exactly one edge of the bounds.
	 */
	public final boolean isBlocked(int[] bounds) {
		if (!this.visible) {
			if (this.left <= bounds[0] && this.right2 < bounds[2] || this.left > bounds[0] && this.right2 >= bounds[2]) {
				return true;
			}

			if (this.top <= bounds[1] && this.bottom2 < bounds[3] || this.top > bounds[1] && this.bottom2 >= bounds[3]) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Pushes the box back across whichever edge it crosses, with a 4096 margin. Example: left 0,
	 * bounds[0] 8192 and right inside gives shiftX = 8192 + 4096 = 12288.
	 */
	public final void onMove(int[] bounds) {
		int[] own = new int[4];
		int shiftX = 0;
		int shiftY = 0;
		own[0] = this.left;
		own[1] = this.top;
		own[2] = this.right2;
		own[3] = this.bottom2;
		if (own[0] <= bounds[0] && own[2] < bounds[2] || own[0] > bounds[0] && own[2] >= bounds[2]) {
			if (own[0] <= bounds[0]) {
				shiftX = bounds[0] - own[0] + 4096;
			} else {
				shiftX = bounds[2] - own[2] - 4096;
			}
		}

		if (own[1] <= bounds[1] && own[3] < bounds[3] || own[1] > bounds[1] && own[3] >= bounds[3]) {
			if (own[1] <= bounds[1]) {
				shiftY = bounds[1] - own[1] + 4096;
			} else {
				shiftY = bounds[3] - own[3] - 4096;
			}
		}

		this.moveTo(targetX + shiftX, targetY + shiftY, targetZ);
	}

	/**
	 * In mode 4, touching entity 0 outside the map bounds counts touches, enters state 13, and on
	 * a successful rollChance picks the item up.
	 */
	public final void onOverlap(Actor other) {
		Actor touched = other;
		if (!this.world.overlapsMapBounds(other) && other == this.world.getEntity(0) && super.pivotY == 4) {
			PetsApp app = (PetsApp) GameApp.instance;
			if (this.loadedSequenceId != 15 && this.carriedItem == null) {
				++this.touchCount;
				if (this.touchCount >= 5) {
					this.touchCount = 0;
					if (this.comboCount < 5) {
						++this.comboCount;
						// The fifth combo level holds only when goal 196609 is active and
						// completes; otherwise the count drops back to 4.
						if (this.comboCount == 5) {
							if (app.isGoalActive(196609)) {
								app.completeGoal(196609);
							} else {
								--this.comboCount;
							}
						}
					}
				}

				this.setState(13);
				if (this.rollChance()) {
					app.postEvent(-2147483616);
					this.handleMessage(other, 402);
					other.onSize(2);
				}
			}
		}

		// Reaching the target in mode 3 restores the saved mode and starts the target; a kind-2
		// target locks on arrival, or applies the tracked need as focus.
		if (super.pivotY == 3 && this.targetItem != null && touched == this.targetItem) {
			this.restoreBaseState();
			this.targetItem.start();
			if (this.targetItem.kind == 2) {
				if (this.justArrived) {
					super.spare = super.commandCount;
					this.targetItem.locked = true;
				} else if (this.trackedIndex >= 0) {
					this.setFocus(this.trackedIndex);
					this.trackedIndex = -1;
				}

				this.justArrived = false;
				int random = GameApp.nextRandom() & 2147483647;
				// Without a block, a need shortfall opens the window; otherwise there is a 1 in 32
				// chance of returning to state 9.
				if (this.blockTimer == 0) {
					if (this.followActive) {
						this.startStateTimer();
						this.interest = 409600;
					} else if ((random & 31) == 0 && super.width2 != 3 && this.currentState != 9) {
						this.setState(9);
					}
				}
			}

			if (this.currentState == 6) {
				this.setState(9);
			}

			this.resetVectors();
		}

	}

	public final boolean offersCommand(int event) {
		switch (event) {
			case 0:
				return true;
			case 1:
				if (this.stateTimer > 0) {
					// Event 1 is offered during the window for items with a negative type, or for
					// item 22 at location 1.
					if (0 <= this.nextAction && this.nextAction < 27 && PetData.itemInfo[this.nextAction][4] < 0) {
						return true;
					}

					switch (this.nextAction) {
						case 22:
							PetsApp app;
							if ((app = (PetsApp) GameApp.instance).getLocation() == 1) {
								return true;
							}
							break;
						default:
							break;
					}
				}

				return false;
			case 3:
				// Event 3 is offered during the window for item 13, or for item 22 away from
				// location 1, provided the item's type is not negative.
				if (this.stateTimer > 0 && 0 <= this.nextAction && this.nextAction < 27 && PetData.itemInfo[this.nextAction][4] >= 0) {
					switch (this.nextAction) {
						case 13:
							return true;
						case 22:
							PetsApp app;
							if ((app = (PetsApp) GameApp.instance).getLocation() != 1) {
								return true;
							}
							break;
						default:
							break;
					}
				}

				return false;
			case 4:
				return false;
			case 2600:
				return this.isDone;
			default:
				// Any other command is offered only while the home entity is the target.
				if (this.targetItem == this.world.getEntity(2)) {
					return true;
				}

				return false;
		}
	}

	/**
	 * An item is offered only when the one before it is maxed and no window is open; item 2 also
	 * needs the home entity as target.
	 */
	public final boolean offersTrick(int item) {
		if (!this.isPreviousItemMaxed(item)) {
			return false;
		} else if (this.stateTimer > 0) {
			return false;
		} else if (item == 2) {
			if (this.targetItem == this.world.getEntity(2)) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.offersTrick(item);
		}
	}

	/**
	 * Sets the movement mode to 0..4; other values are ignored.
	 */
	public final void onSize(int value) {
		if (value >= 0 && value < 5) {
			super.pivotY = value;
		}

	}

	/**
	 * Saves the mode that restoreBaseState returns to, in range 0..4.
	 */
	private void setBaseAction(int value) {
		if (value >= 0 && value < 5) {
			super.width2 = value;
		}

	}

	private void restoreBaseState() {
		this.onSize(super.width2);
		this.setBaseAction(0);
	}

	/**
	 * Runs in a fixed order: need-driven targeting, delayed choices, then the fear, pause, delay,
	 * window and display timers. After that come the AI tick, attachments, focus timeout and need
	 * decay, then target interest, waits, block and replay timers. Finally the base animation runs
	 * and carried objects are placed.
	 */
	public final void animate(int elapsed) {
		PetsApp app = (PetsApp) GameApp.instance;
		if (this.world == null) {
			super.animate(elapsed);
			return;
		}

		// Need 3 below 327680 outside state 8 sends the pet to entity 5 while the bowl is enabled.
		if (this.needs[3] < 327680 && this.currentState != 8) {
			Actor candidate = this.world.getEntity(5);
			Widget special = this.world.bowlFood;
			if (candidate != null && special != null && special.enabled && this.targetItem != candidate) {
				this.changeTarget(0, 0, candidate);
				candidate.interest = 409600;
			}
		}

		if (this.isChoosing || this.isStaying) {
			this.actionTimer += elapsed;
			if (this.actionTimer > 350) {
				this.actionTimer = 0;
				if (this.isChoosing) {
					this.setState(12);
					// A maxed item cancels its goal and releases the target for 2000 ms.
					if (this.targetCost >= 409600) {
						this.pendingGoal = -1;
						this.stateTimer = 0;
						this.changeTarget(1, 0, null);
						this.waitTimer = 2000;
					}

					this.isChoosing = false;
				} else if (this.isStaying) {
					this.setState(this.pendingAction);
					this.isStaying = false;
				}
			}
		}

		if (this.isWaiting) {
			this.actionTimer += elapsed;
			if (this.actionTimer > 2000) {
				this.actionTimer = 0;
				this.isWaiting = false;
				this.stateTimer = 30000;
				if (this.targetItem != null) {
					this.targetItem.locked = true;
				}

				this.setBaseAction(super.pivotY);
				this.onSize(2);
			}
		}

		// When the fear timer expires the pet enters state 1 and plays a louder sound group below
		// -204800; each expiry counts one episode.
		if (this.totalDeficit < 0 && this.fearTimer > 0 && this.emergencyCount < 3) {
			this.fearTimer -= elapsed;
			if (this.fearTimer <= 0) {
				this.fearTimer = 0;
				this.setState(1);
				if (this.totalDeficit < -204800) {
					app.playRandomSound(5);
				} else {
					app.playRandomSound(13);
				}

				++this.emergencyCount;
			}
		}

		// The pause ends early, without targeting, if entity 10 gets disabled.
		if (this.pauseTimer > 0) {
			this.pauseTimer -= elapsed;
			MovableActor item = this.world.getEntity(10);
			if (this.pauseTimer <= 0) {
				this.pauseTimer = 0;
				this.setState(4);
				this.changeTarget(0, 0, item);
				if (item != null) {
					item.moveTo(targetX, targetY, targetZ);
				}
			} else if (item != null && !item.enabled) {
				this.pauseTimer = 0;
			}
		}

		MovableActor toy;
		if ((toy = this.world.getEntity(4)) != null && toy.enabled && this.needs[1] >= 0 && this.needs[1] < 102400
				&& toy.enabled) {
			MovableActor home = this.world.getEntity(2);
			if (this.targetItem != home) {
				toy.interest = 409600;
			}
		}

		if (this.isEmergency) {
			this.setNeedRate(1, 40960);
			this.setNeedLimit(1, 409600);
		}

		if (this.delayTimer > 0) {
			this.delayTimer -= elapsed;
			if (this.delayTimer <= 0) {
				this.delayTimer = 0;
				this.needsRefresh = true;
				MovableActor holder = this.world.getEntity(1);
				holder.interest = 409600;
			}
		}

		// While the window is open and the item is not 22, the home entity stays raised and
		// unlocked.
		if (this.stateTimer > 0) {
			this.stateTimer -= elapsed;
			if (this.stateTimer <= 0) {
				this.stateTimer = 0;
				super.spare = 0;
			} else if (this.nextAction != 22) {
				Actor home = this.world.getEntity(2);
				home.interest = 409600;
				home.locked = false;
			}
		}

		if (this.activity != 0) {
			Actor home = this.world.getEntity(2);
			home.interest = 409600;
			home.locked = false;
		}

		// Interpolates fromValue towards toValue over moveSteps milliseconds.
		if (this.moveSteps != 0) {
			// Example: from 0 to 40960 with 2500 ms left and 50 ms elapsed, the step is
			// 40960*50/2500 = 819.
			if (this.moveSteps < 0) {
				this.moveSteps = -this.moveSteps;
			} else if (this.moveSteps <= elapsed) {
				this.fromValue = this.toValue;
				this.moveSteps = 0;
			} else {
				int step = (this.toValue - this.fromValue) * elapsed / this.moveSteps;
				this.fromValue += step;
				this.moveSteps -= elapsed;
			}
		} else if (this.fromValue != -1) {
			this.fromValue = -1;
		}

		// A tracked need calls the pet home unless entity 3 or entity 0 is enabled or a kind-2
		// target is already set.
		if (this.trackedIndex > -1 && (this.targetItem == null || this.targetItem != null && this.targetItem.kind != 2)) {
			boolean callHome = true;
			Widget item;
			if ((item = this.world.getEntity(3)) != null && item.enabled) {
				callHome = false;
			}

			Widget first;
			if ((first = this.world.getEntity(0)) != null && first.enabled) {
				callHome = false;
			}

			if (callHome) {
				MovableActor home = this.world.getEntity(2);
				home.interest = 409600;
			}
		}

		this.updateAiTick();
		this.updateCurrentAction();
		this.updateAttachments();
		// After 5000 ms of focus it is dropped, and a home target is released too.
		if (this.focusedIndex >= 0) {
			this.idleCounter += elapsed;
			if (this.idleCounter >= 5000) {
				this.setFocus(-1);
				if (this.targetItem == this.world.getEntity(2)) {
					this.targetItem.locked = false;
					this.cancelTarget();
				}

				this.idleCounter = 0;
			}
		}

		for (int slot = 0; slot < 5; ++slot) {
			// At or below 102400, slot 0 decays at -6144 on every frame, and setTarget(0, 0) runs
			// once.
			if (slot == 0 && this.needs[slot] <= 102400) {
				this.setNeedRate(0, -6144);
				if (!this.wasInitialised) {
					this.wasInitialised = true;
					this.setTarget(0, 0);
				}
			}

			// The shift floors toward negative: rate -153 over 16 ms gives -2448>>10 = -3.
			this.addToNeed(slot, this.needRates[slot] * elapsed >> 10);
		}

		if (this.needs[0] <= this.needLimits[0]) {
			this.resetNeedRate(0);
			this.setNeedLimit(0, 0);
		}

		if (this.targetItem != null) {
			this.interest = this.targetItem.interest;
		}

		// In mode 2 the wait ends by sending message 401.
		if (this.waitTimer >= 0 && super.pivotY == 2) {
			this.waitTimer -= elapsed;
			if (this.waitTimer <= 0) {
				this.handleMessage(null, 401);
				this.waitTimer = 0;
			}
		}

		if (this.blockTimer > 0) {
			this.blockTimer -= elapsed;
			if (this.blockTimer < 0) {
				this.blockTimer = 0;
			}
		}

		if (this.replayTimer > 0) {
			this.replayTimer -= elapsed;
			if (this.replayTimer <= 0) {
				this.replayTimer = 0;
				if (this.wantsFood) {
					this.reversed = false;
					this.setSequence(this.loadedSequenceId, -1, this.mirrored);
				}
			}
		}

		// While an item of kind 11 is carried, sound group 15 plays every 3000 to 6000 ms; the
		// timer passes through 0 and is re-armed on the next frame.
		if (this.carriedItem != null && this.carriedItem.kind == 11) {
			if (this.idleTimer == 0) {
				this.idleTimer = 6000 - 1000 * ((GameApp.nextRandom() & 2147483647) % 4);
			} else if (this.idleTimer > 0) {
				this.idleTimer -= elapsed;
				if (this.idleTimer < 0) {
					this.idleTimer = 0;
					app.playRandomSound(15);
				}
			}
		}

		// Carried item and panel placement run after the base animation step.
		super.animate(elapsed);
		if (this.carriedItem != null) {
			this.drawCarried();
		}

		if (this.carriedPanel != null) {
			this.updateCarriedPanel();
		}

	}

	/**
	 * On a successful load, needs and the combo level come from the app. Rates for slots 1–4 are
	 * reset, while slot 0 decays at -12288 when a nonzero level-progress limit lies below the
	 * current need.
	 */
	public final boolean loadResource(int value) {
		PetsApp app = (PetsApp) GameApp.instance;
		boolean shown;
		if (shown = super.loadResource(value)) {
			super.pivotY = 0;
			this.targetItem = null;
			this.comboCount = app.getComboLevel();

			for (int slot = 0; slot < 5; ++slot) {
				this.needs[slot] = app.getNeed(slot);
			}

			for (int slot = 1; slot < 5; ++slot) {
				this.resetNeedRate(slot);
			}

			this.needLimits[0] = app.getLevelProgress();
			if (this.needLimits[0] != 0 && this.needLimits[0] < this.needs[0]) {
				this.setNeedRate(0, -12288);
			}

			this.interest = 0;
			this.interestRate = 12288;
		}

		return shown;
	}

	/**
	 * Horizontal only, in transformed coordinates: while invisible, true when the box crosses
	 * exactly one side of the bounds.
	 */
	public final boolean canMove(int[] bounds) {
		int[] own = new int[4];
		own[0] = this.world.transformPoint(this.left, this.top)[0];
		own[2] = this.world.transformPoint(this.right2, this.bottom2)[0];
		if (!this.visible && (own[0] <= bounds[0] && own[2] < bounds[2] || own[0] > bounds[0] && own[2] >= bounds[2])) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Shifts back inside with a 4096 margin in transformed x and converts the shift through
	 * transformXY. During a horizontal walk action (4, 7, 26 or 28) it sets hasTarget so
	 * adjustToTarget stops steering on x; otherwise isIdle stops steering on y.
	 */
	public final void onBlocked(int[] bounds) {
		int[] own = new int[4];
		own[0] = this.world.transformPoint(this.left, this.top)[0];
		own[2] = this.world.transformPoint(this.right2, this.bottom2)[0];
		int shift = 0;
		if (own[0] <= bounds[0] && own[2] < bounds[2] || own[0] > bounds[0] && own[2] >= bounds[2]) {
			int distance;
			if (own[0] <= bounds[0]) {
				distance = bounds[0] - own[0];
				distance += 4096;
			} else {
				distance = bounds[2] - own[2];
				distance -= 4096;
			}

			int[] point = this.world.transformXY(distance, 0);
			shift = point[0];
		}

		this.moveTo(targetX + shift, targetY, targetZ);
		if (this.currentAction != 28 && this.currentAction != 7 && this.currentAction != 26 && this.currentAction != 4) {
			this.isIdle = true;
			this.hasTarget = false;
		} else {
			this.hasTarget = true;
			this.isIdle = false;
		}

	}

	/**
	 * Column 0 gives the sequence, column 1 the mirror flag and column 5 the group; the current
	 * group is read from the row at loadedSequenceId. A group change plays
	 * actionTransitions[newGroup][currentGroup] first, unless it is -1, the requested action or
	 * already loaded. The sequence starts reversed except for action 30 on 22 and 31 on 23.
	 */
	private void applyActionVisual(int action) {
		int sequence = PetData.actionInfo[action][0];
		boolean mirror = PetData.actionInfo[action][1] != 0;
		int currentGroup = PetData.actionInfo[this.loadedSequenceId][5];
		int newGroup = PetData.actionInfo[action][5];
		int shownAction = action;
		if (currentGroup != newGroup) {
			// play a transition first and queue the requested action after it
			if ((shownAction = PetData.actionTransitions[newGroup][currentGroup]) != -1 && shownAction != action && shownAction != this.loadedSequenceId) {
				sequence = PetData.actionInfo[shownAction][0];
				this.queuedAction = action;
			} else {
				sequence = PetData.actionInfo[action][0];
				shownAction = action;
				this.queuedAction = -1;
			}
		} else {
			this.queuedAction = -1;
		}

		if (this.loadedSequenceId != sequence || this.mirrored != mirror) {
			if (shownAction == 30 && sequence == 22 || shownAction == 31 && sequence == 23) {
				this.reversed = false;
			} else {
				this.reversed = true;
			}

			this.setSequence(sequence, -1, mirror);
			// For a maxed item's goal the wait equals the animation length, doubled for sequence
			// 18, plus 2000 ms for food.
			if (this.queuedAction == -1 && this.currentState == 12 && this.targetCost >= 409600) {
				this.waitTimer = this.getTotalDuration();
				if (sequence == 18) {
					this.waitTimer <<= 1;
					if (this.wantsFood) {
						this.waitTimer += 2000;
					}
				}

				if (this.waitTimer < 1000) {
					// Short waits are raised to at least 1000 ms: 300 becomes 300*(1000/300+1) =
					// 300*4 = 1200.
					this.waitTimer *= 1000 / this.waitTimer + 1;
				}
			}
		}

		// Records the shown action, which may be the transition rather than the requested one.
		this.currentAction = shownAction;
	}
}
