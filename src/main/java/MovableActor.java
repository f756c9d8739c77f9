public final class MovableActor extends Actor {
    public int kind;
    public int[] thresholds;
    public int[] bonuses;
    public int[] timers;
    public int bonusTimer;
    public int secondTimer;
    public int forcedSpeed;
    public int idleMode;
    public int minLimit;

    public int maxLimit;
    public boolean triggered;
    public int countdown;

    public int timerBase;
    public int startSpeed;
    public int startMode;

    public MovableActor(int kind, int attrGroup) {
        super(attrGroup);
        this.thresholds = new int[5];
        this.timers = new int[5];
        this.bonuses = new int[5];

        this.mark = 2;

        this.kind = kind;
        this.forcedSpeed = -1;
        this.startSpeed = -1;
        this.minOffset = 0;
        this.maxOffset = 409600;
        this.minLimit = -1;
        this.maxLimit = -1;
        this.timerBase = 250;

        for (int i = 0; i < 5; i++) {
            this.thresholds[i] = -1;
            this.timers[i] = -1;
        }

        this.countdown = 0;
    }

    public final void setThreshold(int index, int value) {
        this.thresholds[index] = value;
    }

    public final void setBonus(int index, int value) {
        this.bonuses[index] = value;
    }

    public final int computePriority(Pet boss) {
        int v = this.offset;
        if (boss != null) {
            for (int i = 0; i < 5; i++) {
                if (this.thresholds[i] > -1 && boss.slotValues[i] < this.thresholds[i])
                    v += this.bonuses[i];
            }

            PetsApp app = (PetsApp) GameApp.instance;

            if (app.isEquipped(131080) && this.kind == 9
                    && boss.itemScores[13] < 409600) {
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
                    boss.boosted = true;
                }
            }

            if (this.kind == 12 && boss.itemScores[13] < 409600) {
                int t = (boss.totalDeficit);
                if (((Widget) this).enabled == true
                        && t < -40960) {
                    v += 409600;
                    boss.boosted = true;
                }
            }
        }
        if (v < this.minOffset)
            v = (this.minOffset);
        if (v > this.maxOffset)
            v = (this.maxOffset);

        return v;
    }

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
                if (this.bottom2 >= slot[1] && (this.bottom2 <= slot[3] || this.top < slot[1]))
                    break;
                return true;
        }
        return false;
    }

    public final void onMove(int[] applyMove) {
        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) ((Widget) this).parent).player;
        int mockedMove = 0;
        int smallFix = 0;
        int gravAcceleration = -this.velocity[2];

        if ( (this.left <= applyMove[0] && this.right2 < applyMove[2] )
                || (this.left > applyMove[0] && this.right2 >= applyMove[2])) {
            this.velocity[0] = -this.velocity[0];
            this.offsetVec[0] = -this.offsetVec[0];
            if (this.left <= applyMove[0]) {
                mockedMove = applyMove[0] - this.left;
                mockedMove++;
            } else {
                mockedMove = applyMove[2] - this.right2;
                mockedMove--;
            }
            if (gravAcceleration >= 12288)
                app.selectRandomEvent(12);
        }
        if ( (this.top <= applyMove[1] && this.bottom2 < applyMove[3] )
                || (this.top > applyMove[1] && this.bottom2 >= applyMove[3])) {
            this.velocity[1] = -this.velocity[1];
            this.offsetVec[1] = -this.offsetVec[1];
            if (this.top <= applyMove[1]) {
                smallFix = applyMove[1] - this.top;
                smallFix++;
            } else {
                smallFix = applyMove[3] - this.bottom2;
                smallFix--;
            }
            if (gravAcceleration >= 12288)
                app.selectRandomEvent(12);
        }

        if (this.kind != 0) {
            this.velocity[0] -= this.velocity[0] >> 2;
            this.velocity[1] -= this.velocity[1] >> 2;
        } else {
            this.velocity[0] -= this.velocity[0] >> 3;
            this.velocity[1] -= this.velocity[1] >> 3;
        }

        this.moveTo(this.targetX + mockedMove, this.targetY + smallFix, this.targetZ);

        if (player != null && this.targetZ < 0) {
            if (player.focusedCreature != null)
                return;

            // Bounce back with 3/8 of the impact speed
            int bounce = gravAcceleration - ((gravAcceleration >> 1) + (gravAcceleration >> 3));
            if (this.offset < 409600 && this.kind == 3) {
                this.offset = 409600;
                if (player.currentState != 8) {
                    player.changeTarget(0, 0, this);
                }
                Actor addBoss = ((PlayScene) ((Widget) this).parent)
                        .getEntity(2);
                if (addBoss != null) {
                    addBoss.offset = 409600;
                }
            }

            if (bounce > 4096 && this.kind != 0 && this.kind != 10 && this.kind != 11) {
                this.velocity[2] = bounce;

                if (bounce >= 12288)
                    app.selectRandomEvent(12);

            } else {
                this.velocity[2] = 0;
                this.offsetVec[2] = 0;
                this.resetVectors();
                if (player.focusedCreature == null && this.kind != 10 && this.kind != 11) {
                    if (player.currentState != 8) {
                        player.changeTarget(0, 0, this);
                    }
                    this.offset = 409600;
                }
            }
            this.setTargetZ(0);
        }
    }

    public final void onOverlap(Actor enemy) {
        if (enemy.mark == 1) {
            enemy.onOverlap(this);
        }
    }

    public final void onSize(int flag) {
        this.pivotY = flag;
    }

    public final void onReset() {
        super.onReset();
        if (this.pivotY == 0) {
            this.spare = this.primaryCount;
        }
    }

    public final void start() {

        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) ((Widget) this).parent).player;
        PlayScene tail = ((PlayScene) ((Widget) this).parent);
        if (player != null) {
            for (int i = 0; i < 5; i++) {
                if (i != 0) {
                    player.setSlotLimit(i, 0);
                }
            }
        }

        if (player != null && (this.kind == 3 || this.kind == 11))
            player.stateTimer = 30000;

        if (tail != null && player != null) {
            switch (this.kind) {
                case 0:
                case 3:
                    this.resetVectors();
                    player.setSlotValue(1, player.slotValues[1] - 12288);
                    player.setSlotValue(3, player.slotValues[3] - 12288);
                    player.setSlotValue(2, player.slotValues[2] + 24576);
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
                    if (player.slotValues[3] < 327680) {
                        int slot = tail.currentSlot;

                        player.setState(4);
                        player.moveTo(this.targetX, this.targetY, 0);
                        player.setSlotRate(3, 40960);

                        switch (slot) {
                            case 2:
                            case 3:
                                player.setSlotRate(2, 6144);
                                break;

                            case 4:
                            case 5:
                                player.setSlotRate(3, 6144);
                                break;
                        }

                        player.setSlotLimit(3,
                                player.slotValues[3] + PetData.slotOffsets[slot][0]);
                        player.setSlotLimit(2,
                                player.slotValues[2] + PetData.slotOffsets[slot][2]);
                        player.setSlotLimit(0,
                                player.slotValues[0] + PetData.slotOffsets[slot][1]);
                    }
                    break;

                case 2:
                    if (player.focusedCreature != null) {
                        if (player.focusedCreature.kind == 3
                                || player.focusedCreature.kind == 0) {
                            player.resetSlotRate(1);
                        }
                    }
                    player.delayTimer = 10000;
                    break;

                case 8:
                    player.delayTimer = 2000;
                    tail.trySpawnRandom();
                    break;

                case 11:
                    app.selectRandomEvent(15);
                    player.setSlotValue(2, player.slotValues[2] + 24576);
                    break;
            }
        }

        if (this.forcedSpeed > -1) {
            this.offset = this.forcedSpeed;
        }
        this.speed = this.idleMode;

        if (this.minLimit > -1) {
            this.minOffset = this.minLimit;
        }
        if (this.maxLimit > -1) {
            this.maxOffset = this.maxLimit;
        }

        this.bonusTimer = 0;

        super.start();
    }

    public final void stop() {
        Pet player = ((PlayScene) ((Widget) this).parent).player;
        PlayScene tail = ((PlayScene) ((Widget) this).parent);
        if (this.startSpeed > -1) {
            this.offset = this.startSpeed;
        }
        this.speed = this.startMode;
        this.bonusTimer = 0;

        if (tail == null || player == null) {
            super.stop();
            return;
        }

        switch (this.kind) {

            case 3:
                if (player.focusedCreature != tail.getEntity(3)) {
                    player.resetAllSlotRates();
                    this.offset = 0;
                    player.setTarget(2, 2);
                }
                break;

            case 0:
                player.resetAllSlotRates();
                player.setTarget(2, 2);
                break;

            case 4:
                if (player.isEmergency) {
                    player.isEmergency = false;
                }
                player.resetSlotRate(1);
                player.setTarget(1, 2);
                break;

            case 5:
                Widget bossRef = tail.bowlFood;
                if (player.slotLimits[3] > 0) {
                    if (bossRef != null) {
                        bossRef.enabled = false;
                    }
                    player.resetAllSlotRates();
                    player.setSlotRate(0, -12288);
                    player.setTarget(3, 3);
                }
                break;

            case 2:
                Actor syringeChain = tail.getEntity(3);
                Actor spongTarget = tail.getEntity(0);

                if (syringeChain == null
                        || (syringeChain != null && !syringeChain.hasMotion())
                        || spongTarget == null
                        || (spongTarget != null && !spongTarget.hasMotion())) {
                    for (int i = 1; i < 5; i++) {
                        player.resetSlotRate(i);
                    }
                }

                MovableActor tempAddBuff = tail.getEntity(11);
                MovableActor otherAddBuff = tail.getEntity(10);
                if (tempAddBuff != null
                        && ((Widget) tempAddBuff).enabled) {
                    tempAddBuff.offset = 409600;
                } else if (otherAddBuff != null
                        && ((Widget) otherAddBuff).enabled) {
                    otherAddBuff.offset = 409600;
                }
                break;

            case 9:
                this.triggered = false;
                break;
        }

        super.stop();
    }

    public final void onAttach(int deltaT) {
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
        super.onAttach(deltaT);
    }

    public final void onBlocked(int[] slot) {

        PetsApp app = (PetsApp) GameApp.instance;
        Pet player = ((PlayScene) ((Widget) this).parent).player;
        PlayScene tail = ((PlayScene) ((Widget) this).parent);
        int mockedMove = 0;
        int gravAccelerationZ = -this.velocity[2];

        int[] mappedPos = new int[4];
        mappedPos[0] = tail.transformPoint(this.left, this.top)[0];
        mappedPos[2] = tail.transformPoint(this.right2, this.bottom2)[0];

        if ( (mappedPos[0] <= slot[0] && mappedPos[2] < slot[2]) || (mappedPos[0] > slot[0] && mappedPos[2] >= slot[2]) ) {
            this.velocity[0] = -this.velocity[0];
            this.offsetVec[0] = -this.offsetVec[0];
            if (mappedPos[0] <= slot[0]) {
                mockedMove = slot[0] - mappedPos[0];
                mockedMove++;
            } else {
                mockedMove = slot[2] - mappedPos[2];
                mockedMove--;
            }
            if ((int) gravAccelerationZ >= 12288) {
                app.selectRandomEvent(12);
            }
        }
        this.velocity[0] -= this.velocity[0] >> 2;
        this.velocity[1] -= this.velocity[1] >> 2;
        mockedMove = tail.transformXY(mockedMove, 0)[0];

        this.moveTo(this.targetX + mockedMove, this.targetY, this.targetZ);

        if (player != null && this.targetZ < 0) {
            if (player.focusedCreature != null)
                return;
            int n = gravAccelerationZ - (gravAccelerationZ >> 1);
            if (this.kind != 3)
                this.resetVectors();
            gravAccelerationZ = n;
            if (this.offset < 409600) {
                this.offset = 409600;
                if (player.currentState != 8) {
                    player.changeTarget(0, 0, this);
                }
                Actor buffTarget = ((PlayScene) ((Widget) this).parent)
                        .getEntity(2);
                if (buffTarget != null) {
                    buffTarget.offset = 409600;
                }
            }

            if ((int) gravAccelerationZ > 4096 && this.kind != 0) {
                this.velocity[2] = gravAccelerationZ;
                if ((int) gravAccelerationZ >= 12288) {
                    app.selectRandomEvent(12);
                }
            } else {
                this.velocity[2] = 0;
                this.offsetVec[2] = 0;
                this.resetVectors();
            }
            this.setTargetZ(0);
        }
    }


    public final boolean canMove(int[] boss) {

        PlayScene tail = ((PlayScene) ((Widget) this).parent);
        int[] mappedPos = new int[4];
        mappedPos[0] = tail.transformPoint(this.left, this.top)[0];
        mappedPos[2] = tail.transformPoint(this.right2, this.bottom2)[0];
        if (this.visible) {
            return false;
        } else {
            switch (this.kind) {

                case 0:
                case 3:
                    if (mappedPos[0] <= boss[0] && mappedPos[2] < boss[2])
                        return true;
                    if (mappedPos[0] > boss[0] && mappedPos[2] >= boss[2])
                        return true;
                    if (this.targetZ < 0)
                        return true;
                    break;

                default:
                    if (mappedPos[0] <= boss[0] && mappedPos[2] < boss[2])
                        return true;
                    if (mappedPos[0] > boss[0] && mappedPos[2] >= boss[2])
                        return true;
                    break;
            }
        }
        return false;
    }

    public final boolean canShow(int offset) {

        boolean success;
        if ((success = super.canShow(offset)) == true) {
            this.setSequence(0, 0, false);
        }
        return success;
    }
}
