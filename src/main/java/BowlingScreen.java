/**
 * Drives every menu, result and rank screen and the bowling game itself from one class, switching
 * on the mode byte its constructor sets along with a stage id. On event -118 the stage bundle is
 * reloaded into sceneData. advance waits for it, builds the widgets, fills them with populate and,
 * when items registered, plays a slide-in before the screen becomes interactive (subState 3).
 * dispatch handles game events in mode 13 and the rank animation chain in mode 4, passing the rest
 * to handleCommonEvent. Actions go through performAction to handleCommand, which slides out and
 * navigates; hiding the screen stores its selection and unloads.
 */
public final class BowlingScreen extends ScreenNode {
    /**
     * Ticker animation built from a group and a label in modes 4, 5 and 22. In mode 4 it reports
     * listener ids 1000 and 1002 through event 19, and every event 19 first detaches its panel and
     * timer.
     */
    public Animation overlayAnimation;
    public Animation shakeAnimation;
    /**
     * Mode 4 only: five slot reveal animations. buildScreen creates them only when wantsPlayback
     * is set, each 2000 / maxLevel ms long, and they chain through listener id 1005.
     */
    public Animation[] slotAnimations;
    /**
     * Shared flag whose meaning depends on mode. Mode 14: drops the first advance tick of a phase.
     * Mode 13: lets advance move the ball with elapsed time. Modes 0 and 19: picks action 83 for
     * the right soft key. Mode 9: enables the menu. Mode 20: keeps the replay setting for a
     * cancel.
     */
    public boolean pendingAdvance;
    /**
     * In mode 13, set by beginRoll, by event 26 and after a simulated throw, so advance does
     * nothing on its next frame. In the state modes it chooses show() over setSource in
     * showSelectedState.
     */
    public boolean skipNextTick;
    public Animation statusAnimation;
    /**
     * Mode 4: group shown while the end animation plays. Mode 13: entry 20, taken out of the root
     * when the game is built.
     */
    public WidgetGroup hintGroup;
    public Animation effectAnimation;
    /**
     * Id of this screen's stage bundle in the asset bank. reloadResources loads it into sceneData,
     * and the hide path releases it.
     */
    public int stageId;
    /**
     * Reused per mode: the index of the shown state in states, the ms counter of a splash phase in
     * mode 14, the ball's previous position in advanceBall, the message entry in mode 15 and the
     * page in mode 18.
     */
    public int selectedIndex;
    public Animation animator;
    public WidgetGroup leftButton;
    public short panelWidth;
    /**
     * Cycles 0, 1, 2 on event 12 with param 11 and is shown through hint 11.
     */
    public short toggleIndex;
    /**
     * Count of animated items registered in pathNodes by -123 1 events. hasItems reads it to
     * decide whether a slide plays.
     */
    public int optionCount;
    /**
     * Behaviour switch set by every constructor; nearly every method branches on it.
     */
    public byte mode;
    /**
     * The stage bundle for stageId. Widgets and texts are fetched by entry index, and bindRoot
     * reads its first four entries in sequence.
     */
    public Bundle sceneData;
    public short[][] pathTable;
    public Text labelText;
    public Animation progressAnimation;
    /**
     * One track per registered item. Tracks are made when the slide-in is built and reused, with
     * new key frames, for the slide-out.
     */
    public AnimNode[] tracks;
    public GameScene resultPanel;
    public GameScene gamePanel;
    public WidgetGroup rootNode;
    /**
     * Navigation action waiting for the slide-out to end; 0 when none is waiting.
     */
    public int pendingAction;
    public WidgetGroup listNode;
    /**
     * Mode 4 progress bar key frames, kept so unload can drop them.
     */
    public short[] pathBuffer;
    public GameObject savedGame;
    public int maxLevel;
    public WidgetGroup focusNode;
    public Label iconLabel;
    public Label leftLabel;
    public int messageId;
    public Label confirmLabel;
    /**
     * Mode 13: the ball's current scaled position along the lane, set by advanceBall. Mode 9: an
     * entry index for the right soft key caption.
     */
    public int score;
    public Animation endAnimation;
    public boolean wantsPlayback;
    public Animation ballAnimation;
    public BaseWidget currentNode;
    /**
     * Mode 14: splash phase 0 to 3. Mode 4: the variant given to the constructor, which
     * buildScreen and the listener chain test for 1 and 3.
     */
    public byte phase;
    public WidgetGroup rightButton;
    public short panelY;
    public WidgetGroup optionNode;
    public int levelIndex;
    public Animation sideAnimation;
    public boolean hasListNode;
    public Animation powerAnimation;
    public Label tickerLabel;
    /**
     * List selection kept across visits by storeSelection and restored by initSelection. In mode
     * 13 it holds the elapsed ms of the roll being played back.
     */
    public int focusIndex;
    public GameObject[] savedStates;
    /**
     * Mode 13 phase 6: ms since power selection began. advance waits 2000 of them before moving
     * the cursor.
     */
    public int timer;
    public short panelX;
    public GameScene infoPanel;
    public boolean needsRefresh;
    public Animation finalAnimation;
    public short panelHeight;
    public BaseWidget[] pathNodes;
    /**
     * Screen progress: 0 new, 1 built, 2 sliding in, 3 interactive, 4 sliding out, 5 navigating
     * away, 6 released. Keys are handled only at 3.
     */
    public int subState;
    public Label rightLabel;
    /**
     * Last key seen by event -120, so a repeated step moves the power meter twice as far.
     * handleKey clears it on every press.
     */
    public int lastKey;
    public Animation slideAnimation;
    public Label extraLabel;
    /**
     * Six state objects made by createStates; selectState keeps only the selected one's resource
     * loaded.
     */
    public GameObject[] states;
    public GameScene optionsPanel;
    public int baseValue;
    public Label[] slotLabels;

    /**
     * Called each frame with elapsed ms. Every mode except 14 first waits for resources, builds
     * once, then does per-frame work while subState is 3.
     */
    public final void advance(int frame, int elapsed) {
        if (this.mode != 14) {
            boolean loaded;
            if (this.mode != 13) {
                loaded = sceneData.isLoaded();
            } else {
                // The game also needs both animator decks to hold their resources before it can be
                // built.
                boolean ready = true;
                for (int i = 0; i < 2; i++) {
                    if (!animator.decks[i].hasResource()) {
                        ready = false;
                    }
                }
                if (ready && sceneData.isLoaded()) {
                    loaded = true;
                } else {
                    loaded = false;
                }
            }
            if (loaded) {
                boolean menuLoaded;
                if (this.mode != 13) {
                    // The shared asset bundle must be loaded as well: bundle 3 for menus, bundle 4
                    // for the game.
                    menuLoaded = GameObject.instance.engine.assets.getChild(3, true).isLoaded();
                } else {
                    menuLoaded = GameObject.instance.engine.assets.getChild(4, true).isLoaded();
                }
                if (menuLoaded) {
                    // rootNode is null until buildScreen binds it and again after releaseCommon,
                    // so the build runs once per visit.
                    if (rootNode == null) {
                        // Stage 40 keeps the current music; every other screen starts track 3 as
                        // it is built.
                        if (40 != stageId) {
                            GameObject.instance.engine.audio.playMusic(3);
                        }
                        buildScreen();
                        subState = 1;
                        populate();
                        // Mode 9 soft keys take their captions from entries levelIndex and score,
                        // and their actions from baseValue and focusIndex, as the eleven-argument
                        // constructor stored them.
                        if (this.mode == 9) {
                            setSoftKey(0, (Text) sceneData.getEntry(levelIndex), baseValue);
                            setSoftKey(1, (Text) sceneData.getEntry(score), this.focusIndex);
                        }
                        // With items registered by -123 1 during the build, the slide-in plays
                        // first. Event 13 with listener id 0 later moves subState to 3 in
                        // handleCommonEvent.
                        if (hasItems()) {
                            buildTransition(0);
                            effectAnimation.pause();
                            subState = 2;
                            return;
                        }
                        // Without items the screen becomes interactive at once.
                        subState = 3;
                        refresh();
                        if (mode != 13) {
                            GameObject.instance.engine.setScreen(this);    // built: the key focus goes to its list (the game keeps it)
                        } else {
                            GameObject.instance.engine.inputTarget = gamePanel;    // the game: sendToFocus's events reach its lane panel first (1: standing pins), the rest and the keys go up to the screen
                        }
                        return;
                    }
                    if (subState == 3) {
                        byte mode = this.mode;
                        // Only the state modes and the game do per-frame work; every other mode
                        // returns here.
                        if (mode != 12 && mode != 16 && mode != 3 && mode != 4 && mode != 11 && mode != 17 && mode != 20) {
                            if (mode != 13) {
                                return;
                            }
                            if (skipNextTick) {
                                skipNextTick = false;
                                return;
                            }
                            switch (GameObject.instance.engine.match.phase) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    {
                                        GameObject cheat = GameObject.instance.engine.cheat;
                                        // While ready and not already entering a code, held time
                                        // adds up in capacity. At 3000 ms it plays sound 1, arms
                                        // code entry for handleKey and starts over. Example: 20
                                        // frames of 150 ms reach 3000.
                                        if (cheat.ready && !cheat.hasPendingEvent) {
                                            cheat.capacity += elapsed;
                                            if (cheat.capacity >= 3000) {
                                                GameObject.instance.engine.audio.playSound((byte) 1);
                                                cheat.hasPendingEvent = true;
                                                cheat.capacity = 0;
                                            }
                                        }
                                        // Phases 1 to 4 each run one meter. A mode 6 meter takes
                                        // updateLoop; the others take updateValue.
                                        Animation control = activeControl();
                                        if (control.mode != 6) {
                                            control.updateValue();
                                            return;
                                        }
                                        control.updateLoop();
                                        return;
                                    }
                                case 5:
                                    {
                                        GameScene scene = GameObject.instance.engine;
                                        GameObject match = scene.match;
                                        // Phase 5: the whole throw is simulated in this single
                                        // frame, stepping until the moving flag sets, before
                                        // playback begins.
                                        if (!match.motionState.moving) {
                                            PhysicsBody simulation = match.motionState;
                                            System.currentTimeMillis();
                                            while (!simulation.moving) {
                                                simulation.step();
                                            }
                                            System.currentTimeMillis();
                                            resetThrow();
                                            scene.setLoading(false);
                                            // wantsPlayback comes from beginRoll. A replay that
                                            // has not been skipped plays with the ball advancing.
                                            // Otherwise event 10 shows the lane, or startReplay
                                            // runs when the roll was skipped.
                                            if (wantsPlayback) {
                                                GameScene current = GameObject.instance.engine;
                                                wantsPlayback = false;
                                                if (current.match.replay && !current.match.ready) {
                                                    getGamePanel().setPower(128);
                                                    getGamePanel().panelNode.setVisible(true);
                                                    GameScene panel = getGamePanel();
                                                    panel.liveMode = true;
                                                    panel.editing = false;
                                                    pendingAdvance = true;
                                                    advanceBall(0, false);
                                                } else {
                                                    pendingAdvance = false;
                                                    if (!current.match.ready) {
                                                        dispatch(this, 10, 0);
                                                    } else {
                                                        startReplay();
                                                    }
                                                }
                                                showRollHints();
                                                setLeftText(138);
                                            }
                                            // The next frame does no game work.
                                            skipNextTick = true;
                                            return;
                                        }
                                        if (match.motionState.moving) {
                                            PhysicsBody simulation = GameObject.instance.engine.match.motionState;
                                            // Playback ends when the ball position reaches the
                                            // lane's round value or the roll was skipped (ready).
                                            // Sound 0 stops, a shown info panel closes as a
                                            // skipped replay, and the match ticks on.
                                            boolean reachedEnd = simulation.moving && score >= simulation.world.round;
                                            if (reachedEnd || match.ready) {
                                                scene.setLoading(false);
                                                GameScene current = GameObject.instance.engine;
                                                current.audio.stopSound((byte) 0);
                                                current.audio.stopSound((byte) 0);
                                                if (infoPanel.visible) {
                                                    setInfoPanelVisible(false);     // a replay played to its end is over as one skipped with fire
                                                    match.ready = true;
                                                }
                                                resetThrow();
                                                current.match.tick();
                                                return;
                                            }
                                        }
                                        // Otherwise the ball moves with the summed elapsed ms and
                                        // announces only outside a replay. Example: three frames
                                        // of 100 ms give distance 300, which advanceBall scales.
                                        if (pendingAdvance && match.motionState.moving) {
                                            this.focusIndex += elapsed;
                                            int distance = this.focusIndex;
                                            advanceBall(distance, !match.replay);
                                        }
                                        break;
                                    }
                                // Phase 6: after 2000 ms, maxLevel walks toward the match's
                                // position byte by 12 per 150 ms, at least 1 per frame, without
                                // overshooting. Example: 128 toward 200 with 50 ms frames steps 4;
                                // toward 130 it lands on 130 and ends selection.
                                case 6:
                                    timer += elapsed;
                                    if (2000 <= timer) {
                                        int target = GameObject.instance.engine.match.getPositionByte();
                                        int stepSize = 12 * elapsed / 150;
                                        if (stepSize == 0) {
                                            stepSize = 1;
                                        }
                                        boolean falling = maxLevel > target;
                                        if (falling) {
                                            stepSize = -stepSize;
                                        }
                                        if (falling && maxLevel + stepSize < target || !falling && maxLevel + stepSize > target) {
                                            maxLevel = target;
                                        } else {
                                            maxLevel += stepSize;
                                        }
                                        getGamePanel().setPower(maxLevel);
                                        if (target == maxLevel) {
                                            finishPowerSelect();
                                            return;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            boolean ready = states[selectedIndex].hasResource();
                            if (needsRefresh && ready && isSelectionValid()) {
                                byte currentMode = this.mode;
                                if (currentMode != 20) {
                                    if (currentMode != 12) {
                                        showSelectedState();
                                    } else {
                                        hideSelectedState();
                                    }
                                } else {
                                    selectedIndex = ((WidgetGroup) ((WidgetGroup) currentNode).item(1).child(1)).selected;
                                    GameObject selection = GameObject.instance.engine.profile.selection;
                                    for (int i = 0; i < 2; i++) {
                                        selection.byteBuf[(byte) i] = savedStates[selectedIndex].byteBuf[(byte) i];
                                    }
                                    showSelectedState();
                                    ((WidgetGroup) ((WidgetGroup) currentNode).item(3).child(1))
                                            .select((short) savedStates[selectedIndex].byteBuf[0]);
                                    ((WidgetGroup) ((WidgetGroup) currentNode).item(4).child(1))
                                            .select((short) savedStates[selectedIndex].byteBuf[1]);
                                    showStateIcons(3, (byte) 0, true);
                                    showStateIcons(4, (byte) 1, true);
                                }
                                needsRefresh = false;
                                return;
                            }
                        }
                    }
                }
            }
            return;
        }
        // Mode 14 splash: a pending tick set by setPhase is dropped, so the phase starts its 3000
        // ms count on the next frame.
        if (pendingAdvance) {
            pendingAdvance = false;
            return;
        }
        // Phase 2 sets wantsPlayback, so sound 0 plays once on its first counted frame.
        if (wantsPlayback) {
            GameObject.instance.engine.audio.playSound((byte) 0);
            wantsPlayback = false;
        }
        // Phase 0 waits for the stage bundle, then builds and shows phase 1.
        if (sceneData != null && sceneData.isLoaded() && phase == 0) {
            buildScreen();
            setPhase((byte) 1);
            return;
        }
        // Phases 1 and 2 last 3000 ms each, counted in selectedIndex, which setPhase zeroes. Phase
        // 3 unloads and navigates to action 108.
        switch (phase) {
            case 1:
                selectedIndex += elapsed;
                if (selectedIndex >= 3000) {
                    setPhase((byte) 2);
                    return;
                }
                break;
            case 2:
                selectedIndex += elapsed;
                if (selectedIndex >= 3000) {
                    setPhase((byte) 3);
                    return;
                }
                break;
            case 3:
                unload();
                GameObject.instance.engine.navigate(108);
                break;
            default:
                break;
        }
    }

    /**
     * Listener hook. Mode 13 maps game events to its meters and panels, mode 4 drives the rank
     * animation chain, and anything left goes to handleCommonEvent.
     */
    public final boolean dispatch(BaseWidget source, int event, int param) {
        byte mode = this.mode;
        if (mode != 4) {
            if (mode != 13) {
                return handleCommonEvent(source, event, param);
            }
            boolean handled = true;
            switch (event) {
                case 2:
                    restoreGame();
                    break;
                case 3:
                    showResultPanel();
                    break;
                case 4:
                    showPowerControl(param);
                    break;
                case 5:
                    showStatusControl(param);
                    break;
                case 6:
                    showBallControl(param);
                    break;
                case 7:
                    showSideControl(param);
                    break;
                case 8:
                    finishControls();
                    break;
                case 9:
                    beginRoll();
                    break;
                case 10:
                    {
                        // Event 10: the ball goes back to the start, the lane cursor moves to the
                        // match's position byte, and lane animation 0 plays in stage 2 with live
                        // mode off.
                        advanceBall(0, false);
                        GameScene panel = getGamePanel();
                        panel.setCursor(GameObject.instance.engine.match.getPositionByte(), true);
                        panel.startLaneAnim((byte) 0);
                        panel.liveMode = false;
                        panel.setStage((byte) 2);
                        break;
                    }
                case 11:
                    startReplay();
                    break;
                case 12:
                    {
                        // Event 12. Param 11 cycles toggleIndex 0, 1, 2, 0 and shows it as hint 11
                        // during phase 7. Param 12 repeats the current meter phase's hint; outside
                        // phases 1 to 4 it hides label 0 unless the animator is ready.
                        if (11 == param) {
                            toggleIndex++;
                            if (toggleIndex == 3) {
                                toggleIndex = 0;
                            }
                            if (7 == GameObject.instance.engine.match.phase) {
                                this.animator.showHint((byte) 11, toggleIndex);
                            }
                        }
                        if (12 != param) {
                            break;
                        }
                        switch (GameObject.instance.engine.match.phase) {
                            case 1:
                                this.animator.showHint((byte) 1, -1);
                                break;
                            case 2:
                                this.animator.showHint((byte) 2, -1);
                                break;
                            case 3:
                                this.animator.showHint((byte) 3, -1);
                                break;
                            case 4:
                                this.animator.showHint((byte) 4, -1);
                                break;
                            default:
                                {
                                    if (!animator.ready) {
                                        animator.setLabelVisible((byte) 0, false);
                                    }
                                    break;
                                }
                        }
                        break;
                    }
                case 14:
                    GameObject.instance.engine.match.confirm();
                    break;
                case 15:
                    enterViewMode();
                    break;
                case 16:
                    {
                        getGamePanel().refreshSides();
                        GameObject match = GameObject.instance.engine.match;
                        match.handleCompletion();
                        // The completion flag is shown once, as hint 12 unless the current
                        // player's unitCount is 1, then cleared.
                        if (match.flags) {
                            if (1 != match.currentPlayer().unitCount) {
                                this.animator.showHint((byte) 12, -1);
                            }
                            match.flags = false;
                        }
                        break;
                    }
                case 17:
                    endFrame();
                    break;
                case 18:
                    {
                        // Event 18 closes the results. Phase 11 goes to the match; phase 14 leaves
                        // through action 82 in battle mode 1 or action 90 otherwise; other phases
                        // resume the turn.
                        setResultPanelVisible(false);
                        GameObject match = GameObject.instance.engine.match;
                        if (11 == match.phase) {
                            match.handlePhase11();
                            break;
                        }
                        if (14 == match.phase) {
                            if (GameObject.instance.engine.match.battle.mode == 1) {
                                performAction(82);
                                break;
                            }
                            performAction(90);
                            break;
                        }
                        match.resumeTurn();
                        break;
                    }
                case 20:
                    beginPowerSelect();
                    break;
                case 21:
                    showOptions(param);
                    break;
                case 22:
                    {
                        optionsPanel.hide();
                        refresh();
                        GameObject.instance.engine.inputTarget = gamePanel;     // back to the game: its lane panel, which passes the keys up to the screen (no setScreen: it would pick a soft key)
                        GameObject match = GameObject.instance.engine.match;
                        // Param 0 returns the match to its saved next phase and tells the focus
                        // what to set up: event 4 when that is phase 1, else event 2. Param 1 ends
                        // the turn.
                        switch (param) {
                            case 0:
                                match.phase = match.nextState;
                                if (1 == match.phase) {
                                    GameObject.instance.engine.sendToFocus(4, 0);
                                    break;
                                }
                                GameObject.instance.engine.sendToFocus(2, 0);
                                break;
                            case 1:
                                match.finishTurn();
                                break;
                            default:
                                break;
                        }
                        updateGameKeys();
                        break;
                    }
                case 23:
                    this.animator.showHint((byte) 14, param);
                    break;
                case 24:
                    enterAimMode();
                    break;
                case 25:
                    // Event 25 shows the results only on a foul in phase 12, and only when they
                    // are not already shown.
                    if (12 == GameObject.instance.engine.match.phase && GameObject.instance.engine.match.isFoul() && !resultPanel.visible) {
                        setResultPanelVisible(true);
                    }
                    break;
                case 26:
                    {
                        // Event 26 shows loading and skips the next frame, as beginRoll does.
                        GameObject.instance.engine.setLoading(true);
                        skipNextTick = true;
                        break;
                    }
                default:
                    handled = false;
                    break;
            }
            // Unknown game events fall back to the shared handling.
            if (!handled) {
                handled = handleCommonEvent(source, event, param);
            }
            return handled;
        }
        // Mode 4: events 13 and 19 carry the id given to setListener, and each id arms the next
        // animation. Phase 1 runs 1000, 1001, 1002, 1003, then 1005 once per slot, then 1006,
        // which resets everything and starts again. In other phases startTicker arms 1001
        // directly, and only the slots follow.
        boolean handled = false;
        if (13 == event) {
            if (param == 1001) {
                handled = true;
                if (phase == 1) {
                    // Phase 1: the ticker shows entry 36, sized to the text, and the overlay plays
                    // again with id 1002.
                    Text text = (Text) sceneData.getEntry(36);
                    short width = (short) tickerLabel.font.textWidth(text);
                    tickerLabel.setSize(width, (short) 23);
                    tickerLabel.setText(text);
                    this.overlayAnimation.setListener(this, 1002);
                    this.overlayAnimation.startPlayback(-1, true);
                } else {
                    // Other phases: the progress bar stops and, when there is a rank to show, the
                    // first slot is revealed and its sound plays.
                    this.progressAnimation.pause();
                    if (wantsPlayback) {
                        slotLabels[levelIndex].setVisible(true);
                        slotAnimations[levelIndex].pause();
                        slotAnimations[levelIndex].setListener(this, 1005);
                        playRankSound();
                    }
                }
            } else if (param == 1006) {
                // Phase 1 loops. Every animation is detached, stopped and sought to 0, all slot
                // labels hide, and the overlay starts over with id 1000.
                if (phase == 1) {
                    pendingAdvance = true;
                    updatePhaseKeys();
                    hintGroup.setVisible(false);
                    confirmLabel.setVisible(false);
                    progressAnimation.panel = null;
                    progressAnimation.timer = -1;
                    this.progressAnimation.pause();
                    this.progressAnimation.seek(0);
                    shakeAnimation.panel = null;
                    shakeAnimation.timer = -1;
                    this.shakeAnimation.pause();
                    this.shakeAnimation.seek(0);
                    slideAnimation.panel = null;
                    slideAnimation.timer = -1;
                    this.slideAnimation.seek(0);
                    finalAnimation.panel = null;
                    finalAnimation.timer = -1;
                    this.finalAnimation.seek(0);
                    levelIndex = 0;
                    for (int i = 0; i < 5; i++) {
                        slotLabels[i].setVisible(false);
                        Animation slot = slotAnimations[i];
                        slot.panel = null;
                        slot.timer = -1;
                        slotAnimations[i].seek(0);
                    }
                    endAnimation.panel = null;
                    endAnimation.timer = -1;
                    this.endAnimation.seek(0);
                    this.overlayAnimation.reset();
                    this.overlayAnimation.setListener(this, 1000);
                    updateTickerText();
                    startTicker();
                }
                handled = true;
            } else if (param == 1003) {
                handled = true;
                if (phase == 1) {
                    // Id 1003 reveals slot levelIndex, shows the hint group and arms the end
                    // animation with 1004, which later hides the confirm label and the hint.
                    slotLabels[levelIndex].setVisible(true);
                    slotAnimations[levelIndex].pause();
                    slotAnimations[levelIndex].setListener(this, 1005);
                    playRankSound();
                    this.progressAnimation.pause();
                    hintGroup.setVisible(true);
                    this.endAnimation.setListener(this, 1004);
                    this.endAnimation.pause();
                }
            } else if (param == 1004) {
                handled = true;
                if (phase == 1) {
                    confirmLabel.setVisible(false);
                    hintGroup.setVisible(false);
                }
            } else if (param == 1005) {
                handled = true;
                // Id 1005 reveals slots in turn up to maxLevel - 1. Example with maxLevel 3: slots
                // 0, 1 and 2 appear, and after slot 2 phase 1 arms the final animation with 1006.
                if (levelIndex < maxLevel - 1) {
                    levelIndex++;
                    slotLabels[levelIndex].setVisible(true);
                    slotAnimations[levelIndex].pause();
                    slotAnimations[levelIndex].setListener(this, 1005);
                } else if (phase == 1) {
                    this.finalAnimation.pause();
                    this.finalAnimation.setListener(this, 1006);
                }
            }
        } else if (19 == event) {
            // Any event 19 detaches the overlay's panel and timer first.
            Animation overlay = this.overlayAnimation;
            overlay.panel = null;
            overlay.timer = -1;
            if (param == 1000) {
                handled = true;
                if (phase == 1) {
                    this.shakeAnimation.setListener(this, 1001);
                    this.shakeAnimation.pause();
                }
            } else if (param == 1002) {
                handled = true;
                if (phase == 1) {
                    confirmLabel.setVisible(true);
                    this.slideAnimation.setListener(this, 1003);
                    this.slideAnimation.pause();
                }
            }
        }
        if (!handled && !handleCommonEvent(source, event, param)) {
            return false;
        }
        return true;
    }

    /**
     * Releases what buildScreen made for the current mode. Every path ends in releaseCommon,
     * directly or through releaseStates.
     */
    private void unload() {
        switch (mode) {
            case 3:
            case 11:
            case 12:
            case 16:
            case 17:
                releaseStates();
                return;
            // Mode 4 drops every animation it built. Slot animations exist only when wantsPlayback
            // was set, hence the null tests.
            case 4:
                progressAnimation.release();
                progressAnimation = null;
                pathBuffer = null;
                shakeAnimation.release();
                shakeAnimation = null;
                slideAnimation.release();
                slideAnimation = null;
                finalAnimation.release();
                finalAnimation = null;
                for (int i = 0; i < 5; i++) {
                    if (slotAnimations[i] != null) {
                        slotAnimations[i].release();
                        slotAnimations[i] = null;
                    }
                }
                endAnimation.release();
                endAnimation = null;
                overlayAnimation.release();
                overlayAnimation = null;
                releaseStates();
                return;
            case 5:
            case 22:
                focusNode = null;
                tickerLabel = null;
                if (overlayAnimation != null) {
                    overlayAnimation.release();
                    overlayAnimation = null;
                }
                releaseCommon();
                return;
            case 8:
                optionNode = null;
                releaseCommon();
                return;
            case 13:
                {
                    // Mode 13 stops sound 1, plays audio 4, detaches all five control animations
                    // and takes every panel off the tree. A shown result or info panel is hidden
                    // through its setter before it is disposed.
                    GameScene scene = GameObject.instance.engine;
                    Animation audio = GameObject.instance.engine.audio;
                    audio.stopSound((byte) 1);
                    audio.playAt(4);
                    animator.detach();
                    powerAnimation.detach();
                    statusAnimation.detach();
                    ballAnimation.detach();
                    sideAnimation.detach();
                    if (resultPanel.visible) {
                        setResultPanelVisible(false);
                    }
                    resultPanel.dispose();
                    resultPanel.setParent((WidgetGroup) null);
                    optionsPanel.dispose();
                    optionsPanel.setParent((WidgetGroup) null);
                    if (infoPanel.visible) {
                        setInfoPanelVisible(false);
                    }
                    infoPanel.dispose();
                    infoPanel.setParent((WidgetGroup) null);
                    // The game panel is removed from the engine's clocks before it is detached;
                    // the engine's lane view is then disposed and cleared.
                    GameObject.instance.engine.removeFromClocks(gamePanel);
                    gamePanel.setParent((WidgetGroup) null);
                    gamePanel = null;
                    if (scene.laneView != null) {
                        scene.laneView.dispose();
                        scene.laneView.setParent((WidgetGroup) null);
                        scene.laneView = null;
                        scene.laneView = null;
                    }
                    focusNode = null;
                    scene.audio.transition.reset();
                    releaseCommon();
                    return;
                }
            // Mode 14 also leaves the clocks, since advance drove its splash, and releases bundle
            // 23, which phase 2 loaded.
            case 14:
                releaseCommon();
                GameObject.instance.engine.removeFromClocks(this);
                GameObject.instance.engine.assets.release(23);
                return;
            // Mode 20 drops the saved snapshot and the six per-player copies before the states.
            case 20:
                savedGame = null;
                for (int i = 0; i < 6; i++) {
                    savedStates[i] = null;
                }
                releaseStates();
                return;
            default:
                releaseCommon();
                return;
        }
    }

    /**
     * Sets up the ball-position meter: picks the track for the player's hand, maps the lane across
     * the screen from four projected points, scales the speed by the power value and switches to
     * it from the status meter.
     */
    private void showBallControl(int step) {
        AnimNode track;
        // Position 0 uses loopTrack; any other position uses endTrack.
        if (GameObject.instance.engine.match.currentPlayer().position == 0) {
            track = ballAnimation.loopTrack;
        } else {
            track = ballAnimation.endTrack;
        }
        ballAnimation.mainTrack = track;
        // Four points come from the game panel's readPosition. The first pair shares a third value
        // of -393216 and the second pair 0; first values 0 and 69075 split each pair. volume is
        // the first pair's x span in 16.16, and offsets starts at the first point.
        short[] farLeft = getGamePanel().readPosition(new Bundle(0, 0, -393216));
        short[] farRight = getGamePanel().readPosition(new Bundle(69075, 0, -393216));
        short[] nearLeft = getGamePanel().readPosition(new Bundle(0, 0, 0));
        short[] nearRight = getGamePanel().readPosition(new Bundle(69075, 0, 0));
        int power = powerAnimation.getValue();
        ballAnimation.volume = farRight[0] - farLeft[0] << 16;
        GameObject.copyInto(farLeft, ballAnimation.offsets);
        // scale the lane width at the foul line by the power value (0..255) in 16.16 fixed point
        int offset = (int) ((long) (nearRight[0] - nearLeft[0] << 16) * (int) (((long) (power << 16) << 16) / 16711680) >> 16) >> 16;
        // Example: a second-pair span of 100 px with value 255 gives a factor of 65536 (1.0) and
        // offset 100; value 128 gives 32896 and offset 50.
        short[] endPoint = ballAnimation.trackArray;
        GameObject.copyInto(GameObject.point((short) (offset + nearLeft[0]), nearLeft[1]), endPoint);
        // Step 0 starts from the match's position byte; later steps restore the saved angle.
        if (step == 0) {
            this.ballAnimation.setValue(GameObject.instance.engine.match.getPositionByte());
        } else {
            this.ballAnimation.setValue(GameObject.instance.engine.match.getAngle());
        }
        if (ballAnimation.mode != 6) {
            ballAnimation.updateValue();
        } else {
            ballAnimation.updateLoop();
        }
        int spin = GameObject.instance.engine.match.getPower();
        // Speed is 1.0 in 16.16 up to 178. Above that it is 163840000 / (131072000 - 851116 * (v -
        // 178)) in 16.16, about 1.26 at 179 and 2.5 at 255.
        int speed = 65536;
        if (spin > 178) {
            speed = (int) (((long) 163840000 << 16) / (131072000 - 851116 * (spin - 178)));
        }
        ballAnimation.mainTrack.setSpeed(speed);
        int hint;
        // Hint 0 on step 2, else hint 3. The switch runs forward only on step 0, always with loop
        // set.
        if (step == 2) {
            hint = 0;
        } else {
            hint = 3;
        }
        switchControl(this.statusAnimation, this.ballAnimation, (byte) hint, step == 0, true);
    }

    /**
     * Releases and drops all six states, so createStates must have filled them, then clears the
     * focus node and runs the common release.
     */
    private void releaseStates() {
        for (int i = 0; i < 6; i++) {
            states[i].release();
            states[i] = null;
        }
        for (int i = 0; i < states.length; i++) {
            states[i] = null;
        }
        focusNode = null;
        releaseCommon();
    }

    /**
     * Shared teardown. It stops the slide, forgets registered items so the next visit counts them
     * again, detaches the root (setParent calls its setVisibleState(false)) and drops soft-key,
     * icon and highlight references.
     */
    private void releaseCommon() {
        BaseWidget scene = GameObject.instance.engine;
        scene.repaint();
        if (hasItems()) {
            if (effectAnimation != null) {
                // subState is 5 while the slide is released and ends at 6 below.
                subState = 5;
                releaseTransition();
            }
            for (int i = 0; i < optionCount; i++) {
                if (tracks[i] != null) {
                    tracks[i] = null;
                }
                pathNodes[i] = null;
            }
            // optionCount goes back to 0 so the next -123 1 events fill pathNodes from the start.
            optionCount = 0;
        }
        // The engine is repainted before and after detaching, so the root's old area is marked for
        // redraw.
        rootNode.setParent((WidgetGroup) null);
        rootNode = null;
        scene.repaint();
        currentNode = null;
        leftButton = null;
        rightButton = null;
        leftLabel = null;
        rightLabel = null;
        subState = 6;
        if (iconLabel != null) {
            iconLabel.setParent((WidgetGroup) null);
            iconLabel = null;
        }
        if (listNode != null) {
            listNode.setParent((WidgetGroup) null);
            listNode = null;
            hasListNode = false;
        }
    }

    /**
     * Builds the list highlight bar once moveHighlight has asked for it (hasListNode) and none is
     * attached. It comes from bundle 21 entry 9, sits under the root right after child 1 and is
     * sized to the selected item.
     */
    private void updateHighlight() {
        if (hasListNode && this.listNode == null) {
            WidgetGroup current = (WidgetGroup) this.currentNode;
            this.listNode = (WidgetGroup) GameObject.instance.engine.assets.getChild(21, true).getEntry(9);
            this.listNode.setParent(rootNode);
            BaseWidget highlight = this.listNode;
            BaseWidget anchor = rootNode.child(1);
            WidgetGroup parent = highlight.parent;
            // move the highlight right behind the anchor in the parent's child list
            if (parent.lastChild != parent.firstChild && highlight != anchor) {
                // Unlinks the bar and relinks it after the anchor by hand, moving lastChild when
                // the anchor was last.
                parent.removeChild(highlight);
                BaseWidget following = anchor.next;
                if (following == null) {
                    parent.lastChild = highlight;
                }
                highlight.next = following;
                anchor.next = highlight;
            }
            highlight.layout();
            BaseWidget firstItem = current.item(0);
            WidgetGroup selectedItem = current.item(current.selected);
            BaseWidget selectedChild = selectedItem.child(0);
            BaseWidget leftPart = (Label) this.listNode.child(0);
            BaseWidget rightPart = (Label) this.listNode.child(2);
            WidgetGroup middle = (WidgetGroup) this.listNode.child(1);
            BaseWidget middleTop = (Label) middle.child(0);
            BaseWidget middleFill = (Label) middle.child(1);
            BaseWidget middleBottom = (Label) middle.child(2);
            short middleWidth = middle.width;
            // The middle part's right edge sits 10 px left of the selected item's first child.
            // leftPart fills from there to the root's right edge, and rightPart starts 12 px left
            // of the child.
            short left = (short) (GameObject.point(selectedChild.absoluteX(), selectedChild.absoluteY())[0] - 10);
            short leftWidth = (short) (rootNode.width - left);
            // Height is 24, or the first item's height in stages 33, 35 and 36.
            short height = 24;
            if (stageId == 33 || stageId == 35 || stageId == 36) {
                height = firstItem.height;
            }
            short topHeight = middleTop.height;
            // The middle's fill stretches between its top and bottom caps. Example: height 24 with
            // caps of 5 and 5 gives a 14 px fill, with the bottom cap at y 19.
            short fillHeight = (short) (height - topHeight - middleBottom.height);
            short right = (short) (GameObject.point(selectedChild.absoluteX(), selectedChild.absoluteY())[0] - 12);
            middle.setSize(middleWidth, height);
            middle.setPosition((short) (left - middleWidth), (short) 0);
            middleFill.setSize(middleWidth, fillHeight);
            middleBottom.setPosition((short) 0, (short) (topHeight + fillHeight));
            leftPart.setSize(leftWidth, height);
            leftPart.setPosition(left, (short) 0);
            rightPart.setPosition(right, rightPart.getPosition()[1]);
            // The bar is one pixel taller than the item and is then moved to the selected item's
            // y.
            this.listNode.setSize(rootNode.width, (short) (height + 1));
            moveHighlight(selectedItem);
        }
    }

    /**
     * Bundle 21 entry 18 is centred across focusNode's parent at y 0, or detached when attach is
     * false. Example: a parent 176 wide and a frame 40 wide put the frame at x 68.
     */
    private void attachFocusFrame(boolean attach) {
        BaseWidget frame = (WidgetGroup) GameObject.instance.engine.assets.getChild(21, true).getEntry(18);
        if (attach) {
            frame.setParent(focusNode.parent);
            frame.setPosition((short) ((focusNode.parent.width - frame.width) / 2), (short) 0);
            return;
        }
        frame.setParent((WidgetGroup) null);
    }

    /**
     * Pin-setting view: the panel gets option count 9 with live mode off, the ball is reset and
     * announced at 0, every meter freezes, and hints 10 and 11 show with toggleIndex back at 0.
     */
    private void enterAimMode() {
        getGamePanel().setOptionCount((byte) 9, true);
        getGamePanel().liveMode = false;
        advanceBall(0, true);
        finishControls();
        animator.showHint((byte) 10, -1);
        toggleIndex = 0;
        animator.showHint((byte) 11, toggleIndex);
    }

    /**
     * Fetches the engine's lane view and places it in entry 56 with the stored panel bounds. It
     * runs again whenever a result or info panel hides, so the lane is back in the tree.
     */
    private void createGamePanel() {
        gamePanel = GameObject.instance.engine.getLaneView();
        WidgetGroup content = (WidgetGroup) sceneData.getEntry(56);
        gamePanel.setParent(content);
        gamePanel.assignBounds(panelX, panelY, panelWidth, panelHeight);
    }

    /**
     * Hides the previous state, then shows this one through show() when skipNextTick is set, or
     * else by giving it a new GameObject(7) source. Its three sprites are centred at the bottom of
     * focusNode, one pixel up. Example: focus 100x80 and sprite 30x40 give x 35, y 39.
     */
    private void showSelectedState() {
        hideSelectedState();
        GameObject state = states[selectedIndex];
        if (skipNextTick) {
            state.show();
        } else {
            state.setSource(new GameObject(7));
        }
        for (int i = 0; i < 3; i++) {
            BaseWidget widget = state.sprites[(byte) i];
            widget.setParent(focusNode);
            widget.setBounds((short) ((focusNode.width - widget.width) / 2), (short) (focusNode.height - widget.height - 1), widget.width, widget.height);
        }
    }

    /**
     * Hides the selected state, detaches the focus frame and refreshes the list.
     */
    private void hideSelectedState() {
        states[selectedIndex].hide();
        attachFocusFrame(false);
        refresh();
    }

    /**
     * Writes four profile numbers into children 4 to 7 of the first item's list. The second is
     * scores[0] / tallies[0], or 0 with no tallies; for example 450 over 3 gives 150.
     */
    private void fillStatistics() {
        WidgetGroup list = (WidgetGroup) ((WidgetGroup) currentNode).item(0).child(1);
        GameObject save = GameObject.instance.engine.save;
        int[] values = new int[4];
        values[0] = save.values[0];
        int average;
        if (save.tallies[0] != 0) {
            average = save.scores[0] / save.tallies[0];
        } else {
            average = 0;
        }
        values[1] = average;
        values[2] = save.unitCount;
        values[3] = save.bytesRead;
        int i = 0;
        int slot = 4;
        while (i < 4) {
            ((Label) list.child(slot)).setText(new Text(values[i]));
            i++;
            slot++;
        }
    }

    /**
     * Fills the three-row table in entry 4. Texts go to children 0 to 2 and numbers to children 4
     * and 5, since row 0 has no number and its child 3 is skipped. Cases: a two-player battle
     * still in turns, a one-player end, and battle modes other than 0.
     */
    private void fillResults() {
        GameObject match = GameObject.instance.engine.match;
        if (match.battle.mode == 0) {
            if (match.battle.hasMoreTurns()) {
                GameObject currentMatch = GameObject.instance.engine.match;
                int firstScore = currentMatch.getPlayer(0).battle.total;
                WidgetGroup table = (WidgetGroup) sceneData.getEntry(4);
                int[] numbers = new int[3];
                Text[] texts = GameObject.newTexts(3);
                int secondScore = currentMatch.getPlayer(1).battle.total;
                int resultText;
                // Caption 12 when player 1 is ahead, 11 with prefix 19 when player 0 is ahead, 13
                // on a tie.
                if (secondScore > firstScore) {
                    resultText = 12;
                } else if (secondScore < firstScore) {
                    resultText = 11;
                    byte[] prefix = ((Text) sceneData.getEntry(19)).bytes;
                    texts[0].append(prefix);
                } else {
                    resultText = 13;
                }
                byte[] result = ((Text) sceneData.getEntry(resultText)).bytes;
                texts[0].append(result);
                Text scoreCaption = (Text) sceneData.getEntry(7);
                texts[1].set(scoreCaption);
                numbers[1] = firstScore;
                texts[2].append(currentMatch.getPlayer(1).getDisplayName().bytes);
                texts[2].append(GameObject.textOf(":").bytes);
                numbers[2] = secondScore;
                int row = 0;
                int column = 3;
                while (row < 3) {
                    ((Label) table.child(row)).setText(new Text(texts[row]));
                    if (column != 3) {
                        ((Label) table.child(column)).setText(new Text(numbers[row]));
                    }
                    row++;
                    column++;
                }
                return;
            }
            GameScene scene = GameObject.instance.engine;
            GameObject currentMatch = scene.match;
            int firstScore = currentMatch.getPlayer(0).battle.total;
            WidgetGroup table = (WidgetGroup) sceneData.getEntry(4);
            int[] numbers = new int[3];
            Text[] texts = GameObject.newTexts(3);
            GameObject save = scene.save;
            // A save position other than -1 replaces the title and the third row with the rank.
            boolean ranked = save.position != -1;
            if (!GameObject.instance.engine.save.profile.active) {
                byte[] prefix = ((Text) sceneData.getEntry(19)).bytes;
                texts[0].append(prefix);
            }
            // selectedIndex -1, set by the mode 15 constructor, picks message 17, 18 or 20 from
            // the profile once; the chosen entry then stays.
            if (selectedIndex == -1) {
                int message = 20;
                if (GameObject.instance.engine.save.profile.ready) {
                    message = 17;
                } else if (GameObject.instance.engine.save.profile.active) {
                    message = 18;
                }
                selectedIndex = message;
            }
            byte[] result = ((Text) sceneData.getEntry(selectedIndex)).bytes;
            texts[0].append(result);
            Text scoreCaption = (Text) sceneData.getEntry(7);
            texts[1].set(scoreCaption);
            numbers[1] = firstScore;
            if (ranked) {
                int rank = save.position;
                Text rankTitle = (Text) sceneData.getEntry(9);
                texts[0].set(rankTitle);
                Text rankCaption = (Text) sceneData.getEntry(10);
                texts[2].set(rankCaption);
                numbers[2] = rank;
            } else {
                Text bestCaption = (Text) sceneData.getEntry(8);
                texts[2].set(bestCaption);
                // Without a rank, the third row shows the saved value at the battle's frame index.
                numbers[2] = save.values[currentMatch.battle.frame];
            }
            int row = 0;
            int column = 3;
            while (row < 3) {
                ((Label) table.child(row)).setText(new Text(texts[row]));
                if (column != 3) {
                    ((Label) table.child(column)).setText(new Text(numbers[row]));
                }
                row++;
                column++;
            }
            return;
        }
        int[] scores = new int[2];
        int[] order = new int[2];
        GameObject currentMatch = GameObject.instance.engine.match;
        WidgetGroup table = (WidgetGroup) sceneData.getEntry(4);
        int[] numbers = new int[3];
        Text[] texts = GameObject.newTexts(3);
        // Up to two players, sorted by total with the highest first; a tie keeps the given order.
        // Example: totals 120 and 150 swap, so order is 1, 0 and the winner caption is entry 22.
        int players = currentMatch.frameCount;
        for (int i = 0; i < players; i++) {
            order[i] = i;
            scores[i] = currentMatch.getPlayer(i).battle.total;
        }
        // sort the two players by score, highest first
        if (scores[0] < scores[1]) {
            int swappedScore = scores[0];
            scores[0] = scores[1];
            scores[1] = swappedScore;
            int swappedOrder = order[0];
            order[0] = order[1];
            order[1] = swappedOrder;
        }
        if (scores[0] == scores[1]) {
            Text draw = (Text) sceneData.getEntry(13);
            texts[0].set(draw);
        } else {
            Text winner = (Text) sceneData.getEntry(21 + order[0]);
            texts[0].set(winner);
            byte[] wins = ((Text) sceneData.getEntry(14)).bytes;
            texts[0].append(wins);
        }
        for (int i = 0; i < players; i++) {
            Text playerName = (Text) sceneData.getEntry(21 + order[i]);
            texts[i + 1].set(playerName);
            texts[i + 1].append(GameObject.textOf(":").bytes);
            numbers[i + 1] = scores[i];
        }
        int row = 0;
        int column = 3;
        // Only players + 1 rows are written.
        while (row < players + 1) {
            ((Label) table.child(row)).setText(new Text(texts[row]));
            if (column != 3) {
                ((Label) table.child(column)).setText(new Text(numbers[row]));
            }
            row++;
            column++;
        }
    }

    /**
     * Showing: outside phases 11 and 14 the physics is stepped until the moving flag sets, the
     * ball goes to distance 9383 unannounced, and the lane content is reset before the panel
     * shows. Hiding: the lane panel comes back, repaints and redraws its sides.
     */
    private void setResultPanelVisible(boolean visible) {
        if (visible) {
            GameObject match = GameObject.instance.engine.match;
            if (11 != match.phase && 14 != match.phase) {
                while (!match.motionState.moving) {
                    match.stepPhysics();
                }
            }
            advanceBall(9383, false);
            gamePanel.resetContent();     // the throw is over: a lane-view animation still running must not start the ball again
            if (14 == match.phase) {
                updateGameKeys();
            }
            resultPanel.show();
            return;
        }
        resultPanel.hide();
        createGamePanel();
        refresh();
        getGamePanel().refreshSides();
        GameObject.instance.engine.audio.transition.reset();
    }

    /**
     * Freezes all four meters, clears the side marker and shows hint 16 outside practice.
     */
    private void finishControls() {
        powerAnimation.freeze();
        statusAnimation.freeze();
        ballAnimation.freeze();
        sideAnimation.clearMarker();
        sideAnimation.freeze();
        if (!GameObject.instance.engine.match.battle.isPractice()) {
            animator.showHint((byte) 16, -1);
        }
    }

    /**
     * Outside phase 1 the shake animation is armed with 1001 before the overlay plays; in phase 1
     * the overlay's own id 1000 starts the chain.
     */
    private void startTicker() {
        if (phase != 1) {
            shakeAnimation.setListener(this, 1001);
            shakeAnimation.pause();
        }
        overlayAnimation.startPlayback(-1, true);
    }

    /**
     * Phase 1: store name plus entry 35. Phase 3: entry 23 plus the hundreds of the profile
     * position (450 gives entry 27). Other phases: entry 20 plus random(0, 2). The label is sized
     * to the text width and 23 high.
     */
    private void updateTickerText() {
        Text text;
        if (phase == 1) {
            Text message = GameObject.textOf("");
            text = message;
            message.append(new Text(GameObject.instance.engine.profile.storeName).bytes);
            message.append(((Text) sceneData.getEntry(35)).bytes);
        } else if (phase == 3) {
            text = (Text) sceneData.getEntry(23 + GameObject.instance.engine.save.profile.position / 100);
        } else {
            int entry = 20 + GameObject.random((short) 0, (short) 2);
            text = (Text) sceneData.getEntry(entry);
        }
        short width = (short) tickerLabel.font.textWidth(text);
        tickerLabel.setSize(width, (short) 23);
        tickerLabel.setText(text);
    }

    /**
     * Restyles widgets that report events. Flag 3 groups update their buttons and arrows; flag 1
     * groups are redrawn by kind, with vertical read as focused and wrap as pressed (handleKey
     * sets wrap while a soft key is down). Returns true only for a known flag 1 kind.
     */
    private boolean handleNodeAction(BaseWidget source, int event, int param) {
        boolean handled = false;
        if (source instanceof WidgetGroup && GameObject.hasFlag(((WidgetGroup) source).flags, (byte) 3)) {
            WidgetGroup group = (WidgetGroup) source;
            group.updateButtons();
            group.updateArrows();
        }
        if (source instanceof WidgetGroup && GameObject.hasFlag(((WidgetGroup) source).flags, (byte) 1)) {
            WidgetGroup group = (WidgetGroup) source;
            boolean focused = group.vertical;
            boolean enabled = group.enabled;
            boolean pressed = group.wrap;
            handled = true;
            byte kind = group.kind;
            switch (kind) {
                case 1:
                case 12:
                case 13:
                    updateItem(group, enabled, focused, kind);
                    break;
                case 3:
                    if (event == -127 && param == 1) {
                        onSelect();
                    }
                    break;
                case 4:
                    {
                        Label label = (Label) group.child(1);
                        if (enabled) {
                            // Label frames: 0 normal, 1 pressed, 2 disabled.
                            label.setFrame(pressed ? 1 : 0);
                            break;
                        }
                        label.setFrame(2);
                        break;
                    }
                case 5:
                    {
                        Label label = (Label) group.child(0);
                        Surface sprite = label.frames;
                        Bundle bundle = GameObject.instance.engine.assets.getChild(20, true);
                        Surface leftNormal = (Surface) bundle.getEntry(32);
                        Surface rightNormal = (Surface) bundle.getEntry(33);
                        Surface leftFocused = (Surface) bundle.getEntry(34);
                        Surface rightFocused = (Surface) bundle.getEntry(35);
                        // Kind 5 swaps the label between the normal and focused sprite of the same
                        // side, from bundle 20 entries 32 to 35. A sprite outside that pair is
                        // left as it is.
                        if (focused) {
                            if (sprite == leftNormal) {
                                label.setSprite(leftFocused);
                            } else if (sprite == rightNormal) {
                                label.setSprite(rightFocused);
                            }
                        } else if (sprite == leftFocused) {
                            label.setSprite(leftNormal);
                        } else if (sprite == rightFocused) {
                            label.setSprite(rightNormal);
                        }
                        if (enabled) {
                            label.setFrame(pressed ? 1 : 0);
                            break;
                        }
                        label.setFrame(2);
                        break;
                    }
                case 7:
                    {
                        WidgetGroup body = (WidgetGroup) group.child(1);
                        WidgetGroup entries = (WidgetGroup) body.child(2);
                        updateButtonFont((Label) group.child(0), enabled, focused, true);
                        moveHighlight(group);
                        body.setVisible(enabled);
                        int i = 0;
                        // The entries' child count is recounted on each pass.
                        while (true) {
                            short count = 0;
                            for (BaseWidget child = entries.firstChild; child != null; child = child.next) {
                                count++;
                            }
                            if (i >= count) {
                                break;
                            }
                            WidgetGroup entry = (WidgetGroup) entries.child(i);
                            updateItem(entry, entry.enabled, entry.vertical, entry.kind);
                            i++;
                        }
                        break;
                    }
                case 8:
                    {
                        // Mode 20 also sets the right soft key once interactive: entry 7 while the
                        // focused item's text field holds text, else entry 2.
                        if (mode != 20) {
                            updateItem(group, enabled, focused);
                            break;
                        }
                        updateItem(group, enabled, focused);
                        if (subState != 3) {
                            break;
                        }
                        if (group.contains(GameObject.instance.engine.inputTarget)) {
                            boolean filled = !GameObject.isEmpty((GameScene) ((WidgetGroup) group.child(1)).child(3));
                            updateRightLabel(filled, 2);
                            break;
                        }
                        updateRightLabel(false, 2);
                        break;
                    }
                case 11:
                    updateButtonFont((Label) group.child(0), enabled, focused, true);
                    moveHighlight(group);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }

    /**
     * Each list item's icon takes frame table row * 3 + i from the selected state; for example row
     * 1, item 2 uses table 5. Hiding does not read the state.
     */
    private void showStateIcons(int item, byte row, boolean visible) {
        WidgetGroup list = (WidgetGroup) ((WidgetGroup) currentNode).item(item).child(1);
        for (int i = 0; i < list.count; i++) {
            Label icon = (Label) ((WidgetGroup) list.item(i).child(0)).child(0);
            if (visible) {
                icon.setPoints(states[selectedIndex].frameTables[row * 3 + (byte) i]);
                icon.setVisible(true);
            } else {
                icon.setVisible(false);
            }
        }
    }

    /**
     * Packs the active meter into match.capacity: phase 1 the top byte, phase 2 the second, phase
     * 3 the third; phase 4 goes through setSpin. Example: capacity 0x00AABBCC with power 0x40
     * gives 0x40AABBCC.
     */
    private void storeControlValue() {
        GameObject match = GameObject.instance.engine.match;
        switch (match.phase) {
            case 1:
                match.capacity = powerAnimation.getValue() << 24 | match.capacity & 0xffffff;
                return;
            case 2:
                match.capacity = statusAnimation.getValue() << 16 | match.capacity & ~0xff0000;
                return;
            case 3:
                match.capacity = ballAnimation.getValue() << 8 | match.capacity & ~0xff00;
                return;
            case 4:
                match.setSpin(sideAnimation.getValue());
                break;
            default:
                break;
        }
    }

    /**
     * Resets the throw and sets the lane to stage 12 with live mode off. Unless the roll was
     * skipped, it shows the lane overlay and plays the ball from 0 with announcements.
     */
    private void startReplay() {
        resetThrow();
        GameScene panel = getGamePanel();
        panel.refreshSides();
        panel.setStage((byte) 12);
        panel.liveMode = false;
        if (!GameObject.instance.engine.match.ready) {
            panel.panelNode.setVisible(true);
            pendingAdvance = true;
            advanceBall(0, true);
        }
    }

    /**
     * Copies item 3's selection into byte 0 of the profile selection and of the selected player's
     * saved copy.
     */
    private void storeFirstChoice() {
        GameObject selection = GameObject.instance.engine.profile.selection;
        short choice = (short) ((WidgetGroup) ((WidgetGroup) currentNode).item(3).child(1)).selected;
        selection.byteBuf[0] = (byte) choice;
        savedStates[selectedIndex].byteBuf[0] = (byte) choice;
    }

    /**
     * Binds the mode's widgets from sceneData after it loads; the state modes also create the six
     * states.
     */
    private void buildScreen() {
        switch (mode) {
            case 3:
                focusNode = (WidgetGroup) sceneData.getEntry(6);
                createStates();
                return;
            case 4:
                {
                    focusNode = (WidgetGroup) sceneData.getEntry(37);
                    WidgetGroup ticker = (WidgetGroup) sceneData.getEntry(4);
                    this.tickerLabel = (Label) sceneData.getEntry(6);
                    Label label = this.tickerLabel;
                    // The overlay loops outside phase 1; in phase 1 it plays once per listener
                    // cycle.
                    boolean loop = phase != 1;
                    overlayAnimation = new Animation(ticker, label, loop, 11);
                    overlayAnimation.setListener(this, 1000);
                    shakeAnimation = new Animation((AnimNode) sceneData.getEntry(38), 485, 0);
                    slideAnimation = new Animation((AnimNode) sceneData.getEntry(39), 1000, 0);
                    confirmLabel = (Label) sceneData.getEntry(8);
                    if (phase == 1) {
                        wantsPlayback = true;
                        maxLevel = 5;
                    } else {
                        GameObject details = GameObject.instance.engine.save.profile;
                        // Rank from position / 100: 0 gives 0; 1 to 3 give 1; 4 to 6 give 2; 7 and
                        // 8 give 3; 9 gives 4; 10 gives 5; above 10 gives 0. Example: 750 gives
                        // rank 3, so three slots of 666 ms each.
                        int rank = 0;
                        switch (details.position / 100) {
                            case 0:
                                rank = 0;
                                break;
                            case 1:
                            case 2:
                            case 3:
                                rank = 1;
                                break;
                            case 4:
                            case 5:
                            case 6:
                                rank = 2;
                                break;
                            case 7:
                            case 8:
                                rank = 3;
                                break;
                            case 9:
                                rank = 4;
                                break;
                            case 10:
                                rank = 5;
                                break;
                            default:
                                break;
                        }
                        wantsPlayback = rank > 0;
                        maxLevel = rank;
                    }
                    // Slot labels come from entries 18 down to 14. Slot animations are made only
                    // with playback on, where maxLevel is 5 or a rank above 0, so 2000 / maxLevel
                    // never divides by 0.
                    for (int i = 0; i < 5; i++) {
                        slotLabels[i] = (Label) sceneData.getEntry(18 - i);
                        slotLabels[i].setVisible(false);
                        if (wantsPlayback) {
                            AnimNode track = (AnimNode) sceneData.getEntry(41 + i);
                            slotAnimations[i] = new Animation(track, 2000 / maxLevel, 0);
                        }
                    }
                    levelIndex = 0;
                    endAnimation = new Animation((AnimNode) sceneData.getEntry(46), 750, 0);
                    hintGroup = (WidgetGroup) sceneData.getEntry(9);
                    updateTickerText();
                    hintGroup.setVisible(false);
                    confirmLabel.setVisible(false);
                    finalAnimation = new Animation((AnimNode) sceneData.getEntry(40), 3000, 0);
                    createStates();
                    return;
                }
            case 5:
                focusNode = (WidgetGroup) sceneData.getEntry(4);
                this.tickerLabel = (Label) sceneData.getEntry(5);
                bindRoot();
                overlayAnimation = new Animation(focusNode, this.tickerLabel, true, 11);
                return;
            case 8:
                bindRoot();
                optionNode = (WidgetGroup) sceneData.getEntry(4);
                return;
            case 11:
                focusNode = (WidgetGroup) sceneData.getEntry(9);
                createStates();
                return;
            case 12:
            case 16:
                createStates();
                return;
            case 13:
                {
                    // The game: panels are prepared and the options panel sits on the screen
                    // itself at 0,0 with entry 56's size. The result and info panels go under the
                    // root, the five control animations attach, and the hint group is taken out of
                    // the root.
                    bindRoot();
                    GameObject.instance.engine.audio.playMusic(4);
                    gamePanel.prepare();
                    resultPanel.prepare();
                    infoPanel.prepare();
                    focusNode = (WidgetGroup) sceneData.getEntry(41);
                    BaseWidget content = (WidgetGroup) sceneData.getEntry(56);
                    panelX = 0;
                    panelY = 0;
                    panelWidth = content.width;
                    panelHeight = content.height;
                    optionsPanel.prepare();
                    optionsPanel.setParent(this);
                    optionsPanel.setBounds(panelX, panelY, panelWidth, panelHeight);
                    animator.attach();
                    powerAnimation.attach();
                    statusAnimation.attach();
                    ballAnimation.attach();
                    sideAnimation.attach();
                    createGamePanel();
                    resultPanel.setParent(rootNode);
                    infoPanel.setParent(rootNode);
                    hintGroup = (WidgetGroup) sceneData.getEntry(20);
                    rootNode.removeChild(hintGroup);
                    return;
                }
            case 14:
                {
                    // Mode 14 only reads entry 0; setPhase attaches it.
                    rootNode = (WidgetGroup) sceneData.getEntry(0);
                    clearChildren();
                    GameObject.instance.engine.setLoading(false);
                    return;
                }
            case 17:
                focusNode = (WidgetGroup) sceneData.getEntry(7);
                createStates();
                return;
            case 20:
                focusNode = (WidgetGroup) sceneData.getEntry(14);
                // Mode 20 makes a fresh snapshot and six per-player copies on every build.
                savedGame = new GameObject(7);
                for (int i = 0; i < 6; i++) {
                    savedStates[i] = new GameObject(7);
                }
                createStates();
                return;
            case 22:
                focusNode = (WidgetGroup) sceneData.getEntry(4);
                this.tickerLabel = (Label) sceneData.getEntry(5);
                bindRoot();
                overlayAnimation = new Animation(focusNode, this.tickerLabel, true, 11);
                return;
            default:
                bindRoot();
                return;
        }
    }

    /**
     * Sets the right soft key caption from bundle 13, where highlighted forces entry 7. It does
     * nothing before bindSoftKeys has bound the label.
     */
    private void updateRightLabel(boolean highlighted, int entry) {
        if (rightLabel == null) {
            return;
        }
        Text text = new Text();
        Bundle bundle = GameObject.instance.engine.assets.getChild(13, true);
        if (highlighted) {
            entry = 7;
        }
        text.set((Text) bundle.getEntry(entry));
        rightLabel.setText(text);
    }

    /**
     * Closes the options panel, opens the results and shows hint 8.
     */
    private void showResultPanel() {
        optionsPanel.hide();
        setResultPanelVisible(true);
        animator.showHint((byte) 8, -1);
    }

    /**
     * Shows hints 5 and 6 and caption 138. The results open unless battle mode is 1 and
     * vibrate(500) returns true.
     */
    private void endFrame() {
        animator.showHint((byte) 5, -1);
        animator.showHint((byte) 6, -1);
        setLeftText(138);
        if (1 != GameObject.instance.engine.match.battle.mode || !GameObject.instance.engine.audio.vibrate(500)) {
            setResultPanelVisible(true);
        }
    }

    /**
     * init plus the six-slot states array, with skipNextTick starting set.
     */
    private void initWithStates(int stageId) {
        init(stageId);
        states = new GameObject[6];
        skipNextTick = true;
    }

    /**
     * Common setup. The 25 slots cap the number of animated items, and the screen takes the
     * engine's bounds.
     */
    private void init(int stageId) {
        pathTable = new short[25][];
        tracks = new AnimNode[25];
        pathNodes = new BaseWidget[25];
        pendingAction = 0;
        subState = 0;
        this.stageId = stageId;
        BaseWidget scene = GameObject.instance.engine;
        short[] bounds = GameObject.makeRect(scene.x, scene.y, scene.width, scene.height);
        setBounds(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Same as storeFirstChoice, for item 4 and byte 1.
     */
    private void storeSecondChoice() {
        GameObject selection = GameObject.instance.engine.profile.selection;
        short choice = (short) ((WidgetGroup) ((WidgetGroup) currentNode).item(4).child(1)).selected;
        selection.byteBuf[1] = (byte) choice;
        savedStates[selectedIndex].byteBuf[1] = (byte) choice;
    }

    /**
     * Shared event handling for every mode. It returns true when the event should stop travelling
     * up through sendEvent.
     */
    private boolean handleCommonEvent(BaseWidget source, int event, int param) {
        // Widget events first restyle their source.
        if (event == -127 || event == -126 || event == -128 || event == -125 || event == -123) {
            handleNodeAction(source, event, param);
        }
        boolean handled = false;
        switch (event) {
            case -128:
                handled = false;
                break;
            case -127:
                // Mode 2: a flag 1 item gaining focus sets the left soft key. Kinds 6 and 7 clear
                // it, since action 0 leaves it empty and disabled; kind 1 shows entry 4 with
                // action 10.
                if (mode != 2) {
                    handled = false;
                    break;
                }
                if (source instanceof WidgetGroup && GameObject.hasFlag(((WidgetGroup) source).flags, (byte) 1)) {
                    WidgetGroup group = (WidgetGroup) source;
                    if (param == 1) {
                        Text text = (Text) sceneData.getEntry(4);
                        if (group.kind == 7 || group.kind == 6) {
                            setSoftKey(0, text, 0);
                            handled = true;
                            break;
                        }
                        if (group.kind == 1) {
                            setSoftKey(0, text, 10);
                            handled = true;
                            break;
                        }
                    }
                }
                handled = false;
                break;
            case -126:
                handled = false;
                break;
            case -125:
                // Param 0 runs the source's action byte.
                if (param == 0) {
                    performAction(((WidgetGroup) source).action);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case -123:
                handled = false;
                // Hidden (param 0) and sent from this screen: the slide stops, the selection is
                // stored and everything unloads, then the stage bundle is released and the screen
                // leaves the clocks.
                if (param == 0) {
                    if (source == this) {
                        if (rootNode != null) {
                            if (hasItems() && effectAnimation != null) {
                                effectAnimation.pause();
                                effectAnimation.flush();
                                effectAnimation.seek(0);
                            }
                            storeSelection();
                            unload();
                        }
                        GameObject.instance.engine.assets.z = -1;    // off the screen: its stage is read afresh when shown again
                        if (GameObject.instance.engine.assets.z != stageId) {
                            GameObject.instance.engine.assets.release(stageId);
                        }
                        GameObject.instance.engine.removeFromClocks(this);
                    }
                    handled = true;
                    break;
                }
                // Shown (param 1): outside the game, flag 2 items of these kinds are registered in
                // arrival order for the slide.
                if (mode != 13 && source instanceof WidgetGroup
                        && GameObject.hasFlag(((WidgetGroup) source).flags, (byte) 2)) {
                    switch (((WidgetGroup) source).kind) {
                        case 1:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 11:
                        case 18:
                        case 19:
                        case 20:
                            pathNodes[optionCount] = source;
                            optionCount++;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case -122:
                // -122 reaches handleKey as a press and -121 as a release.
                handled = handleKey(param, true);
                break;
            case -121:
                handled = handleKey(param, false);
                break;
            case -120:
                {
                    if (mode != 13) {
                        handled = false;
                        break;
                    }
                    // Phase 1 only: keys 3 and 4 lower or raise the power by 6, or by 12 when the
                    // same key comes again, clamped to 0..255. Example: 250 raised on a repeat
                    // gives 255.
                    boolean adjusted = false;
                    if (1 == GameObject.instance.engine.match.phase && (3 == param || 4 == param)) {
                        boolean decrease = 3 == param;
                        boolean repeated = this.lastKey == param;
                        int amount;
                        if (repeated) {
                            amount = 12;
                        } else {
                            amount = 6;
                        }
                        int change;
                        if (decrease) {
                            change = -amount;
                        } else {
                            change = amount;
                        }
                        if (powerAnimation.volume + change > 255) {
                            powerAnimation.volume = 255;
                        } else if (powerAnimation.volume + change < 0) {
                            powerAnimation.volume = 0;
                        } else {
                            powerAnimation.volume += change;
                        }
                        getGamePanel().setPower(this.powerAnimation.getValue());
                        adjusted = true;
                    }
                    this.lastKey = param;
                    if (!adjusted) {
                        handled = false;
                        break;
                    }
                    handled = true;
                    break;
                }
            case -118:
                // Param 8 detaches everything. Param 1 in stage 29 detaches and forwards to the
                // owner. Otherwise the screen joins the clocks, shows loading and reloads its
                // stage; the game first relinks its panels and the decks' resources by their
                // stored ids.
                if (param == 8) {
                    clearChildren();
                    GameObject.instance.engine.repaint();
                } else {
                    if (param == 1 && stageId == 29) {
                        setParent((WidgetGroup) null);
                        owner.sendEvent(source, event, param);
                    } else {
                        GameObject.instance.engine.addToClock(this);
                        GameObject.instance.engine.setLoading(true);
                        if (mode != 13) {
                            reloadResources();
                        } else {
                            gamePanel = GameObject.instance.engine.getLaneView();
                            resultPanel.linkChild();
                            infoPanel.linkChild();
                            for (int i = 0; i < 2; i++) {
                                GameObject item = animator.decks[i];
                                int resourceId = item.capacity;
                                item.resource = GameObject.instance.engine.assets.getChild(resourceId, true);
                            }
                            reloadResources();
                        }
                    }
                }
                handled = true;
                break;
            case -116:
                // Before closing: store and unload, but let the event travel on.
                if (rootNode != null) {
                    storeSelection();
                    GameObject.instance.engine.assets.z = -1;
                    unload();
                }
                handled = false;
                break;
            case -111:
                {
                    GameScene field = (GameScene) source;
                    // Text field change. Outside mode 20 the right key shows entry 7 while the
                    // field has text. In mode 20 an empty field gives entry 2, and the first typed
                    // character gives entry 7.
                    if (mode != 20) {
                        updateRightLabel(!GameObject.isEmpty(field), 0);
                        handled = false;
                        break;
                    }
                    Text text = field.textLabel.text;
                    if (text.bytes[0] == 0) {
                        updateRightLabel(false, 2);
                    } else if (param == 1 && GameObject.strlen(text.bytes) == 1) {
                        updateRightLabel(true, 0);
                    }
                    handled = true;
                    break;
                }
            case -110:
                {
                    GameScene scene = GameObject.instance.engine;
                    // Close: the current screen gets -116 once, guarded by closing, then the host
                    // closes.
                    if (!scene.closing) {
                        BaseWidget closeNode = scene.currentScreen;
                        if (closeNode != null) {
                            closeNode.sendEvent(closeNode, -116, -1);
                        }
                        scene.closing = true;
                    }
                    GameObject.host.close();
                    handled = false;
                    break;
                }
            case 13:
                // Slide end, by listener id. Id 0 (in) makes the screen interactive and gives it
                // focus. Id 1 (out) clears pendingAction before navigating, so a new action can
                // start a fresh slide.
                if (param == 0) {
                    releaseTransition();
                    subState = 3;
                    refresh();
                    GameObject.instance.engine.setScreen(this);    // the screen has come in: the key focus goes to its list
                } else {
                    int action = this.pendingAction;
                    this.pendingAction = 0;
                    subState = 5;
                    GameObject.instance.engine.navigate(action);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Showing resets the throw and shows hint 6; hiding brings the lane panel back.
     */
    private void setInfoPanelVisible(boolean visible) {
        if (visible) {
            resetThrow();
            infoPanel.show();
            animator.showHint((byte) 6, -1);
            return;
        }
        infoPanel.hide();
        createGamePanel();
        refresh();
    }

    /**
     * Writes options only when stateStore.ready was set by a change, then clears it; a pending
     * save goes through as well.
     */
    private void saveSettings() {
        GameScene scene = GameObject.instance.engine;
        if (scene.stateStore.ready) {
            scene.stateStore.saveOptions();
            scene.stateStore.ready = false;
        }
        if (scene.stateStore.hasPendingEvent) {
            scene.saveIfPending();
        }
    }

    /**
     * Sizes the ticker to labelText and resets the overlay; pause is called only for non-empty
     * text.
     */
    private void showTickerText() {
        short width = (short) tickerLabel.font.textWidth(labelText);
        tickerLabel.setSize(width, (short) 23);
        tickerLabel.setText(labelText);
        overlayAnimation.reset();
        if (labelText.bytes[0] != 0) {
            overlayAnimation.pause();
        }
    }

    /**
     * Score cell text: -1 blank, 10 X, 11 slash, 12 entry 21, any other count as its number.
     */
    private Text pinText(int pins) {
        switch (pins) {
            case -1:
                return GameObject.textOf(" ");
            case 10:
                return GameObject.textOf("X");
            case 11:
                return GameObject.textOf("/");
            case 12:
                return new Text((Text) sceneData.getEntry(21));
            default:
                return new Text(pins);
        }
    }

    /**
     * Action 0 leaves the caption empty and the button disabled.
     */
    private void setSoftKey(int side, Text text, int action) {
        Text caption = new Text();
        boolean enabled = action != 0;
        if (enabled) {
            caption.set(text);
        }
        if (side == 0) {
            leftLabel.setText(caption);
            leftButton.setEnabled(enabled);
            leftButton.action = (byte) action;
            return;
        }
        rightLabel.setText(caption);
        rightButton.setEnabled(enabled);
        rightButton.action = (byte) action;
    }

    /**
     * In practice, label 5 hides unless the animator is ready. The switch from power to status
     * runs forward on step 0 and loops on later steps.
     */
    private void showStatusControl(int step) {
        if (GameObject.instance.engine.match.battle.isPractice()) {
            if (!animator.ready) {
                animator.setLabelVisible((byte) 5, false);
            }
        }
        switchControl(this.powerAnimation, this.statusAnimation, (byte) 2, step == 0, step != 0);
    }

    /**
     * assets.z records which stage is loaded; setScreen then hands this screen the focus.
     */
    private void reloadResources() {
        Bundle bank = GameObject.instance.engine.assets;
        sceneData = bank.getChild(stageId, true);
        bank.z = stageId;
        GameObject.instance.engine.setScreen(this);
    }

    private void showOptions(int optionMode) {
        if (!animator.ready) {
            animator.setLabelVisible((byte) 0, false);
        }
        if (!animator.ready) {
            animator.setLabelVisible((byte) 5, false);
        }
        updateGameKeys();
        powerAnimation.setValue(GameObject.instance.engine.match.getPositionByte());
        GameScene panel = this.optionsPanel;
        GameObject match = GameObject.instance.engine.match;
        Match battle = match.battle;
        panel.cursor = optionMode;
        panel.setVisible(true);
        GameObject.instance.engine.setScreen(panel);     // its fire key (-121 5) answers it; other keys go up to the game
        // Mode 0: option 0 is 161 plus the player's index, option 1 is 148, with four options.
        // Mode 1 fills the panel only in battle mode 1.
        switch (optionMode) {
            case 0:
                panel.setOption(0, 161 + (byte) match.currentPlayer().bytesRead);
                panel.setOption(1, 148);
                panel.setOptionCount(4, false);
                break;
            case 1:
                {
                    GameObject player = panel.selectedPlayer();
                    if (battle.mode == 1) {
                        panel.setOption(0, 161 + (byte) player.bytesRead);
                        panel.setOption(1, 144);
                        panel.setOption(2, 141);
                        panel.setOptionCount(3, true);
                    }
                    break;
                }
            default:
                break;
        }
        panel.repaint();
    }

    /**
     * True only for a finished battle in a mode other than 1.
     */
    private boolean canContinue() {
        Match battle = GameObject.instance.engine.match.battle;
        if (battle.isFinished()) {
            if (battle.mode != 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Binds the root and makes the six states with their resource ids; the profile's index is
     * shown first.
     */
    private void createStates() {
        bindRoot();
        states[0] = new GameObject(34);
        states[3] = new GameObject(25);
        states[1] = new GameObject(43);
        states[4] = new GameObject(12);
        states[2] = new GameObject(30);
        states[5] = new GameObject(10);
        selectedIndex = GameObject.instance.engine.profile.bytesRead;
    }

    /**
     * Clears old children and rewinds sceneData. The four -1 reads then take the next entries in
     * order as root, list, left and right soft key, so the stage data must list them first.
     */
    private void bindRoot() {
        clearChildren();
        GameObject.instance.engine.repaint();
        sceneData.readCursor = 0;
        rootNode = (WidgetGroup) sceneData.getEntry(-1);
        currentNode = (BaseWidget) sceneData.getEntry(-1);
        leftButton = (WidgetGroup) sceneData.getEntry(-1);
        rightButton = (WidgetGroup) sceneData.getEntry(-1);
        rootNode.setParent(this);
    }

    /**
     * Zeroes the phase counter, detaches the old root unless coming from phase 0, then attaches
     * the phase's root. Phase 2 swaps stage 22 for 23 and picks the language frame; phase 3
     * reattaches the current root.
     */
    private void setPhase(byte phase) {
        GameScene scene = GameObject.instance.engine;
        selectedIndex = 0;
        if (this.phase != 0) {
            rootNode.setVisible(false);
            rootNode.setParent((WidgetGroup) null);
        }
        switch (phase) {
            case 1:
                rootNode = (WidgetGroup) sceneData.getEntry(0);
                pendingAdvance = true;
                break;
            case 2:
                scene.assets.release(22);
                rootNode = null;
                sceneData = scene.assets.getChild(23, true);
                rootNode = (WidgetGroup) sceneData.getEntry(0);
                ((Label) sceneData.getEntry(1)).setFrame(GameObject.languageFrame(scene.phaseCode));
                scene.audio.playMusic(3);
                wantsPlayback = true;
                pendingAdvance = true;
                break;
            default:
                break;
        }
        rootNode.setParent(this);
        rootNode.setVisible(true);
        this.phase = phase;
    }

    /**
     * Soft keys per phase. Phase 0: right action 1 only. Phase 1: left 111 once pendingAdvance is
     * set, right 32. Phase 2: left 109, right 32. Phase 3: left 82, right 95.
     */
    private void updatePhaseKeys() {
        boolean leftEnabled = true;
        int leftAction = 0;
        int rightAction = 0;
        int caption = 11;
        switch (phase) {
            case 0:
                leftEnabled = false;
                rightAction = 1;
                caption = 11;
                break;
            case 1:
                if (!pendingAdvance) {
                    leftEnabled = false;
                } else {
                    leftAction = 111;
                }
                rightAction = 32;
                caption = 13;
                break;
            case 2:
                leftAction = 109;
                rightAction = 32;
                caption = 13;
                break;
            case 3:
                leftAction = 82;
                rightAction = 95;
                caption = 12;
                break;
            default:
                break;
        }
        Text text = (Text) sceneData.getEntry(caption);
        rightLabel.setText(new Text(text));
        leftButton.action = (byte) leftAction;
        leftButton.setEnabled(leftEnabled);
        leftButton.setVisible(leftEnabled);
        rightButton.action = (byte) rightAction;
        rightButton.setEnabled(true);
        rightButton.setVisible(true);
    }

    /**
     * Runs the shared actions and returns false for any it does not know.
     */
    public boolean handleCommand(int action) {
        GameScene scene = GameObject.instance.engine;
        boolean handled = true;
        switch (action) {
            case 1:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 34:
            case 35:
            case 36:
            case 37:
            case 42:
            case 44:
            case 45:
            case 47:
            case 49:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 60:
            case 62:
            case 69:
            case 70:
            case 71:
            case 72:
            case 73:
            case 78:
            case 81:
            case 82:
            case 83:
            case 85:
            case 88:
            case 90:
            case 92:
            case 98:
            case 101:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 111:
            case 122:
                // Navigation. The first action stores pendingAction and plays the slide-out, which
                // ends in event 13 with id 1. Another action while waiting only replaces
                // pendingAction, so the last one wins. Without items it navigates at once.
                if (this.pendingAction == 0) {
                    GameObject.instance.engine.repaint();
                    this.pendingAction = action;
                    if (hasItems()) {
                        buildTransition(1);
                        effectAnimation.pause();
                        subState = 4;
                        // The highlight bar is removed before the slide.
                        if (listNode != null) {
                            listNode.setParent((WidgetGroup) null);
                            listNode = null;
                            hasListNode = false;
                        }
                        break;
                    }
                    int next = this.pendingAction;
                    this.pendingAction = 0;
                    subState = 5;
                    GameObject.instance.engine.navigate(next);
                    break;
                }
                this.pendingAction = action;
                break;
            case 5:
                {
                    // Action 5 runs the selected item's action.
                    WidgetGroup current = (WidgetGroup) this.currentNode;
                    performAction(current.item(current.selected).action);
                    break;
                }
            case 6:
                // Action 6 clears paused and position, then pauses the engine.
                scene.paused = false;
                scene.position = 0;
                scene.pause();
                break;
            case 9:
                onSelect();
                break;
            case 10:
                if (leftButton.enabled) {
                    performAction(leftButton.action);
                }
                break;
            case 25:
                {
                    // Action 25 saves state, sends -116 to the current screen once and closes the
                    // host, as event -110 does.
                    scene.stateStore.store(true);
                    scene.saveIfPending();
                    GameScene current = GameObject.instance.engine;
                    if (!current.closing) {
                        BaseWidget closeNode = current.currentScreen;
                        if (closeNode != null) {
                            closeNode.sendEvent(closeNode, -116, -1);
                        }
                        current.closing = true;
                    }
                    GameObject.host.close();
                    break;
                }
            case 95:
                {
                    // Actions 95 and 96 unlock the match and save state; 96 also clears the
                    // match's pending data before action 62.
                    performAction(85);
                    GameObject.unlockMatch();
                    scene.stateStore.store(true);
                    break;
                }
            case 96:
                {
                    GameObject.unlockMatch();
                    scene.stateStore.store(true);
                    scene.match.clearPending();
                    performAction(62);
                    break;
                }
            case 121:
                {
                    performAction(55);
                    break;
                }
            case 123:
            case 124:
                {
                    GameObject profile = scene.profile;
                    // Actions 123 and 124 set sound on or off, mark options for saving and go to
                    // action 72.
                    profile.setSound(action == 123);
                    scene.stateStore.ready = true;
                    performAction(72);
                    break;
                }
            default:
                handled = false;
                break;
        }
        return handled;
    }

    /**
     * Hint 5, plus hint 6 outside practice; nothing during a replay.
     */
    private void showRollHints() {
        GameObject match = GameObject.instance.engine.match;
        Match battle = match.battle;
        if (match.replay) {
            return;
        }
        animator.showHint((byte) 5, -1);
        if (!battle.isPractice()) {
            animator.showHint((byte) 6, -1);
        }
    }

    /**
     * Mirrors the side meter for the player's hand. Hand 0 gives header and subtitle palette and
     * offsets, and caption and title levelTable and trackArray; hand 1 swaps them.
     */
    private void showSideControl(int step) {
        int hand = GameObject.instance.engine.match.currentPlayer().position;
        AnimNode track;
        if (hand == 0) {
            track = sideAnimation.loopTrack;
        } else {
            track = sideAnimation.endTrack;
        }
        sideAnimation.mainTrack = track;
        Label topLabel = sideAnimation.header;
        short[] topPoints;
        if (hand == 0) {
            topPoints = sideAnimation.palette;
        } else {
            topPoints = sideAnimation.levelTable;
        }
        topLabel.setPoints(topPoints);
        Label oppositeTopLabel = sideAnimation.caption;
        short[] oppositeTopPoints;
        if (1 == hand) {
            oppositeTopPoints = sideAnimation.palette;
        } else {
            oppositeTopPoints = sideAnimation.levelTable;
        }
        oppositeTopLabel.setPoints(oppositeTopPoints);
        Label bottomLabel = sideAnimation.subtitle;
        short[] bottomPoints;
        if (hand == 0) {
            bottomPoints = sideAnimation.offsets;
        } else {
            bottomPoints = sideAnimation.trackArray;
        }
        bottomLabel.setPoints(bottomPoints);
        Label oppositeBottomLabel = sideAnimation.title;
        short[] oppositeBottomPoints;
        if (1 == hand) {
            oppositeBottomPoints = sideAnimation.offsets;
        } else {
            oppositeBottomPoints = sideAnimation.trackArray;
        }
        oppositeBottomLabel.setPoints(oppositeBottomPoints);
        switchControl(this.ballAnimation, this.sideAnimation, (byte) 4, step == 0);
    }

    /**
     * Zeroes the playback counters. A replay not yet skipped redraws the ball at 0; otherwise the
     * lane overlay hides and ball motion stops. The start sound may then play again.
     */
    private void resetThrow() {
        focusIndex = 0;
        levelIndex = 0;
        score = 0;
        selectedIndex = 0;
        if (GameObject.instance.engine.match.replay && !GameObject.instance.engine.match.ready) {
            advanceBall(0, false);
        } else {
            getGamePanel().panelNode.setVisible(false);
            pendingAdvance = false;
        }
        GameObject.instance.engine.audio.pending = false;
    }

    /**
     * Rebuilds the game view from the match phase when the game screen is built.
     */
    private void restoreGame() {
        GameScene scene = GameObject.instance.engine;
        GameObject match = scene.match;
        refresh();
        resetThrow();
        // capsMode restarts the throw as a replay from the current phase, once.
        if (scene.capsMode) {
            match.hasPendingEvent = false;
            match.replay = true;
            match.nextState = match.phase;
            match.beginThrow();
            scene.capsMode = false;
        }
        getGamePanel().applyMask(GameObject.instance.engine.match.getStandingPins());
        int state = match.phase;
        // Meters up to the current phase come back with their saved values, using step 1 so each
        // switch takes the non-forward path. Example: phase 3 restores the power, status and ball
        // meters.
        if (match.isInMeterPhase()) {
            if (1 <= state) {
                powerAnimation.setValue(match.getPositionByte());
                showPowerControl(1);
            }
            if (2 <= state) {
                statusAnimation.setValue(match.getPower());
                showStatusControl(1);
            }
            if (3 <= state) {
                ballAnimation.setValue(match.getAngle());
                showBallControl(1);
            }
            if (4 <= state) {
                showSideControl(1);
            }
        }
        // From phase 5 on, every meter is frozen.
        if (5 <= state) {
            powerAnimation.freeze();
            statusAnimation.freeze();
            ballAnimation.freeze();
            sideAnimation.clearMarker();
            sideAnimation.freeze();
        }
        // Then the phase's own view: 5 roll, 7 pin setting, 6 power select, 10 lane view, 11
        // results, 9 and 8 option panels, 12 frame end, 14 results unless replaying.
        if (5 == state) {
            beginRoll();
        } else if (7 == state) {
            enterAimMode();
            updateGameKeys();
        } else if (6 == state) {
            beginPowerSelect();
            showRollHints();
        } else if (10 == state) {
            enterViewMode();
        } else if (11 == state) {
            animator.showHint((byte) 6, -1);
            gamePanel.setPower(128);
            setResultPanelVisible(true);
        } else if (9 == state) {
            showOptions(0);
        } else if (8 == state) {
            showOptions(1);
        } else if (12 == state) {
            endFrame();
        } else if (14 == state && !match.replay) {
            showResultPanel();
        }
        if (getGamePanel() != null) {
            advanceBall(0, false);
        }
        updateGameKeys();
    }

    /**
     * Sets the left caption from a stage entry and enables the left button.
     */
    private void setLeftText(int entry) {
        Text text = (Text) sceneData.getEntry(entry);
        leftLabel.setText(text);
        leftButton.setEnabled(true);
    }

    /**
     * Only in phase 3 with a rank: stops every slot and plays deck 9.
     */
    private void playRankSound() {
        if (!wantsPlayback) {
            return;
        }
        if (phase != 3) {
            return;
        }
        GameObject.instance.engine.audio.stopAllSlots();
        GameObject.instance.engine.audio.playDeck((byte) 9, false);
    }

    /**
     * A replay shows its info panel and hints. The next frame of advance then simulates the throw.
     */
    private void beginRoll() {
        if (GameObject.instance.engine.match.replay) {
            setInfoPanelVisible(true);
            showRollHints();
        }
        wantsPlayback = true;
        GameObject.instance.engine.setLoading(true);
        skipNextTick = true;
    }

    /**
     * The cursor starts at 128 and timer at 0, so advance waits 2000 ms before moving it.
     */
    private void beginPowerSelect() {
        maxLevel = 128;
        timer = 0;
        getGamePanel().setCursor(maxLevel, true);
        powerAnimation.footerFrame.setVisible(true);
        powerAnimation.attachTrack(powerAnimation.introTrack);
        animator.showHint((byte) 15, -1);
        animator.showHint((byte) 13, -1);
        animator.showHint((byte) 7, -1);
    }

    /**
     * Shows the power meter at the match's position byte and puts the lane cursor there; it
     * switches forward only on step 0.
     */
    private void showPowerControl(int step) {
        GameObject match = GameObject.instance.engine.match;
        if (match.battle.isPractice()) {
            animator.showHint((byte) 9, -1);
        } else {
            animator.showHint((byte) 7, -1);
            animator.showHint((byte) 15, -1);
        }
        setLeftText(139);
        this.powerAnimation.setValue(match.getPositionByte());
        getGamePanel().setCursor(this.powerAnimation.getValue(), true);
        advanceBall(0, false);
        switchControl(null, this.powerAnimation, (byte) 1, step == 0);
    }

    /**
     * Maps the mode to a stage id. Mode 14 preloads bundles 3 and 23; mode 15 sets selectedIndex
     * to -1 so fillResults picks its message.
     */
    public BowlingScreen(int mode) {
        this.mode = (byte) mode;
        switch (mode) {
            case 1:
                init(38);
                return;
            case 2:
                init(30);
                return;
            case 3:
                initWithStates(32);
                return;
            case 5:
                init(34);
                return;
            case 7:
                init(24);
                return;
            case 8:
                init(28);
                return;
            case 10:
                init(26);
                return;
            case 11:
                initWithStates(36);
                skipNextTick = false;
                return;
            case 14:
                {
                    init(22);
                    phase = 0;
                    GameScene scene = GameObject.instance.engine;
                    GameObject.instance.engine.assets.getChild(3, true);
                    scene.assets.getChild(23, true);
                    return;
                }
            case 15:
                init(25);
                selectedIndex = -1;
                return;
            case 17:
                initWithStates(35);
                skipNextTick = false;
                return;
            default:
                init(27);
                return;
        }
    }

    /**
     * Left caption 138, or 139 in meter phases. Phases 8 and 9 hide the right key. In phase 7 the
     * left key is off while all ten pin bits (1023) are set. The right caption is 140.
     */
    private void updateGameKeys() {
        GameObject match = GameObject.instance.engine.match;
        int caption = 138;
        boolean leftEnabled = true;
        boolean rightEnabled = true;
        if (8 == match.phase || 9 == match.phase) {
            caption = 138;
            rightEnabled = false;
        }
        if (7 == match.phase) {
            leftEnabled = match.getStandingPins() != 1023;
        }
        if (match.isInMeterPhase()) {
            caption = 139;
        }
        setLeftText(caption);
        leftButton.setEnabled(leftEnabled);
        leftButton.setVisible(leftEnabled);
        Text text = (Text) sceneData.getEntry(140);
        rightLabel.setText(text);
        rightButton.setEnabled(true);
        rightButton.setEnabled(rightEnabled);
        rightButton.setVisible(rightEnabled);
    }

    /**
     * Selection change per mode. Modes 0 and 19 redraw the scorecard for the chosen player once
     * interactive; mode 5 picks a ticker text by item; mode 22 reshows the ticker; stage 26 relays
     * out the selected item's value.
     */
    private void onSelect() {
        byte mode = this.mode;
        if (mode != 19 && mode != 0) {
            if (mode != 5) {
                if (mode != 22) {
                    if (stageId == 26) {
                        WidgetGroup current = (WidgetGroup) this.currentNode;
                        if (current.selected != -1) {
                            ((WidgetGroup) current.item(current.selected).child(1)).relayout();
                        }
                    }
                    return;
                }
                showTickerText();
                return;
            }
            switch (((WidgetGroup) this.currentNode).selected) {
                case 0:
                    labelText = (Text) sceneData.getEntry(6);
                    break;
                case 1:
                    labelText = (Text) sceneData.getEntry(10);
                    break;
                case 2:
                    labelText = (Text) sceneData.getEntry(9);
                    break;
                default:
                    labelText = (Text) sceneData.getEntry(11);
                    break;
            }
            showTickerText();
            return;
        }
        // wantsPlayback is set so populate keeps the user's pick instead of the match's current
        // player.
        if (subState == 3) {
            wantsPlayback = true;
            populate();
        }
    }

    /**
     * Key handler for presses and releases while interactive. The splash in mode 14 consumes every
     * press.
     */
    private boolean handleKey(int key, boolean pressed) {
        if (mode != 14) {
            boolean handled;
            if (subState != 3) {
                handled = false;
            } else {
                boolean consumed;
                if (pressed) {
                    if (mode != 13) {
                        consumed = false;
                    } else {
                        GameScene scene = GameObject.instance.engine;
                        boolean used;
                        // Phase 7 pin setting: keys 8 to 16 toggle pins 0 to 8, key 7 pin 9, key
                        // 17 all ten, and key 18 steps through preset pin sets. The pins then
                        // reach the lane, physics, hints and keys.
                        if (7 == scene.match.phase) {
                            GameObject match = GameObject.instance.engine.match;
                            Match battle = match.battle;
                            boolean known = true;
                            switch (key) {
                                case 7:
                                    battle.togglePin(9);
                                    break;
                                case 8:
                                    battle.togglePin(0);
                                    break;
                                case 9:
                                    battle.togglePin(1);
                                    break;
                                case 10:
                                    battle.togglePin(2);
                                    break;
                                case 11:
                                    battle.togglePin(3);
                                    break;
                                case 12:
                                    battle.togglePin(4);
                                    break;
                                case 13:
                                    battle.togglePin(5);
                                    break;
                                case 14:
                                    battle.togglePin(6);
                                    break;
                                case 15:
                                    battle.togglePin(7);
                                    break;
                                case 16:
                                    battle.togglePin(8);
                                    break;
                                case 17:
                                    for (int pin = 0; pin < 10; pin++) {
                                        battle.togglePin(pin);
                                    }
                                    break;
                                case 18:
                                    {
                                        // The next preset follows the player's previous pins, else
                                        // the last preset, else 959.
                                        short next = battle.nextPins(battle.players[battle.current].previousPins);
                                        if (next != 0) {
                                            battle.lastPins = next;
                                        } else if (battle.lastPins != 0) {
                                            battle.lastPins = battle.nextPins(battle.lastPins);
                                        } else {
                                            battle.lastPins = 959;
                                        }
                                        battle.players[battle.current].previousPins = battle.lastPins;
                                        break;
                                    }
                                default:
                                    known = false;
                                    break;
                            }
                            match.battle.apply();
                            match.motionState.reset(match.getStartPosition(), match.getStandingPins());
                            GameObject.instance.engine.sendToFocus(1, match.battle.standingPins());
                            advanceBall(0, true);
                            getGamePanel().attachNodes();
                            animator.showHint((byte) 10, -1);
                            updateGameKeys();
                            used = known;
                        } else {
                            // Code entry: once armed, four digit keys (key - 7) build a number
                            // whose first digit is worth 1000, and key 18 cancels. 1111 toggles
                            // flag 0; below 1000 stores the code and toggles flag 1; 9000 and up
                            // stores code - 9000 and toggles flag 2; 2222 toggles flag 3. Example:
                            // keys 16, 7, 12, 7 give 9050 and values[2] 50.
                            GameObject cheat = scene.cheat;
                            used = cheat.hasPendingEvent || key == 12;
                            if (cheat.hasPendingEvent) {
                                if (key == 18) {
                                    cheat.hasPendingEvent = false;
                                    cheat.unitCount = 0;
                                    cheat.position = 0;
                                } else if (!cheat.ready || cheat.unitCount != 0) {
                                    int factor = 1;
                                    for (int digit = 1; digit < 4 - cheat.unitCount; digit++) {
                                        factor *= 10;
                                    }
                                    cheat.position += factor * (key - 7);
                                    cheat.unitCount++;
                                    if (cheat.unitCount == 4) {
                                        cheat.hasPendingEvent = false;
                                        int code = cheat.position;
                                        int toggle = 4;
                                        if (1111 == code) {
                                            toggle = 0;
                                        } else if (1000 > code) {
                                            cheat.values[1] = code;
                                            toggle = 1;
                                        } else if (9000 <= code) {
                                            cheat.values[2] = code - 9000;
                                            toggle = 2;
                                        } else if (2222 == code) {
                                            toggle = 3;
                                        }
                                        if (toggle != 4) {
                                            GameObject.instance.engine.audio.playSound((byte) 1);
                                            cheat.dirtyFlags[toggle] = !cheat.dirtyFlags[toggle];
                                        }
                                        cheat.unitCount = 0;
                                        cheat.position = 0;
                                    }
                                }
                            }
                            // Pressing key 12 clears ready and, when no code is being entered,
                            // resets the held time.
                            if (key == 12) {
                                if (!cheat.hasPendingEvent) {
                                    cheat.capacity = 0;
                                }
                                cheat.ready = false;
                            }
                        }
                        // Keys the phase did not use: 6 counts when the right key is on; 5 in
                        // phase 7 returns to phase 1 with event 4; 17 opens menu 69 outside
                        // practice while no options show; 18 in practice phase 1 enters pin
                        // setting with event 24.
                        if (!used) {
                            if (6 == key && this.rightButton.enabled) {
                                used = true;
                            } else if (5 == key && this.leftButton.enabled) {
                                used = false;
                                GameObject match = GameObject.instance.engine.match;
                                if (7 == match.phase) {
                                    match.phase = 1;
                                    GameObject.instance.engine.sendToFocus(4, 0);
                                    used = true;
                                }
                            } else if (17 == key) {
                                used = false;
                                GameScene current = GameObject.instance.engine;
                                if (!current.match.battle.isPractice() && !optionsPanel.visible) {
                                    current.navigate(69);
                                    used = true;
                                }
                            } else if (18 == key) {
                                GameObject match = GameObject.instance.engine.match;
                                Match battle = match.battle;
                                int state = match.phase;
                                if (battle.isPractice() && 1 == state) {
                                    match.phase = 7;
                                    GameObject.instance.engine.sendToFocus(24, 0);
                                    updateGameKeys();
                                }
                                used = true;
                            }
                        }
                        // lastKey is cleared so the next -120 step is the small one.
                        lastKey = 0;
                        consumed = used;
                    }
                } else if (mode != 13) {
                    consumed = false;
                } else {
                    boolean used = false;
                    GameScene scene = GameObject.instance.engine;
                    GameObject match = scene.match;
                    int initialState = match.phase;
                    int state = initialState;
                    Match battle = match.battle;
                    // A release in phase 6 with the left key ends power selection, and the new
                    // phase is used below.
                    if (6 == initialState && key == 5 && this.leftButton.enabled) {
                        finishPowerSelect();
                        state = match.phase;
                    }
                    if (match.isInMeterPhase()) {
                        // In meter phases the left key locks the meter once its control reaches
                        // phase 3: the value is stored, and sound 10 plays on a foul in phase 2,
                        // else sound 11. In phase 4 the first lock starts the side transition and
                        // marks it pending; a later one confirms.
                        if (key == 5 && this.leftButton.enabled && 3 == activeControl().phase) {
                            storeControlValue();
                            int sound = 11;
                            if (match.phase == 2 && match.isFoul()) {
                                sound = 10;
                            }
                            scene.audio.playSound((byte) sound);
                            used = true;
                            if (4 == state && !this.sideAnimation.pending) {
                                sideAnimation.transition.setListener(sideAnimation, 0);
                                sideAnimation.transition.pause();
                                sideAnimation.pending = true;
                                sideAnimation.mainTrack.reset();
                            } else {
                                match.confirm();
                            }
                        }
                    } else if (state == 5) {
                        // Phase 5: the left key skips playback and sets lane view 0.
                        if (key == 5 && this.leftButton.enabled) {
                            setInfoPanelVisible(false);
                            match.ready = true;
                            getGamePanel().setView((byte) 0);
                            used = true;
                        }
                    } else if (12 != state && (14 != state || !battle.isFinished())) {
                        if (10 == state) {
                            if (key == 5 && this.leftButton.enabled) {
                                getGamePanel().setView((byte) 1);
                            }
                        } else if (11 == state && key == 5 && this.leftButton.enabled) {
                            resultPanel.advancePage();
                            used = true;
                        }
                    } else if (key == 5 && this.leftButton.enabled) {
                        if (!resultPanel.visible) {
                            resultPanel.show();
                        }
                        resultPanel.advancePage();
                        animator.showHint((byte) 14, 4);
                        used = true;
                    }
                    // Releasing key 12 outside phase 7 sets ready, so the hold timer in advance
                    // can run.
                    if (!used && 7 != match.phase) {
                        GameObject cheat = scene.cheat;
                        if (!cheat.hasPendingEvent && key == 12) {
                            cheat.ready = true;
                        }
                    }
                    consumed = used;
                }
                // Soft keys 5 and 6 are always consumed; wrap gives the pressed frame while the
                // key is down.
                if (this.rightButton != null && this.leftButton != null) {
                    switch (key) {
                        case 5:
                            if (this.leftButton.enabled) {
                                this.leftButton.setWrap(!pressed);
                            }
                            consumed = true;
                            break;
                        case 6:
                            if (this.rightButton.enabled) {
                                this.rightButton.setWrap(!pressed);
                            }
                            consumed = true;
                            break;
                        default:
                            break;
                    }
                }
                handled = consumed;
            }
            return handled;
        }
        boolean handled = false;
        if (pressed) {
            handled = true;
        }
        return handled;
    }

    /**
     * Binds the soft keys and selects the remembered item, skipping disabled ones; with none
     * enabled from there it goes back to 0. Example: items 0 and 1 disabled with focusIndex 0
     * selects 2.
     */
    private void initSelection() {
        bindSoftKeys();
        WidgetGroup current = (WidgetGroup) this.currentNode;
        // skip to the first enabled item
        while (current.count > focusIndex && !current.item(focusIndex).enabled) {
            focusIndex++;
        }
        if (current.count == focusIndex) {
            focusIndex = 0;
        }
        current.relayout();
        current.select(focusIndex);
    }

    /**
     * Remembers the list selection in focusIndex and resets the list to 0, except in modes without
     * a list. The game instead hides its panels, stores the active meter and saves state. Settings
     * are saved in every case.
     */
    private void storeSelection() {
        byte mode = this.mode;
        if (mode != 13) {
            if (mode != 23 && mode != 19 && mode != 9 && mode != 14 && mode != 18 && mode != 0) {
                if (this.currentNode != null) {
                    WidgetGroup current = (WidgetGroup) this.currentNode;
                    focusIndex = current.selected;
                    current.select(0);
                }
                saveSettings();
                return;
            }
            saveSettings();
            return;
        }
        if (rootNode != null) {
            resultPanel.hide();
            infoPanel.hide();
            createGamePanel();
            storeControlValue();
            GameObject.instance.engine.stateStore.store(true);
        }
        saveSettings();
    }

    /**
     * Soft key labels are the buttons' first children. Outside stage 40 the language icon from
     * bundle 21 entry 21 joins the root. Loading ends here.
     */
    private void bindSoftKeys() {
        leftLabel = (Label) leftButton.child(0);
        rightLabel = (Label) rightButton.child(0);
        GameScene scene = GameObject.instance.engine;
        if (stageId != 40) {
            iconLabel = (Label) GameObject.instance.engine.assets.getChild(21, true).getEntry(21);
            iconLabel.setFrame(GameObject.languageFrame(scene.phaseCode));
            iconLabel.setParent(rootNode);
            iconLabel.setVisible(true);
        }
        scene.setLoading(false);
    }

    /**
     * Releases the old state's resource and loads the new one by its capacity id. needsRefresh
     * lets advance show it once the resource is present.
     */
    private void selectState(int index) {
        GameObject.instance.engine.repaint();
        states[this.selectedIndex].release();
        this.selectedIndex = index;
        GameObject state = states[this.selectedIndex];
        int resourceId = state.capacity;
        state.resource = GameObject.instance.engine.assets.getChild(resourceId, true);
        needsRefresh = true;
        attachFocusFrame(true);
    }

    /**
     * Message dialog on stage 29. The arguments fill fields that advance and populate read in mode
     * 9: lastKey the title, messageId the message, levelIndex and score the soft key captions,
     * baseValue and focusIndex their actions, timer and maxLevel the buttons' actions,
     * selectedIndex the preset item.
     */
    public BowlingScreen(int lastKey, int messageId, int levelIndex, int baseValue, int score, int focusIndex, boolean pendingAdvance, int timer, int maxLevel, int selectedIndex, int mode) {
        this.mode = (byte) mode;
        init(29);
        this.lastKey = lastKey;
        this.messageId = messageId;
        this.levelIndex = levelIndex;
        this.baseValue = baseValue;
        this.score = score;
        this.focusIndex = focusIndex;
        this.pendingAdvance = pendingAdvance;
        this.timer = timer;
        this.maxLevel = maxLevel;
        this.selectedIndex = selectedIndex;
    }

    /**
     * Moves the ball to a playback distance, capped at 40000, keeping the previous position in
     * selectedIndex. With announce set it plays pin and rolling sounds for what the move passed.
     */
    private void advanceBall(int distance, boolean announce) {
        if (distance > 40000) {
            distance = 40000;
        }
        selectedIndex = this.score;
        GameScene scene = GameObject.instance.engine;
        GameObject match = scene.match;
        GameObject lane = match.motionState.world;
        this.score = lane.scaledValue(distance);
        getGamePanel().updateLayers(this.score);
        Animation audio = scene.audio;
        // Crossing the lane line resets the audio transition.
        if (lane.crossesLine(selectedIndex, this.score)) {
            audio.transition.reset();
        }
        if (announce) {
            GameObject track = GameObject.instance.engine.match.motionState.world;
            int pins = 0;
            // Pins are counted from the new position onward, only past the last counted one
            // (levelIndex). Each empty step adds 50 to the gap, so three empty steps in a row end
            // the scan. Example: pins at 10, 11 and 13 count 3.
            if (this.score > levelIndex && track.pinAt(this.score) > 0) {
                int gap = 0;
                for (int position = this.score; position <= track.round && gap < 150; position++) {
                    if (track.pinAt(position) > 0) {
                        pins++;
                        gap = 0;
                        levelIndex = position;
                    } else {
                        gap += 50;
                    }
                }
            }
            // Sound by count: 0 (when the frameCount mark was passed) plays 12, 1 to 5 plays 13, 6
            // to 10 plays 14, 11 to 20 plays 15, more plays 1.
            if (pins > 0 || track.frameCount > selectedIndex && track.frameCount <= this.score) {
                Animation sounds = GameObject.instance.engine.audio;
                if (pins == 0) {
                    sounds.playSound((byte) 12);
                } else if (5 >= pins) {
                    sounds.playSound((byte) 13);
                } else if (10 >= pins) {
                    sounds.playSound((byte) 14);
                } else if (20 >= pins) {
                    sounds.playSound((byte) 15);
                } else {
                    sounds.playSound((byte) 1);
                }
            }
            // On a line crossing only the kind 1 slot is touched: left alone in state 16, reset
            // when its group is 1. The method then returns.
            if (lane.crossesLine(selectedIndex, this.score)) {
                byte slot = Animation.slotKind((byte) 1);
                if (audio.slotState[slot] == 16) {
                    return;
                }
                if (Animation.slotGroupOf(audio.slotState[slot]) == 1) {
                    audio.decks[slot].resetState();
                }
                return;
            }
            // Rolling sounds use pair 2 and 5 when the status meter is under 128, else 3 and 4.
            // Passing flagFrame plays the first unless vibrate returns true. The first move in
            // phase 5 plays the second once, guarded by audio.pending.
            if (pendingAdvance) {
                int crossingSound = 3;
                int startSound = 4;
                if (128 > statusAnimation.getValue()) {
                    crossingSound = 2;
                    startSound = 5;
                }
                int position = this.score;
                if (lane.flagFrame > selectedIndex && lane.flagFrame <= position) {
                    if (!audio.vibrate(500)) {
                        audio.playSound((byte) crossingSound);
                        return;
                    }
                } else if (selectedIndex == 0 && 5 == match.phase && !audio.pending) {
                    audio.playSound((byte) startSound);
                    audio.pending = true;
                }
            }
        }
    }

    /**
     * Stores the replay list choice in the profile and copies the options into the match.
     */
    private void storeReplayOption() {
        GameObject profile = GameObject.instance.engine.profile;
        profile.ready = ((WidgetGroup) ((WidgetGroup) currentNode).item(2).child(1)).selected != 0;
        GameObject.instance.engine.match.copyOptions();
    }

    /**
     * Lane view: ball at 0, lane animation 1 in stage 0 with live mode off, and left caption 138.
     */
    private void enterViewMode() {
        advanceBall(0, false);
        GameScene panel = getGamePanel();
        panel.startLaneAnim((byte) 1);
        panel.liveMode = false;
        panel.setStage((byte) 0);
        setLeftText(138);
    }

    /**
     * Builds the slide for the registered items, direction 0 in or 1 out, with one track per item.
     * effectAnimation wraps them, and its listener id is the direction.
     */
    private void buildTransition(int direction) {
        int duration = -1;
        int maxDuration = -1;
        AnimNode track = new AnimNode(0);
        int selected = -1;
        BaseWidget current = this.currentNode;
        if (current instanceof WidgetGroup && GameObject.hasFlag(((WidgetGroup) current).flags, (byte) 0)) {
            selected = ((WidgetGroup) this.currentNode).selected;
        }
        for (int i = 0; i < optionCount; i++) {
            byte kind = ((WidgetGroup) pathNodes[i]).kind;
            short speed = 1;
            boolean loop = true;
            Bundle bundle = GameObject.instance.engine.assets.getChild(21, true);
            switch (kind) {
                case 1:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    {
                        // List items start later the farther they are from the selection, 50 ms
                        // per step, and alternate key-frame sets by distance parity: entries 10
                        // and 11 in, 12 and 13 out.
                        int distance = selected - i;
                        if (distance < 0) {
                            distance = -distance;
                        }
                        int delay = distance * 50;
                        int entry;
                        if (direction == 0) {
                            if (distance % 2 == 0) {
                                entry = 11;
                            } else {
                                entry = 10;
                            }
                        } else {
                            if (distance % 2 == 0) {
                                entry = 13;
                            } else {
                                entry = 12;
                            }
                        }
                        GameObject data = (GameObject) bundle.getEntry(entry);
                        short frames = (short) data.values[0];
                        speed = (short) data.values[2];
                        loop = data.values[3] != 0;
                        pathTable[i] = GameObject.newTable(frames, (byte) 2, (byte) 0, (byte) 2);
                        pathTable[i][4] = 1;
                        pathTable[i][5] = 0;
                        short offset = 4;
                        for (int frame = 0; frame < frames; frame++) {
                            int[] point = new int[2];
                            point[0] = data.values[offset];
                            point[1] = 0;
                            int time = data.values[offset + 1];
                            // The delay is added to every key frame but the first.
                            if (frame != 0) {
                                time = time + delay;
                            }
                            GameObject.setKeyframe(frame, (short) time, point, pathTable[i]);
                            offset += 2;
                        }
                        int toFirst = selected - 0;
                        if (toFirst < 0) {
                            toFirst = -toFirst;
                        }
                        int toLast = selected - (((WidgetGroup) this.currentNode).count - 1);
                        if (toLast < 0) {
                            toLast = -toLast;
                        }
                        int farthest = toLast;
                        if (toFirst > toLast) {
                            farthest = toFirst;
                        }
                        // Length covers the item farthest from the selection. Example: with item 1
                        // of 4 selected the farthest is 2, giving 150 plus the data's base.
                        duration = (farthest + 1) * 50 + data.values[1];
                        break;
                    }
                case 18:
                case 19:
                case 20:
                    {
                        int entry;
                        if (direction == 0) {
                            entry = 14;
                        } else {
                            entry = 15;
                        }
                        // Kinds 18 to 20 use entry 14 in or 15 out, with cumulative key-frame
                        // times and no delay.
                        GameObject data = (GameObject) bundle.getEntry(entry);
                        short frames = (short) data.values[0];
                        duration = data.values[1];
                        speed = (short) data.values[2];
                        loop = data.values[3] != 0;
                        pathTable[i] = GameObject.newTable(frames, (byte) 2, (byte) 0, (byte) 2);
                        pathTable[i][4] = 0;
                        pathTable[i][5] = 0;
                        int time = 0;
                        short offset = 4;
                        for (int frame = 0; frame < frames; frame++) {
                            int[] point = new int[2];
                            point[0] = data.values[offset];
                            point[1] = 0;
                            time += data.values[offset + 1];
                            GameObject.setKeyframe(frame, (short) time, point, pathTable[i]);
                            offset += 2;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Tracks are made only on the way in. The way out reuses them with new key frames, so
            // it needs a prior slide-in.
            if (direction == 0) {
                tracks[i] = new AnimNode(3);
                AnimNode created = tracks[i];
                created.phase = speed;
                AnimNode bound = tracks[i];
                int target = bound.phase;
                bound.attachTo(pathNodes[i], target);
                tracks[i].setFlipped(loop);
            }
            tracks[i].frameData = pathTable[i];
            track.addChild(tracks[i]);
            if (duration > maxDuration) {
                maxDuration = duration;
            }
        }
        // The whole slide lasts as long as its longest item.
        effectAnimation = new Animation(track, maxDuration, 0);
        effectAnimation.setListener(this, direction);
    }

    /**
     * Drops the key-frame tables and flushes and releases the slide animation.
     */
    private void releaseTransition() {
        for (int i = 0; i < optionCount; i++) {
            pathTable[i] = null;
            pathTable[i] = null;
        }
        if (effectAnimation != null) {
            effectAnimation.flush();
            effectAnimation.release();
            effectAnimation = null;
        }
    }

    /**
     * Hides the power footer, takes its intro track off the clocks and resets it, shows hint 16
     * and starts the throw.
     */
    private void finishPowerSelect() {
        powerAnimation.footerFrame.setVisible(false);
        GameObject.instance.engine.removeFromClocks(powerAnimation.introTrack);
        powerAnimation.introTrack.reset();
        animator.showHint((byte) 16, -1);
        GameObject.instance.engine.match.beginThrow();
    }

    /**
     * Drops the game's meters and panels and clears the panels' owners before the base reset.
     */
    private void releaseGame() {
        animator.release();
        animator = null;
        powerAnimation = null;
        statusAnimation = null;
        ballAnimation = null;
        sideAnimation = null;
        resultPanel.owner = null;
        resultPanel = null;
        optionsPanel = null;
        infoPanel.owner = null;
        infoPanel = null;
        super.reset();
    }

    /**
     * Per-mode actions; anything not handled here goes to handleCommand.
     */
    public final boolean performAction(int action) {
        byte mode = this.mode;
        if (mode != 20) {
            if (mode != 7) {
                if (mode != 2) {
                    if (mode != 21) {
                        if (mode != 17) {
                            if (mode != 11) {
                                return handleCommand(action);
                            }
                            GameScene scene = GameObject.instance.engine;
                            GameObject profile = scene.profile;
                            boolean handled = true;
                            switch (action) {
                                case 15:
                                    {
                                        WidgetGroup list = (WidgetGroup) ((WidgetGroup) currentNode)
                                                .item(0).child(1);
                                        // Mode 11: action 15 stores the chosen list index as the
                                        // profile position and shows that state.
                                        profile.position = list.selected;
                                        onSelectionChanged(list.selected);
                                        scene.stateStore.ready = true;
                                        break;
                                    }
                                // Action 111 sets up the match, then falls through to
                                // handleCommand.
                                case 111:
                                    scene.match.setupMatch();
                                default:
                                    handled = handleCommand(action);
                                    break;
                            }
                            return handled;
                        }
                        boolean handled = true;
                        GameScene scene = GameObject.instance.engine;
                        GameObject match = scene.match;
                        // Mode 17 works on player profile.phase - 1, which is 0 or 1.
                        int player = scene.profile.phase - 1;
                        switch (action) {
                            case 1:
                                {
                                    // Back: leaving player 2's page clears that player's choice to
                                    // -1 and steps back to player 1.
                                    int players = scene.profile.phase;
                                    if (players == 2) {
                                        scene.profile.values[players - 1] = -1;
                                    }
                                    scene.profile.phase = players - 1;
                                    handleCommand(1);
                                    break;
                                }
                            case 15:
                                {
                                    short choice = (short) ((WidgetGroup) ((WidgetGroup) currentNode).item(0).child(1)).selected;
                                    scene.profile.values[player] = choice;
                                    scene.stateStore.ready = true;
                                    onSelectionChanged(choice);
                                    break;
                                }
                            case 20:
                                {
                                    int choice = ((WidgetGroup) ((WidgetGroup) currentNode).item(1).child(1)).selected;
                                    GameObject profile = scene.profile;
                                    int amount;
                                    if (choice == 0) {
                                        amount = 1;
                                    } else {
                                        amount = 0;
                                    }
                                    // Action 20: amount 1 when the first option is chosen, else 0.
                                    profile.tallies[player] = amount;
                                    scene.stateStore.ready = true;
                                    break;
                                }
                            case 93:
                                {
                                    // Next: after player 2 the match is set up and action 98 runs.
                                    // From player 1, player 2's page opens through action 29.
                                    int players = scene.profile.phase;
                                    if (players == 2) {
                                        match.setupMatch();
                                        match.clearPending();
                                        performAction(98);
                                        break;
                                    }
                                    scene.profile.phase = players + 1;
                                    performAction(29);
                                    break;
                                }
                            default:
                                handled = handleCommand(action);
                                break;
                        }
                        return handled;
                    }
                    boolean handled = true;
                    GameScene scene = GameObject.instance.engine;
                    switch (action) {
                        case 43:
                            {
                                // Mode 21: action 43 becomes 44 or 45 depending on the engine
                                // cursor.
                                if (scene.cursor != 1) {
                                    performAction(44);
                                    break;
                                }
                                performAction(45);
                                break;
                            }
                        default:
                            handled = handleCommand(action);
                            break;
                    }
                    return handled;
                }
                GameScene scene = GameObject.instance.engine;
                boolean handled = true;
                switch (action) {
                    case 11:
                        {
                            // Mode 2: action 11 turns sound on when the first item is chosen, and
                            // plays or stops sound 1 to match.
                            boolean enabled = ((WidgetGroup) ((WidgetGroup) currentNode).item(0).child(1)).selected == 0;
                            scene.profile.setSound(enabled);
                            if (enabled) {
                                scene.audio.playSound((byte) 1);
                                break;
                            }
                            scene.audio.stopSound((byte) 1);
                            break;
                        }
                    case 12:
                        {
                            GameObject profile = scene.profile;
                            profile.replayMark = !scene.profile.replayMark;
                            break;
                        }
                    case 13:
                        {
                            int choice = ((WidgetGroup) ((WidgetGroup) currentNode).item(2).child(1)).selected;
                            GameObject profile = scene.profile;
                            // Action 13: the first item turns the profile's active flag on with
                            // vibrate(1000); off resets the audio transition.
                            profile.active = choice == 0;
                            if (scene.profile.active) {
                                scene.audio.vibrate(1000);
                                break;
                            }
                            scene.audio.transition.reset();
                            break;
                        }
                    case 24:
                        {
                            // Action 24 marks options for saving and goes back.
                            scene.stateStore.ready = true;
                            performAction(1);
                            break;
                        }
                    default:
                        handled = handleCommand(action);
                        break;
                }
                return handled;
            }
            GameScene scene = GameObject.instance.engine;
            boolean handled = true;
            // Mode 7: actions 113 to 117 pick language codes 3, 5, 7, 8 and 4. A different code is
            // set, and action 71 follows either way.
            int language = 1;
            switch (action) {
                case 113:
                    language = 3;
                    break;
                case 114:
                    language = 5;
                    break;
                case 115:
                    language = 7;
                    break;
                case 116:
                    language = 8;
                    break;
                case 117:
                    language = 4;
                    break;
                default:
                    handled = handleCommand(action);
                    break;
            }
            if (language != 1) {
                if (language != scene.phaseCode) {
                    scene.setLanguage((byte) language);
                }
                scene.navigate(71);
            }
            return handled;
        }
        GameObject profile = GameObject.instance.engine.profile;
        boolean handled = true;
        switch (action) {
            case -96:
                {
                    // Mode 20 cancel (-96): the choices and replay setting saved by populate come
                    // back before going back.
                    GameObject currentProfile = GameObject.instance.engine.profile;
                    GameObject selection = currentProfile.selection;
                    selection.byteBuf[0] = savedGame.byteBuf[0];
                    selection.byteBuf[1] = savedGame.byteBuf[1];
                    currentProfile.ready = pendingAdvance;
                    GameObject.instance.engine.match.copyOptions();
                    performAction(1);
                    break;
                }
            case 15:
                onSelectionChanged(((WidgetGroup) ((WidgetGroup) currentNode).item(1).child(1)).selected);
                GameObject.instance.engine.profile
                        .setMode((short) ((WidgetGroup) ((WidgetGroup) currentNode).item(1).child(1)).selected);
                break;
            case 16:
                storeFirstChoice();
                states[selectedIndex].show();
                break;
            case 17:
                storeSecondChoice();
                states[selectedIndex].show();
                break;
            case 20:
                storeReplayOption();
                break;
            case 94:
                {
                    // Confirm: for a new profile an empty name goes to action 31; otherwise the
                    // name is stored and action 121 runs. Editing just goes back.
                    if (wantsPlayback) {
                        Text entered = ((GameScene) ((WidgetGroup) ((WidgetGroup) currentNode).item(0)
                                .child(1)).child(3)).textLabel.text;
                        if (entered.bytes[0] == 0) {
                            performAction(31);
                            break;
                        }
                        Text name = new Text(entered);
                        profile.storeName = null;
                        profile.storeName = name;
                        performAction(121);
                        break;
                    }
                    performAction(1);
                    break;
                }
            default:
                handled = handleCommand(action);
                break;
        }
        return handled;
    }

    /**
     * Repaints the current content. Mode 13 repaints the game panels, the lane only when no panel
     * covers it. Other modes repaint the list and highlight, plus the ticker in mode 4, the
     * selection text in mode 5 and, without choices, the frame in mode 9.
     */
    public void refresh() {
        byte mode = this.mode;
        if (mode != 9) {
            if (mode != 5) {
                if (mode != 4) {
                    if (mode != 13) {
                        currentNode.repaint();
                        updateHighlight();
                        return;
                    }
                    boolean panelShown = false;
                    if (resultPanel != null && resultPanel.visible) {
                        resultPanel.repaint();
                        panelShown = true;
                    }
                    if (infoPanel != null && infoPanel.visible) {
                        infoPanel.repaint();
                        panelShown = true;
                    }
                    if (optionsPanel != null && optionsPanel.visible) {
                        optionsPanel.repaint();
                        panelShown = true;
                    }
                    if (!panelShown) {
                        gamePanel.repaint();
                    }
                    return;
                }
                currentNode.repaint();
                updateHighlight();
                startTicker();
                return;
            }
            currentNode.repaint();
            updateHighlight();
            onSelect();
            return;
        }
        currentNode.repaint();
        updateHighlight();
        if (!pendingAdvance) {
            currentNode.parent.repaint();
        }
    }

    /**
     * Mode 20 (profile, stage 33) takes the new-or-edit flag in wantsPlayback, and mode 2 uses
     * stage 30. Other modes use stage 31 as a scorecard: pendingAdvance picks the right key
     * action, and entries 16 to 19 name the players.
     */
    public BowlingScreen(boolean pendingAdvance, int mode) {
        this.mode = (byte) mode;
        if (mode != 20) {
            if (mode != 2) {
                init(31);
                this.pendingAdvance = pendingAdvance;
                maxLevel = 16;
                levelIndex = 17;
                focusIndex = 18;
                selectedIndex = 19;
                return;
            }
            init(30);
            return;
        }
        initWithStates(33);
        savedStates = new GameObject[6];
        wantsPlayback = pendingAdvance;
    }

    /**
     * Rank screen on stage 37 with the given phase and five slots.
     */
    public BowlingScreen(byte phase, int mode) {
        this.mode = (byte) mode;
        initWithStates(37);
        slotAnimations = new Animation[5];
        slotLabels = new Label[5];
        this.phase = phase;
    }

    /**
     * Scorecard modes 0 and 19 never slide. Mode 9 slides unless the message is 20; other modes
     * slide when items registered.
     */
    private boolean hasItems() {
        byte mode = this.mode;
        if (mode != 19 && mode != 0) {
            if (mode != 9) {
                if (optionCount > 0) {
                    return true;
                }
                return false;
            }
            if (messageId != 20) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Fills the built widgets for the current mode; advance runs it once per visit, and onSelect
     * reruns it for the scorecard.
     */
    private void populate() {
        switch (mode) {
            case 0:
            case 19:
                {
                    bindSoftKeys();
                    GameObject match = GameObject.instance.engine.match;
                    Match battle = match.battle;
                    WidgetGroup current = (WidgetGroup) this.currentNode;
                    boolean showSaved = false;
                    // Scorecard: the second player's item appears only with more than one player,
                    // and the saved-game item only when continuing with a saved battle. The arrows
                    // show when either appears.
                    boolean twoPlayers = battle.total > 1;
                    WidgetGroup secondItem = current.item(1);
                    secondItem.setEnabled(twoPlayers);
                    secondItem.setVisible(twoPlayers);
                    GameObject save = GameObject.instance.engine.save;
                    Match savedBattle;
                    if (save.battle.total != 0) {
                        savedBattle = save.battle;
                    } else {
                        savedBattle = null;
                    }
                    WidgetGroup thirdItem = current.item(2);
                    thirdItem.setEnabled(canContinue() && savedBattle != null);
                    thirdItem.setVisible(canContinue() && savedBattle != null);
                    boolean arrows = secondItem.enabled || thirdItem.enabled;
                    current.prevButton.setVisible(arrows);
                    current.nextButton.setVisible(arrows);
                    // Player names come from entries maxLevel and levelIndex, which the
                    // constructor set to 16 and 17.
                    Label firstName = (Label) sceneData.getEntry(maxLevel);
                    Label secondName = (Label) sceneData.getEntry(levelIndex);
                    if (battle.mode == 0) {
                        firstName.setText(new Text(GameObject.instance.engine.profile.storeName));
                        if (twoPlayers) {
                            secondName.setText(new Text(battle.players[1].getDisplayName()));
                        }
                    } else {
                        firstName.setText(new Text((Text) sceneData.getEntry(focusIndex)));
                        secondName.setText(new Text((Text) sceneData.getEntry(selectedIndex)));
                    }
                    // The first fill selects the current player; after onSelect the user's pick
                    // stays.
                    if (!wantsPlayback) {
                        int playerIndex = match.currentPlayer().bytesRead;
                        current.select(playerIndex);
                        handleNodeAction(current.item(playerIndex), -127, 1);
                    }
                    int selected = current.selected;
                    Match shown;
                    if (selected == 2) {
                        showSaved = true;
                        shown = savedBattle;
                    } else {
                        shown = match.getPlayer(selected).battle;
                    }
                    GameObject currentMatch = GameObject.instance.engine.match;
                    // Frames 0 to 8 fill entries 5 to 13. A strike (10) shows a blank then X;
                    // otherwise both rolls show. Totals of -1 are blank. Entry 14 holds frame 9
                    // with three rolls.
                    for (int entry = 5; entry < 14; entry++) {
                        WidgetGroup row = (WidgetGroup) sceneData.getEntry(entry);
                        short frame = (short) (entry - 5);
                        WidgetGroup cells = (WidgetGroup) row.child(1);
                        Label firstCell = (Label) cells.child(0);
                        int firstRoll = shown.pinsAt(frame, 0);
                        ((Label) row.child(2)).setVisible(shown.isMarked(frame, 0));
                        if (firstRoll == 10) {
                            firstCell.setText(pinText(-1));
                            ((Label) cells.child(1)).setText(pinText(firstRoll));
                        } else {
                            firstCell.setText(pinText(firstRoll));
                            ((Label) cells.child(1)).setText(pinText(shown.pinsAt(frame, 1)));
                        }
                        Label totalCell = (Label) cells.child(2);
                        int total = shown.frameScores[shown.scoreIndex(frame)];
                        if (total == -1) {
                            totalCell.setText(pinText(total));
                        } else {
                            totalCell.setText(new Text(total));
                        }
                    }
                    WidgetGroup lastRow = (WidgetGroup) sceneData.getEntry(14);
                    ((Label) lastRow.child(1)).setText(pinText(shown.pinsAt(9, 0)));
                    ((Label) lastRow.child(5)).setVisible(shown.isMarked(9, 0));
                    ((Label) lastRow.child(2)).setText(pinText(shown.pinsAt(9, 1)));
                    ((Label) lastRow.child(3)).setText(pinText(shown.pinsAt(9, 2)));
                    Label lastTotal = (Label) lastRow.child(4);
                    int total = shown.frameScores[shown.scoreIndex(9)];
                    if (total == -1) {
                        lastTotal.setText(pinText(total));
                    } else {
                        lastTotal.setText(new Text(total));
                    }
                    WidgetGroup summary = (WidgetGroup) sceneData.getEntry(15);
                    // The grand total shows only in phase 14 or for the saved game.
                    boolean showTotal = 14 == currentMatch.phase || showSaved;
                    Label totalLabel = (Label) summary.child(2);
                    totalLabel.setVisible(showTotal);
                    if (showTotal) {
                        totalLabel.setText(new Text(shown.total));
                    }
                    int action;
                    if (pendingAdvance) {
                        action = 83;
                    } else {
                        action = 1;
                    }
                    rightButton.action = (byte) action;
                    return;
                }
            // In mode 1 this fills the statistics table.
            case 1:
                initSelection();
                if (mode != 1) {
                    fillResults();
                    return;
                }
                fillStatistics();
                return;
            case 2:
                {
                    initSelection();
                    WidgetGroup soundList = (WidgetGroup) ((WidgetGroup) this.currentNode).item(0).child(1);
                    int soundChoice;
                    // Mode 2: each list selects item 0 for on and item 1 for off.
                    if (GameObject.instance.engine.profile.pinMask != 0) {
                        soundChoice = 0;
                    } else {
                        soundChoice = 1;
                    }
                    soundList.select(soundChoice);
                    WidgetGroup optionList = (WidgetGroup) ((WidgetGroup) this.currentNode).item(1)
                            .child(1);
                    int optionChoice;
                    if (GameObject.instance.engine.profile.replayMark) {
                        optionChoice = 0;
                    } else {
                        optionChoice = 1;
                    }
                    optionList.select(optionChoice);
                    WidgetGroup vibrationList = (WidgetGroup) ((WidgetGroup) this.currentNode).item(2)
                            .child(1);
                    int vibrationChoice;
                    if (GameObject.instance.engine.profile.active) {
                        vibrationChoice = 0;
                    } else {
                        vibrationChoice = 1;
                    }
                    vibrationList.select(vibrationChoice);
                    return;
                }
            case 3:
                {
                    // Mode 3: the greeting is entry 5 followed by the store name.
                    initSelection();
                    onSelectionChanged(selectedIndex);
                    Text greeting = (Text) sceneData.getEntry(5);
                    Text message = GameObject.textOf("");
                    message.append(greeting.bytes);
                    message.append(GameObject.instance.engine.profile.storeName.bytes);
                    ((Label) sceneData.getEntry(4)).setText(message);
                    return;
                }
            case 4:
                {
                    initSelection();
                    onSelectionChanged(selectedIndex);
                    int caption;
                    if (phase == 1) {
                        caption = 34;
                    } else {
                        caption = 19;
                    }
                    ((Label) sceneData.getEntry(5)).setText((Text) sceneData.getEntry(caption));
                    WidgetGroup bar = (WidgetGroup) sceneData.getEntry(7);
                    GameObject details = GameObject.instance.engine.save.profile;
                    int endValue;
                    if (phase == 1) {
                        endValue = 1000;
                    } else {
                        endValue = details.position;
                    }
                    int startValue;
                    if (3 == phase) {
                        startValue = details.capacity;
                    } else {
                        startValue = 0;
                    }
                    // Mode 4 progress bar: two key frames 2000 ms apart, whose fourth value is
                    // (1000 - v) * 100 / 1000. Example: start 0 gives 100 and end 750 gives 25;
                    // phase 1 ends at 1000, which gives 0.
                    pathBuffer = GameObject.newTable((short) 2, (byte) 2, (byte) 0, (byte) 4);
                    pathBuffer[4] = 1;
                    pathBuffer[5] = 0;
                    int[] startFrame = new int[4];
                    startFrame[0] = 0;
                    startFrame[1] = 0;
                    startFrame[2] = 43;
                    startFrame[3] = (short) ((1000 - startValue) * 100 / 1000);
                    int[] endFrame = new int[4];
                    endFrame[0] = 0;
                    endFrame[1] = 0;
                    endFrame[2] = 43;
                    endFrame[3] = (short) ((1000 - endValue) * 100 / 1000);
                    GameObject.setKeyframe(0, (short) 0, startFrame, pathBuffer);
                    GameObject.setKeyframe(1, (short) 2000, endFrame, pathBuffer);
                    AnimNode barTrack = new AnimNode(3);
                    barTrack.frameData = pathBuffer;
                    barTrack.attachTo(bar, barTrack.phase);
                    barTrack.setFlipped(true);
                    barTrack.phase = 13;
                    AnimNode group = new AnimNode(0);
                    group.addChild(barTrack);
                    progressAnimation = new Animation(group, 2000, 0);
                    shakeAnimation.pause();
                    shakeAnimation.seek(0);
                    progressAnimation.pause();
                    progressAnimation.seek(0);
                    updatePhaseKeys();
                    return;
                }
            case 5:
            case 6:
            case 12:
            case 22:
                initSelection();
                return;
            case 7:
                {
                    initSelection();
                    byte language = GameObject.instance.engine.phaseCode;
                    int selection = 0;
                    // Mode 7: language code to list index; codes 1 and unknown codes select 0.
                    if (language != 1) {
                        switch (language) {
                            case 3:
                                selection = 0;
                                break;
                            case 4:
                                selection = 4;
                                break;
                            case 5:
                                selection = 1;
                                break;
                            case 7:
                                selection = 2;
                                break;
                            case 8:
                                selection = 3;
                                break;
                            default:
                                selection = 0;
                                break;
                        }
                    }
                    ((WidgetGroup) this.currentNode).selectIndex(selection, true);
                    return;
                }
            case 8:
                {
                    GameObject match = GameObject.instance.engine.match;
                    WidgetGroup option = this.optionNode;
                    // Mode 8: the option is enabled only when match.position is not 1023, the
                    // match is a practice one and GameObject.enabled is set.
                    option.setEnabled(1023 != match.position && GameObject.instance.engine.stateStore.isPracticeMatch() && GameObject.enabled);
                    WidgetGroup current = (WidgetGroup) this.currentNode;
                    WidgetGroup practiceItem = current.item(2);
                    boolean practice = match.battle.isPractice();
                    practiceItem.setVisible(!practice);
                    practiceItem.setEnabled(!practice);
                    int row;
                    if (practice) {
                        row = 2;
                    } else {
                        row = 3;
                    }
                    // Items from index 3 on are restacked 24 px apart, starting two rows below
                    // item 0 when the practice item is hidden, else three rows below. Example in
                    // practice: item 3 at top + 48.
                    short top = current.item(0).y;
                    for (int i = 3; i < current.count; i++) {
                        BaseWidget item = current.item(i);
                        item.setPosition(item.x, (short) (top + row * 24));
                        row++;
                    }
                    initSelection();
                    return;
                }
            case 9:
                {
                    // Mode 9 dialog: the title comes from lastKey and the message from messageId,
                    // where -1 keeps labelText.
                    bindSoftKeys();
                    ((WidgetGroup) this.currentNode).select(selectedIndex);
                    Text title = (Text) sceneData.getEntry(lastKey);
                    ((Label) sceneData.getEntry(6)).setText(new Text(title));
                    if (messageId != -1) {
                        labelText = (Text) sceneData.getEntry(messageId);
                    }
                    Label message = (Label) sceneData.getEntry(7);
                    message.setText(new Text(labelText));
                    BaseWidget frame = message.parent;
                    int lineHeight = message.font.getLineHeight();
                    // Message height is lines times line height. The menu goes one line below it,
                    // at 185 when that reaches the frame's height, or at 96 while waiting (message
                    // 20).
                    int textHeight = message.lineCount * lineHeight;
                    message.setSize(message.width, (short) textHeight);
                    WidgetGroup body = (WidgetGroup) sceneData.getEntry(4);
                    body.relayout();
                    int menuY = textHeight + lineHeight;
                    if (menuY >= frame.height) {
                        menuY = 185;
                    }
                    // Without choices and when the text fits, the frame fills its parent less 18
                    // px and the message is centred in it.
                    if (!pendingAdvance && textHeight < frame.height + 24) {
                        frame.setSize(frame.width, (short) (frame.parent.height - 18));
                        message.setPosition(message.x, (short) ((frame.height - textHeight) / 2));
                    }
                    body.relayout();
                    boolean waiting = messageId == 20;
                    extraLabel = (Label) sceneData.getEntry(5);
                    extraLabel.setVisible(waiting);
                    BaseWidget icon = this.iconLabel;
                    icon.setVisible(!waiting);
                    if (waiting) {
                        menuY = 96;
                    }
                    this.currentNode.setPosition(this.currentNode.x, (short) menuY);
                    this.currentNode.setVisible(pendingAdvance);
                    if (!pendingAdvance) {
                        ((WidgetGroup) this.currentNode).item(selectedIndex).setVertical(false);     // nothing to choose: no highlight bar
                    }
                    WidgetGroup firstButton = (WidgetGroup) sceneData.getEntry(8);
                    // The buttons take their actions from timer and maxLevel and are enabled only
                    // when there are choices.
                    firstButton.action = (byte) timer;
                    firstButton.setEnabled(pendingAdvance);
                    WidgetGroup secondButton = (WidgetGroup) sceneData.getEntry(9);
                    secondButton.action = (byte) maxLevel;
                    secondButton.setEnabled(pendingAdvance);
                    return;
                }
            case 10:
                {
                    initSelection();
                    // Mode 10: the label text plus a version built from three numbers joined by
                    // dots. If the MIDlet-Version property differs, -Error is appended; the
                    // property counts as NULL when missing or when its lookup throws a null
                    // pointer.
                    Label label = (Label) sceneData.getEntry(4);
                    Text text = new Text();
                    text.append(label.text.bytes);
                    Text dot = new Text(GameObject.textOf("."));
                    Text expected = new Text((byte) 1);
                    expected.append(dot.bytes);
                    expected.append(new Text((byte) 26).bytes);
                    expected.append(dot.bytes);
                    expected.append(new Text((short) 54).bytes);
                    Text version = new Text(expected);
                    Text versionKey = GameObject.textOf("MIDlet-Version");
                    String property = "NULL";
                    try {
                        SimsBowling midlet = GameObject.instance.midlet;
                        String key = GameObject.toJavaString(versionKey);
                        property = midlet.getAppProperty(key);
                    } catch (NullPointerException e) {}
                    if (property == null) {
                        property = "NULL";
                    }
                    Text shown;
                    if (new Text(GameObject.textOf(property)).contentEquals(version)) {
                        shown = version;
                    } else {
                        version.append(GameObject.textOf("-Error").bytes);
                        shown = version;
                    }
                    text.append(shown.bytes);
                    text.append(((Text) sceneData.getEntry(5)).bytes);
                    label.setText(text);
                    ((WidgetGroup) this.currentNode).relayout();
                    return;
                }
            case 11:
                {
                    sceneData.getEntry(4);
                    GameObject profile = GameObject.instance.engine.profile;
                    // Mode 11: the list shows the profile's position, and the item at the
                    // profile's own index is disabled. An invalid selection shows index 0 and
                    // hides the focus node.
                    int chosen = profile.position;
                    ((Label) sceneData.getEntry(4)).setText(new Text((Text) sceneData.getEntry(5)));
                    boolean valid = isSelectionValid();
                    int index;
                    if (valid) {
                        index = chosen;
                    } else {
                        index = 0;
                    }
                    selectedIndex = index;
                    int locked = profile.bytesRead;
                    WidgetGroup list = (WidgetGroup) ((WidgetGroup) this.currentNode).item(0).child(1);
                    list.select(chosen);
                    for (int i = 0; i < list.count; i++) {
                        WidgetGroup item = list.item(i);
                        item.setEnabled(locked != i);
                    }
                    initSelection();
                    onSelectionChanged(selectedIndex);
                    this.focusNode.setVisible(valid);
                    performAction(15);
                    return;
                }
            case 13:
                {
                    // Mode 13: clears the animator's five score rows in mode 1, hides its labels
                    // and frames, resets and hides the panels, and takes focusNode off its parent.
                    // It then rebuilds the game from the match and sets the lane offset to 0.
                    bindSoftKeys();
                    animator.rootFrame.setVisible(true);
                    if (animator.mode == 1) {
                        animator.setMaskVisible(false);
                        for (int i = 0; i < 5; i++) {
                            WidgetGroup row = (WidgetGroup) animator.footerFrame.child(i);
                            Text empty = new Text(GameObject.textOf(""));
                            WidgetGroup cells = (WidgetGroup) row.child(1);
                            ((Label) cells.child(1)).setText(new Text(empty));
                            ((Label) cells.child(2)).setText(new Text(empty));
                            ((Label) cells.child(3)).setText(new Text(empty));
                            animator.setRowFlags(row, (byte) 0);
                        }
                    }
                    animator.setLabelVisible((byte) 0, false);
                    animator.setLabelVisible((byte) 5, false);
                    animator.leftFrame.setVisible(false);
                    animator.rightFrame.setVisible(false);
                    animator.hintFrame.setVisible(false);
                    animator.secondHintFrame.setVisible(false);
                    gamePanel.resetContent();
                    resultPanel.resetContent();
                    infoPanel.resetContent();
                    resultPanel.hide();
                    infoPanel.hide();
                    BaseWidget focus = this.focusNode;
                    focus.parent.removeChild(focus);
                    focus.layout();
                    restoreGame();
                    GameObject.instance.engine.cheat.initReader();
                    gamePanel.setOffset((short) 0, (short) 0);
                    return;
                }
            case 15:
                if (mode != 1) {
                    fillResults();
                } else {
                    fillStatistics();
                }
                initSelection();
                return;
            case 16:
                initSelection();
                onSelectionChanged(selectedIndex);
                return;
            case 17:
                {
                    GameScene scene = GameObject.instance.engine;
                    GameObject profile = scene.profile;
                    int player = profile.phase - 1;
                    ((Label) sceneData.getEntry(4)).setText((Text) sceneData.getEntry(5 + player));
                    int stored = profile.values[player];
                    int choice = stored;
                    int otherChoice = profile.values[(player + 1) % 2];
                    // Mode 17 default choice: unset or equal to the other player's, it becomes
                    // (other + 1) % 6 and is marked for saving; for example other 5 gives 0.
                    // Player 2 cannot take player 1's pick.
                    if (stored == -1 || stored == otherChoice) {
                        choice = (otherChoice + 1) % 6;
                        profile.values[player] = choice;
                        scene.stateStore.ready = true;
                    }
                    selectedIndex = choice;
                    WidgetGroup list = (WidgetGroup) ((WidgetGroup) this.currentNode).item(0).child(1);
                    list.select(choice);
                    for (int i = 0; i < 6; i++) {
                        WidgetGroup item = list.item(i);
                        boolean enabled;
                        if (player != 0 && i == otherChoice) {
                            enabled = false;
                        } else {
                            enabled = true;
                        }
                        item.setEnabled(enabled);
                    }
                    WidgetGroup amountList = (WidgetGroup) ((WidgetGroup) this.currentNode).item(1)
                            .child(1);
                    int amountChoice;
                    // Amount list: tallies 0 selects item 1, otherwise item 0, the inverse of
                    // action 20 in performAction.
                    if (profile.tallies[player] == 0) {
                        amountChoice = 1;
                    } else {
                        amountChoice = 0;
                    }
                    amountList.select(amountChoice);
                    performAction(15);
                    initSelection();
                    onSelectionChanged(selectedIndex);
                    return;
                }
            case 18:
                {
                    bindSoftKeys();
                    GameScene scene = GameObject.instance.engine;
                    Label title = (Label) sceneData.getEntry(4);
                    Label message = (Label) sceneData.getEntry(5);
                    title.setText(new Text((Text) sceneData.getEntry(6 + selectedIndex)));
                    message.setText(new Text((Text) sceneData.getEntry(9 + selectedIndex)));
                    int action;
                    int caption;
                    // Mode 18: page texts come by selectedIndex. The right key is 88 with caption
                    // 14 when paused, else 1 with caption 12; the left key is 62.
                    if (scene.paused) {
                        action = 88;
                        caption = 14;
                    } else {
                        action = 1;
                        caption = 12;
                    }
                    setSoftKey(1, (Text) sceneData.getEntry(caption), action);
                    setSoftKey(0, (Text) sceneData.getEntry(16), 62);
                    ((WidgetGroup) this.currentNode).relayout();
                    return;
                }
            case 20:
                {
                    GameScene scene = GameObject.instance.engine;
                    GameObject profile = scene.profile;
                    Label title = (Label) sceneData.getEntry(4);
                    Text titleText;
                    Text leftText;
                    // Mode 20: wantsPlayback marks a new profile, which shows the name and
                    // character items; an edit hides them.
                    if (wantsPlayback) {
                        titleText = (Text) sceneData.getEntry(5);
                        leftText = (Text) sceneData.getEntry(7);
                    } else {
                        titleText = (Text) sceneData.getEntry(6);
                        leftText = (Text) sceneData.getEntry(8);
                    }
                    title.setText(titleText);
                    WidgetGroup nameItem = ((WidgetGroup) this.currentNode).item(0);
                    GameScene nameField = (GameScene) ((WidgetGroup) nameItem.child(1)).child(3);
                    nameItem.setEnabled(wantsPlayback);
                    nameItem.setVisible(wantsPlayback);
                    nameField.textLabel.setText(GameObject.textOf(""));
                    nameField.typed.set(nameField.textLabel.text);
                    nameField.entryCount = GameObject.strlen(nameField.typed.bytes);
                    nameField.updateTextPosition();
                    nameField.advanceText(0);
                    nameField.removeChar((byte) 64);
                    nameField.removeChar((byte) 32);
                    WidgetGroup characterItem = ((WidgetGroup) this.currentNode).item(1);
                    WidgetGroup characterList = (WidgetGroup) characterItem.child(1);
                    characterItem.setEnabled(wantsPlayback);
                    characterItem.setVisible(wantsPlayback);
                    characterList.setVisible(wantsPlayback);
                    characterList.select(profile.bytesRead);
                    GameObject selection = profile.selection;
                    ((WidgetGroup) ((WidgetGroup) this.currentNode).item(3).child(1))
                            .select((short) selection.byteBuf[0]);
                    ((WidgetGroup) ((WidgetGroup) this.currentNode).item(4).child(1))
                            .select((short) selection.byteBuf[1]);
                    WidgetGroup replayList = (WidgetGroup) ((WidgetGroup) this.currentNode).item(2)
                            .child(1);
                    int replayChoice;
                    if (profile.ready) {
                        replayChoice = 1;
                    } else {
                        replayChoice = 0;
                    }
                    replayList.select((short) replayChoice);
                    // Marks options for saving and writes the current choices back to the profile
                    // and savedStates.
                    scene.stateStore.ready = true;
                    initSelection();
                    onSelectionChanged(selectedIndex);
                    storeReplayOption();
                    storeFirstChoice();
                    storeSecondChoice();
                    showStateIcons(3, (byte) 0, false);
                    showStateIcons(4, (byte) 1, false);
                    leftLabel.setText(leftText);
                    int caption;
                    int action;
                    if (wantsPlayback) {
                        caption = 12;
                        action = 32;
                    } else {
                        // Editing: a snapshot of the two choices and the replay setting lets -96
                        // undo them.
                        GameObject currentProfile = GameObject.instance.engine.profile;
                        GameObject currentSelection = currentProfile.selection;
                        byte firstChoice = currentSelection.byteBuf[0];
                        savedGame.byteBuf[0] = firstChoice;
                        byte secondChoice = currentSelection.byteBuf[1];
                        savedGame.byteBuf[1] = secondChoice;
                        pendingAdvance = currentProfile.ready;
                        caption = 10;
                        action = -96;
                    }
                    rightButton.action = (byte) action;
                    Text rightText = (Text) sceneData.getEntry(caption);
                    rightLabel.setText(rightText);
                    return;
                }
            case 21:
                {
                    initSelection();
                    WidgetGroup current = (WidgetGroup) this.currentNode;
                    WidgetGroup item = current.item(4);
                    // Mode 21: item 4 appears only when the engine cursor is not 0. Sound 0 plays
                    // once while audio.ready, which is then cleared.
                    boolean visible = GameObject.instance.engine.cursor != 0;
                    item.setVisible(visible);
                    item.setEnabled(visible);
                    current.updateButtons();
                    current.updateArrows();
                    Animation audio = GameObject.instance.engine.audio;
                    if (audio.ready) {
                        audio.playSound((byte) 0);
                        audio.ready = false;
                    }
                    return;
                }
            default:
                bindSoftKeys();
                return;
        }
    }

    /**
     * Only mode 11 checks its list: indexes 0 to 5 are valid.
     */
    private boolean isSelectionValid() {
        if (mode != 11) {
            return true;
        }
        int selected = ((WidgetGroup) ((WidgetGroup) currentNode).item(0).child(1)).selected;
        if (selected >= 0 && selected < 6) {
            return true;
        }
        return false;
    }

    /**
     * The game releases its meters and panels before the base reset.
     */
    public final void reset() {
        if (mode != 13) {
            super.reset();
            return;
        }
        releaseGame();
    }

    /**
     * Mode 11 shows the state only for indexes 0 to 5, and shows the locked label when item 7 is
     * selected.
     */
    private void onSelectionChanged(int index) {
        if (mode != 11) {
            selectState(index);
            return;
        }
        int selected = ((WidgetGroup) ((WidgetGroup) currentNode).item(0).child(1)).selected;
        if (isSelectionValid()) {
            selectState(index);
            focusNode.setVisible(true);
        } else {
            focusNode.setVisible(false);
        }
        BaseWidget lockedLabel = (Label) sceneData.getEntry(8);
        lockedLabel.setVisible(selected == 7);
    }

    /**
     * Font from bundle 11: entry 11 when disabled and unfocused; 7 (alternate) or 6 when focused
     * inside the list holding the input target; else 5. The label is relaid out only when its font
     * changes.
     */
    private void updateButtonFont(Label label, boolean enabled, boolean focused, boolean alternate) {
        Bundle fonts = GameObject.instance.engine.assets.getChild(11, true);
        GameObject font;
        if (!enabled && !focused) {
            font = (GameObject) fonts.getEntry(11);
        } else if (focused && currentNode.contains(GameObject.instance.engine.inputTarget)) {
            if (alternate) {
                font = (GameObject) fonts.getEntry(7);
            } else {
                font = (GameObject) fonts.getEntry(6);
            }
        } else {
            font = (GameObject) fonts.getEntry(5);
        }
        if (label.font != font) {
            label.font = font;
            label.repaint();
            if (!label.mirrorX) {
                label.setWrapped(true);
            }
            label.layout();
        }
    }

    private void updateButtonFont(Label label, boolean enabled, boolean focused) {
        updateButtonFont(label, enabled, focused, false);
    }

    /**
     * Null while the result panel shows.
     */
    private GameScene getGamePanel() {
        if (resultPanel.visible) {
            return null;
        }
        return gamePanel;
    }

    /**
     * Freezes the previous meter and starts the next. Forward into a mode other than 2 fades in
     * (fades out for mode 6), then attaches its start track, starts its flow or resumes. Mode 2,
     * or any non-forward switch, goes through reloadFade or stopForward.
     */
    private void switchControl(Animation previous, Animation next, byte hint, boolean forward, boolean loop) {
        animator.showHint(hint, -1);
        if (previous != null) {
            previous.freeze();
        }
        if (forward) {
            if (next.mode != 2) {
                if (next.mode != 6) {
                    next.computeFadeIn(loop);
                } else {
                    next.computeFadeOut(loop);
                }
                if (next.startTrack != null) {
                    next.attachTrack(next.startTrack);
                    next.phase = 1;
                    return;
                }
                if (next.flow != null) {
                    next.startFlow();
                    return;
                }
                next.resumeFlow();
                return;
            }
            if (next.mode != 2) {
                next.stopForward(loop);
                return;
            }
            next.reloadFade(loop);
            return;
        }
        if (next.mode != 2) {
            next.stopForward(loop);
            return;
        }
        next.reloadFade(loop);
    }

    /**
     * Meter for the match phase; power outside phases 1 to 4.
     */
    private Animation activeControl() {
        switch (GameObject.instance.engine.match.phase) {
            case 1:
                return powerAnimation;
            case 2:
                return statusAnimation;
            case 3:
                return ballAnimation;
            case 4:
                return sideAnimation;
            default:
                return powerAnimation;
        }
    }

    /**
     * Takes the stage id as given. Mode 13 builds the four meters (modes 2, 10, 6, 5) and three
     * panels, with the result panel hidden; the animator gets mode 1 for a finished battle and 3
     * for practice. Mode 18 uses stage 39 and keeps the argument as its page.
     */
    public BowlingScreen(int stageId, int mode) {
        this.mode = (byte) mode;
        switch (mode) {
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 10:
            case 15:
            case 21:
                init(stageId);
                return;
            case 3:
            case 4:
            case 11:
            case 16:
            case 17:
            case 20:
                initWithStates(stageId);
                return;
            case 5:
            case 22:
                init(stageId);
                return;
            case 12:
                initWithStates(stageId);
                return;
            case 13:
                {
                    init(stageId);
                    lastKey = 0;
                    maxLevel = 128;
                    powerAnimation = new Animation(2);
                    statusAnimation = new Animation(10);
                    ballAnimation = new Animation(6);
                    sideAnimation = new Animation(5);
                    optionsPanel = new GameScene(6);
                    resultPanel = new GameScene(5);
                    resultPanel.setVisible(false);     // shown by show() when a throw ends (code-made widgets start visible)
                    infoPanel = new GameScene(1);
                    panelHeight = 0;
                    panelWidth = 0;
                    panelY = 0;
                    panelX = 0;
                    Match battle = GameObject.instance.engine.match.battle;
                    if (battle.isFinished()) {
                        animator = new Animation(1);
                        return;
                    }
                    if (battle.isPractice()) {
                        animator = new Animation(3);
                    }
                    return;
                }
            case 18:
                init(39);
                this.selectedIndex = stageId;
                return;
            default:
                init(stageId);
                return;
        }
    }

    private void switchControl(Animation previous, Animation next, byte hint, boolean forward) {
        switchControl(previous, next, hint, forward, false);
    }

    /**
     * Kinds 1 and 7 restyle the first label. Kind 12 counts as focused only when its container
     * three levels up holds the input target. A focused kind 1 moves the highlight.
     */
    private void updateItem(WidgetGroup item, boolean enabled, boolean focused, int kind) {
        if (kind == 1 || kind == 7) {
            updateButtonFont((Label) item.child(0), enabled, focused);
        }
        if (kind == 12) {
            BaseWidget container = item.parent.parent.parent;
            Label label = (Label) item.child(0);
            updateButtonFont(label, enabled, focused && container.contains(GameObject.instance.engine.inputTarget));
        }
        if (focused && kind == 1) {
            moveHighlight(item);
        }
    }

    /**
     * Restyles the first label and moves the highlight to the item.
     */
    private void updateItem(WidgetGroup item, boolean enabled, boolean focused) {
        updateButtonFont((Label) item.child(0), enabled, focused);
        moveHighlight(item);
    }

    /**
     * Asks updateHighlight for the bar through hasListNode. Once the bar exists it moves to the
     * item's y and shows only when the item's vertical flag is set.
     */
    private void moveHighlight(WidgetGroup item) {
        hasListNode = true;
        if (listNode != null) {
            short y = (short) (GameObject.point(item.absoluteX(), item.absoluteY())[1] - 0);
            listNode.setPosition(listNode.getPosition()[0], y);
            listNode.setVisible(item.vertical);
        }
    }

    // detaches every child of the screen (the root it shows, panels, highlight bars)
    public final void clearChildren() {
        while (firstChild != null) {
            BaseWidget child = firstChild;
            // setParent keeps parent and list in step; a child whose parent field points elsewhere
            // is only unlinked.
            if (child.parent == this) {
                child.setParent((WidgetGroup) null);
            } else {
                removeChild(child);
            }
        }
    }
}
