/*
 * Runs several distinct screens of a bowling game from one widget class, and each method's
 * behaviour depends on the screenId fixed in the constructor. Screen 2 is the engine that
 * GameObject.instance.engine points to: it owns the clocks, asset bundle, save records, key focus
 * and audio, steps a start-up sequence through waitTimer, and turns navigate ids into
 * BowlingScreen menus. Screen 3 is the lane view; it copies widget geometry from asset bundle 40,
 * maps 16.16 world positions to slanted screen coordinates and redraws pins from recorded tracks.
 * Screen 9 is a multi-tap text field fed by the engine's onKey, and screens 5 and 11 pick a result
 * phase from the match and play its animations. Other screens reach shared state through the
 * engine, and the node fields that attachNodes, paint and dispose use are filled in by prepare.
 */
import com.cyreria.GameMIDlet;

import javax.microedition.rms.RecordStore;

/**
 * 模态机
 */
public final class GameScene extends WidgetGroup {
    /**
     * Only the lane view (screen 3) draws its own layers first; paintLayers calls super.paint
     * itself at the end, so children are still drawn exactly once.
     */
    public final void paint(Surface m) {
        switch(screenId) {
        default:
            super.paint(m);
            break;

        case 3: // '\003'

            paintLayers(m);
            break;
        }
    }

    /**
     * Refreshes the second surface and calls its paintAt with the first, at x moved by
     * columnOffset of x0. The callers pass the rectangle's bottom edge as x0, so each overlay
     * follows the lane slant at its lower edge.
     */
    private void drawPart(Surface gImg, Surface tImg, int x0, int x, int y)
    {
        tImg.update();
        tImg.paintAt(gImg, (short) (columnOffset(x0) + x), y + 0);
    }

    /**
     * In phase 9 none of the custom layers is drawn. Otherwise the single bar is drawn as 150
     * one-pixel rows, each moved sideways by columnOffset of its own y so the bar bends with the
     * perspective. Then the visible control overlay and the ten item overlays are drawn through
     * drawPart.
     */
    private void paintLayers(Surface m) {
        if(9 != currentPhase()) {
            for(int t = 0; t < 1; t++) {
                for(int x = 0; x < 150; x++) {
                    // The loop index x is both the row offset below the bar's top and the frame
                    // row handed to blit.
                    int yi = itemRects[t][1] + x * 1;
                    short top = barAreas[t].y;
                    // Rows outside the bar area's vertical span, both ends included, are skipped;
                    // with top 100 and height 20, only yi 100 to 120 are drawn.
                    if(top <= yi && yi <= top + barAreas[t].height)
                        barLabels[t].frames.blit(x, m, (short) (itemRects[t][0] + columnOffset(yi)), (short) yi);
                }

            }

            for(int t = 0; t < 1; t++) {
                Label ch = ctrlLabels[t];
                if(ch.visible) {
                    Surface overlay = ch.overlay;
                    short dY = ctrlRects[t][1];
                    // The bottom edge (y + height) picks the horizontal shift, and the left edge
                    // ctrlRects[t][0] is the base x.
                    drawPart(overlay, m, dY + ctrlRects[t][3], ctrlRects[t][0], dY);
                }
            }

            for(int t = 0; t < 10; t++) {
                Label ch = itemLabels[t];
                if(ch.visible) {
                    Surface overlay = ch.overlay;
                    short dY = slotRects[t][1];
                    drawPart(overlay, m, dY + slotRects[t][3], slotRects[t][0], dY);
                }
            }
        }
        // Called last so child widgets are drawn over the lane layers.
        super.paint(m);
    }

    /**
     * Only the engine (screen 2) saves. liveMode is off while storing, so sendToFocus drops events
     * in that window; afterwards it is always set true, not restored to its earlier value.
     */
    public final void saveIfPending() {
        if (screenId != 2) {
            return;
        }
        liveMode = false;
        stateStore.store(true);
        // saveGame and the second store call run only when the store reports a pending event;
        // store(false) follows saveGame.
        if (stateStore.hasPendingEvent) {
            stateStore.saveGame();
            stateStore.store(false);
        }
        liveMode = true;
    }

    /**
     * Per-tick update; j is the elapsed time, subtracted from the text-field timers and added to
     * the lane replay cursor. On the engine, waitTimer works as a start-up state: 0 waits for the
     * loading bundle, 1 loads saves and language, 2 wipes saves, 3 runs a deferred exitGame, and 4
     * is a resting state in which nothing happens.
     */
    public final void advance(int i, int j) {
        switch(screenId) {
        case 2: // '\002'
            switch (waitTimer) {
            case 0:
                // setActive shows the loading indicator and returns true only once bundle 0 is
                // loaded, so state 0 repeats each tick until then.
                if (setActive(true, true)) {
                    // pendingFlag is set by the navigate cases that set entryCount and waitTimer
                    // 0, so their next ticks end in state 3 and exitGame navigates to the stored
                    // entryCount.
                    if (pendingFlag) {
                        pendingFlag = false;
                        waitTimer = 3;
                        return;
                    }
                    // menuInit starts true in the constructor and is cleared by navigate(47).
                    if (menuInit) {
                        waitTimer = 1;
                        return;
                    }
                    waitTimer = 2;
                    return;
                }
                break;

            case 1:
                {
                    // Loads the asset groups and creates match, save, extra state and audio before
                    // any record is read into them.
                    if (screenId != 9) {
                        initPrimary();
                    } else {
                        loadDefaults();
                    }
                    // check that every save slot exists and carries the expected header
                    GameObject state = this.stateStore;
                    boolean allPresent = true;
                    // The rewrite flags are cleared first so only stores that fail the probe below
                    // are marked.
                    for (int r = 0; r < state.needsRewrite.length; r++) {
                        for (int c = 0; c < state.needsRewrite[r].length; c++) {
                            state.needsRewrite[r][c] = false;
                        }
                    }
                    // One row of two stores is probed; column 0 holds the header and team data and
                    // column 1 the settings, as read further down.
                    for (int r = 0; r < 1; r++) {
                        for (int c = 0; c < 2; c++) {
                            Text name = state.storeNameFor(c, (byte) r);
                            RecordStore store = null;
                            boolean opened = true;
                            try {
                                // Opening with createIfNecessary false throws when the store does
                                // not exist, which counts as a missing store.
                                store = RecordStore.openRecordStore(GameObject.toJavaString(name), false);
                            } catch (Throwable e) {
                                opened = false;
                            }
                            // The store is closed straight away; a failure to close also marks it
                            // missing.
                            try {
                                if (store != null) {
                                    store.closeRecordStore();
                                }
                            } catch (Throwable e) {
                                opened = false;
                            }
                            if (!opened) {
                                allPresent = false;
                                state.needsRewrite[r][c] = true;
                            }
                        }
                    }
                    if (allPresent) {
                        GameObject slots = this.stateStore;
                        boolean valid = true;
                        for (int r = 0; r < 1; r++) {
                            for (int c = 0; c < 2; c++) {
                                if (!slots.needsRewrite[r][c]) {
                                    // Each present store is opened as a record reader. Only column
                                    // 0 carries the header, which must be the short 79 followed by
                                    // the int 982357; a store that does not open becomes marked
                                    // for rewrite.
                                    GameObject record = new GameObject(slots.storeNameFor(c, (byte) r), (byte) 0, 6);
                                    if (record.ready) {
                                        if (c == 0) {
                                            short version = record.readShort();
                                            int magic = record.readInt();
                                            if (79 != version || 982357 != magic) {
                                                valid = false;
                                            }
                                        }
                                    } else {
                                        slots.needsRewrite[r][c] = true;
                                    }
                                    // Every reader opened here is cleared whether or not its check
                                    // passed.
                                    record.clearStore();
                                }
                            }
                        }
                        boolean anyMissing = false;
                        for (int r = 0; r < 1; r++) {
                            for (int c = 0; c < 2; c++) {
                                if (slots.needsRewrite[r][c]) {
                                    anyMissing = true;
                                }
                            }
                        }
                        // A bad header wipes every store; otherwise only marked stores are rebuilt
                        // through processSaves. When any store was missing, processSaves runs
                        // without checking headers.
                        if (!valid) {
                            slots.wipe();
                        } else if (anyMissing) {
                            slots.processSaves();
                        }
                    } else {
                        this.stateStore.processSaves();
                    }
                    GameObject slots = this.stateStore;
                    GameScene scene = GameObject.instance.engine;
                    // Reads the settings store (column 1) whose slot byte is byteBuf[1]. The
                    // fields must be read in exactly the order they were written, or every later
                    // value shifts.
                    GameObject record = new GameObject(slots.storeNameFor(1, slots.byteBuf[1]), (byte) 0, 6);
                    record.seek(record.tell() + 0);
                    GameObject settings = scene.profile;
                    GameObject game = GameObject.instance.engine.match;
                    settings.pinMask = record.readShort();
                    settings.replayMark = record.readByte() == 1;
                    settings.active = record.readByte() == 1;
                    settings.capacity = record.readByte();
                    settings.position = record.readByte();
                    for (int k = 0; k < 2; k++) {
                        settings.values[k] = record.readByte();
                        settings.tallies[k] = record.readByte();
                    }
                    // nextState is not stored; it is reset to 0 and then copied into the match's
                    // unit count.
                    settings.nextState = 0;
                    settings.unitCount = record.readByte();
                    for (int k = 0; k < 2; k++) {
                        settings.scores[k] = record.readByte();
                        settings.counts[k] = record.readByte();
                    }
                    settings.round = (short) record.readByte();
                    // The match is seeded from the profile: unit count 0, round from the saved
                    // unit count, values and counts from the saved scores and counts, and frame
                    // count from the saved round.
                    game.unitCount = settings.nextState;
                    game.round = settings.unitCount;
                    for (int k = 0; k < 2; k++) {
                        game.values[k] = settings.scores[k];
                        game.counts[k] = settings.counts[k];
                    }
                    game.frameCount = settings.round;
                    settings.bytesRead = record.readByte();
                    settings.selection.load(record);
                    settings.ready = record.readByte() == 1;
                    // With a saved unit count of 0, the match's first value becomes bytesRead and
                    // its first count is 0 when ready is set, else 1.
                    if (settings.unitCount == 0) {
                        game.values[0] = settings.bytesRead;
                        int toggle;
                        if (settings.ready) {
                            toggle = 0;
                        } else {
                            toggle = 1;
                        }
                        game.counts[0] = toggle;
                    }
                    Text storeName = settings.storeName;
                    // The name is saved as an int length followed by a string, and the substring
                    // keeps only that many characters.
                    int nameLength = record.readInt();
                    storeName.set(new Text(record.readString()).substring(0, nameLength));
                    subScreen = record.readByte();      // the saved language (0: none yet), used below instead of the locale
                    record.clearStore();
                    GameObject teamSlots = this.stateStore;
                    // The team store (column 0) is read after its 6 header bytes, the 2-byte short
                    // plus the 4-byte int checked above. match must load before save because both
                    // read one stream in turn.
                    GameObject teamRecord = new GameObject(teamSlots.storeNameFor(0, teamSlots.byteBuf[0]), (byte) 0, 6);
                    teamRecord.seek(teamRecord.tell() + 6);
                    GameScene engine = GameObject.instance.engine;
                    engine.match.load(teamRecord);
                    engine.save.load(teamRecord);
                    teamRecord.clearStore();
                    // A fixed five-byte key and its length go to the host's locale lookup.
                    byte[] key = new byte[5];
                    key[0] = 7;
                    key[1] = 3;
                    key[2] = 4;
                    key[3] = 5;
                    key[4] = 8;
                    if (subScreen == 0) {
                        String lang = new String(GameObject.host.resolveLocale(key, 5));
                        byte b;
                        // The locale decides the language: "menu" gives 2, an unknown code gives
                        // 1, and a listed code gives 3 plus its position in the list.
                        if (lang.equals("menu")) {
                            b = 2;
                        } else {
                            String lower = lang.toLowerCase();
                            // Each entry takes three characters, two letters and a hyphen, so
                            // indexOf / 3 is the entry's position; "de" is found at 12 and gives 3
                            // + 4 = 7, while "en-us" is not found and gives 1.
                            int indexOf = new String("en-es-fr-da-de-it-pt-nl-zh-ja-no-sv-fi-sc-tc").indexOf(lower);
                            if (indexOf == -1) {
                                b = 1;
                            } else {
                                b = (byte) (3 + indexOf / 3);
                            }
                        }
                        subScreen = b;
                    }
                    // setLanguage accepts only 3, 4, 5, 7 and 8; with any of them the flow goes to
                    // screen 71, and otherwise to screen 40.
                    if (setLanguage(subScreen)) {
                        navigate(71);
                    } else {
                        navigate(40);
                    }
                    // Ticks stop and waitTimer rests at 4, where advance does nothing more.
                    unregisterSelf();
                    waitTimer = 4;
                    return;
                }

            // Clears all save data, flushes the audio and goes to screen 71.
            case 2:
                this.stateStore.wipe();
                audio.flush();
                unregisterSelf();
                waitTimer = 4;
                navigate(71);
                return;

            case 3:
                exitGame();
                unregisterSelf();
                waitTimer = 4;
                break;

            default:
                break;
            }
            return;

        // While editing in phase 4, physics steps each tick; as long as the body moves, cursor
        // accumulates elapsed time and the lane view redraws the world state at that scaled time.
        case 5:
            if(4 == phaseCode && editing) {
                GameScene scene = GameObject.instance.engine;
                GameObject streamState = scene.match;
                streamState.stepPhysics();
                if(streamState.motionState.moving) {
                    cursor += j;
                    scene.getLaneView().updateLayers(streamState.motionState.world.scaledValue(cursor));
                }
            }
            return;

        case 3: // '\003'
            checkTransition();
            return;

        // Text field: timeout counts down so the caret's visibility flips every 800 units of time,
        // and waitTimer is the multi-tap commit countdown.
        case 9: // '\t'
            if(editing) {
                timeout -= j;
                if(inputTarget != null && timeout <= 0) {
                    boolean vis = !inputTarget.visible;
                    if(inputTarget != null) {
                        timeout = 800;
                        inputTarget.setVisible(vis);
                    }
                }
                // When the countdown runs out, the caret moves past the character that was being
                // cycled, which fixes it.
                if(waitTimer > 0) {
                    waitTimer -= j;
                    if(waitTimer <= 0)
                        advanceText(1);
                }
            }
            return;

        case 10: // '\n'
            checkTransition();
            return;

        case 12: // '\f'
            return;

        default:
            super.advance(i, j);
            return;
        }
    }

    /**
     * Routes widget events by screen; screens 3 and 10 share a handler, as do 1 and 4.
     */
    public final boolean dispatch(BaseWidget sprite, int i, int j) {
        switch(screenId) {
        case 1: // '\001'
        case 4: // '\004'
            return handleDefault(sprite, i, j);

        case 2: // '\002'
            return handleBattleEvent(sprite, i, j);

        case 3: // '\003'
        case 10: // '\n'
            return handleStepEvent(sprite, i, j);

        case 5: // '\005'
            boolean t = false;
            GameScene lane = GameObject.instance.engine.getLaneView();
            // Event 11 turns on editing and shows the lane's panel and is consumed here; event 13
            // with argument 0 turns editing off but still goes on to handleNodeAction.
            if(11 == i) {
                editing = true;
                lane.panelNode.setVisible(true);
                t = true;
            } else
            if(13 == i && j == 0) {
                editing = false;
                lane.panelNode.setVisible(false);
            }
            if(t || handleNodeAction(sprite, i, j))
                return true;
            return false;

        case 6: // '\006'
            switch(i) {
            default:
                break;

            // -121 is the key-press event from onKey; key 5 sends event 22 with the cursor value
            // to the focused widget.
            case -121:
                if(j == 5) {
                    GameObject.instance.engine.sendToFocus(22, cursor);
                    return true;
                }
                break;
            }
            return false;

        case 11: // '\013'
            return handleNodeAction(sprite, i, j);

        default:
            return super.dispatch(sprite, i, j);
        }
    }

    /**
     * Only the text field (screen 9) has its own handler; every other screen uses the base
     * handling.
     */
    public final boolean handleEvent(BaseWidget sprite, int i, int j) {
        switch(screenId) {
        default:
            return super.handleEvent(sprite, i, j);

        case 9: // '\t'
            return handleMenuEvent(sprite, i, j);
        }
    }

    /**
     * Releases what prepare and enterPhase created, by screen.
     */
    public final void dispose() {
        switch(screenId) {
        default:
            clearNodes();
            break;

        case 3: // '\003'
            // gridNode is null when prepare never ran for the lane view, so the node cleanup is
            // skipped then.
            if (gridNode != null) {
                for (int i = 0; i < 2; i++) {
                    laneAnims[i].release();
                    laneAnims[i] = null;
                }
                panelNode.setParent(null);
                panelNode = null;
                listNode = null;
                BaseWidget node = mainNode;
                short[] pt = pointBuf;
                // Puts mainNode back at the origin saved in pointBuf by prepare, undoing the slant
                // shifts from setCursor.
                node.setPosition(pt[0], pt[1]);
                mainNode = null;
                for (int i = 0; i < barLabels.length; i++) {
                    barLabels[i] = null;
                }
                for (int i = 0; i < barAreas.length; i++) {
                    barAreas[i] = null;
                }
                for (int i = 0; i < ctrlLabels.length; i++) {
                    ctrlLabels[i] = null;
                }
                for (int i = 0; i < itemLabels.length; i++) {
                    itemLabels[i] = null;
                }
                for (int i = 0; i < rowLabels.length; i++) {
                    rowLabels[i] = null;
                }
                for (int i = 0; i < cellLabels.length; i++) {
                    cellLabels[i] = null;
                }
                for (int i = 0; i < ranges.length; i++) {
                    ranges[i] = 0;
                }
                gridNode.setParent(null);
                gridNode = null;
            }
            // Tiles and blockBuf are created in the constructor, so they are released even when
            // the node block above was skipped.
            for (int i = 0; i < 10; i++) {
                tiles[i].release();
                tiles[i] = null;
            }
            blockBuf.release();
            blockBuf = null;
            break;

        case 6: // '\006'
            labelA = null;
            labelB = null;
            textLabel = null;
            listNode = null;
            // cursor goes back to 2, the value the constructor gives screen 6.
            cursor = 2;
            mainNode.setParent(null);
            mainNode = null;
            return;

        case 11: // '\013'
        case 5: // '\005'
            // Each result animation is released only if it still exists, since handleNodeAction
            // may already have released it.
            if(panelAnim != null) {
                panelAnim.release();
                panelAnim = null;
            }
            if(specialAnim != null) {
                specialAnim.release();
                specialAnim = null;
            }
            if(startAnim != null) {
                startAnim.release();
                startAnim = null;
            }
            if(phaseTimer != null) {
                phaseTimer.release();
                phaseTimer = null;
            }
            // Removing this from every engine clock stops further ticks once its nodes are gone.
            GameObject.instance.engine.removeFromClocks(this);
            clearNodes();
            break;
        }
    }

    /**
     * Screen 5 also sends the lane view to stage 8, and screen 6 resets cursor to 2; every screen
     * but 6 clears the inner panel's editing flag.
     */
    public final void hide() {
        switch(screenId) {
        default:
            innerPanel.editing = false;
            setVisible(false);
            break;

        case 6: // '\006'
            setVisible(false);
            cursor = 2;
            break;

        case 5: // '\005'
            GameObject.instance.engine.getLaneView().setStage((byte)8);
            innerPanel.editing = false;
            setVisible(false);
            break;
        }
    }

    /**
     * Default screens attach the lane view through detachNode, then flushText turns editing on in
     * the inner panel and updates the pin mask there.
     */
    public final void show() {
        switch(screenId){
        default:
            detachNode();
            innerPanel.flushText();
            break;

        case 7: // '\007'
            detachNode();
            break;

        case 11: // '\013'
            enterPhase();
            break;

        case 5: // '\005'
            enterPhase();
            // For phases outside this list the lane switches to phase 9 with liveMode off and
            // redraws at a fixed scaled replay time.
            if(4 != phaseCode && 10 != phaseCode && 11 != phaseCode && 9 != phaseCode && 12 != phaseCode && 13 != phaseCode && 14 != phaseCode && 15 != phaseCode && 16 != phaseCode && 5 != phaseCode) {
                GameScene lane = GameObject.instance.engine.getLaneView();
                lane.setPhase((byte)9, true);
                lane.liveMode = false;
                lane.updateLayers(GameObject.instance.engine.match.motionState.world.scaledValue(9383));
            }
            break;
        }
    }

    /**
     * Screen 5 treats only phases 4 and 5 as special; other screens treat phases 0 to 4.
     */
    private boolean isSpecialPhase()
    {
        if (screenId != 5) {
            return phaseCode >= 0 && phaseCode <= 4;
        }

        return 4 == phaseCode || 5 == phaseCode;
    }

    /**
     * Default screens become the parent of listNode and take its size, and the inner panel fills
     * mainNode. The lane view (3) and screen 10 join engine clock 2 so they receive ticks.
     */
    public final void attachNodes() {
        switch(screenId) {
        default:
            listNode.setParent(this);
            setBounds((short)0, (short)0, listNode.width, listNode.height);
            innerPanel.setParent(mainNode);
            innerPanel.needsLayout = true;
            innerPanel.setBounds((short)0, (short)0, mainNode.width, mainNode.height);
            break;

        case 3: // '\003'
            GameObject.instance.engine.clocks[2].addChild(this);
            panelNode.setParent(this);
            break;

        case 10: // '\n'
            GameObject.instance.engine.clocks[2].addChild(this);
            break;
        }
    }

    /**
     * All nodes come from asset bundle 40, loaded on demand; the entry numbers must match that
     * bundle's layout.
     */
    public final void prepare() {
        switch(screenId) {
        default:
            Bundle gameBundle = GameObject.instance.engine.assets.getChild(40, true);
            listNode = (WidgetGroup)gameBundle.getEntry(4);
            mainNode = (WidgetGroup)gameBundle.getEntry(14);
            panelNode = (WidgetGroup)gameBundle.getEntry(15);
            break;

        case 3: // '\003'
            gameBundle = GameObject.instance.engine.assets.getChild(40, true);
            gridNode = (WidgetGroup)gameBundle.getEntry(58);
            gridNode.setParent(this);
            panelNode = (WidgetGroup)gameBundle.getEntry(60);
            panelNode.setVisible(false);
            mainNode = (WidgetGroup)gameBundle.getEntry(57);
            // The original position of mainNode is saved so setCursor can move it relative to this
            // point and dispose can put it back.
            short pt[] = pointBuf;
            GameObject.copyInto(mainNode.getPosition(), pt);
            for(int y = 0; y < 1; y++) {
                barLabels[y] = (Label)gameBundle.getEntry(63 + y);
                barAreas[y] = (BaseWidget)gameBundle.getEntry(98 + y);
                // Each label's x, y, width and height are copied into its rect row, and
                // paintLayers and drawPart then use these saved values.
                short as4[] = itemRects[y];
                BaseWidget rect = barLabels[y];
                GameObject.copy4(GameObject.makeRect(rect.x, rect.y, rect.width, rect.height), as4);
            }

            for(int y = 0; y < 1; y++) {
                ctrlLabels[y] = (Label)gameBundle.getEntry(74 + y);
                short as5[] = ctrlRects[y];
                BaseWidget rect = ctrlLabels[y];
                GameObject.copy4(GameObject.makeRect(rect.x, rect.y, rect.width, rect.height), as5);
            }

            for(int y = 0; y < 10; y++) {
                itemLabels[y] = (Label)gameBundle.getEntry(75 + y);
                short as6[] = slotRects[y];
                BaseWidget rect = itemLabels[y];
                GameObject.copy4(GameObject.makeRect(rect.x, rect.y, rect.width, rect.height), as6);
            }

            for(int y = 0; y < 10; y++) {
                // rowLabels gets the same entries as itemLabels in reverse order, so rowLabels[i]
                // is itemLabels[9 - i].
                rowLabels[9 - y] = (Label)gameBundle.getEntry(75 + y);
                cellLabels[y] = (Label)gameBundle.getEntry(85 + y);
            }

            listNode = (WidgetGroup)gameBundle.getEntry(62);
            AnimNode fm = (AnimNode)gameBundle.getEntry(95);
            laneAnims[0] = new Animation(fm, 1000, 0);
            fm = (AnimNode)gameBundle.getEntry(96);
            laneAnims[1] = new Animation(fm, 0, 0);
            GameObject map = (GameObject)gameBundle.getEntry(97);
            // The 55 values are the lane geometry used by readPosition: rows of five, a y followed
            // by four x columns.
            for(int y = 0; y < 55; y++)
                ranges[y] = map.values[y];

            // Pin markers also run in reverse: tile 0 gets entry 73 and tile 9 gets entry 64.
            for(int y = 0; y < 10; y++)
                tiles[y].marker = (Label)GameObject.instance.engine.assets.getChild(40, true).getEntry(73 - y);

            blockBuf.loadAssets();
            break;

        case 6: // '\006'
            gameBundle = GameObject.instance.engine.assets.getChild(40, true);
            mainNode = (WidgetGroup)gameBundle.getEntry(117);
            labelA = (Label)gameBundle.getEntry(118);
            labelB = (Label)gameBundle.getEntry(119);
            WidgetGroup col = (WidgetGroup)gameBundle.getEntry(120);
            listNode = (WidgetGroup)col.child(0);
            textLabel = (Label)listNode.child(0);
            mainNode.setParent(this);
            break;

        case 4: // '\004'
        case 1: // '\001'
            gameBundle = GameObject.instance.engine.assets.getChild(40, true);
            listNode = (WidgetGroup)gameBundle.getEntry(18);
            mainNode = (WidgetGroup)gameBundle.getEntry(19);
            break;
        }
    }

    /**
     * Returns the current player while that player's battle is live, otherwise the other player:
     * index 0 when current is non-zero, else 1.
     */
    public final GameObject selectedPlayer()
    {
        GameObject game = GameObject.instance.engine.match;
        if(game.currentPlayer().battle.isLive) {
            return game.currentPlayer();
        } else {
            Match matchState = game.battle;
            return matchState.players[matchState.current != 0 ? 0 : 1];
        }
    }

    public final void setCursor(int i, boolean flag) {
        switch(screenId){
        default:
            tryAdvance(flag);
            break;

        case 3: // '\003'
            tryAdvance(flag);
            // Scales i from 0..255 to a 16.16 fraction: (i << 32) / (255 << 16) is i * 65536 /
            // 255, so 255 gives 65536 and 128 gives 32896. i << 16 is computed as an int, so this
            // holds only for i below 32768.
            int value = (int) (((long) (i << 16) << 16) / 16711680);
            repaint();
            cursor = value;
            short t1[] = new short[2];
            // mainNode is placed at its saved x plus the slant shift of its bottom edge, so it
            // follows the lane for the new cursor.
            GameObject.copyInto(GameObject.point((short)(pointBuf[0] + columnOffset(pointBuf[1] + mainNode.height)), pointBuf[1]), t1);
            mainNode.setPosition(t1[0], t1[1]);
            break;
        }
    }

    /**
     * The lane view shows phase 8 in place of 12 and then refreshes its sides; other screens store
     * the phase as given.
     */
    public final void setPhase(byte newPhase, boolean flag) {
        switch(screenId) {
        default:
            editing = flag;
            phaseCode = newPhase;
            break;

        case 3: // '\003'
            byte shownPhase = newPhase;
            if(12 == newPhase)
                shownPhase = 8;
            editing = flag;
            phaseCode = shownPhase;
            refreshSides();
            break;
        }
    }

    public final void assignBounds(short boundsX, short boundsY, short boundsW, short boundsH) {
        setBounds(boundsX, boundsY, boundsW, boundsH); attachNodes();
    }

    public final void refreshSides()
    {
        if (screenId != 3) {
            return;
        }

        // Phase 9 shows listNode and hides mainNode, and every other phase does the opposite.
        listNode.setVisible(9 == currentPhase());
        mainNode.setVisible(9 != currentPhase());

        for (int i = 0; i < 10; i++) {
            tiles[i].syncMarker();
        }

        blockBuf.syncMarker();
    }

    public final void setPower(int i) {
        if (screenId != 3) {
            setCursor(i, false);
            return;
        }
        setCursor(i, false);
    }

    public final void setStage(byte newPhase) {
        if (screenId != 3) {
            setPhase(newPhase, false);
            return;
        }
        setPhase(newPhase, false);
    }

    /**
     * The cases build the state each screen type uses; fields that a case leaves alone stay null
     * or zero, and that screen type does not use them.
     */
    public GameScene(int i) {
        super(KIND_GROUP);
        screenId = (byte)i;

        switch(i) {
        case 0: // '\0'
        case 8: // '\b'
        default:
            break;

        case 12: // '\f'
            // initDefaults makes this object the shared engine, so screens 2 and 12 both replace
            // GameObject.instance.engine.
            initDefaults();
            break;

        case 2: // '\002'
            initDefaults();
            clocks = new AnimNode[3];
            waitTimer = 0;
            menuInit = true;
            phaseCode = 0;
            selStart = 0;
            entryCount = 0;
            liveMode = true;
            // Three clocks are created and registered; addToClock uses clock 1, and the lane view
            // and screen 10 join clock 2.
            for(int j = 0; j < 3; j++) {
                clocks[j] = new AnimNode(0);
                clocks[j].registerSelf();
            }

            cheat = new GameObject(36);
            stateStore = new GameObject(33);
            assets = new Bundle(3);
            profile = new GameObject(38);
            // On the engine, cursor holds the host's more-games mode, which navigate(81) tests.
            cursor = GameObject.host.getMoreGamesMode();
            registerSelf();
            break;

        case 10: // '\n'
            initLists();
            break;

        case 4: // '\004'
            innerPanel = new GameScene(8);
            break;

        case 1: // '\001'
            innerPanel = new GameScene(8);
            break;

        case 6: // '\006'
            cursor = 2;
            setVisible(false);
            break;

        case 3: // '\003'
            initLists();
            barLabels = new Label[1];
            itemRects = GameObject.createRects(1);
            barAreas = new BaseWidget[1];
            ctrlLabels = new Label[1];
            ctrlRects = GameObject.createRects(1);
            itemLabels = new Label[10];
            slotRects = GameObject.createRects(10);
            rowLabels = new Label[10];
            cellLabels = new Label[10];
            ranges = new int[55];
            // 32768 is one half in 16.16, the cursor value at which columnOffset returns 0 for
            // every row.
            cursor = 32768;
            // Two shorts hold the saved mainNode origin; on the engine, pointBuf is instead the
            // key remap table.
            pointBuf = new short[2];
            for(int k = 0; k < 10; k++)
                tiles[k] = new GameObject(2);

            blockBuf = new GameObject(8);
            break;

        case 11: // '\013'
            phaseCode = 18;
            innerPanel = new GameScene(0);
            break;

        case 9: // '\t'
            // Twenty group bounds, filled in by loadDefaults, index into nameBuf for multi-tap
            // input.
            ranges = new int[20];
            typed = new Text();
            nameBuf = new Text();
            if(screenId != 9)
                initPrimary();
            else
                loadDefaults();
            break;

        case 5: // '\005'
            phaseCode = 18;
            innerPanel = new GameScene(0);
            break;
        }
    }

    /**
     * Screens 0, 8 and 13 link to the engine's lane view; others forward the call to their inner
     * panel, which must exist.
     */
    public final void linkChild() {
        switch(screenId){
        case 13: // '\r'
        case 0: // '\0'
        case 8: // '\b'
            laneView = GameObject.instance.engine.getLaneView();
            break;

        default:
            innerPanel.linkChild();
            break;
        }
    }

    /**
     * The text field reads extra fields after the base widget data; every other screen reads only
     * the base data.
     */
    public final void read(Bundle reader) {
        switch(screenId) {
        default:
            super.read(reader);
            return;

        case 9: // '\t'
            readState(reader);
            break;
        }
    }

    private void readState(Bundle reader) {
        super.read(reader);

        // Field order in the stream: base widget data, caret widget, text label, maxLength,
        // capsMode, pendingFlag, liveMode. Readers and writers must agree on it.
        inputTarget = (BaseWidget)reader.readObject((byte)-57, true, false);
        textLabel = (Label)reader.readObject((byte)18, true, false);
        typed.set(textLabel.text);
        textLabel.setParent(this);
        maxLength = reader.readShort();
        // In the text field, pendingFlag keeps caps on through the toggle key, and liveMode limits
        // input to digits.
        capsMode = reader.readBoolean();
        pendingFlag = reader.readBoolean();
        liveMode = reader.readBoolean();
        // The caret is detached and then attached to this field, so it ends up a child here and is
        // visible only while editing.
        BaseWidget temp = inputTarget;
        if(inputTarget != null) {
            inputTarget.setParent(null);
            inputTarget = null;
        }
        inputTarget = temp;
        if(inputTarget != null) {
            inputTarget.setParent(this);
            inputTarget.setVisible(editing);
            advanceText(0);
        }
        needsLayout = true;
    }

    /**
     * If startAnim exists it is flushed and reset; otherwise event 18 goes straight to the focused
     * widget.
     */
    public final void advancePage() {
        liveMode = true;
        GameObject.instance.engine.removeFromClocks(this);
        if(startAnim != null) {
            startAnim.flush();
            startAnim.reset();
        } else {
            GameObject.instance.engine.sendToFocus(18, 0);
        }
    }

    private void initLists() {
        laneAnims = new Animation[2];
        tiles = new GameObject[10];
        // phaseCode and subScreen each hold a phase, and currentPhase picks between them by
        // liveMode; they start at 7 and 8.
        phaseCode = 7;
        subScreen = 8;
        tmpStateA = new Bundle(1);
        tmpStateB = new Bundle(1);
    }

    private void initDefaults()
    {
        // On the engine, the 26 shorts are a key remap table indexed by key code, which onKey
        // reads; setIndex fills the non-zero entries.
        pointBuf = new short[26];
        subScreen = 0;
        heldKey = 0;
        autoAdvance = true;
        kind = 0;
        rootClock = new AnimNode(0);
        GameObject.instance.engine = this;
        inputTarget = this;
        short borders[] = GameObject.sharedImage.bounds;
        // The engine takes the bounds of the shared image.
        setBounds(borders[0], borders[1], borders[2], borders[3]);
        // Keys 22, 23 and 25 become 6 and keys 20 and 24 become 5, the codes that handleMenuEvent
        // and screen 6 test.
        setIndex(22, 6);
        setIndex(23, 6);
        setIndex(20, 5);
        setIndex(24, 5);
        setIndex(25, 6);
    }

    /**
     * Starts a new multi-tap character for key i: the group runs from ranges[i] up to but not
     * including ranges[i + 1] in nameBuf. i must be at most 18 so ranges[i + 1] is in bounds.
     */
    private void moveSelection(int i)
    {
        // Input stops once the typed text reaches maxLength.
        if (GameObject.strlen(typed.bytes) >= maxLength) {
            return;
        }

        cancelTimer();
        selStart = i;
        cursor = ranges[selStart];

        // An empty group (start equal to end, as for key 17) inserts nothing.
        if (cursor == ranges[selStart + 1]) {
            return;
        }

        byte currentChar = currentChar();
        typed.insertByte(entryCount, currentChar);
        updateTextPosition();
        // In letter mode a group of more than one character starts the 800 commit countdown and
        // leaves the caret on the character so later presses can cycle it; a single character, or
        // digit mode, moves the caret past it at once.
        boolean hasNext = !liveMode && ranges[selStart] != (ranges[selStart + 1] - 1);

        if (hasNext) {
            waitTimer = 800;
            advanceText(0);
        } else {
            advanceText(1);
        }

        // Event -111 reports the edit: 1 here for an insert, 0 for a delete and 2 for a cycled
        // character in handleMenuEvent.
        sendEvent(this, -111, 1);
    }

    /**
     * Detaches listNode and the inner panel and drops the node references; editing in the inner
     * panel is switched off first.
     */
    private void clearNodes() {
        listNode.setParent(null);
        listNode = null;
        mainNode = null;
        if(innerPanel.editing)
            innerPanel.editing = false;
        innerPanel.setParent(null);
    }

    /**
     * Closes screens until none is current, then goes to the stored entryCount target and resets
     * it to 0.
     */
    private void exitGame() {
        assets.z = -1;
        while(currentScreen != null)
            GameObject.closeScreen(8);
        navigate(entryCount);
        entryCount = 0;
        System.gc();
    }

    /**
     * Plays the phase's end sound, then prepares a phase timer: entry 16 lasting 2000 for phase 5,
     * entry 17 lasting 4250 for phase 4, and entry 16 lasting 4250 for the other listed phases.
     */
    private void beginPhaseAnim() {
        endPhase();
        GameScene scene = GameObject.instance.engine;
        Bundle gameBundle = scene.assets.getChild(40, true);
        int t = -1;
        int k = 0;
        switch(phaseCode){
        default:
            break;

        case 5: // '\005'
            t = 16;
            k = 2000;
            break;

        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
            t = 16;
            k = 4250;
            break;

        case 4: // '\004'
            GameScene lane = scene.getLaneView();
            // 1023 has all ten low bits set, so applyMask hides every pin's cell, row and marker
            // before the lane switches to phase 9.
            lane.applyMask((short)1023);
            lane.setPhase((byte)9, true);
            lane.liveMode = false;
            t = 17;
            k = 4250;
            break;

        case 2: // '\002'
        case 3: // '\003'
        case 0: // '\0'
        case 1: // '\001'
            t = 16;
            k = 4250;
            break;
        }
        phaseTimer = new Animation((AnimNode)gameBundle.getEntry(t), k, 0);
        // Listener id 1 is used here and id 0 in enterPhase; handleNodeAction acts differently on
        // event 13 with argument 0 and 1.
        phaseTimer.setListener(this, 1);
        phaseTimer.pause();
    }

    private void endPhase()
    {
        // The sound plays only outside practice. Phases not listed keep sound 16; the others map
        // to 6, 7, 8 or 9, so phase 3 plays 9.
        if (!GameObject.instance.engine.match.battle.isPractice()) {
            int j = 16;

            switch (phaseCode) {
            default:
                break;

            case 13: // '\r'
            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 11: // '\013'
                j = 6;
                break;

            case 15: // '\017'
            case 0: // '\0'
            case 5: // '\005'
            case 9: // '\t'
            case 10: // '\n'
            case 12: // '\f'
            case 14: // '\016'
                j = 7;
                break;

            case 1: // '\001'
            case 16: // '\020'
                j = 8;
                break;

            case 2: // '\002'
                j = 8;
                break;

            case 3: // '\003'
                j = 9;
                break;
            }

            GameObject.instance.engine.audio.playSound((byte)j);
        }

        // Leaving the clocks stops ticks for this screen, and flushText re-enables the inner panel
        // and refreshes the lane's pin mask.
        GameObject.instance.engine.removeFromClocks(this);
        innerPanel.flushText();
    }

    /**
     * Attaches this screen's nodes, moves the lane view into the inner panel, sizes both to
     * mainNode, then resets and shows this widget.
     */
    private void detachNode() {
        GameScene lane = GameObject.instance.engine.getLaneView();
        attachNodes(); lane.setParent(innerPanel);
        short w = mainNode.width;
        short h = mainNode.height;
        innerPanel.setBounds((short)0, (short)0, w, h);
        lane.assignBounds((short)0, (short)0, w, h);
        reset();
        setVisible(true);
    }

    private void enterPhase()
    {
        detachNode();
        GameScene activeBtn = GameObject.instance.engine;
        GameObject map = activeBtn.match;
        // Match phase 11 gives result phase 5; match phase 14 compares the two players' totals;
        // any other phase maps the current match result to a phase and a sprite choice in
        // selStart.
        if (11 == map.phase) {
            selStart = 0;
            phaseCode = 5;
        } else if (14 == map.phase) {
            selStart = 0;
            Match tempBattle = map.battle;
            int p1 = tempBattle.players[0].battle.total;
            int p2 = tempBattle.players[1].battle.total;
            // Phase 9 is the fallback, and each check below replaces it only while it is still 9,
            // so the first check that applies wins.
            phaseCode = 9;

            // Result 1 gives 15 when player 0 trails, 16 on a tie and 14 when player 0 leads; for
            // totals 120 and 150 the phase is 15.
            if (tempBattle.result == 1 && 9 == phaseCode) {
                if (p1 < p2) {
                    phaseCode = 15;
                } else if (p1 == p2) {
                    phaseCode = 16;
                } else {
                    phaseCode = 14;
                }
            }

            if (tempBattle.isOver() && 9 == phaseCode)
            {
                if (p1 < p2) {
                    phaseCode = 13;
                    selStart = 1;
                } else if (p1 == p2) {
                    phaseCode = 16;
                } else {
                    phaseCode = 12;
                }
            }

            // The profile flags apply only if neither result check already changed the phase;
            // ready is checked before active.
            if (activeBtn.save.profile.ready && 9 == phaseCode) {
                phaseCode = 10;
            } else if (activeBtn.save.profile.active && 9 == phaseCode) {
                phaseCode = 11;
            }
        } else {
            switch (map.currentMatch().result) {
            default:
                break;

            case 3: // '\003'
                phaseCode = 0;
                selStart = 0;
                break;

            case 11: // '\013'
                phaseCode = 7;
                selStart = 1;
                break;

            case 10: // '\n'
                phaseCode = 8;
                selStart = 1;
                break;

            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 8: // '\b'
            case 9: // '\t'
                phaseCode = 1;
                selStart = 0;
                break;

            case 2: // '\002'
                phaseCode = 6;
                selStart = 1;
                break;

            case 1: // '\001'
                phaseCode = 4;
                selStart = 1;
                break;

            case 4: // '\004'
                phaseCode = 3;
                selStart = 2;
                break;
            }
        }

        Bundle gameBundle = GameObject.instance.engine.assets.getChild(40, true);
        panelAnim = new Animation((AnimNode)gameBundle.getEntry(5), 5000, 0);
        specialAnim = new Animation((AnimNode)gameBundle.getEntry(6), 5000, 0);
        startAnim = new Animation((AnimNode)gameBundle.getEntry(7), 5000, 0);
        Label sprite;
        // selStart 1 shows sprite entry 10 and hides entry 9; any other value shows entry 9 and
        // hides entry 10.
        if(selStart == 1) {
            ((Label)gameBundle.getEntry(9)).setVisible(false);
            sprite = (Label)gameBundle.getEntry(10);
        } else {
            ((Label)gameBundle.getEntry(10)).setVisible(false);
            sprite = (Label)gameBundle.getEntry(9);
        }
        if(5 == phaseCode) {
            AnimNode f = (AnimNode)gameBundle.getEntry(13);
            f.attachTo(sprite, f.phase);
        } else
        if(isSpecialPhase()) {
            AnimNode f = (AnimNode)gameBundle.getEntry(12);
            f.attachTo(sprite, f.phase);
        } else {
            AnimNode f = (AnimNode)gameBundle.getEntry(11);
            f.attachTo(sprite, f.phase);
        }
        // The caption text is bundle entry 121 plus the phase, so phase 5 shows entry 126.
        int pos = 121 + phaseCode;
        ((Label)gameBundle.getEntry(8)).setText((Text)gameBundle.getEntry(pos));
        if(5 == phaseCode)
            startAnim.pause();
        else
        if(isSpecialPhase())
            specialAnim.pause();
        else
            panelAnim.pause();
        // Special phases join engine clock 1. Screen 5 also sets up the launch for phase 4 and a
        // phase timer for phases 4 and 5; non-special phases end at once on other screens and
        // start the end animation on screen 5.
        if(isSpecialPhase()) {
            int timerEntry;
            int timerLength;
            GameObject game;
            PhysicsBody body;
            GameScene scene;
            if(screenId != 5) {
                GameObject.instance.engine.addToClock(this);
                GameObject.instance.engine.getLaneView();
            } else {
                GameObject.instance.engine.addToClock(this);
                GameObject.instance.engine.getLaneView();
                scene = GameObject.instance.engine;
                game = scene.match;
                body = game.motionState;
                gameBundle = scene.assets.getChild(40, true);
                timerEntry = -1;
                timerLength = -1;
                // Phase 4 resets the replay cursor and puts the body at the start position with
                // the standing pins, using the match's power, angle and spin converted by the
                // GameObject helpers, then starts lane animation 0 with a 1938 timer.
                if(4 == phaseCode) {
                    cursor = 0;
                    editing = false;
                    body.reset(game.getStartPosition(), game.getStandingPins());
                    body.setPosition(game.getStartPosition(), GameObject.toUnit(game.getPower()), GameObject.toUnit(game.getAngle()), GameObject.toSigned(game.getSpin()));
                    scene.getLaneView().startLaneAnim((byte)0);
                    timerEntry = 16;
                    timerLength = 1938;
                } else
                if(5 == phaseCode) {
                    timerEntry = 16;
                    timerLength = 3000;
                }
                phaseTimer = new Animation((AnimNode)gameBundle.getEntry(timerEntry), timerLength, 0);
                phaseTimer.setListener(this, 0);
                phaseTimer.pause();
            }
        } else
        if(screenId != 5)
            endPhase();
        else
            beginPhaseAnim();
    }

    /**
     * Switches to stage 7 with liveMode off and then checks the 8/9 transition, unless stage 7 is
     * already set and flag is false.
     */
    private void tryAdvance(boolean flag)
    {
        if (flag || phaseCode != 7) {
            liveMode = false;
            setStage((byte)7);
            checkTransition();
        }
    }

    /**
     * Removes the first occurrence of the byte from nameBuf and moves every group bound after it
     * down by one. Removing '@' at index 1 from the default table turns ranges[9] from 3 to 2,
     * while ranges[8] stays 1, so key 8 keeps only "1".
     */
    public final void removeChar(byte character) {
        int len = GameObject.strlen(nameBuf.bytes);
        int i = 0;
        int idx = -1;

        while (i < len) {
            if (nameBuf.bytes[i] == character) {
                idx = i;
                break;
            }

            i++;
        }

        if (idx >= 0) {
            nameBuf.removeRange(idx, 1);

            for (int c = 0; c < 20; c++) {
                if (ranges[c] > idx) {
                    ranges[c] = ranges[c] - 1;
                }
            }
        }
    }

    public final void setOptionCount(int i, boolean flag) {
        switch(i) {
        default:
            break;

        case 3: // '\003'
        case 4: // '\004'
            // Only options 3 and 4 do anything: listNode is shown when flag is set and the option
            // is 3.
            listNode.setVisible(flag && 3 == i);
            break;
        }
    }

    /**
     * Bit i of the mask hides pin i's cell, row label and marker, and a clear bit shows them. Mask
     * 5 (bits 0 and 2) hides pins 0 and 2. The result is always true.
     */
    public final boolean applyMask(short s) {
        for(int i = 0; i < 10; i++) {
            boolean flag = true;
            if(GameObject.bitOf(s, i))
                flag = false;
            cellLabels[i].setVisible(flag);
            rowLabels[i].setVisible(flag);
            tiles[i].marker.setVisible(flag);
        }
        return true;
    }

    private boolean handleMenuEvent(BaseWidget sprite, int i, int j) {
        switch(i){
        case -122:
        case -121:
        case -120:
            int key;
            // Only keys 6 to 18, 23 and 25 are handled by the field; other keys go to the base
            // handler.
            if (j == 25 || j == 23 || j == 6 || (j >= 6) && (j < 19)) {
                key = 1;
            } else {
                key = 0;
            }
            if(key == 0)
                return super.handleEvent(sprite, i, j);
            // Delete on an empty field only fixes a pending character and returns false, leaving
            // the event unconsumed.
            if ((j == 6 || j == 23) && GameObject.strlen(typed.bytes) == 0) {
                cancelTimer();
                return false;
            }
            // Edits happen on key release (-122); the matching press (-121) and follow-up (-120)
            // events are consumed with no effect.
            if(i == -122) {
                switch(j) {
                case 6: // '\006'
                case 23:
                    cancelTimer();
                    // Delete removes the character before the caret and moves the caret back one;
                    // at position 0 it does nothing.
                    if(entryCount > 0) {
                        typed.removeRange(entryCount - 1, 1);
                        updateTextPosition();
                        advanceText(-1);
                        sendEvent(this, -111, 0);
                    }
                    break;

                case 17:
                    cancelTimer();
                    boolean tmp = !capsMode;
                    // With pendingFlag set, caps stays on whatever the toggle says.
                    capsMode = pendingFlag || tmp;
                    break;

                default:
                    // Digit mode takes only keys 7 to 16, which currentChar maps to '0' to '9'.
                    if(liveMode && (j < 7 || j > 16))
                        return true;
                    if(waitTimer > 0) {
                        // Pressing the same key before the countdown ends cycles the character in
                        // place and wraps back to the group start. With the default table, key 9
                        // goes a, b, c, 2, a.
                        if(j == selStart) {
                            cursor++;
                            waitTimer = 800;
                            if(cursor == ranges[selStart + 1])
                                cursor = ranges[selStart];
                            typed.removeRange(entryCount, 1);
                            typed.insertByte(entryCount, currentChar());
                            updateTextPosition();
                            advanceText(0);
                            sendEvent(this, -111, 2);
                        } else {
                            moveSelection(j);
                        }
                    } else {
                        moveSelection(j);
                    }
                    break;
                }
            }
            return true;

        // Focus change from setScreen: argument 1 means focus gained and 0 focus lost. Gaining
        // focus puts the caret at the end of the text and registers for ticks; losing it
        // unregisters.
        case -128:
            boolean btn = j == 1;
            if(btn != editing) {
                editing = btn;
                waitTimer = 0;
                entryCount = GameObject.strlen(typed.bytes);
                advanceText(0);
                if(inputTarget != null) {
                    timeout = 800;
                    inputTarget.setVisible(btn);
                }
                if(editing) {
                    reset();
                    registerSelf();
                } else {
                    unregisterSelf();
                }
            }
            return true;

        default:
            return super.handleEvent(sprite, i, j);
        }
    }

    /**
     * Switches between phases 8 and 9 when blockBuf's z crosses -1114112 (-17 in 16.16), but only
     * while not editing. It writes subScreen in live mode and phaseCode otherwise, the field
     * currentPhase reads.
     */
    private void checkTransition() {
        byte phase = currentPhase();
        if(8 == phase && !editing &&
          blockBuf.vectorB.z < -1114112)
            if(liveMode) {
                subScreen = 9;
                refreshSides();
            } else {
                phaseCode = 9;
                refreshSides();
            }
        else
        if(9 == phase && !editing &&
           blockBuf.vectorB.z >= -1114112)
            if(liveMode) {
                subScreen = 8;
                refreshSides();
            } else {
                phaseCode = 8;
                refreshSides();
            }
    }

    /**
     * Live mode reads subScreen and otherwise phaseCode; setPhase writes only phaseCode.
     */
    public final byte currentPhase()
    {
        return liveMode ? subScreen : phaseCode;
    }

    // fixed-point horizontal shift of rows below 97 in the slanted phases
    private int columnOffset(int ch)
    {
        // Only phases 2, 7 and 8 are slanted; all others return 0. breakX runs from -95 to 95 and
        // tmp from -20 to 21 as cursor goes from 0 to 1.0.
        if (7 != currentPhase() && 2 != currentPhase() && 8 != currentPhase()) {
            return 0;
        }

        int breakX = ((cursor * 190) >> 16) - 95;
        int tmp = ((cursor * 41) >> 16) - 20;
        int delta = breakX - tmp;

        ch -= 97;

        if (ch < 0) {
            ch = 0;
        }

        // Rows from 97 down are scaled to a 16.16 fraction of 150 rows (0x960000 is 150 << 16), so
        // y 247 gives 1.0.
        int ch0 = (int) (((long) (ch << 16) << 16) / 0x960000);

        // With cursor 65536, delta is 95 - 21 = 74: y 97 gives -21 and y 247 gives -74 - 21 = -95.
        // With cursor 32768, both terms are 0 and every row gets 0.
        return (ch0 * -delta >> 16) - tmp;
    }

    /**
     * Only one key is tracked as held. A press sends -121 and, if focus did not change, -120; a
     * release of the held key sends -122. Keys must be 1 to 25 because they index the 26-entry
     * remap table.
     */
    public final boolean onKey(int key, boolean released) {
        if (key == 0) {
            return false;
        }

        int i = key;

        // A remap entry of 0 leaves the key code unchanged.
        if (pointBuf[key] != 0) {
            i = pointBuf[key];
        }

        int held = heldKey;
        BaseWidget target = inputTarget;

        if (released) {
            if (held == key) {
                heldKey = 0;
                target.sendEvent(target, -122, i);
            } else if (autoAdvance) {
                onKey(held, true);
            }
        } else {
            // A second press first releases the held key; with autoAdvance set (the engine
            // default) the new press is then dropped.
            if (held != 0) {
                onKey(held, true);

                if(!autoAdvance) {
                    onKey(key, false);
                }
            } else {
                heldKey = key;
                // The maximum int keeps the engine's timeout from running out while a key is held.
                timeout = 0x7fffffff;
                target.sendEvent(target, -121, i);

                // -120 is skipped when the -121 handler moved focus elsewhere.
                if (inputTarget == target) {
                    target.sendEvent(target, -120, i);
                }
            }
        }

        return true;
    }

    private boolean handleDefault(BaseWidget sprite, int i, int j)
    {
        if (super.dispatch(sprite, i, j)) {
            return true;
        }

        return false;
    }

    /**
     * Key events are reported as not handled even if the base handler took them. Event 1 applies
     * its argument as a pin mask, and event 13 detaches the finished lane animation and sends 11
     * (animation 0) or 16 (animation 1) to the focus.
     */
    private boolean handleStepEvent(BaseWidget sprite, int i, int j)
    {
        boolean flag = super.dispatch(sprite, i, j);

        switch (i) {
        case -122:
            flag = false;
            break;

        case -121:
            flag = false;
            break;

        case -120:
            flag = false;
            break;

        case 1:
            flag = applyMask((short) j);
            break;

        case 13:
            if (j == 0) {
                Animation temp = laneAnims[j];
                temp.panel = null;
                temp.timer = -1;
                GameObject.instance.engine.sendToFocus(11, 0);
            }

            if (j == 1) {
                Animation temp = laneAnims[j];
                temp.panel = null;
                temp.timer = -1;
                GameObject.instance.engine.sendToFocus(16, 0);
            }

            flag = true;
            break;

        default:
            break;
        }

        return flag;
    }

    /**
     * Event -110 saves, tells the current screen -116 once (closing guards repeats) and then asks
     * the host to close.
     */
    private boolean handleBattleEvent(BaseWidget sprite, int i, int j)
    {
        boolean flag = super.dispatch(sprite, i, j);

        if (i == -110) {
            stateStore.store(true);
            saveIfPending();
            GameScene scene = GameObject.instance.engine;

            if (!scene.closing) {
                BaseWidget cmd = scene.currentScreen;
                if (cmd != null) {
                    cmd.sendEvent(cmd, -116, -1);
                }
                scene.closing = true;
            }

            GameObject.host.close();
        }

        return flag;
    }

    private boolean handleNodeAction(BaseWidget sprite, int i, int j)
    {
        boolean flag = false;

        // Argument 0: the phase timer finished. In live mode this method re-enters dispatch with
        // argument 1 so the full cleanup below runs; otherwise it ends the phase or, on screen 5,
        // starts the end animation and its new timer.
        if (13 == i) {
            if (j == 0) {
                flag = true;
                phaseTimer.panel = null;
                phaseTimer.timer = -1;
                this.phaseTimer.release();
                this.phaseTimer = null;

                if (liveMode) {
                    dispatch(this.phaseTimer, 13, 1);
                    liveMode = false;
                } else if (screenId != 5) {
                    endPhase();
                } else {
                    beginPhaseAnim();
                }
            } else if (1 == j) {
                flag = true;
                liveMode = false;

                if (this.phaseTimer != null) {
                    phaseTimer.panel = null;
                    phaseTimer.timer = -1;
                    this.phaseTimer.release();
                    this.phaseTimer = null;
                }

                if (this.panelAnim != null) {
                    panelAnim.panel = null;
                    panelAnim.timer = -1;
                    this.panelAnim.release();
                    this.panelAnim = null;
                }

                if (this.specialAnim != null) {
                    specialAnim.panel = null;
                    specialAnim.timer = -1;
                    this.specialAnim.release();
                    this.specialAnim = null;
                }

                if (this.startAnim != null) {
                    startAnim.panel = null;
                    startAnim.timer = -1;
                    this.startAnim.release();
                    this.startAnim = null;
                }

                GameObject.instance.engine.sendToFocus(18, 0);
            }
        }

        // Events this method did not take go to the base handler.
        if (!flag) {
            flag = super.dispatch(sprite, i, j);
        }

        return flag;
    }

    public final void resetContent() {
        // laneAnims is null on screens that never ran initLists, and the loop test skips them.
        for (int i = 0; laneAnims != null && i < 2; ++i) {
            Animation temp = laneAnims[i];
            temp.panel = null;
            temp.timer = -1;
            laneAnims[i].flush();
        }
    }

    private void loadDefaults()
    {
        // cursor 255 and the group table below set up the field's letter input; ranges[7] to
        // ranges[19] bound the groups in nameBuf.
        cursor = 255;
        // Key 7 selects "0", key 8 "@1", key 9 "abc2" and so on up to key 16 "wxyz9". Key 17's
        // group is empty (37 to 37), and key 18 gives the space at index 37.
        nameBuf.set(GameObject.textOf("0@1abc2def3ghi4jkl5mno6pqrs7tuv8wxyz9 "));
        ranges[7] = 0;
        ranges[8] = 1;
        ranges[9] = 3;
        ranges[10] = 7;
        ranges[11] = 11;
        ranges[12] = 15;
        ranges[13] = 19;
        ranges[14] = 23;
        ranges[15] = 28;
        ranges[16] = 32;
        ranges[17] = 37;
        ranges[18] = 37;
        ranges[19] = 38;
    }

    /**
     * Requests asset groups 1 and 14 to 20 with the false flag, then creates the match, save,
     * extra state and audio.
     */
    private void initPrimary() {
        assets.getChild(1, false);
        assets.getChild(14, false);
        assets.getChild(17, false);
        assets.getChild(15, false);
        assets.getChild(18, false);
        assets.getChild(16, false);
        assets.getChild(19, false);
        assets.getChild(20, false);
        match = new GameObject(15);
        save = new GameObject(13);
        extraState = new GameObject(27);
        extraState.loadAssets();
        audio = new Animation(7);

        // The current time, cut to an int, is stored in the shared object's capacity field.
        int t = (int)System.currentTimeMillis();
        GameObject shared = GameObject.instance;
        shared.capacity = t;
        // The vibrator object is marked ready if it was not.
        GameObject lvl = GameObject.getVibrator();
        if (!lvl.ready) {
            lvl.ready = true;
        }
    }

    /**
     * Shows the typed text and scrolls so the caret stays in view. On a single line, when the text
     * reaches past the width left beside the caret, it scrolls to the larger of the first line
     * start and that width and centres on the label.
     */
    public final void updateTextPosition() {
        Text newLine = new Text(typed);
        textLabel.setText(newLine);
        short w = 0;

        if (inputTarget != null) {
            w = inputTarget.width;
        }

        if(!textLabel.mirrorX) {
            textLabel.rebuildText(false);
            short diff = (short)(width - w);
            if(textLabel.lineStarts[0] >= diff || textLabel.width > diff) {
                short end = textLabel.lineStarts[0];
                end = end > diff ? end : diff;
                textLabel.setScroll(end, textLabel.height);
                centerOn(textLabel, true);
                return;
            }
        } else {
            // With mirrorX set (the mode advanceText measures line by line), the scroll area
            // becomes the label width plus the caret width.
            setScroll((short)(textLabel.width + w), textLabel.height);
        }
    }

    /**
     * Opens the screen for id i. A non-zero selStart overrides i once and is then cleared. Cases
     * that build a BowlingScreen show it at the end with this object as its owner; others redirect
     * by calling navigate again or schedule work for advance.
     */
    public final void navigate(int i) {
        BowlingScreen p = null;
        reset();
        if(selStart != 0) {
            i = selStart;
            selStart = 0;
        }
        int flag = 0;
        switch(i) {
        default:
            break;

        case 1: // '\001'
            GameObject.closeScreen(i);
            break;

        case 28:
            p = new BowlingScreen(false, 20);
            break;

        case 29:
            p = new BowlingScreen(17);
            break;

        case 30:
            p = new BowlingScreen(true, 20);
            break;

        case 31:
            p = new BowlingScreen(14, 15, 25, 0, 24, 1, false, 0, 0, 0, 9);
            break;

        case 32:
            p = new BowlingScreen(10, 11, 27, 5, 24, 1, true, 1, 25, 0, 9);
            break;

        case 34:
            p = new BowlingScreen(15);
            break;

        case 35:
            // Starts audio slot 3, releases asset groups 13 and 21 and opens screen 40 with mode
            // 13.
            audio.playAt(3);
            audio.ready = true;
            assets.release(13);
            assets.release(21);
            p = new BowlingScreen(40, 13);
            break;

        case 36:
            capsMode = true;
            navigate(83);
            break;

        case 37:
            p = new BowlingScreen(10);
            break;

        case 40:
            p = new BowlingScreen(7);
            break;

        case 42:
            p = new BowlingScreen(21);
            break;

        case 44:
            p = new BowlingScreen(21, 23, 27, 5, 24, 1, true, 1, 81, 0, 9);
            break;

        case 45:
            p = new BowlingScreen(21, 22, 25, 0, 24, 1, false, 0, 0, 0, 9);
            break;

        case 47:
            menuInit = false;
            p = new BowlingScreen(8);
            break;

        case 49:
            p = new BowlingScreen(3);
            break;

        case 51:
            GameObject.unlockMatch();
            p = new BowlingScreen(5);
            break;

        case 52:
        case 53:
            // 52 and 53 open the same screen, with a flag that is true only for 53.
            p = new BowlingScreen(i == 53, 2);
            break;

        case 54:
            profile.capacity = 1;
            profile.phase = 1;
            navigate(29);
            break;

        case 55:
            p = new BowlingScreen((byte)1, 4);
            break;

        case 56:
            p = new BowlingScreen((byte)3, 4);
            break;

        case 57:
            p = new BowlingScreen((byte)0, 4);
            break;

        case 58:
            p = new BowlingScreen((byte)2, 4);
            break;

        case 60:
            p = new BowlingScreen(16, 17, 27, 5, 24, 1, true, 1, 6, 0, 9);
            break;

        case 62:
            navigate(83);
            break;

        case 70:
            // 70 clears editing and then runs case 68, so 68 keeps the current editing state.
            editing = false;
            // fall through

        case 68:
            p = new BowlingScreen(editing, 0);
            break;

        case 69:
            // Schedules a deferred move to 68: pendingFlag and waitTimer 0 make the next ticks go
            // through the loading indicator to exitGame.
            entryCount = 68;
            editing = true;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 71:
            // The last argument is 1 only when the profile has a non-zero pin mask.
            if(profile.pinMask != 0)
                flag = 1;
            p = new BowlingScreen(25, 20, 27, 5, 26, 25, true, 124, 123, flag, 9);
            break;

        case 72:
            p = new BowlingScreen(14);
            break;

        case 73:
            p = new BowlingScreen(1);
            break;

        case 78:
            if (match.battle.hasWon()) {
                flag = 1;
            } else {
                flag = 0;
            }

            p = new BowlingScreen(flag, 18);
            break;

        case 81:
            boolean gotoGame = false;
            SimsBowling host = GameObject.host;
            // More-games modes 2 and 3 hand the store URL to the platform and close the app, but
            // only when the browser launch property is "1" and a URL is set; otherwise mode 3
            // opens screen 45 and any other mode screen 42.
            if(host.getMoreGamesMode() == 2 || host.getMoreGamesMode() == 3) {
                String url = GameMIDlet.getAppProperty("MoreGames_WAP_URI");
                String enabled = GameMIDlet.getAppProperty("Browser-Launch-Enabled");
                if(enabled != null && enabled.equals("1") && url != null)
                    try {
                        host.platformRequested = true;
                        host.platformUrl = url;
                        host.close();
                        gotoGame = true;
                    }
                    catch(Throwable d) { }
            }
            if(!gotoGame && cursor == 3)
                navigate(45);
            else
                navigate(42);
            break;

        case 82:
            entryCount = 34;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 83: // 'S'
            entryCount = 35;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 85: // 'U'
            entryCount = 42;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 88: // 'X'
            entryCount = 47;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 90: // 'Z'
            entryCount = 56;
            pendingFlag = true;
            waitTimer = 0;
            registerSelf();
            break;

        case 92: // '\\'
            entryCount = 47;
            exitGame();
            break;

        case 98: // 'b'
            // The replay prompt appears once: the first time it marks the pending event and opens
            // 78, later times go to 62, which goes on to 83.
            if(profile.replayMark && !profile.hasPendingEvent) {
                profile.hasPendingEvent = true;
                navigate(78);
            } else {
                navigate(62);
            }
            break;

        case 101: // 'e'
            profile.capacity = 0;
            p = new BowlingScreen(11);
            break;

        case 105: // 'i'
            GameObject.unlockMatch();
            match.unitCount = 1;
            match.round = 0;
            match.clearPending();
            navigate(98);
            break;

        case 106: // 'j'
            GameObject.unlockMatch();
            navigate(1);
            break;

        case 107: // 'k'
            if(stateStore.isLockedPractice())
                p = new BowlingScreen(12, 13, 27, 5, 24, 1, true, 1, 95, 0, 9);
            else
                navigate(85);
            break;

        case 108: // 'l'
            // An empty profile name switches to mode 0 and opens the naming screen 30; a set name
            // goes on to 122.
            if(profile.storeName.contentEquals(GameObject.textOf(""))) {
                profile.setMode(0);
                navigate(30);
            } else {
                navigate(122);
            }
            break;

        case 109: // 'm'
            if(stateStore.isLockedPractice())
                navigate(98);
            else
                navigate(111);
            break;

        case 111: // 'o'
            match.clearPending();
            navigate(98);
            break;

        case 122: // 'z'
            if(profile.replayMark)
                navigate(58);
            else
                navigate(109);
            break;
        }
        if(p != null) {
            p.setOwner(this);
            GameObject.showScreen((byte)2, p, -2);
        }
    }

    /**
     * Flushes the given lane animation and signals that it has finished.
     */
    public final void setView(byte index) {
        Animation trackGroup = laneAnims[index];
        trackGroup.flush();
        trackGroup.signalFinished();
    }

    /**
     * Forwards only while this object's liveMode is set, to whatever widget holds the engine's key
     * focus; otherwise the event is dropped.
     */
    public final void sendToFocus(int event, int arg) {
        GameScene context;
        if(liveMode) {
            context = GameObject.instance.engine;
            BaseWidget focused = context.inputTarget;
            focused.sendEvent(focused, event, arg);
        }
    }

    private byte currentChar()
    {
        byte c;
        if (liveMode) {
            // Digit mode maps key 7 to '0' and key 16 to '9'.
            c = (byte) (48 + (selStart - 7));
        } else {
            c = nameBuf.bytes[cursor];
            // Caps turns a lowercase letter into uppercase, so 'b' becomes 'B'.
            if (capsMode) {
                int t = c - 97;
                if (t >= 0 && t <= 26) {
                    c = (byte)(65 + t);
                }
            }
        }
        return c;
    }

    private void cancelTimer()
    {
        // A pending multi-tap character is fixed by moving the caret past it; -1 marks the
        // countdown stopped.
        if (waitTimer > 0) {
            waitTimer = -1;
            advanceText(1);
        }
    }

    public final void updateLayers(int i) {
        GameObject world = GameObject.instance.engine.match.motionState.world;
        // Only times after bytesRead and up to round in the recorded world are used; others leave
        // the pieces as they are. Track 0 drives blockBuf, and tracks 1 to 10 drive the ten tiles.
        if(i > world.bytesRead && i <= world.round) {
            Bundle start = this.tmpStateA;
            Bundle end = this.tmpStateB;
            world.readTrack((byte)0, i, start, end);
            blockBuf.setPosition(start);
            blockBuf.setDirection(end);
            for(int pin = 0; pin < 10; pin++) {
                world.readTrack((byte)(pin + 1), i, start, end);
                GameObject tile = tiles[pin];
                tile.setPosition(start);
                tile.setDirection(end);
            }
        }
    }

    private void setIndex(int i, int j)
    {
        // Sets one key remap entry and clears any held key.
        heldKey = 0;
        pointBuf[i] = (short) j;
    }

    /**
     * Builds message text from bundle template j and puts it in label 0, 1 or 2 by i. Template 145
     * appends the second player's name and entry 146, 143 puts the selected player's name first,
     * and 141 replaces the first "999" in the template with that player's total.
     */
    public final void setOption(int i, int j) {
        GameScene context = GameObject.instance.engine;
        Bundle gameBundle = context.assets.getChild(40, true);
        GameObject player = selectedPlayer();
        Match matchState = context.match.battle;
        Text message = new Text(GameObject.textOf(""));
        Text entryText = (Text)gameBundle.getEntry(j);
        switch(j) {
            default:
                message.append(entryText.bytes);
                break;

            case 145:
                message.append(entryText.bytes);
                message.append(matchState.players[1].getDisplayName().bytes);
                message.append(((Text)gameBundle.getEntry(146)).bytes);
                break;

            case 143:
                message.append(player.getDisplayName().bytes);
                message.append(entryText.bytes);
                break;

            case 141:
                {
                    Text totalText = new Text(player.battle.total);
                    Text mark = new Text(999);
                    byte entryBytes[] = entryText.bytes;
                    byte markBytes[] = mark.bytes;
                    // position of the "999" placeholder inside the template
                    int matched = 0;
                    int found;
                    search: {
                        // Plain substring search for the first place the template matches all
                        // bytes of the "999" mark.
                        if(markBytes[0] == 0) {
                            found = 0;
                        } else {
                            for(int at = 0; entryBytes[at] != 0; at++) {
                                if(entryBytes[at] == markBytes[0]) {
                                    int scan = at;
                                    do {
                                        if(markBytes[matched] == 0) {
                                            found = at;
                                            break search;
                                        }
                                    } while(entryBytes[scan++] == markBytes[matched++]);
                                    matched = 0;
                                }
                            }
                            found = -1;
                        }
                    }
                    // For a template like "Score 999 pts" and a total of 187, the text before the
                    // mark, the total and the remainder give "Score 187 pts".
                    message.set(entryText.substring(0, found));
                    message.append(totalText.bytes);
                    if(found + GameObject.strlen(mark.bytes) < GameObject.strlen(entryText.bytes))
                        message.append(entryText.substring(found + GameObject.strlen(mark.bytes), -1).bytes);
                    break;
                }
        }
        Label msg = null;
        switch(i) {
        case 0: // '\0'
            msg = labelA;
            break;

        case 1: // '\001'
            msg = labelB;
            break;

        case 2: // '\002'
            msg = textLabel;
            break;

        default:
            break;
        }
        msg.setText(new Text(message));
    }

    /**
     * Moves the caret by i characters and places the caret widget. Its column and line come from
     * entryCount; the x is the measured width of the text before the caret plus the line's
     * alignment offset, limited to the label width.
     */
    public final void advanceText(int i) {
        this.entryCount += i;
        boolean flag = this.editing;

        if(this.inputTarget != null) {
            timeout = 800;
            this.inputTarget.setVisible(flag);
        }
        short args[];
        Label btn = this.textLabel;
        int caret = this.entryCount;
        if(!btn.mirrorX) {
            args = GameObject.point((short)caret, (short)0);
        } else {
            short line;
            // Finds the first line whose break is at or after the caret, and falls back to the
            // last line when the caret is past every break.
            for(line = 0; line < btn.lineCount && caret > btn.lineBreaks[line]; line++) {}
            if(line == btn.lineCount)
                line--;
            args = GameObject.point((short)(caret - btn.lineBreaks[line]), line);
        }
        short args1[] = GameObject.copy2(args);
        btn = this.textLabel;
        short lineIndex = args1[1];
        Text lineText;
        if(!btn.mirrorX) {
            lineText = btn.text;
        } else {
            lineText = new Text(btn.text, btn.lineBreaks[lineIndex], btn.lineBreaks[lineIndex + 1] - btn.lineBreaks[lineIndex]);
        }
        Text b = new Text(lineText);
        int lineWidth = this.textLabel.font.textWidth(b, 0, GameObject.strlen(b.bytes), false);
        int j = this.textLabel.font.textWidth(b, 0, args1[0], false);
        int caretX = j;
        short alignX = GameObject.align(this.textLabel.alignment, this.textLabel.width, (short)lineWidth);
        if(this.inputTarget != null) {
            // At the end of the line the caret sits just left of the end; inside the text it is
            // centred on the character boundary. With caret width 5 and a prefix 30 wide, caretX
            // is 30 - 3 = 27.
            if(j >= lineWidth)
                caretX = j - this.inputTarget.width;
            else
            if(j >= 0)
                caretX = j - (this.inputTarget.width + 1) / 2;
            int cursorX = caretX + alignX;
            int limit = this.textLabel.width;
            if(cursorX < limit)
                limit = cursorX;
            // The y is the line index times the font's line height, and centerOn scrolls the caret
            // into view.
            inputTarget.setPosition((short)limit, (short)(args1[1] * this.textLabel.font.getLineHeight()));
            centerOn(this.inputTarget, true);
        }
    }

    /**
     * Shows or hides the loading indicator from bundle 0 once that bundle is loaded; flag1 sets
     * its label's visibility. It returns true only when showing was requested and the bundle is
     * loaded.
     */
    private boolean setActive(boolean flag, boolean flag1)
    {
        Bundle loading = assets.getChild(0, true);
        boolean loaded = loading.isLoaded();
        if(loaded) {
            BaseWidget indicator = (WidgetGroup)loading.getEntry(0);
            BaseWidget btn = (Label)loading.getEntry(1);
            if(flag) {
                if(indicator.parent != this) {
                    indicator.setParent(this);
                    btn.setVisible(flag1);
                }
            } else {
                indicator.setParent(null);
                btn.setVisible(false);
            }
        }
        return flag && loaded;
    }

    public final void setPaused(boolean paused)
    {
        if (this.paused == paused) {
            return;
        }

        // On pausing, the held key is released. On the engine, when the current screen is in mode
        // 13 and the engine's kind is 0, that screen also gets command 88.
        if (this.paused = paused) {
            onKey(heldKey, true);

            if (screenId != 2) {
                return;
            }

            BowlingScreen activeScreen = (BowlingScreen) currentScreen;
            if (activeScreen == null) {
                return;
            }

            if (activeScreen.mode != 13) {
                return;
            }

            int t = GameObject.instance.engine.kind != 0 ? 1 : 0;

            if (t != 0) {
                return;
            }

            activeScreen.handleCommand(88);
        }
    }

    /**
     * Registers this object as listener with the animation index as id. Animation 0 only gets
     * pause; any other is paused, flushed and asked to finish playback.
     */
    public final void startLaneAnim(byte index)
    {
        Animation trackGroup = laneAnims[index];
        trackGroup.setListener((BaseWidget) this, (int) index);
        trackGroup.reset();

        if (index == 0) {
            trackGroup.pause();
        } else {
            Animation anim = laneAnims[index];
            anim.pause();
            trackGroup.flush();
            anim.finishPlayback(-1, 2);
        }
    }

    public final boolean setLanguage(byte language)
    {
        switch (language) {
        case 3:
        case 4:
        case 5:
        case 7:
        case 8:
            // Counts from -2 up, so language 7 sets asset y to -1, 3 to 0, 4 to 1, 5 to 2 and 8 to
            // 3; the language is also kept in phaseCode.
            assets.y = -2;
            assets.y++;
            if(language != 7) {
                assets.y++;
                if(language != 3) {
                    assets.y++;
                    if(language != 4) {
                        assets.y++;
                        if(language != 5)
                            assets.y++;
                    }
                }
            }
            phaseCode = language;
            return true;

        default:
            return false;
        }
    }

    /**
     * Turns editing on. Screen 8 shows the match's standing pins on the lane, and screen 0 shows
     * the motion state's active pins.
     */
    private void flushText()
    {
        switch(screenId) {
        default:
            editing = true;
            return;

        case 8:
            editing = true;
            laneView.applyMask(GameObject.instance.engine.match.getStandingPins());
            return;

        case 0:
            editing = true;
            laneView.applyMask(GameObject.instance.engine.match.motionState.activeMask());
            return;
        }
    }

    public final boolean setLoading(boolean flag)
    {
        return setActive(flag, false);
    }


    public final GameScene getLaneView()
    {
        // Each object creates its own lane view the first time it is asked and reuses it after
        // that.
        if (laneView == null) {
            laneView = new GameScene(3);
        }

        return laneView;
    }

    // maps a 16.16 position from the bundle to screen coordinates
    public final short[] readPosition(Bundle vector) {
        // In phase 9 a fixed linear scale is used. In other phases the depth picks a lane row two
        // units deep, and x picks one of three column pairs; the point is interpolated between
        // that row's and the next row's columns, and the slant shift is added.
        short screenPos[] = new short[2];
        short px;
        short py;
        if(currentPhase() != 9) {
            short otLeft[] = new short[2];
            short otTop[] = new short[2];
            short otRight[] = new short[2];
            short otBottom[] = new short[2];
            int depth = vector.z;
            if(depth < 0)
                depth = -depth;
            // The row is the whole part of |z| / 2.0. For z = -5.0 (-327680), depth / 2 is 2.5, so
            // the row is 2 and base is 10. The row must be at most 9, because ranges holds 55
            // values.
            int row = (int) (((long) depth << 16) / 131072) >> 16 << 16 >> 16;
            int base = row * 5;
            int xOffset;
            // x below 0 uses columns 1 and 2, x above 69075 uses columns 3 and 4, and x in between
            // uses columns 2 and 3. xOffset is the 16.16 fraction across that span.
            if(vector.x < 0) {
                GameObject.copyInto(GameObject.point((short)ranges[base + 1], (short)ranges[base]), otLeft);
                GameObject.copyInto(GameObject.point((short)ranges[base + 2], (short)ranges[base]), otTop);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 1], (short)ranges[base + 5]), otRight);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 2], (short)ranges[base + 5]), otBottom);
                xOffset = (int) (((long) (14811 + vector.x) << 16) / 14811);
            } else
            if(vector.x > 69075) {
                GameObject.copyInto(GameObject.point((short)ranges[base + 3], (short)ranges[base]), otLeft);
                GameObject.copyInto(GameObject.point((short)ranges[base + 4], (short)ranges[base]), otTop);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 3], (short)ranges[base + 5]), otRight);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 4], (short)ranges[base + 5]), otBottom);
                xOffset = (int) (((long) (vector.x - 69075) << 16) / 14811);
            } else {
                GameObject.copyInto(GameObject.point((short)ranges[base + 2], (short)ranges[base]), otLeft);
                GameObject.copyInto(GameObject.point((short)ranges[base + 3], (short)ranges[base]), otTop);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 2], (short)ranges[base + 5]), otRight);
                GameObject.copyInto(GameObject.point((short)ranges[base + 5 + 3], (short)ranges[base + 5]), otBottom);
                xOffset = (int) (((long) vector.x << 16) / 69075);
            }
            int rowStart = 2 * row;
            int depth2 = vector.z;
            if(depth2 < 0)
                depth2 = -depth2;
            // k is the 16.16 fraction of depth inside the row; the earlier z = -5.0 gives (327680
            // - 262144) / 2.0 = 0.5.
            int k = (int) (((long) (depth2 - (rowStart << 16)) << 16) / 131072);
            int right = otTop[0] - (k * (otTop[0] - otBottom[0]) >> 16);
            // y is interpolated between the two rows' y values and moved down by 97; x is
            // interpolated across the column pair and then shifted by columnOffset at that y and
            // by -96.
            py = (short) (k * (otRight[1] - otLeft[1]) + (otLeft[1] + 97 << 16) >> 16);
            int left = otLeft[0] - (k * (otLeft[0] - otRight[0]) >> 16);
            px = (short) (xOffset * (right - left) + (left + columnOffset(py) - 96 << 16) >> 16);
        } else {
            int depth = -vector.z - 1171336;
            px = (short) (40 + ((int) (((long) (vector.x * 195) << 16) / 83886) >> 16));
            py = (short) (247 - ((int) (((long) (depth * 195) << 16) / 83678) >> 16));
        }
        GameObject.copyInto(GameObject.point(px, py), screenPos);
        return screenPos;
    }

    public final void addToClock(AnimNode v)
    {
        // Every clocked screen joins clock 1, and removeFromClocks takes it out of all three.
        clocks[1].addChild(v);
    }

    public final void removeFromClocks(AnimNode anim)
    {
        for (int j = 0; j < 3; j++) {
            clocks[j].removeChild(anim);
        }
    }

    /**
     * Holds the phase that currentPhase returns in live mode; on the engine it also holds the
     * saved language.
     */
    public byte subScreen;
    /**
     * Holds the phase in non-live mode; result screens also index the caption entry with it, and
     * setLanguage stores the language in it.
     */
    public byte phaseCode;

    public byte kind;
    public byte screenId;                  // 场景类型编号

    /**
     * Caret blink countdown, reset to 800 on each flip.
     */
    public int timeout;
    /**
     * Caret index in the text field; on the engine, the target of a deferred navigate run by
     * exitGame.
     */
    public int entryCount;
    /**
     * Start-up state on the engine; multi-tap commit countdown in the text field, where a value of
     * 0 or below means no character is pending.
     */
    public int waitTimer;
    /**
     * Multi-tap group bounds in the text field (20 entries); lane geometry in the lane view (55
     * entries).
     */
    public int[] ranges;
    /**
     * Index of the cycled character in nameBuf for the text field, 16.16 slant factor for the lane
     * view, replay time for screen 5, and more-games mode on the engine.
     */
    public int cursor;
    /**
     * Multi-tap key of the current character in the text field; sprite choice on result screens;
     * one-shot navigate override on the engine.
     */
    public int selStart;
    /**
     * Code of the key currently held down, or 0 when none.
     */
    public int heldKey;

    public GameObject[] tiles;
    public GameObject blockBuf;
    public GameObject stateStore;
    public GameObject profile;
    public GameObject cheat;
    public GameObject save;
    public GameObject match;
    public GameObject extraState;
    public Bundle assets;
    public Bundle tmpStateA;
    public Bundle tmpStateB;

    public boolean capsMode;
    public boolean closing;
    public boolean menuInit;
    public boolean paused;
    public boolean autoAdvance;
    public boolean editing;
    /**
     * Chooses subScreen over phaseCode in currentPhase. It gates sendToFocus, means digit-only
     * input in the text field, and is cleared while the engine saves.
     */
    public boolean liveMode;
    public boolean pendingFlag;

    public short maxLength;
    /**
     * Key remap table (26 entries) on the engine; saved mainNode origin (2 entries) on the lane
     * view.
     */
    public short[] pointBuf;
    public short[][] itemRects;
    public short[][] slotRects;
    public short[][] ctrlRects;

    public Label textLabel;
    public Label[] itemLabels;
    public Label[] ctrlLabels;
    public Label[] barLabels;
    public Label[] rowLabels;
    public Label[] cellLabels;      // 网格细胞标签数组
    public Label labelA;
    public Label labelB;

    public Text typed;
    public Text nameBuf;

    public WidgetGroup panelNode;
    public WidgetGroup mainNode;
    public WidgetGroup listNode;
    public WidgetGroup gridNode;

    public GameScene laneView;
    public GameScene innerPanel;

    public BaseWidget inputTarget;
    public BaseWidget[] barAreas;

    public Animation audio;
    public Animation phaseTimer;
    public Animation panelAnim;
    public Animation specialAnim;
    public Animation startAnim;
    public Animation[] laneAnims;

    public AnimNode rootClock;
    public AnimNode[] clocks;

    public ScreenNode currentScreen;

    // set by GameObject.processSaves when every save has been rebuilt from the defaults
    public boolean saveRequested;

    // engine: gives the key focus (inputTarget) to what the screen offers, i.e. its active child (this engine when
    // there is no screen); the old focus gets -128 param 0, the new one -128 param 1
    public final void setScreen(BaseWidget screen) {
        // Only the top of the activation chain gets focus, and nothing is sent when focus does not
        // change.
        BaseWidget old = inputTarget;
        BaseWidget focus = screen != null ? screen.getActiveChild() : this;
        if (focus == old) {
            return;
        }
        inputTarget = focus;
        if (old != null) {
            old.sendEvent(old, -128, 0);
        }
        focus.sendEvent(focus, -128, 1);
    }

    // engine: a screen is being switched; the held key is forgotten so its release does not reach the next screen
    public final void resetInput() {
        heldKey = 0;
    }

    // engine: the MIDlet is closing (quit or destroyApp): write what is still unsaved and silence the sound player
    public final void shutdown() {
        if (audio != null) {
            saveIfPending();
            audio.stopAllSlots();
        }
    }
}
