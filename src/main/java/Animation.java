/*
 * Implements one widget class whose behaviour is picked by the mode byte that every constructor
 * stores first, so most methods branch on mode and many public fields mean different things in
 * different modes. Mode 0 moves one AnimNode track toward targetLevel on the engine clock and
 * tells a listener when it ends. Mode 11 scrolls a header label across a footer frame through an
 * inner mode-0 transition. Modes 1, 3 and 8 drive a score board of frames, hint labels and two
 * player decks; modes 2, 5, 6 and the default attach branch run intro, flow and main tracks by
 * phase; mode 7 owns the sound slots and a four-entry player cache. The usual order is construct,
 * attach() to bind entries of asset bundle 40, drive through advance, showHint or updateValue,
 * then detach() or release().
 */
import javax.microedition.media.Player;

public final class Animation extends BaseWidget
{

    /**
     * In mode 0 the speed goes to every track directly; showSplashFrame passes -65536 and hint 15
     * passes 65536 to the same mode-0 transition. Other modes defer to BaseWidget.
     */
    public final void applySpeed(int i)
    {
        if(mode != 0)
        {
            super.setSpeed(i);
            return;
        }
        for(int j = 0; j < trackCount; j++)
            tracks[j].setSpeed(i);

    }

    public final void paint(Surface surface)
    {
    }

    /**
     * panel is the widget that gets a dispatch when playback ends, and timer is the id it receives
     * as the third argument. Outside listener use, attach() and initTrack reuse timer as a
     * duration, and getValue reads panel's width.
     */
    public final void setListener(BaseWidget v, int i)
    {
        if(mode != 0)
        {
            panel = v;
            timer = i;
            return;
        }
        panel = v;
        timer = i;
    }

    /**
     * Mode 11 reports completion as event 19 and all other modes as event 13, each carrying the
     * stored id. Without a listener nothing is sent.
     */
    public final void signalFinished()
    {
        if(mode != 11)
        {
            if(panel != null)
                panel.dispatch(this, 13, timer);
            return;
        }
        if(panel != null)
        {
            panel.dispatch(this, 19, timer);
            return;
        } else
        {
            return;
        }
    }

    /**
     * Mode 11 restarts its text scroll; other modes snap their tracks and start them at once
     * (countdown 0). With -1, each callee picks the start from its own data.
     */
    private void applyLevel(int i)
    {
        if(mode != 11)
        {
            finishPlayback(i, 0);
            return;
        }
        startPlayback(i, false);
    }

    /**
     * In modes 0 and 11 this starts or restarts playback through applyLevel(-1), not a halt.
     * handleSplashEvent and advance rely on that when they call pause() to loop a track.
     */
    public final void pause()
    {
        switch(mode)
        {
        default:
            super.pause();
            break;
        case 0:
            applyLevel(-1);
            break;
        case 11:
            applyLevel(-1);
            break;
        }
    }

    /**
     * Mode 0 forwards to each track's pause(); the other modes call BaseWidget.pause(), not a
     * resume method.
     */
    public final void resume()
    {
        if(mode != 0)
        {
            super.pause();
            return;
        }
        for(int i = 0; i < trackCount; i++)
            tracks[i].pause();

    }

    public final void reset()
    {
        if(mode != 0)
        {
            super.reset();
            return;
        }
        for(int i = 0; i < trackCount; i++)
            tracks[i].reset();

    }

    /**
     * Puts the track on clock 0 and starts it from position 0.
     */
    public final void attachTrack(AnimNode track)
    {
        prepareTrack(track, 0);
    }

    /**
     * Mode 2 keeps the value in volume. Every other mode stores it as the panel's width, which
     * getValue reads back, so panel must be bound first.
     */
    public final void setValue(int l)
    {
        if(mode != 2)
        {
            panel.setBounds((short)0, (short)0, (short)l, (short)0);
            return;
        } else
        {
            volume = l;
            return;
        }
    }

    /**
     * The default branch serves the board modes and frees the splash animation and both deck
     * slots. Mode 0 clears its listener and snaps to its end. It drops its track references only
     * when pending is false. Mode 11 also releases its inner transition and its keyframe table.
     */
    public final void release()
    {
        switch(mode)
        {
        default:
            splash.release();
            splash = null;
            for(int i = 0; i < 2; i++)
                decks[i] = null;

            break;
        case 0:
            panel = null;
            timer = -1;
            flush();
            if(!pending)
            {
                for(int j = 0; j < trackCount; j++)
                    tracks[j] = null;

            }
            tracks = null;
            break;
        case 11:
            panel = null;
            timer = -1;
            flush();
            footerFrame = null;
            header = null;
            transition.release();
            transition = null;
            mainTrack = null;
            trackArray = null;
            break;
        case 4:
            panel = null;
            timer = -1;
            break;
        }
    }

    /**
     * Used by initDecks for the splash animation: mode 0 with targetLevel -1, so advance never
     * ends it until showHint sets a level.
     */
    private Animation(AnimNode track, int i)
    {
        mode = (byte)i;
        initTrack(track, -1, false, false);
    }

    /**
     * Clock tick for mode 0; other modes use BaseWidget. A positive countdown is a start delay.
     * With countdown 2, the first tick makes it 1 and the second makes it 0. The third tick calls
     * pause(), which snaps the tracks to their start and sets countdown to -1; the tracks then
     * advance in that same tick.
     */
    public final void advance(int i, int j)
    {
        if(mode != 0)
        {
            super.advance(i, j);
            return;
        }
        if(countdown == 0)
            pause();
        if(countdown > -1)
        {
            countdown--;
            return;
        }
        // Guards against any countdown below -1 advancing the tracks.
        if(countdown != -1)
            return;
        for(int k = 0; k < trackCount; k++)
            tracks[k].advance(0, j);

        // With targetLevel -1 the tracks run until something else stops them.
        if(-1 == targetLevel)
            return;
        // A track moving forward finishes once position reaches targetLevel. A track moving
        // backward finishes once position reaches 0. Until then the tick ends here.
        if((tracks[0].direction() >= 0 || tracks[0].position > 0) && (tracks[0].direction() < 0 || tracks[0].position < targetLevel))
            return;
        // flush snaps to the reached end and leaves the clock. When ready is false, which repeat
        // or event 19 causes, pause() restarts from the start before the listener hears event 13
        // or 19.
        flush();
        if(!ready)
            pause();
        signalFinished();
    }

    /**
     * Routes events by mode: board modes 1, 3 and 8 go to the splash handler, 5 to the end handler
     * and 7 to the transition handler. Modes 0, 2, 4, 6, 9 and 10 get BaseWidget handling. Every
     * other mode, including 11, uses the menu handler, which passes event 13 on to this object's
     * own listener.
     */
    public final boolean dispatch(BaseWidget v, int i, int j)
    {
        switch(mode)
        {
        default:
            return handleMenuEvent(v, i, j);

        case 0: // '\0'
        case 2: // '\002'
        case 4: // '\004'
        case 6: // '\006'
        case 9: // '\t'
        case 10: // '\n'
            return super.dispatch(v, i, j);

        case 1: // '\001'
        case 3: // '\003'
        case 8: // '\b'
            return handleSplashEvent(v, i, j);

        case 5: // '\005'
            return handleEndEvent(v, i, j);

        case 7: // '\007'
            return handleTransitionEvent(v, i, j);
        }
    }

    /**
     * Builds the two player decks before bindOverlays, which calls loadAssets on each. Call this
     * first in the board modes.
     */
    private void initDecks()
    {
        decks = new GameObject[2];
        splash = new Animation(new AnimNode(0), 0);
        for(int i = 0; i < 2; i++)
        {
            GameObject bowler = GameObject.instance.engine.match.battle.players[i];
            // Each player's round value picks the GameObject constructor argument. Rounds outside
            // 0 to 5 use the same argument as round 0.
            switch(bowler.round)
            {
            case 0: // '\0'
                decks[i] = new GameObject(34);
                break;

            case 1: // '\001'
                decks[i] = new GameObject(43);
                break;

            case 2: // '\002'
                decks[i] = new GameObject(30);
                break;

            case 3: // '\003'
                decks[i] = new GameObject(25);
                break;

            case 4: // '\004'
                decks[i] = new GameObject(12);
                break;

            case 5: // '\005'
                decks[i] = new GameObject(10);
                break;

            default:
                decks[i] = new GameObject(34);
                break;
            }
        }

    }

    /**
     * Fast-forwards any intro track to targetLevel and any flow track to trackCount. It takes them
     * off the clock, freezes the main track and drops every track and frame reference. The object
     * must be attached again before reuse.
     */
    private void releaseTracks()
    {
        if(startTrack != null)
        {
            attachTrack(startTrack);
            phase = 1;
            startTrack.advance(targetLevel, targetLevel);
            releaseIntro();
        }
        if(flow != null)
        {
            startFlow();
            flow.advance(trackCount, trackCount);
            releaseMain();
        }
        freeze();
        introTrack = null;
        mainTrack = null;
        flow = null;
        startTrack = null;
        panel = null;
        footerFrame = null;
    }

    /**
     * Shows the splash frame before releasing the transition it drives, then releases the overlay
     * and both decks. It hides the icon and list labels through group index 5 and clears every
     * frame and label bound by attach().
     */
    private void disposeAll()
    {
        menuFrame.release();
        menuFrame = null;
        iconFrame = null;
        showSplashFrame();
        transition.release();
        transition = null;
        for(int i = 0; i < 2; i++)
            decks[i].release();

        overlay.release();
        overlay = null;
        leftFrame = null;
        rightFrame = null;
        hintFrame = null;
        secondHintFrame = null;
        title = null;
        setLabelVisible((byte)5, false);
        rootFrame = null;
        header = null;
        footer = null;
        caption = null;
        subtitle = null;
        listFrame = null;
        footerFrame = null;
        summaryFrame = null;
        iconLabel = null;
    }

    /**
     * Only event 13 counts as handled here: it is passed on as this object's own finish signal.
     * Any other event goes to BaseWidget.
     */
    private boolean handleMenuEvent(BaseWidget v, int i, int j)
    {
        boolean flag = false;
        boolean handled;
        if(13 == i)
        {
            signalFinished();
            handled = true;
        } else
        {
            handled = flag;
        }
        return handled || super.dispatch(v, i, j);
    }

    /**
     * Event 13 carries the id given in setListener. Id 11 is the splash set up by hint 11, and id
     * 14 is the overlay started by hint 14. Each detaches its listener so it is not notified
     * twice. Every event-13 id is forwarded to the engine focus as event 12.
     */
    private boolean handleSplashEvent(BaseWidget v, int i, int j)
    {
        if(13 == i)
        {
            if(11 == j)
            {
                splash.panel = null;
                splash.timer = -1;
            }
            // When the overlay ends, the title shows the saved battle total.
            if(14 == j)
            {
                overlay.panel = null;
                overlay.timer = -1;
                Text scoreText = GameObject.textOf("");
                scoreText.append(new Text(GameObject.instance.engine.save.battle.total).bytes);
                title.setText(scoreText);
            }
            GameObject.instance.engine.sendToFocus(12, j);
            return true;
        }
        // Event 19 comes from the mode-11 menu scroller when it ends. Clearing ready lets later
        // hints run past the early return in showHint.
        if(19 == i)
            ready = false;
        return super.dispatch(v, i, j);
    }

    /**
     * While pending is set (after hint 8), the board shows the leading player's battle instead of
     * the current player's.
     */
    private Match shownMatch()
    {
        if(pending)
            return GameObject.instance.engine.match.getPlayer(leadingPlayer()).battle;
        else
            return GameObject.instance.engine.match.currentPlayer().battle;
    }

    /**
     * Stops the sound slots before releasing asset bundle i, so no slot keeps a clip from that
     * bundle.
     */
    public final void playAt(int i)
    {
        stopAllSlots();
        GameObject.instance.engine.assets.release(i);
    }

    /**
     * Only slot 0 is stopped, matching the single deck that mode 7 creates.
     */
    public final void stopAllSlots()
    {
        for(int i = 0; i < 1; i++)
            playSlot((byte)i);

    }

    /**
     * Sets countdown, which resumeFlow later uses as the main track's start position, in
     * proportion to getValue() over 510. With value 255 and timer 2000 it gives 255*2000/510 =
     * 1000. A false flag or value 0 gives 0.
     */
    public final void computeFadeIn(boolean flag)
    {
        countdown = 0;
        if(flag)
            countdown = (getValue() * timer) / 510;
    }

    /**
     * When the main track is the end track, the position counts from the other end. With value 55
     * and timer 2000, (255-55)*2000/510 = 784. Otherwise it falls back to computeFadeIn.
     */
    public final void computeFadeOut(boolean flag)
    {
        countdown = 0;
        if(flag)
            if(mainTrack == endTrack)
                countdown = ((255 - getValue()) * timer) / 510;
            else
                computeFadeIn(flag);
    }

    /**
     * Mode 5: when the transition ends (event 13) it clears pending, detaches the transition
     * listener and sends event 14 with 0 to the engine focus.
     */
    private boolean handleEndEvent(BaseWidget v, int i, int j)
    {
        if(13 == i)
        {
            pending = false;
            transition.panel = null;
            transition.timer = -1;
            GameObject.instance.engine.sendToFocus(14, 0);
            return true;
        } else
        {
            return super.dispatch(v, i, j);
        }
    }

    /**
     * In battle mode 1, the message entry is 161 plus the current player's bytesRead, cast to a
     * byte before the add. Otherwise it is entry 194, which queueMessage fills with a player name
     * for label 2.
     */
    private void queueSlotSound()
    {
        if(GameObject.instance.engine.match.battle.mode == 1)
            queueMessage((byte)2, 161 + (byte)GameObject.instance.engine.match.currentPlayer().bytesRead);
        else
            queueMessage((byte)2, 194);
    }

    /**
     * Exactly one of footer children 4 and 6 is visible. Child 6 is the last-frame row with three
     * roll cells, and child 4 the normal fifth row.
     */
    public final void setMaskVisible(boolean flag)
    {
        ((WidgetGroup)footerFrame.child(4)).setVisible(flag ^ true);
        ((WidgetGroup)footerFrame.child(6)).setVisible(flag);
    }

    /**
     * Hints 6 to 8 redraw the score table. Hints 14, 15 and 16 drive the overlay and transition.
     * Every other hint is ignored while ready is true. Otherwise it clears the menu scroller and
     * queues text into a label; j is a sub-choice for hints 11 and 14.
     */
    public final void showHint(byte hint, int j)
    {
        if(6 == hint || 7 == hint || 8 == hint)
        {
            // Hint 8 sets pending before the table is drawn, so shownMatch gives the leading
            // player's battle. pending is cleared again below.
            if(8 == hint)
            {
                pending = true;
                if(GameObject.instance.engine.match.battle.mode == 1)
                    queueMessage((byte)2, 161 + (byte)leadingPlayer());
                else
                    queueMessage((byte)2, 194);
            }
            if(mode == 1)
            {
                // Five visible rows; from frame 5 on the rows scroll to show the latest frames
                for(int k = 0; k < 5; k++)
                {
                    WidgetGroup row;
                    // On the last frame (index 9) the fifth row is the three-cell child 6, not
                    // child 4.
                    if(shownMatch().frame == 9 && k == 4)
                        row = (WidgetGroup)footerFrame.child(6);
                    else
                        row = (WidgetGroup)footerFrame.child(k);
                    WidgetGroup cells = (WidgetGroup)row.child(1);
                    int frame = shownMatch().frame;
                    // Up to frame 4 the rows line up with frames. Rows up to the current frame are
                    // filled, and the current row gets state 1, earlier rows 2 and later rows 0.
                    if(frame < 5)
                    {
                        if(k <= frame)
                        {
                            setRowFlags(row, (byte)(frame == k ? 1 : 2));
                            fillRow(cells, k);
                        } else
                        {
                            setRowFlags(row, (byte)0);
                        }
                        setRowNumber(row, k);
                    } else
                    {
                        int frame1 = shownMatch().frame;
                        // From frame 5 on, row k shows frame - (4 - k). At frame 7, rows 0 to 4
                        // show frames 3 to 7, so the last row is always the current frame.
                        int shown = frame1 - (5 - (k + 1));
                        setRowNumber(row, shown);
                        if(frame1 == 9 && k == 4)
                        {
                            // The last frame has three roll cells
                            setMaskVisible(true);
                            for(int l = 0; l < 3; l++)
                            {
                                // Roll cells are children 1, 2 and 4; child 3 stays the frame
                                // score.
                                int cell = l == 0 ? 1 : l == 1 ? 2 : 4;
                                ((Label)cells.child(cell)).setText(numberToken(shownMatch().pinsAt(9, l)));
                            }

                            Label scoreLabel = (Label)cells.child(3);
                            Match match = shownMatch();
                            int score = match.frameScores[match.scoreIndex(9)];
                            // A score of -1 is drawn blank by numberToken; any other score is
                            // drawn as its number.
                            if(score == -1)
                                scoreLabel.setText(numberToken(score));
                            else
                                scoreLabel.setText(new Text(score));
                        } else
                        {
                            setMaskVisible(false);
                            setRowFlags(row, (byte)(k == 4 ? 1 : 2));
                            fillRow(cells, shown);
                        }
                    }
                }

                // The summary label shows the total of whichever battle shownMatch picked.
                Label totalLabel = (Label)((WidgetGroup)summaryFrame.child(1)).child(0);
                int totalScore = shownMatch().total;
                Text scoreText = new Text(GameObject.textOf(""));
                scoreText.append(new Text(totalScore).bytes);
                totalLabel.setText(scoreText);
            }
            // List frame group 6 is shown after any table update, including in modes where the
            // table is not redrawn.
            pending = false;
            setLabelVisible((byte)6, true);
            return;
        }
        if(14 == hint)
        {
            title.setVisible(false);
            // The title shows the saved total only while flag 3 of the engine's dirtyFlags is set.
            if(GameObject.instance.engine.cheat.dirtyFlags[3])
            {
                Text scoreText = GameObject.textOf("");
                scoreText.append(new Text(GameObject.instance.engine.save.battle.total).bytes);
                title.setText(scoreText);
                title.setVisible(true);
            }
            // j chooses the frames: 1 shows left and right, 0 shows left only, 3 shows both hint
            // frames and 2 the first hint frame. Other values leave the frames as they are.
            if(1 == j)
            {
                leftFrame.setVisible(true);
                rightFrame.setVisible(true);
                hintFrame.setVisible(false);
                secondHintFrame.setVisible(false);
            } else
            if(j == 0)
            {
                leftFrame.setVisible(true);
                rightFrame.setVisible(false);
                hintFrame.setVisible(false);
                secondHintFrame.setVisible(false);
            } else
            if(3 == j)
            {
                leftFrame.setVisible(false);
                rightFrame.setVisible(false);
                hintFrame.setVisible(true);
                secondHintFrame.setVisible(true);
            } else
            if(2 == j)
            {
                leftFrame.setVisible(false);
                rightFrame.setVisible(false);
                hintFrame.setVisible(true);
                secondHintFrame.setVisible(false);
            }
            // Any j except 4 starts the overlay with listener id 14, so handleSplashEvent later
            // gets event 13 with j 14. j 4 snaps the overlay to its end instead.
            if(4 != j)
            {
                overlay.setListener(this, 14);
                overlay.pause();
            } else
            {
                overlay.flush();
            }
            return;
        }
        // Hint 15 switches the icon frame to the player whose turn it is. The other deck's three
        // sprites are detached, and the current deck's sprites are placed at the first two entries
        // of its lookupTable.
        if(15 == hint)
        {
            int turn = GameObject.instance.engine.match.battle.current;
            overlay.seek(0);
            for(int k = 0; k < 3; k++)
            {
                decks[turn != 0 ? 0 : 1].sprites[(byte)k].setParent((WidgetGroup)null);
                decks[turn].sprites[(byte)k].setParent(iconFrame);
                decks[turn].sprites[(byte)k].setPosition(decks[turn].lookupTable[0], decks[turn].lookupTable[1]);
            }

            // Only player 0 in battle mode 0 keeps its own slots; every other case applies slots
            // from a new GameObject(7).
            if(GameObject.instance.engine.match.battle.mode == 0 && turn == 0)
                decks[turn].applyCurrentSlots();
            else
                decks[turn].applySlots(new GameObject(7));
            // The transition is snapped to its end, then replayed forward at speed 65536.
            // showSplashFrame plays it back at -65536.
            transition.flush();
            transition.applySpeed(65536);
            transition.pause();
            // When a menu message has cleared ready, group 0 hides all four text labels.
            if(!ready)
                setLabelVisible((byte)0, false);
            return;
        }
        if(16 == hint)
        {
            showSplashFrame();
            return;
        }
        // Later hints are dropped while ready is true; event 19 from the menu scroller and hint 12
        // clear it.
        if(ready)
            return;
        resetOverlay();
        switch(hint)
        {
        case 1: // '\001'
            queueSlotSound();
            queueMessage((byte)3, 152);
            break;

        case 2: // '\002'
            queueSlotSound();
            queueMessage((byte)3, 153);
            break;

        case 3: // '\003'
            queueSlotSound();
            queueMessage((byte)3, 154);
            break;

        case 4: // '\004'
            queueSlotSound();
            queueMessage((byte)3, 155);
            break;

        case 5: // '\005'
            queueSlotSound();
            queueMessage((byte)3, 194);
            setLabelVisible((byte)6, true);
            break;

        case 9: // '\t'
            queueMessage((byte)7, 167);
            break;

        case 10: // '\n'
            queueMessage((byte)1, 168);
            break;

        // Hint 11 shows message 169 + j in the icon label and runs the splash for 3000 units. Its
        // end returns as event 13 with id 11.
        case 11: // '\013'
            queueMessage((byte)7, 169 + j);
            splash.targetLevel = 3000;
            splash.setListener(this, 11);
            splash.pause();
            break;

        // Hint 12 puts message 160 into the subtitle, which the mode-11 menu scroller moves across
        // the screen. The scroll lasts 4000 units and starts after two ticks. When it ends, the
        // scroller sends event 19 and clears ready here.
        case 12: // '\f'
            queueMessage((byte)4, 160);
            ready = false;
            resetOverlay();
            menuFrame.startPlayback(4000, true);
            menuFrame.setListener(this, 12);
            break;

        case 13: // '\r'
            setLabel((byte)2, GameObject.instance.engine.match.getPlayer(1).getDisplayName());
            setLabelVisible((byte)2, true);
            break;

        case 0: // '\0'
            break;

        default:
            break;
        }
    }

    /**
     * Maps pin values to cell text: 10 gives "X", 11 gives "/", 12 gives text entry 156 of bundle
     * 40, and -1 gives a blank. Any other value is written as its number.
     */
    private static Text numberToken(int i)
    {
        switch(i)
        {
        case 10: // '\n'
            return new Text(GameObject.textOf("X"));

        case 11: // '\013'
            return new Text(GameObject.textOf("/"));

        case 12: // '\f'
            return new Text((Text)GameObject.instance.engine.assets.getChild(40, true).getEntry(156));

        case -1:
            return new Text(GameObject.textOf(" "));
        }
        return new Text(i);
    }

    /**
     * introTrack and footerFrame come from fixed entries 102 and 41 of bundle 40. Several attach
     * branches rely on this binding.
     */
    private void bindTracks()
    {
        Bundle b = GameObject.instance.engine.assets.getChild(40, true);
        introTrack = (AnimNode)b.getEntry(102);
        footerFrame = (WidgetGroup)b.getEntry(41);
    }

    /**
     * Binds the board's labels and frames from bundle 40. The decks from initDecks must already
     * exist because loadAssets is called on each.
     */
    private void bindOverlays()
    {
        Bundle b = GameObject.instance.engine.assets.getChild(40, true);
        rootFrame = (WidgetGroup)b.getEntry(21);
        header = (Label)b.getEntry(30);
        footer = (Label)b.getEntry(23);
        caption = (Label)b.getEntry(24);
        subtitle = (Label)b.getEntry(25);
        iconLabel = (Label)b.getEntry(31);
        // The menu scroller is a mode-11 object that scrolls the subtitle label within frame entry
        // 22.
        menuFrame = new Animation((WidgetGroup)b.getEntry(22), subtitle, 11);
        iconFrame = (WidgetGroup)b.getEntry(39);
        // The transition and overlay are both mode-0 players: the transition ends at level 250 and
        // the overlay at 3250.
        transition = new Animation((AnimNode)b.getEntry(40), 250, 0);
        for(int i = 0; i < 2; i++)
            decks[i].loadAssets();

        title = (Label)b.getEntry(33);
        overlay = new Animation((AnimNode)b.getEntry(34), 3250, 0);
        leftFrame = (WidgetGroup)b.getEntry(37);
        rightFrame = (WidgetGroup)b.getEntry(38);
        hintFrame = (WidgetGroup)b.getEntry(35);
        secondHintFrame = (WidgetGroup)b.getEntry(36);
    }

    /**
     * Detaches the menu scroller's listener before flushing, so stopping it sends no event back
     * here.
     */
    private void resetOverlay()
    {
        menuFrame.panel = null;
        menuFrame.timer = -1;
        menuFrame.flush();
    }

    /**
     * Plays the transition backward from its end and rewinds the overlay to 0.
     */
    private void showSplashFrame()
    {
        transition.flush();
        transition.applySpeed(-65536);
        transition.pause();
        overlay.seek(0);
    }

    /**
     * Takes the intro track off the engine clocks and flushes it; a null intro is skipped.
     */
    private void releaseIntro()
    {
        if(startTrack != null)
        {
            GameObject.instance.engine.removeFromClocks(startTrack);
            startTrack.flush();
        }
    }

    /**
     * Mode 7: when the transition set by vibrate ends, it is snapped to its end and event 25 with
     * 0 goes to the engine focus.
     */
    private boolean handleTransitionEvent(BaseWidget v, int i, int j)
    {
        if(13 == i)
        {
            transition.flush();
            GameObject.instance.engine.sendToFocus(25, 0);
            return true;
        } else
        {
            return super.dispatch(v, i, j);
        }
    }

    /**
     * Sets up a single-track player. Level -1 means no end check in advance. ready starts true,
     * and countdown -1 means no pending delay.
     */
    private void initTrack(AnimNode track, int i, boolean flag, boolean pendingStart)
    {
        timer = -1;
        tracks = null;
        trackCount = 1;
        targetLevel = i;
        countdown = -1;
        repeat = flag;
        ready = true;
        pending = pendingStart;
        tracks = new AnimNode[trackCount];
        tracks[0] = track;
    }

    /**
     * Only acts while the profile is active. It stops the slot group 1 sounds, sets the mode-7
     * transition to end after i units so handleTransitionEvent fires, and asks the platform
     * vibrator for i. It returns false without doing anything otherwise.
     */
    public final boolean vibrate(int i)
    {
        if(GameObject.instance.engine.profile.active)
        {
            stopSound((byte)1);
            transition.targetLevel = i;
            transition.pause();
            GameObject.getVibrator().vibrate(i);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Builds the label text from entry i of bundle 40, puts it into the label with that index and
     * shows that label alone within its group.
     */
    private void queueMessage(byte labelIndex, int i)
    {
        GameScene scene = GameObject.instance.engine;
        GameObject game = scene.match;
        Bundle b = scene.assets.getChild(40, true);
        Text message = new Text(GameObject.textOf(""));
        Text entryText = (Text)b.getEntry(i);
        switch(i)
        {
        default:
            message.append(entryText.bytes);
            break;
        case 160: 
            message.append(entryText.bytes);
            break;
        // Entry 194 is not shown itself; for label 2 it becomes a player name, and for other
        // labels the text stays empty.
        case 194: 
            if(2 == labelIndex)
            {
                Text playerName;
                // Player 0, or the leader being player 0 while pending, gets the profile's store
                // name. Otherwise the name is player 1's while pending, or the current player's.
                if(game.battle.current == 0 || pending && leadingPlayer() == 0)
                    playerName = scene.profile.storeName;
                else
                if(pending)
                    playerName = game.getPlayer(1).getDisplayName();
                else
                    playerName = game.currentPlayer().getDisplayName();
                message.append(playerName.bytes);
            }
            break;
        // The current player's previousPins value picks a matching text entry. Values not listed
        // fall back to entry 168 itself.
        case 168: 
            Match battle = game.battle;
            int k = battle.players[battle.current].previousPins;
            Bundle b1 = GameObject.instance.engine.assets.getChild(40, true);
            Text leaveText;
            switch(k)
            {
            default:
                leaveText = null;
                break;
            case 474: 
            case 948: 
                leaveText = (Text)b1.getEntry(179);
                break;
            case 475: 
                leaveText = (Text)b1.getEntry(178);
                break;
            case 479: 
            case 951: 
                leaveText = (Text)b1.getEntry(175);
                break;
            case 447: 
                leaveText = (Text)b1.getEntry(185);
                break;
            case 383: 
            case 703: 
                leaveText = (Text)b1.getEntry(184);
                break;
            case 443: 
            case 445: 
                leaveText = (Text)b1.getEntry(183);
                break;
            case 495: 
                leaveText = (Text)b1.getEntry(182);
                break;
            case 500: 
            case 922: 
                leaveText = (Text)b1.getEntry(181);
                break;
            case 507: 
            case 957: 
                leaveText = (Text)b1.getEntry(180);
                break;
            case 715: 
            case 869: 
            case 1000: 
                leaveText = (Text)b1.getEntry(177);
                break;
            case 959: 
                leaveText = (Text)b1.getEntry(173);
                break;
            case 971: 
            case 997: 
                leaveText = (Text)b1.getEntry(176);
                break;
            case 1006: 
                leaveText = (Text)b1.getEntry(174);
                break;
            }
            if(leaveText == null)
                message.append(entryText.bytes);
            else
                message.append(leaveText.bytes);
            break;
        }
        setLabel(labelIndex, message);
        setLabelVisible(labelIndex, true);
    }

    /**
     * Cell 1 shows the first roll, cell 2 the second roll and cell 3 the frame score.
     */
    private void fillRow(WidgetGroup t, int i)
    {
        Label label = (Label)t.child(1);
        Match match = shownMatch();
        int k = match.pinsAt(i, 0);
        int j = k;
        // When the first roll is 10, cell 1 is left blank and cell 2 shows the 10 token, so the
        // second roll is never read.
        if(k == 10)
        {
            label.setText(numberToken(-1));
            label = (Label)t.child(2);
        } else
        {
            label.setText(numberToken(k));
            label = (Label)t.child(2);
            j = match.pinsAt(i, 1);
        }
        label.setText(numberToken(j));
        label = (Label)t.child(3);
        // scoreIndex maps the frame to its slot in frameScores; -1 shows as blank.
        int l = match.frameScores[match.scoreIndex(i)];
        if(l == -1)
            label.setText(numberToken(l));
        else
            label.setText(new Text(l));
    }

    /**
     * Child 0 of the row holds three state markers, and exactly the one matching rowState (0, 1 or
     * 2) is shown. Any other value hides all three.
     */
    public final void setRowFlags(WidgetGroup t, byte rowState)
    {
        t = (WidgetGroup)t.child(0);
        ((WidgetGroup)t.child(0)).setVisible(rowState == 0);
        ((WidgetGroup)t.child(1)).setVisible(rowState == 1);
        ((WidgetGroup)t.child(2)).setVisible(rowState == 2);
    }

    /**
     * Sets up the mode-11 scroller. trackCount becomes the base duration of 2000 used by
     * startPlayback, not a track count. The main track moves the header label, using trackArray as
     * its keyframe table.
     */
    private void initOverlay(WidgetGroup footerGroup, Label label, boolean flag)
    {
        timer = -1;
        footerFrame = footerGroup;
        header = label;
        trackCount = 2000;
        trackArray = GameObject.newTable((short)2, (byte)2, (byte)0, (byte)2);
        mainTrack = new AnimNode(3);
        mainTrack.attachTo(header, mainTrack.phase);
        mainTrack.frameData = trackArray;
        mainTrack.advance(mainTrack.phase, 1);
        mainTrack.setFlipped(false);
        AnimNode timeline = new AnimNode(0);
        timeline.addChild(mainTrack);
        // The inner transition is a mode-0 player over a timeline holding the main track. Its
        // level 0 is replaced by startPlayback, and repeat comes from flag.
        transition = new Animation(timeline, 0, flag, 0);
    }

    /**
     * Private variant with repeat off, used by bindOverlays for the menu scroller.
     */
    private Animation(WidgetGroup t, Label label, int i)
    {
        mode = (byte)i;
        initOverlay(t, label, false);
    }

    public Animation(WidgetGroup t, Label label, boolean flag, int i)
    {
        mode = (byte)i;
        initOverlay(t, label, flag);
    }

    /**
     * Creates a track player with an explicit repeat flag, used by initOverlay for the inner
     * transition.
     */
    private Animation(AnimNode track, int i, boolean flag, int j)
    {
        mode = (byte)j;
        initTrack(track, i, flag, false);
    }

    /**
     * Public track player with repeat off. i is the level at which advance reports completion, and
     * -1 means none.
     */
    public Animation(AnimNode track, int i, int j)
    {
        mode = (byte)j;
        initTrack(track, i, false, false);
    }

    /**
     * Modes without track arguments: 1, 3 and 8 build decks, and modes 2, 5, 6 and 10 reset phase
     * and thresholds. Mode 6 starts with a zero volume and zero offsets. Mode 7 builds the sound
     * slots; every other mode only clears the listener id.
     */
    public Animation(int i)
    {
        mode = (byte)i;
        switch(i)
        {
        case 1: // '\001'
        case 3: // '\003'
            initDecks();
            break;

        case 2: // '\002'
            clearState();
            volume = 128;
            break;

        case 5: // '\005'
            clearState();
            break;

        case 6: // '\006'
            clearState();
            volume = 0;
            offsets = new short[2];
            trackArray = new short[2];
            GameObject.copyInto(GameObject.point((short)0, (short)0), offsets);
            GameObject.copyInto(GameObject.point((short)0, (short)0), trackArray);
            break;

        // Mode 7 has one deck, taken from the audio system's first child. slotState 16 marks an
        // idle deck, one past the highest of the 16 sound ids.
        case 7: // '\007'
            decks = new GameObject[1];
            slotState = new byte[1];
            slotSounds = new GameObject[16];
            for(int j = 0; j < 1; j++)
                slotState[j] = 16;

            GameObject.instance.engine.assets.getChild(3, true);
            GameObject.instance.engine.assets.getChild(2, true);
            for(int j = 0; j < 1; j++)
                decks[j] = GameObject.getAudioSystem().children[j];

            // This transition ends at level 1 until vibrate replaces it, and reports back with id
            // 0.
            transition = new Animation(new AnimNode(0), 1, 0);
            transition.setListener(this, 0);
            break;

        case 8: // '\b'
            initDecks();
            break;

        case 10: // '\n'
            clearState();
            break;

        default:
            timer = -1;
            break;
        }
    }

    /**
     * Mode 0 jumps its tracks to the end position and leaves the clock. Mode 11 detaches and
     * flushes its inner transition. Others use BaseWidget.
     */
    public final void flush()
    {
        switch(mode)
        {
        default:
            super.flush();
            break;
        case 0:
            seek(-1);
            break;
        case 11:
            transition.panel = null;
            transition.timer = -1;
            transition.flush();
            break;
        }
    }

    /**
     * Binds the assets each mode needs from bundle 40. In the track modes, timer is the main-loop
     * duration used by the fade maths, targetLevel is the intro length and trackCount is the flow
     * length. updateValue compares those lengths with track positions.
     */
    public final void attach()
    {
        switch(mode)
        {
        case 9:
            bindTracks();
            break;
        case 3:
            Bundle b4 = GameObject.instance.engine.assets.getChild(40, true);
            listFrame = (WidgetGroup)b4.getEntry(32);
            footerFrame = (WidgetGroup)b4.getEntry(32);
            summaryFrame = (WidgetGroup)b4.getEntry(32);
            bindOverlays();
            break;
        case 8:
            bindOverlays();
            break;
        // Mode 2 has no intro track, so updateValue never leaves phase 0 unless something sets it.
        case 2:
            bindTracks();
            Bundle b = GameObject.instance.engine.assets.getChild(40, true);
            mainTrack = (AnimNode)b.getEntry(113);
            timer = 500;
            flow = (AnimNode)b.getEntry(105);
            trackCount = 1;
            panel = (BaseWidget)b.getEntry(42);
            break;
        case 6:
            bindTracks();
            Bundle b1 = GameObject.instance.engine.assets.getChild(40, true);
            loopTrack = (AnimNode)b1.getEntry(115);
            endTrack = (AnimNode)b1.getEntry(103);
            mainTrack = loopTrack;
            timer = 2500;
            flow = (AnimNode)b1.getEntry(109);
            trackCount = 250;
            startTrack = (AnimNode)b1.getEntry(108);
            targetLevel = 500;
            panel = (BaseWidget)b1.getEntry(44);
            title = (Label)b1.getEntry(46);
            header = (Label)b1.getEntry(47);
            break;
        case 5:
            bindTracks();
            Bundle b2 = GameObject.instance.engine.assets.getChild(40, true);
            endTrack = (AnimNode)b2.getEntry(104);
            loopTrack = (AnimNode)b2.getEntry(116);
            mainTrack = loopTrack;
            timer = 2000;
            flow = (AnimNode)b2.getEntry(111);
            trackCount = 250;
            startTrack = (AnimNode)b2.getEntry(110);
            targetLevel = 250;
            transition = new Animation((AnimNode)b2.getEntry(112), 250, 0);
            panel = (BaseWidget)b2.getEntry(45);
            header = (Label)b2.getEntry(48);
            caption = (Label)b2.getEntry(49);
            subtitle = (Label)b2.getEntry(50);
            title = (Label)b2.getEntry(51);
            palette = (short[])b2.getEntry(52);
            levelTable = (short[])b2.getEntry(53);
            offsets = (short[])b2.getEntry(54);
            trackArray = (short[])b2.getEntry(55);
            break;
        case 1:
            Bundle b5 = GameObject.instance.engine.assets.getChild(40, true);
            listFrame = (WidgetGroup)b5.getEntry(26);
            footerFrame = (WidgetGroup)b5.getEntry(29);
            summaryFrame = (WidgetGroup)b5.getEntry(27);
            bindOverlays();
            break;
        default:
            bindTracks();
            Bundle b3 = GameObject.instance.engine.assets.getChild(40, true);
            mainTrack = (AnimNode)b3.getEntry(114);
            timer = 2000;
            flow = (AnimNode)b3.getEntry(107);
            trackCount = 250;
            startTrack = (AnimNode)b3.getEntry(106);
            targetLevel = 250;
            panel = (BaseWidget)b3.getEntry(43);
            break;
        }
    }

    /**
     * Plays the sound unmuted; see playDeck for how slots are shared.
     */
    public final void playSound(byte soundId)
    {
        playDeck(soundId, false);
    }

    /**
     * Index 1 stops every active slot, index 2 is ignored, and any other index clears that deck
     * directly.
     */
    public final void stopSound(byte deckIndex)
    {
        playSlot(deckIndex);
    }

    /**
     * Writes "F" followed by the one-based frame number into the row's label, so frame index 4
     * shows "F5".
     */
    private static void setRowNumber(WidgetGroup t, int i)
    {
        Label label = (Label)((WidgetGroup)t.child(1)).child(0);
        Text message = new Text(GameObject.textOf("F"));
        message.append(new Text(i + 1).bytes);
        label.setText(new Text(message));
    }

    /**
     * Bundle 2 always fills slots 7, 8, 9 and 1. Bundle 3 adds slot 0. Bundle 4 fills twelve more
     * slots and overwrites slot 1. Any other bundle is loaded but fills no slot.
     */
    public final void playMusic(int i)
    {
        Bundle b = GameObject.instance.engine.assets.getChild(2, true);
        slotSounds[7] = (GameObject)b.getEntry(1);
        slotSounds[8] = (GameObject)b.getEntry(0);
        slotSounds[9] = (GameObject)b.getEntry(2);
        slotSounds[1] = (GameObject)b.getEntry(3);
        b = GameObject.instance.engine.assets.getChild(i, true);
        if(i == 3)
        {
            slotSounds[0] = (GameObject)b.getEntry(0);
            return;
        }
        if(i == 4)
        {
            slotSounds[4] = (GameObject)b.getEntry(2);
            slotSounds[5] = (GameObject)b.getEntry(3);
            slotSounds[3] = (GameObject)b.getEntry(1);
            slotSounds[2] = (GameObject)b.getEntry(0);
            slotSounds[12] = (GameObject)b.getEntry(7);
            slotSounds[13] = (GameObject)b.getEntry(8);
            slotSounds[14] = (GameObject)b.getEntry(9);
            slotSounds[15] = (GameObject)b.getEntry(10);
            slotSounds[1] = (GameObject)b.getEntry(11);
            slotSounds[6] = (GameObject)b.getEntry(6);
            slotSounds[11] = (GameObject)b.getEntry(5);
            slotSounds[10] = (GameObject)b.getEntry(4);
        }
    }

    /**
     * Groups sound ids 0 to 15; any other id falls into group 5. playDeck uses group 4 to decide
     * whether a new sound may replace the one playing.
     */
    public static byte slotGroupOf(byte soundId)
    {
        switch(soundId)
        {
        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
            return 3;

        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            return 1;

        case 10: // '\n'
        case 11: // '\013'
            return 2;

        case 1: // '\001'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
            return 4;

        case 0: // '\0'
            return 0;
        }
        return 5;
    }

    /**
     * With a single unit on the current player, player 0 counts as leading. Otherwise player 1
     * leads only with a strictly higher total, so a tie goes to player 0.
     */
    private int leadingPlayer()
    {
        int i = GameObject.instance.engine.match.currentPlayer().unitCount == 1 ? 0 : 1;
        int j = 0;
        if(i != 0)
        {
            if(GameObject.instance.engine.match.getPlayer(0).battle.total < GameObject.instance.engine.match.getPlayer(1).battle.total)
                j = 1;
            else
                j = 0;
        }
        return j;
    }

    /**
     * Mode 11: rebuilds the two-keyframe table, so the header text moves from the footer's right
     * edge until it has fully left the left side.
     */
    public final void startPlayback(int i, boolean flag)
    {
        mainTrack.frameData = null;
        trackArray = null;
        trackArray = GameObject.newTable((short)2, (byte)2, (byte)0, (byte)2);
        trackArray[4] = 1;
        trackArray[5] = 0;
        // The header is widened to the full text width so no glyphs are clipped while it moves.
        int j = header.font.textWidth(header.text);
        if(header.width < j)
            header.setSize((short)j, header.height);
        // With -1, the duration grows with text length. With trackCount 2000 and 46 bytes of text,
        // it is 2000 + 2000*46/23 = 6000.
        if(-1 == i)
            i = trackCount + (trackCount * GameObject.strlen(header.text.bytes)) / 23;
        int ai[] = {
            footerFrame.width, 0
        };
        int ai1[] = {
            -j, 0
        };
        GameObject.setKeyframe(0, (short)0, ai, trackArray);
        GameObject.setKeyframe(1, (short)i, ai1, trackArray);
        mainTrack.frameData = trackArray;
        transition.targetLevel = i;
        transition.setListener(this, 0);
        // With flag set, the transition is started, snapped to its end and put back on the clock
        // with a two-tick countdown. advance then restarts it from the start, which delays the
        // scroll by two ticks.
        if(flag)
        {
            transition.pause();
            transition.flush();
            transition.finishPlayback(-1, 2);
            return;
        } else
        {
            transition.pause();
            return;
        }
    }

    /**
     * Puts this object on the engine clock and stores j as a delay for advance to count down. Only
     * j 0 positions the tracks now: -1 picks 0 for a forward track or targetLevel for a backward
     * one. With repeat on, ready is cleared so advance restarts at each end.
     */
    public final void finishPlayback(int i, int j)
    {
        GameObject.instance.engine.addToClock(this);
        countdown = j;
        if(countdown == 0)
        {
            if(-1 == i)
            {
                int k = tracks[0].direction() >= 0 ? 0 : 1;
                i = k != 0 ? targetLevel : 0;
            }
            for(int l = 0; l < trackCount; l++)
            {
                    tracks[l].position = i;
                tracks[l].pause();
                tracks[l].advance(0, 0);
            }

            if(repeat)
                ready = false;
            countdown = -1;
        }
    }

    /**
     * Starts the main track from countdown, which the fade methods set, and enters phase 3.
     */
    public final void resumeFlow()
    {
        prepareTrack(mainTrack, countdown);
        phase = 3;
    }

    private void releaseMain()
    {
        if(flow != null)
        {
            GameObject.instance.engine.removeFromClocks(flow);
            flow.flush();
        }
    }

    /**
     * Moves the track chain on by phase. Phase 1 ends once the intro position passes targetLevel,
     * then goes to the flow or straight to the main track. Phase 2 ends once the flow position
     * passes trackCount.
     */
    public final void updateValue()
    {
        if(1 == phase && targetLevel < startTrack.position)
        {
            releaseIntro();
            if(flow != null)
                startFlow();
            else
                resumeFlow();
        } else
        if(2 == phase && trackCount < flow.position)
        {
            releaseMain();
            resumeFlow();
        }
    }

    public final void updateLoop()
    {
        updateValue();
        // Horizontal offset scales with the current level (0..255) times the volume factor
        short ai[] = GameObject.point((short)(((int)((long)(int)(((long)(getValue() << 16) << 16) / 0xff0000) * volume >> 16) >> 16) + offsets[0]), offsets[1]);
        // Title and header are both centred on that x using the title's half width, and keep the
        // title's y.
        short s = title.getPosition()[1];
        short centerX = ai[0];
        short halfWidth = (short)(title.width / 2);
        title.setPosition((short)(centerX - halfWidth), s);
        short headerX = (short)(ai[0] - halfWidth);
        header.setPosition(headerX, s);
    }

    /**
     * slotState returns to 16 (idle) whenever a deck is cleared, so playDeck will not stop it
     * again.
     */
    private void playSlot(byte deckIndex)
    {
        if(2 == deckIndex)
            return;
        if(1 == deckIndex)
        {
            for(int i = 0; i < 1; i++)
                if(slotState[i] < 16)
                {
                    decks[i].stopFeedback();
                    decks[i].setSound(null);
                    slotState[i] = 16;
                }

        } else
        {
            decks[deckIndex].setSound(null);
            slotState[deckIndex] = 16;
        }
    }

    /**
     * Indexes 0 to 4 form one group: 1 shows the header, 2 or 3 show footer and caption together,
     * 4 shows the subtitle and 0 hides all. Indexes 5 to 7 form a second group for the icon label
     * and list frame. A false flag hides the whole group.
     */
    public final void setLabelVisible(byte labelIndex, boolean flag)
    {
        switch(labelIndex)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
            header.setVisible(flag && 1 == labelIndex);
            footer.setVisible(flag && (2 == labelIndex || 3 == labelIndex));
            caption.setVisible(flag && (2 == labelIndex || 3 == labelIndex));
            subtitle.setVisible(flag && 4 == labelIndex);
            break;
        case 5: // '\005'
        case 6: // '\006'
        case 7: // '\007'
            iconLabel.setVisible(flag && 7 == labelIndex);
            listFrame.setVisible(flag && 6 == labelIndex);
            break;
        }
    }

    /**
     * With -1, the end point is chosen from the first track's direction: targetLevel going
     * forward, 0 going backward. Each track is drawn at that point, flushed, and this object
     * leaves the clock.
     */
    public final void seek(int i)
    {
        if(-1 == i)
        {
            int j = tracks[0].direction() >= 0 ? 0 : 1;
            i = j != 0 ? 0 : targetLevel;
        }
        for(int k = 0; k < trackCount; k++)
        {
            tracks[k].position = i;
            tracks[k].advance(0, 0);
            tracks[k].flush();
            GameObject.instance.engine.removeFromClocks(this);
        }

    }

    /**
     * Parks the main track at countdown off the clock and starts the flow track from 0 in phase 2.
     */
    public final void startFlow()
    {
        mainTrack.position = countdown;
        mainTrack.pause();
        mainTrack.advance(0, 0);
        mainTrack.flush();
        attachTrack(flow);
        phase = 2;
    }

    /**
     * Detaches the transition's listener before starting and flushing it, so its finish signal
     * reaches no listener.
     */
    public final void clearMarker()
    {
        transition.panel = null;
        transition.timer = -1;
        transition.pause();
        transition.flush();
        transition.signalFinished();
    }

    /**
     * Adds the track to the first engine clock and draws its first frame at position i.
     */
    private static void prepareTrack(AnimNode track, int i)
    {
        GameObject.instance.engine.clocks[0].addChild(track);
        track.position = i;
        track.pause();
        track.advance(0, 0);
    }

    /**
     * Groups 0 to 5 use deck 0 and anything else deck 1. slotGroupOf only returns 0 to 5, so
     * playDeck always uses deck 0.
     */
    public static byte slotKind(byte group)
    {
        switch(group)
        {
        default:
            return 1;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
            return 0;
        }
    }

    /**
     * Sets every threshold to -1 and phase to 0, so updateValue and advance do nothing until
     * attach() gives real lengths.
     */
    private void clearState()
    {
        phase = 0;
        timer = -1;
        trackCount = -1;
        targetLevel = -1;
        countdown = -1;
    }

    /**
     * Undoes attach() for each mode. Mode 5 also releases its own transition after detaching it
     * from listeners. The board modes release everything through disposeAll.
     */
    public final void detach()
    {
        switch(mode)
        {
        case 6: // '\006'
            endTrack = null;
            loopTrack = null;
            releaseTracks();
            break;

        case 5: // '\005'
            releaseTracks();
            header = null;
            caption = null;
            palette = null;
            levelTable = null;
            offsets = null;
            trackArray = null;
            subtitle = null;
            title = null;
            endTrack = null;
            loopTrack = null;
            clearMarker();
            transition.release();
            transition = null;
            break;

        case 1: // '\001'
        case 3: // '\003'
        case 8: // '\b'
            disposeAll();
            break;

        default:
            releaseTracks();
            break;
        }
    }

    public final void playDeck(byte soundId, boolean flag)
    {
        GameObject settings = GameObject.instance.engine.profile;
        // Nothing plays when the slot has no clip or the profile's pinMask is 0.
        if(slotSounds[soundId] == null || settings.pinMask == 0)
            return;
        byte deck = slotKind(slotGroupOf(soundId));
        if(16 != slotState[deck])
        {
            // A group-4 sound does not cut off a playing group-4 sound with an equal or higher id.
            // With 14 playing, 12 is dropped and 15 replaces it. Any other busy deck is stopped
            // first.
            if(4 == slotGroupOf(soundId) && 4 == slotGroupOf(slotState[deck]) && soundId <= slotState[deck])
                return;
            decks[deck].stopFeedback();
        }
        slotState[deck] = soundId;
        decks[deck].soundChannel.setMuted(flag);
        decks[deck].setSound(slotSounds[soundId]);
        SoundChannel voice = decks[deck].soundChannel;
        // A realized clip (200) is prefetched (300) into a cache slot, evicting an older player if needed
        if(voice.clip.getState() == Player.REALIZED)
        {
            SoundClip sound = voice.clip;
            if(sound.player == null)
                sound.realize();
            GameObject audio = GameObject.getAudioSystem();
            // On the first pass an empty cache entry can be used. After an exception the retry
            // sets useEmptySlots false, so a loaded player is evicted instead.
            boolean useEmptySlots = true;
            boolean done = false;
            // Each pass tries to prefetch into one cache entry. A successful prefetch leaves the
            // labelled block without setting done, so the next pass sees PREFETCHED and stops.
            while(!done)
            {
                GameObject.acquireLock();
attempt:
                {
                    try
                    {
                        if(sound.player.getState() != Player.PREFETCHED)
                        {
                            SoundSystem cache = audio.playerCache;
                            String contentType = sound.mimeType;
                            // handles come from a rising counter, so the lowest rank is the oldest
                            // player. Players whose content type is another String object get a
                            // large bias and are evicted last.
                            int best = Integer.MAX_VALUE;
                            int victim = -1;
                            int slot = -1;
                            SoundClip cached[] = cache.players;
                            GameObject.acquireLock();
                            int k;
                            for(k = 0; k < 4; k++)
                            {
                                if(cached[k] != null)
                                {
                                    // Oldest player first, players of another content type last
                                    int rank = cache.handles[k] + (cached[k].mimeType == contentType ? 0 : 0x70000000);
                                    if(rank < best)
                                    {
                                        best = rank;
                                        victim = k;
                                    }
                                } else
                                if(useEmptySlots)
                                    break;
                            }

                            // A break on an empty entry leaves k below 4, and that entry is used
                            // directly.
                            if(k < 4)
                            {
                                GameObject.releaseLock();
                                slot = k;
                            } else
                            if(victim != -1)
                            {
                                SoundClip evicted = cached[victim];
                                boolean released = false;
                                for(int c = 0; c < 1; c++)
                                {
                                    // If the deck's channel holds the victim, it is removed from
                                    // the cache and deallocated under the lock. Otherwise the
                                    // victim is closed.
                                    if(GameObject.getAudioSystem().children[c].soundChannel.clip == evicted)
                                    {
                                        GameObject.acquireLock();
                                        try
                                        {
                                            GameObject.getAudioSystem().playerCache.removePlayer(evicted);
                                            evicted.player.deallocate();
                                        }
                                        catch(Throwable throwable) { }
                                        GameObject.releaseLock();
                                        GameObject.releaseLock();
                                        released = true;
                                        break;
                                    }
                                }

                                if(!released)
                                {
                                    evicted.close();
                                    GameObject.releaseLock();
                                }
                                slot = victim;
                            } else
                            {
                                GameObject.releaseLock();
                            }
                            if(slot != -1)
                            {
                                sound.player.prefetch();
                                SoundSystem cache1 = audio.playerCache;
                                GameObject.acquireLock();
                                cache1.players[slot] = sound;
                                // Storing playerCount++ makes this entry the newest for later
                                // eviction ranking.
                                cache1.handles[slot] = cache1.playerCount++;
                                GameObject.releaseLock();
                                break attempt;
                            }
                        }
                        done = true;
                    }
                    catch(Throwable throwable)
                    {
                        useEmptySlots = false;
                    }
                }
                GameObject.releaseLock();
            }
        }
        // Playback starts only for a prefetched, unmuted clip while the audio system is not
        // silenced; any exception is ignored.
        GameObject.acquireLock();
        try
        {
            if(voice.clip.getState() == Player.PREFETCHED && !voice.muted)
            {
                GameObject.getAudioSystem();
                if(!GameObject.getAudioSystem().silenced)
                    voice.clip.player.start();
            }
        }
        catch(Throwable throwable) { }
        GameObject.releaseLock();
    }

    /**
     * Mode 6 uses the fade-out position and other modes the fade-in position. The intro and flow
     * are fast-forwarded to their ends, so the main track starts at that countdown.
     */
    public final void reloadFade(boolean flag)
    {
        if(mode != 6)
            computeFadeIn(flag);
        else
            computeFadeOut(flag);
        if(startTrack != null)
        {
            attachTrack(startTrack);
            phase = 1;
            startTrack.advance(targetLevel, targetLevel);
            releaseIntro();
        }
        if(flow != null)
        {
            startFlow();
            flow.advance(trackCount, trackCount);
            releaseMain();
        }
        resumeFlow();
    }

    /**
     * Same as reloadFade, then shows the footer frame and starts the intro track from 0 on the
     * clock.
     */
    public final void stopForward(boolean flag)
    {
        reloadFade(flag);
        footerFrame.setVisible(true);
        attachTrack(introTrack);
    }

    /**
     * Mode 2 reads volume; every other mode reads the panel width set by setValue, so panel must
     * be bound.
     */
    public final int getValue()
    {
        if(mode != 2)
            return panel.width;
        return volume;
    }

    /**
     * Removes the main track from the clocks and returns to phase 0. Mode 5 also hides the footer
     * and stops the intro track.
     */
    public final void freeze()
    {
        switch(mode)
        {
        default:
            GameObject.instance.engine.removeFromClocks(mainTrack);
            mainTrack.flush();
            phase = 0;
            break;
        case 5:
            GameObject.instance.engine.removeFromClocks(mainTrack);
            mainTrack.flush();
            phase = 0;
            footerFrame.setVisible(false);
            GameObject.instance.engine.removeFromClocks(introTrack);
            introTrack.flush();
            break;
        }
    }

    /**
     * Only indexes 1, 2, 3, 4 and 7 name a label; callers pass only these.
     */
    private void setLabel(byte labelIndex, Text message)
    {
        Label v = null;
        switch(labelIndex)
        {
        case 1: // '\001'
            v = header;
            break;

        case 2: // '\002'
            v = footer;
            break;

        case 3: // '\003'
            v = caption;
            break;

        case 4: // '\004'
            v = subtitle;
            break;

        case 7: // '\007'
            v = iconLabel;
            break;
        }
        v.setText(new Text(message));
    }

    /**
     * Chosen once by the constructor; almost every method branches on it.
     */
    public byte mode;
    public short offsets[];
    public short trackArray[];
    public AnimNode introTrack;
    public AnimNode mainTrack;
    public AnimNode flow;
    public Animation transition;
    public Animation overlay;
    public WidgetGroup footerFrame;
    public Label header;
    public Label footer;
    public Label caption;
    public Label subtitle;
    public Label iconLabel;
    public Label title;
    public short palette[];
    public short levelTable[];
    public Animation splash;
    /**
     * When true, finishPlayback clears ready so advance restarts the track at each end.
     */
    public boolean repeat;
    public WidgetGroup rootFrame;
    public Animation menuFrame;
    public AnimNode startTrack;
    public AnimNode loopTrack;
    public AnimNode endTrack;
    public WidgetGroup iconFrame;
    public WidgetGroup listFrame;
    public WidgetGroup summaryFrame;
    /**
     * Mode 0 uses it as "do not loop". The board modes use it to ignore most hints until the menu
     * scroller ends.
     */
    public boolean ready;
    /**
     * Makes shownMatch and queueMessage use the leading player instead of the current one.
     */
    public boolean pending;
    public WidgetGroup hintFrame;
    public WidgetGroup leftFrame;
    public WidgetGroup rightFrame;
    public WidgetGroup secondHintFrame;
    /**
     * Listener id in setListener, or a duration in attach() and the fade maths; -1 means unset.
     */
    public int timer;
    /**
     * Number of entries in tracks in mode 0, base scroll duration in mode 11, and flow length in
     * the phase modes.
     */
    public int trackCount;
    /**
     * Finish level for mode 0 tracks, or the intro length in the phase modes.
     */
    public int targetLevel;
    /**
     * Start delay in ticks for advance, or the main track's start position after a fade
     * calculation; -1 means none.
     */
    public int countdown;
    public AnimNode tracks[];
    public GameObject decks[];
    /**
     * 0 idle, 1 intro, 2 flow, 3 main track.
     */
    public byte phase;
    /**
     * Sound id playing on each deck, or 16 when idle.
     */
    public byte slotState[];
    public GameObject slotSounds[];
    /**
     * Mode 2 stores its value here; updateLoop uses it as the scale for the horizontal offset.
     */
    public int volume;
    /**
     * Listener for finish events, and the widget whose width getValue reads outside mode 2.
     */
    public BaseWidget panel;
}
