/**
 * Models a scene object that the pet reacts to: it scores how strongly it should attract the pet,
 * applies need and state changes to the scene's pet when its activity starts and stops, and
 * bounces off rectangular bounds. computePriority adds per-need bonuses and special boosts to the
 * base interest and then clamps the sum. start and stop apply the kind-specific effects and then
 * this actor's configured interest, rate and limits, while animate counts down the timers that
 * computePriority and handleEvent depend on. The collision methods reverse and damp velocity and
 * push the actor back past the edge; on landing (targetZ below zero) they bounce or settle the
 * actor and may redirect the pet. All of it assumes the parent is a PlayScene and GameApp.instance
 * is a PetsApp.
 */
public final class MovableActor extends Actor {
    /**
     * Selects the branch taken in computePriority, start, stop and the collision methods.
     */
    public int kind;
    /**
     * Indexed like pet.needs. A value of -1 disables that need's bonus; otherwise a need below its
     * threshold adds the matching entry of bonuses.
     */
    public int[] thresholds;
    public int[] bonuses;
    public int[] timers;
    /**
     * Set by event 401 and cleared by start and stop; animate counts it down to zero.
     */
    public int bonusTimer;
    /**
     * This class only counts it down to zero in animate.
     */
    public int secondTimer;
    /**
     * start copies this into interest only when it is 0 or more; startRate replaces interestRate
     * every time, even when it is 0.
     */
    public int startInterest;
    public int startRate;
    /**
     * When 0 or more, start copies minLimit and maxLimit into minInterest and maxInterest, so from
     * then on the clamp in computePriority uses them.
     */
    public int minLimit;

    public int maxLimit;
    /**
     * Set once the kind-9 countdown has been armed. stop clears it so that the next activation
     * arms it again.
     */
    public boolean triggered;
    /**
     * animate decrements it by deltaT. The kind-9 boost applies only once it has reached zero.
     */
    public int countdown;

    /**
     * Added to the 4000 that event 401 puts on bonusTimer; with the default 250 the timer starts
     * at 4250.
     */
    public int timerBase;
    /**
     * Used by stop in the same way as startInterest and startRate are used by start.
     */
    public int stopInterest;
    public int stopRate;

    public MovableActor(int kind, int attrGroup) {
        super(attrGroup);
        // Thresholds and timers start at -1, so no need bonus applies until setThreshold is
        // called; bonuses stay at zero.
        this.thresholds = new int[5];
        this.timers = new int[5];
        this.bonuses = new int[5];

        // Mark 2 keeps this actor apart from the mark-1 actors that onOverlap forwards to.
        this.mark = 2;

        this.kind = kind;
        this.startInterest = -1;
        this.stopInterest = -1;
        this.minInterest = 0;
        // Default clamp range for computePriority; start may replace it through minLimit and
        // maxLimit.
        this.maxInterest = 409600;
        this.minLimit = -1;
        this.maxLimit = -1;
        this.timerBase = 250;

        for (int i = 0; i < 5; i++) {
            this.thresholds[i] = -1;
            this.timers[i] = -1;
        }

        this.countdown = 0;
    }

    /**
     * No range check: index must be 0 to 4 or the array store throws
     * ArrayIndexOutOfBoundsException; the same holds for setBonus.
     */
    public final void setThreshold(int index, int value) {
        this.thresholds[index] = value;
    }

    public final void setBonus(int index, int value) {
        this.bonuses[index] = value;
    }

    /**
     * Returns interest plus bonuses, clamped to [minInterest, maxInterest]. Example: interest
     * 1000, thresholds[1] 5000, pet.needs[1] 3000 and bonuses[1] 200 give 1200. A null pet skips
     * every bonus and returns only the clamped interest. The kind-9 and kind-12 boosts also set
     * pet.boosted, so scoring an actor has a side effect.
     */
    public final int computePriority(Pet pet) {
        int v = this.interest;
        if (pet != null) {
            for (int i = 0; i < 5; i++) {
                if (this.thresholds[i] > -1 && pet.needs[i] < this.thresholds[i])
                    v += this.bonuses[i];
            }

            PetsApp app = (PetsApp) GameApp.instance;

            // The kind-9 boost applies only while goal 131080 is active and itemScores[13] is
            // below 409600, the same value as the default maxInterest.
            if (app.isGoalActive(131080) && this.kind == 9
                    && pet.itemScores[13] < 409600) {
                // The first qualifying call only arms the countdown and adds nothing: 30000 for
                // sequence 0, 60000 for sequence 1, and no arming for any other sequence. Later
                // calls add 307200 once animate has run the countdown down to zero.
                if (triggered == false) {
                    if (this.loadedSequenceId == 0) {
                        this.countdown = 30000;
                        triggered = true;
                    } else if (this.loadedSequenceId == 1) {
                        this.countdown = 60000;
                        triggered = true;
                    }
                } else if (triggered && this.countdown <= 0) {
                    v += 307200;
                    pet.boosted = true;
                }
            }

            // Kind 12 adds 409600 while enabled and the pet's totalDeficit is below -40960; for
            // example -50000 qualifies and -40960 does not.
            if (this.kind == 12 && pet.itemScores[13] < 409600) {
                int t = (pet.totalDeficit);
                if (this.enabled == true
                        && t < -40960) {
                    v += 409600;
                    pet.boosted = true;
                }
            }
        }
        // The clamp runs after every bonus, so even a 409600 boost cannot push the result past
        // maxInterest.
        if (v < this.minInterest)
            v = (this.minInterest);
        if (v > this.maxInterest)
            v = (this.maxInterest);

        return v;
    }

    /**
     * Event 401 arms bonusTimer and 402 ends the activity through stop, with its kind-specific
     * effects; all other values are ignored.
     */
    public final void handleEvent(int slotIndex) {
        switch (slotIndex) {
            case 401:
                bonusTimer = 4000 + timerBase;
                break;

            case 402:
                this.stop();
                break;
        }
    }

    /**
     * Visible actors are never blocked. The slot is read as {x1, y1, x2, y2}. An edge test passes
     * when the actor's left (or top) is at or before the slot's start while its right (or bottom)
     * stays before the end, or in the mirrored case. An actor strictly inside the slot, or
     * spanning both edges, fails the test.
     */
    public final boolean isBlocked(int[] slot) {
        if (this.visible)
            return false;

        switch (this.kind) {

            case 0:
            case 3:
            case 10:
            case 11:
                if (this.left <= slot[0] && this.right2 < slot[2])
                    return true;
                if (this.left > slot[0] && this.right2 >= slot[2])
                    return true;
                if (this.top <= slot[1] && this.bottom2 < slot[3])
                    return true;
                if (this.top > slot[1] && this.bottom2 >= slot[3])
                    return true;
                // For these kinds an airborne actor (targetZ below zero) counts as blocked; one
                // with targetZ of zero or more falls through to return false.
                if (this.targetZ >= 0)
                    break;
                return true;

            default:
                if (this.left <= slot[0] && this.right2 < slot[2])
                    return true;
                if (this.left > slot[0] && this.right2 >= slot[2])
                    return true;
                if (this.top <= slot[1] && this.bottom2 < slot[3])
                    return true;
                if (this.top > slot[1] && this.bottom2 >= slot[3])
                    return true;
                // Other kinds are unblocked only when their bottom is at or past the slot's top
                // and either stays at or above the slot's bottom or their top starts above the
                // slot; every other case is blocked.
                if (this.bottom2 >= slot[1] && (this.bottom2 <= slot[3] || this.top < slot[1]))
                    break;
                return true;
        }
        return false;
    }

    /**
     * Reflects velocity on each axis that meets the same edge test as isBlocked, pushes the actor
     * one unit past the edge it crossed, damps velocity, and handles landing when airborne.
     * impactSpeed is read before anything changes, as the negated vertical velocity.
     */
    public final void onMove(int[] bounds) {
        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) this.parent).player;
        int shiftX = 0;
        int shiftY = 0;
        int impactSpeed = -this.velocity[2];

        if ( (this.left <= bounds[0] && this.right2 < bounds[2] )
                || (this.left > bounds[0] && this.right2 >= bounds[2])) {
            this.velocity[0] = -this.velocity[0];
            this.offsetVec[0] = -this.offsetVec[0];
            // Example: left 8 against bounds[0] 10 gives shiftX 3, which moves left to 11, one
            // unit inside; the right-hand case subtracts one more unit in the other direction.
            if (this.left <= bounds[0]) {
                shiftX = bounds[0] - this.left;
                shiftX++;
            } else {
                shiftX = bounds[2] - this.right2;
                shiftX--;
            }
            // The sound depends on vertical impact speed even for a sideways bounce.
            if (impactSpeed >= 12288)
                app.playRandomSound(12);
        }
        if ( (this.top <= bounds[1] && this.bottom2 < bounds[3] )
                || (this.top > bounds[1] && this.bottom2 >= bounds[3])) {
            this.velocity[1] = -this.velocity[1];
            this.offsetVec[1] = -this.offsetVec[1];
            if (this.top <= bounds[1]) {
                shiftY = bounds[1] - this.top;
                shiftY++;
            } else {
                shiftY = bounds[3] - this.bottom2;
                shiftY--;
            }
            if (impactSpeed >= 12288)
                app.playRandomSound(12);
        }

        // Each call removes a quarter of each horizontal component, or an eighth for kind 0: 1000
        // becomes 750, or 875 for kind 0. The arithmetic shift keeps the sign, so -1000 becomes
        // -750.
        if (this.kind != 0) {
            this.velocity[0] -= this.velocity[0] >> 2;
            this.velocity[1] -= this.velocity[1] >> 2;
        } else {
            this.velocity[0] -= this.velocity[0] >> 3;
            this.velocity[1] -= this.velocity[1] >> 3;
        }

        // The push-out is added to the target position in the same step as the reflection.
        this.moveTo(this.targetX + shiftX, this.targetY + shiftY, this.targetZ);

        // Landing runs only when a pet exists and the actor is below ground (targetZ negative).
        // While the pet carries something the method returns here, skipping even the reset of
        // targetZ to 0.
        if (player != null && this.targetZ < 0) {
            if (player.carriedItem != null)
                return;

            // Bounce back with 3/8 of the impact speed
            int bounce = impactSpeed - ((impactSpeed >> 1) + (impactSpeed >> 3));
            // A kind-3 actor landing with interest below 409600 jumps to that value, draws the pet
            // to it unless the pet is in state 8, and lifts entity 2 to the same interest.
            if (this.interest < 409600 && this.kind == 3) {
                this.interest = 409600;
                if (player.currentState != 8) {
                    player.changeTarget(0, 0, this);
                }
                Actor home = ((PlayScene) this.parent)
                        .getEntity(2);
                if (home != null) {
                    home.interest = 409600;
                }
            }

            // Example: impactSpeed 16384 gives 16384 - (8192 + 2048) = 6144, which is above 4096,
            // so the actor rises again without a sound; a bounce of 12288 or more also plays one.
            // Kinds 0, 10 and 11 never bounce.
            if (bounce > 4096 && this.kind != 0 && this.kind != 10 && this.kind != 11) {
                this.velocity[2] = bounce;

                if (bounce >= 12288)
                    app.playRandomSound(12);

            } else {
                // Settling zeroes vertical motion. Kinds other than 10 and 11 also draw the pet
                // (unless it is in state 8) and take 409600 interest.
                this.velocity[2] = 0;
                this.offsetVec[2] = 0;
                this.resetVectors();
                if (player.carriedItem == null && this.kind != 10 && this.kind != 11) {
                    if (player.currentState != 8) {
                        player.changeTarget(0, 0, this);
                    }
                    this.interest = 409600;
                }
            }
            // The height returns to ground level on every landing path that did not return early.
            this.setTargetZ(0);
        }
    }

    public final void onOverlap(Actor other) {
        // Only mark-1 actors receive the overlap, with this actor as the argument; all other
        // overlaps are ignored.
        if (other.mark == 1) {
            other.onOverlap(this);
        }
    }

    public final void onSize(int flag) {
        // Stored for onReset, which reads it.
        this.pivotY = flag;
    }

    public final void onReset() {
        super.onReset();
        // After the base reset, a zero pivotY (as set by onSize(0)) copies commandCount into
        // spare.
        if (this.pivotY == 0) {
            this.spare = this.commandCount;
        }
    }

    /**
     * Applies the activity's effects to the scene's pet, then this actor's configured interest
     * settings, and runs super.start last.
     */
    public final void start() {

        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) this.parent).player;
        PlayScene world = ((PlayScene) this.parent);
        if (player != null) {
            // Clears the limits of needs 1 to 4; need 0 keeps its limit.
            for (int i = 0; i < 5; i++) {
                if (i != 0) {
                    player.setNeedLimit(i, 0);
                }
            }
        }

        // Kinds 3 and 11 set the pet's stateTimer to 30000.
        if (player != null && (this.kind == 3 || this.kind == 11))
            player.stateTimer = 30000;

        if (world != null && player != null) {
            switch (this.kind) {
                case 0:
                case 3:
                    // Kinds 0 and 3 stop this actor's own motion, lower needs 1 and 3 by 12288
                    // each, and raise need 2 by 24576.
                    this.resetVectors();
                    player.setNeed(1, player.needs[1] - 12288);
                    player.setNeed(3, player.needs[3] - 12288);
                    player.setNeed(2, player.needs[2] + 24576);
                    break;

                case 1:
                    if (player.needsRefresh == true) {
                        player.resetState();
                    } else {
                        if (player.currentState != 0) {
                            player.setState(0);
                        }
                    }
                    break;

                case 4:
                    player.setState(8);
                    player.moveTo(this.targetX, this.targetY, player.targetZ);
                    player.isEmergency = true;
                    break;

                case 5:
                    // Feeding starts only while need 3 is below 327680; otherwise kind 5 changes
                    // nothing.
                    if (player.needs[3] < 327680) {
                        int slot = world.currentFood;

                        player.setState(4);
                        player.moveTo(this.targetX, this.targetY, 0);
                        player.setNeedRate(3, 40960);

                        // Food slots 2 and 3 add a rate of 6144 on need 2; slots 4 and 5 replace
                        // the 40960 rate on need 3 with 6144; all other slots keep just the 40960
                        // rate.
                        switch (slot) {
                            case 2:
                            case 3:
                                player.setNeedRate(2, 6144);
                                break;

                            case 4:
                            case 5:
                                player.setNeedRate(3, 6144);
                                break;
                        }

                        // Each limit is the current need plus a column of the slot's foodEffects
                        // row: column 0 caps need 3, column 2 caps need 2 and column 1 caps need
                        // 0. currentFood must be a valid row index.
                        player.setNeedLimit(3,
                                player.needs[3] + PetData.foodEffects[slot][0]);
                        player.setNeedLimit(2,
                                player.needs[2] + PetData.foodEffects[slot][2]);
                        player.setNeedLimit(0,
                                player.needs[0] + PetData.foodEffects[slot][1]);
                    }
                    break;

                case 2:
                    // Carrying a kind-3 or kind-0 item resets need 1's rate before the 10000 delay
                    // is set.
                    if (player.carriedItem != null) {
                        if (player.carriedItem.kind == 3
                                || player.carriedItem.kind == 0) {
                            player.resetNeedRate(1);
                        }
                    }
                    player.delayTimer = 10000;
                    break;

                case 8:
                    // Kind 8 sets a shorter 2000 delay and asks the scene to try a random spawn.
                    player.delayTimer = 2000;
                    world.trySpawnRandom();
                    break;

                case 11:
                    app.playRandomSound(15);
                    player.setNeed(2, player.needs[2] + 24576);
                    break;
            }
        }

        // These settings apply after the kind switch. startInterest and the limits apply only when
        // they are 0 or more.
        if (this.startInterest > -1) {
            this.interest = this.startInterest;
        }
        this.interestRate = this.startRate;

        if (this.minLimit > -1) {
            this.minInterest = this.minLimit;
        }
        if (this.maxLimit > -1) {
            this.maxInterest = this.maxLimit;
        }

        // Restarting bonusTimer at zero keeps an earlier 401 event from carrying over into the new
        // activity.
        this.bonusTimer = 0;

        super.start();
    }

    public final void stop() {
        // stopInterest and stopRate are applied first, so a kind case below may still override
        // interest, as kind 3 does by setting it to 0. Without a scene or a pet, only the base
        // stop runs.
        Pet player = ((PlayScene) this.parent).player;
        PlayScene world = ((PlayScene) this.parent);
        if (this.stopInterest > -1) {
            this.interest = this.stopInterest;
        }
        this.interestRate = this.stopRate;
        this.bonusTimer = 0;

        if (world == null || player == null) {
            super.stop();
            return;
        }

        switch (this.kind) {

            case 3:
                // Kind 3 resets the pet only when the pet is not carrying entity 3.
                if (player.carriedItem != world.getEntity(3)) {
                    player.resetAllNeedRates();
                    this.interest = 0;
                    player.setTarget(2, 2);
                }
                break;

            case 0:
                player.resetAllNeedRates();
                player.setTarget(2, 2);
                break;

            case 4:
                // Kind 4 clears the emergency flag that start set, resets need 1's rate and
                // retargets the pet.
                if (player.isEmergency) {
                    player.isEmergency = false;
                }
                player.resetNeedRate(1);
                player.setTarget(1, 2);
                break;

            case 5:
                Widget bowlFood = world.bowlFood;
                // Kind 5 finishes only when need 3 has a positive limit, as start sets for a meal.
                // It then disables the bowl, resets all rates and gives need 0 a rate of -12288.
                if (player.needLimits[3] > 0) {
                    if (bowlFood != null) {
                        bowlFood.enabled = false;
                    }
                    player.resetAllNeedRates();
                    player.setNeedRate(0, -12288);
                    player.setTarget(3, 3);
                }
                break;

            case 2:
                Actor kind3Item = world.getEntity(3);
                Actor ball = world.getEntity(0);

                // Need rates 1 to 4 are reset unless entity 3 and entity 0 both exist and both are
                // moving.
                if (kind3Item == null
                        || (kind3Item != null && !kind3Item.hasMotion())
                        || ball == null
                        || (ball != null && !ball.hasMotion())) {
                    for (int i = 1; i < 5; i++) {
                        player.resetNeedRate(i);
                    }
                }

                MovableActor kind11Item = world.getEntity(11);
                MovableActor kind10Item = world.getEntity(10);
                // After that, the enabled kind-11 entity gets 409600 interest, or failing that the
                // enabled kind-10 one, but never both.
                if (kind11Item != null
                        && kind11Item.enabled) {
                    kind11Item.interest = 409600;
                } else if (kind10Item != null
                        && kind10Item.enabled) {
                    kind10Item.interest = 409600;
                }
                break;

            case 9:
                // Clearing the flag lets the next kind-9 activation arm the countdown again.
                this.triggered = false;
                break;
        }

        super.stop();
    }

    /**
     * Counts all three timers down by deltaT, stopping at zero, before the base animation runs.
     */
    public final void animate(int deltaT) {
        if (this.bonusTimer > 0) {
            this.bonusTimer -= deltaT;
            if (this.bonusTimer <= 0) {
                this.bonusTimer = 0;
            }
        }

        if (this.secondTimer > 0) {
            this.secondTimer -= deltaT;
            if (this.secondTimer < 0) {
                this.secondTimer = 0;
            }
        }

        if (this.countdown > 0) {
            this.countdown -= deltaT;
            if (this.countdown < 0) {
                this.countdown = 0;
            }
        }
        super.animate(deltaT);
    }

    /**
     * A horizontal-only version of onMove. The edge test uses x values mapped through
     * world.transformPoint, and the push-out found there is mapped back with transformXY before
     * the move. Velocity is always damped by a quarter, whatever the kind.
     */
    public final void onBlocked(int[] slot) {

        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) this.parent).player;
        PlayScene world = ((PlayScene) this.parent);
        int shiftX = 0;
        int impactSpeed = -this.velocity[2];

        int[] mappedPos = new int[4];
        mappedPos[0] = world.transformPoint(this.left, this.top)[0];
        mappedPos[2] = world.transformPoint(this.right2, this.bottom2)[0];

        if ( (mappedPos[0] <= slot[0] && mappedPos[2] < slot[2]) || (mappedPos[0] > slot[0] && mappedPos[2] >= slot[2]) ) {
            this.velocity[0] = -this.velocity[0];
            this.offsetVec[0] = -this.offsetVec[0];
            // Example: a mapped left of 8 against slot[0] 10 gives shiftX 3 in mapped space, which
            // is converted before use.
            if (mappedPos[0] <= slot[0]) {
                shiftX = slot[0] - mappedPos[0];
                shiftX++;
            } else {
                shiftX = slot[2] - mappedPos[2];
                shiftX--;
            }
            if (impactSpeed >= 12288) {
                app.playRandomSound(12);
            }
        }
        this.velocity[0] -= this.velocity[0] >> 2;
        this.velocity[1] -= this.velocity[1] >> 2;
        shiftX = world.transformXY(shiftX, 0)[0];

        this.moveTo(this.targetX + shiftX, this.targetY, this.targetZ);

        if (player != null && this.targetZ < 0) {
            if (player.carriedItem != null)
                return;
            // The rebound keeps half the impact: 16384 becomes 8192, which is above 4096, so the
            // actor rises again. Kinds other than 3 have their vectors reset first.
            int n = impactSpeed - (impactSpeed >> 1);
            if (this.kind != 3)
                this.resetVectors();
            impactSpeed = n;
            // Unlike onMove, any kind landing here with interest below 409600 takes that value and
            // pulls both the pet and entity 2.
            if (this.interest < 409600) {
                this.interest = 409600;
                if (player.currentState != 8) {
                    player.changeTarget(0, 0, this);
                }
                Actor home = ((PlayScene) this.parent)
                        .getEntity(2);
                if (home != null) {
                    home.interest = 409600;
                }
            }

            // Kind 0 never rebounds, and impacts of 4096 or less settle the actor.
            if (impactSpeed > 4096 && this.kind != 0) {
                this.velocity[2] = impactSpeed;
                if (impactSpeed >= 12288) {
                    app.playRandomSound(12);
                }
            } else {
                this.velocity[2] = 0;
                this.offsetVec[2] = 0;
                this.resetVectors();
            }
            this.setTargetZ(0);
        }
    }


    /**
     * Visible actors return false. Otherwise the result is true when the mapped horizontal span
     * meets the isBlocked edge test against bounds, and for kinds 0 and 3 also while airborne.
     * Vertical bounds are never tested.
     */
    public final boolean canMove(int[] bounds) {

        PlayScene world = ((PlayScene) this.parent);
        int[] mappedPos = new int[4];
        mappedPos[0] = world.transformPoint(this.left, this.top)[0];
        mappedPos[2] = world.transformPoint(this.right2, this.bottom2)[0];
        if (this.visible) {
            return false;
        } else {
            switch (this.kind) {

                case 0:
                case 3:
                    if (mappedPos[0] <= bounds[0] && mappedPos[2] < bounds[2])
                        return true;
                    if (mappedPos[0] > bounds[0] && mappedPos[2] >= bounds[2])
                        return true;
                    if (this.targetZ < 0)
                        return true;
                    break;

                default:
                    if (mappedPos[0] <= bounds[0] && mappedPos[2] < bounds[2])
                        return true;
                    if (mappedPos[0] > bounds[0] && mappedPos[2] >= bounds[2])
                        return true;
                    break;
            }
        }
        return false;
    }

    public final boolean loadResource(int id) {

        boolean success;
        // After a successful load the sequence is reset to 0; a failure is passed through
        // unchanged.
        if ((success = super.loadResource(id)) == true) {
            this.setSequence(0, 0, false);
        }
        return success;
    }
}
