import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener
{
    public Image[][][] frames;
    public Image[][] tiles;
    public Graphics currentGraphics;
    public DirectGraphics directGraphics;
    public int activeTrack;
    public int baseY;
    public boolean needsReload;
    public boolean running;
    public boolean loaded;
    public boolean menuActive;
    public boolean canGoForward;
    public boolean canGoBack;
    public int pendingTime;
    public int cameraHeight;
    public int cameraDistance;
    public int blinkTimer;
    public int frameCounter2;
    public int cursor;
    public int currentScreen;
    public String[] levelFiles;
    public final int[] channelLevels;
    public final String[] channelLabels;
    public final int[] channelIds;
    public byte fadeMode;
    public int currentLevel;
    public boolean hasSave;
    public boolean bonusReady;
    public final int[] cellData;
    public int cursorY;
    public boolean exitRequested;
    public byte[] textData;
    public static final int[] gameVars;
    public String[] labels2;
    public String[] extraLabels;
    public int finishDistance;
    public int bestScore;
    public int elapsed2;
    public int mode;
    public int entitySize;
    public int offsetX;
    public int distance;
    public int[] currentEntry;
    public int screenCode;
    public int currentFlags;
    public int historyCount;
    public int[] layoutData;
    public int[] counters;
    public long elapsedMillis;
    public int cheatsFound;
    public int loadProgress;
    public Image logoImage;
    public Image endImage;
    public DataLoader resources;

    // Copies the layout starting at the given offset, inserting extra buttons for some screens.
    private int[] expandLayout(int j) {
        // Each layout block is a four-int header followed by entries of four ints. Header slot 2
        // holds the entry count, and two trailing entries follow the counted ones. For example, a
        // count of 3 gives 4 + 5*4 = 24 ints.
        int extraSize = 4 + (2 + layoutData[2 + j]) * 4;
        boolean hasNo = j == 496;
        boolean hasYes = j == 164 || j == 496;
        boolean hasReplay = j == 164;
        boolean hasCont = j == 72;

        int addButtons = 0;
        if (hasNo) addButtons++;
        if (hasYes) addButtons++;
        if (hasCont) {
            addButtons += 5;
        } else if (hasReplay) {
            addButtons++;
        }

        int[] newLayout = new int[extraSize + addButtons * 4];

        if (addButtons == 0) {
            System.arraycopy(layoutData, j, newLayout, 0, extraSize);
        } else {
            System.arraycopy(layoutData, j, newLayout, 0, 4);
            // Inserted buttons go right after the header and before the copied entries, so the
            // header count has to include them.
            newLayout[2] += addButtons;

            int nextEntry = 4;
            if (hasNo) {
                newLayout[4] = 323;
                newLayout[6] = 1;
                // This action equals 1073741829, which handleCommand treats as resetState2
                // followed by a screen change.
                newLayout[7] = 0x40000005;
                nextEntry += 4;
            }

            if (hasYes) {
                newLayout[nextEntry + 0] = 306;
                newLayout[nextEntry + 2] = 1;
                // This is category 67108864 with option 1 in bits 8..15, so pressing it stops the
                // track and toggles setting 1.
                newLayout[nextEntry + 3] = 0x04000100;
                nextEntry += 4;
            }

            if (hasReplay) {
                newLayout[nextEntry + 0] = 311;
                newLayout[nextEntry + 2] = 1;
                // This is category 262144 with low half 72, so handleCommand turns it into
                // handleKeyPress(72).
                newLayout[nextEntry + 3] = 0x00040048;
                nextEntry += 4;
            }

            if (hasCont) {
                for (int k = 0; k < 5; k++) {
                    newLayout[nextEntry + 0] = 250 + k;
                    newLayout[nextEntry + 2] = 1;
                    // These actions equal 1073741874 + k, which the default branch of
                    // handleCommand maps to level index k.
                    newLayout[nextEntry + 3] = 0x40000000 | (50 + k);
                    nextEntry += 4;
                }
            }

            // The original entries, plus the two trailing ones, are shifted down by however many
            // buttons were inserted.
            System.arraycopy(layoutData, j + 4, newLayout, nextEntry, extraSize - 4);

            if (hasCont) {
                if (currentLevel != -1) {
                    newLayout[3] += currentLevel;
                } else {
                    // The count now includes the inserted buttons, so this index lands on field 1
                    // of the first trailing entry.
                    newLayout[4 + (newLayout[2] * 4) + 1] = 0;
                }
            }
        }

        if (j == 424) {
            // This targets field 1 of the second trailing entry. It runs after any insertion, so
            // the index uses the updated count.
            newLayout[4 + ((newLayout[2] + 1) * 4) + 1] = 0;
        }

        return newLayout;
    }

    /**
     * If a page was just completed, shows the unlock screen first and stores the follow-up in
     * currentScreen. Otherwise it goes straight to screen i.
     */
    private void showOrPrompt(int i) {
        if (gameVars[18] >= 12) {
            if (canGoForward) {
                // 262584 is 0x40000 | 440. Command 1073741838 later replays it through the 262144
                // case as handleKeyPress(440).
                currentScreen = 262584;
                handleKeyPress(148);
                return;
            }

            handleKeyPress(i);
            return;
        }

        if (canGoBack) {
            currentScreen = 262584;
            handleKeyPress(132);
            return;
        } else if (canGoForward) {
            currentScreen = 0x00040000 | i;
            handleKeyPress(116);
            return;
        }

        handleKeyPress(i);
    }

    /**
     * Commands with bit 30 set are matched exactly. Any other command is dispatched on its upper
     * 16 bits and carries an argument in the lower 16.
     */
    private void handleCommand(int i) {
        // Clearing running stops advanceTimer from running further catch-up steps after a command
        // fires in this frame.
        running = false;

        if ((i & 1073741824) != 0) {
            switch (i) {
                case 1073741824:
                    if (hasSave) {
                        gameVars[18] = 0;
                        handleKeyPress(280);
                    } else {
                        handleKeyPress(84);
                    }
                    return;

                case 1073741825:
                    setCurrentTrack(-1, false);
                    hasSave = true;
                    gameVars[18] = -1;
                    setScreen(12288);
                    startGame(2);
                    return;

                case 1073741826:
                    handleKeyPress(gameVars[18] < 12 ? 244 : 220);
                    return;

                case 1073741827:
                    setCurrentTrack(-1, false);
                    setScreen(12288);
                    startGame(2);
                    historyCount = 1;
                    return;

                case 1073741828:
                    setCurrentTrack(-1, false);
                    setScreenPart(2);
                    resetScreen();
                    resetState();
                    handleKeyPress(496);
                    return;

                case 1073741829:
                    resetState2();
                    setScreenPart((gameVars[16] != 1) ? gameVars[16] : 4);
                    resetScreen();
                    return;

                case 1073741830:
                    resetRecords();
                    menuActive = true;
                    handleKeyPress(440);
                    return;

                case 1073741831:
                    setCurrentTrack(-1, false);
                    if (gameVars[18] != -1) {
                        int difficulty;
                        int offset = 0;

                        if (gameVars[18] < 12) {
                            difficulty = computeLevel();
                        } else {
                            // Cells 12..23 form the second page, and their grade is only 0 or 5.
                            difficulty = (distance < finishDistance) ? 5 : 0;
                            offset = 12;
                        }

                        int count1 = 0;
                        int count2 = 0;

                        // These counts are taken before the record update, so they can be compared
                        // against the counts after it.
                        for (int j = offset; j < offset + 12; j++) {
                            if (cellData[2 + j * 3] < 3) {
                                count2++;
                                if (cellData[2 + j * 3] == 0) {
                                    count1++;
                                }
                            }
                        }

                        if (gameVars[18] != -1) {
                            // Per cell, cellData keeps three ints: the lowest gameVars[22], the
                            // highest gameVars[23], and the best (lowest) grade.
                            if (gameVars[22] < cellData[0 + gameVars[18] * 3]) {
                                cellData[0 + gameVars[18] * 3] = gameVars[22];
                            }

                            if (gameVars[23] > cellData[1 + gameVars[18] * 3]) {
                                cellData[1 + gameVars[18] * 3] = gameVars[23];
                            }

                            if (difficulty < cellData[2 + gameVars[18] * 3]) {
                                cellData[2 + gameVars[18] * 3] = difficulty;
                            }
                        }

                        int count2b = 0;
                        int grade = 0;

                        for (int j = offset; j < offset + 12; j++) {
                            if (cellData[2 + j * 3] < 3) {
                                grade++;
                                if (cellData[2 + j * 3] == 0) {
                                    count2b++;
                                }
                            }
                        }

                        // These are true only when this result is the one that first brings all 12
                        // cells of the page below grade 3, or all to grade 0.
                        canGoForward = (grade == 12) && (count2 != 12);
                        canGoBack = (count2b == 12) && (count1 != 12);

                        for (int k = 0; k < 6; k++) {
                            channelLevels[k] = -1;
                        }

                        // Six slots: the slot at index difficulty gets 365, and slot 0 gets 360,
                        // or slot 1 when difficulty is 0. The other four are filled at random with
                        // 361..364.
                        channelLevels[difficulty] = 365;
                        channelLevels[(difficulty != 0) ? 0 : 1] = 360;

                        for (int j = 1; j < 5; j++) {
                            int slot;
                            do {
                                // Exactly four slots are still -1 here, so this retry loop always
                                // finds a free one.
                                slot = DataLoader.randomInt(6);
                            } while (channelLevels[slot] != -1);
                            channelLevels[slot] = 360 + j;
                        }

                        if (canGoBack) {
                            bonusReady = true;
                        }

                        menuActive = true;
                        handleKeyPress((gameVars[18] < 12) ? 388 : 292);
                    } else {
                        menuActive = true;
                        gameVars[18] = 0;
                        handleKeyPress(280);
                    }
                    return;

                case 1073741832:
                    showOrPrompt(280);
                    return;

                case 1073741833:
                    // frameCounter2 stays within 0..2. Stepping past either end pops the frame
                    // instead.
                    if (frameCounter2 != 0) {
                        --frameCounter2;
                        handleKeyPress(204);
                    } else {
                        popFrame();
                    }
                    return;

                case 1073741834:
                    if (frameCounter2 != 2) {
                        ++frameCounter2;
                        handleKeyPress(204);
                    } else {
                        popFrame();
                    }
                    return;

                case 1073741835:
                    return;

                case 1073741836:
                    resetGame();
                    setScreen(12291);
                    resetScreen();
                    historyCount = 1;
                    return;

                case 1073741837:
                    if (gameVars[16] == 3) {
                        // When gameVars[16] is 3, this behaves exactly like command 1073741836.
                        handleCommand(1073741836);
                        return;
                    }

                    setCurrentTrack(-1, false);
                    setScreen(12288);
                    startGame(2);
                    historyCount = 1;
                    return;

                case 1073741838:
                    // Replays the follow-up that showOrPrompt stored.
                    handleCommand(currentScreen);
                    return;

                case 1073741839:
                    exitRequested = true;
                    return;

                case 1073741840:
                    gameVars[18] = 12;
                    handleKeyPress(280);
                    return;

                case 1073741841:
                    if (gameVars[16] == 3) {
                        showOrPrompt(440);
                    } else {
                        handleKeyPress(440);
                    }
                    return;

                default:
                    if (i >= 1073741874) {
                        final int previousLevel = currentLevel;
                        // The level index is the command minus 1073741874. It must lie within
                        // levelFiles.
                        i -= 1073741874;
                        resources.loadStrings(levelFiles[i]);
                        menuActive = true;
                        channelIds[0] = 0;
                        channelIds[1] = 0;
                        currentLevel = i;
                        labels2 = null;
                        extraLabels = null;
                        fadeMode = 0;

                        // currentLevel is captured before it is overwritten, because it decides
                        // whether this is the first level load.
                        if (previousLevel == -1) {
                            setScreen(4097);
                        } else {
                            handleKeyPress(440);
                        }
                    }
                    return;
            }
        } else {
            switch (i & 0xffff0000) {
                case 65536:
                    resources.setSetting(1, i & 0x00000001);
                    setScreen(4098);
                    return;

                case 262144:
                    handleKeyPress(i & 0x0000ffff);
                    return;

                case 524288:
                    popFrame();
                    return;

                case 1048576:
                    // A zero argument re-runs the last stored currentFlags.
                    if ((i & 65535) > 0) {
                        currentFlags = (i & 65535);
                    }
                    executeAt(currentFlags);
                    return;

                case 8388608:
                    destroy();
                    return;

                case 67108864:
                    final int option;
                    // The option number is taken from bits 8..15. Option 1 also stops the current
                    // track before toggling.
                    if ((option = (i & 0x0000ff00) >> 8) == 1) {
                        setCurrentTrack(-1, false);
                    }
                    resources.setSetting(option, resources.toggledSetting(option));
                    loaded = true;
                    menuActive = true;
                    return;
            }
        }
    }

    /**
     * Sets activeTrack to the last of the two counters groups whose kind field is 1 (i == 0) or 2.
     * It always returns false.
     */
    private boolean findOption(int i) {
        for (int j = 0; j < 2; j++) {
            if (counters[4 + j * 4 + 1] == ((i == 0) ? 1 : 2)) {
                activeTrack = j;
            }
        }

        return false;
    }

    /**
     * dispatchEvent passes its pressed mask as scanCode and its released mask as pressedKeys.
     */
    private void handleEvent(int i, long scanCode, long pressedKeys) {
        if (i == 4097) {
            handleKeyPress(16);
            resetScreen();
            return;
        }

        if ((i & 0xf000) == 8192 || i == 536875009 || i == 536883202 || i == 536875013) {
            switch (i & 0xf0000000) {
                case 0:
                    resetScreen();
                    return;

                case 536870912:
                    if (screenCode == 440) {
                        setCurrentTrack(60, false);
                    } else if (screenCode == 100) {
                        setCurrentTrack(61, false);
                    } else if (screenCode == 388 || screenCode == 328 || screenCode == 292) {
                        setCurrentTrack(-1, false);
                    }

                    switch (currentEntry[1] & 0x000000ff) {
                        case 6:
                            int cell = gameVars[18];
                            // gameVars[18] indexes a page of 4 columns by 3 rows. Cell 13, for
                            // example, is column 1, row 0 of the second page.
                            int column = gameVars[18] % 4;
                            int row = (gameVars[18] / 4) % 3;

                            if ((pressedKeys & 65540L) != 0L && column != 0) {
                                --cell;
                            } else if ((pressedKeys & 131584L) != 0L && column != 3) {
                                ++cell;
                            } else if ((pressedKeys & 262146L) != 0L && row != 0) {
                                cell -= 4;
                            } else if ((pressedKeys & 524296L) != 0L && row != 2) {
                                cell += 4;
                            }

                            // A move is accepted only into the top row, or into a cell whose upper
                            // neighbour has a grade below 3. Checking the row first keeps cell - 4
                            // from being evaluated for top-row cells.
                            if (cell != gameVars[18] && ((cell / 4) % 3 == 0 || cellData[2 + (cell - 4) * 3] < 3)) {
                                gameVars[18] = cell;
                            }
                            return;

                        default:
                            break;
                    }

                    if (currentFlags < 0) {
                        if ((scanCode & 524296L) != 0L) {
                            // A held key moves gameVars[4] by 704 and holds off the automatic
                            // drift for 40 steps. After that, the drift adds 264 per step.
                            gameVars[4] += 704;
                            gameVars[13] = 40;
                        } else if ((scanCode & 262146L) != 0L) {
                            gameVars[4] -= 704;
                            gameVars[13] = 40;
                        } else if (gameVars[13] == 0) {
                            gameVars[4] += 264;
                        } else {
                            --gameVars[13];
                        }
                    } else if ((pressedKeys & 262146L) != 0L || (pressedKeys & 524296L) != 0L) {
                        final int step = ((pressedKeys & 524296L) != 0L) ? 1 : -1;

                        do {
                            // Adding the entry count before the modulo keeps the index
                            // non-negative when stepping up. At least one entry must have field 2
                            // == 1 and be selectable, or this loop never ends.
                            currentFlags = (currentFlags + step + currentEntry[2]) % currentEntry[2];
                        } while (currentEntry[4 + currentFlags * 4 + 2] != 1 || !isSelectable(currentEntry[4 + currentFlags * 4 + 0]));
                    }
                    return;

                default:
                    return;
            }
        } else if (i == 536875014 || i == 536875012) {
            if (i == 536875014 && elapsedMillis > 6000L) {
                setScreen(4100);
            } else if (i == 536875012 && counters[7] == 0 && counters[11] == 0) {
                storeChannelState(322, 1, 0, 262584);
                setActive(true);
                resources.setSetting(4, 80);
            }
            return;
        } else if (i == 536875011) {
            setScreen(4102);
            return;
        } else if (i == 536875010) {
            if (elapsedMillis > 3000L) {
                setScreen(4099);
            }
            return;
        } else if (i == 4101) {
            handleKeyPress(72);
            resetScreen();
            return;
        } else if (i == 4100) {
            startGame(-2);
            return;
        } else if (i == 4099) {
            startGame(1);
            return;
        } else if (i == 536875008) {
            menuActive = true;

            if (currentLevel == -1) {
                setScreen(4101);
            } else {
                getLocalizedText(0);
                resources.loadStrings(levelFiles[currentLevel]);
                setScreen(4097);
            }

            return;
        } else if (i == 4098) {
            startGame(-5);
            elapsedMillis = 0L;
            return;
        } else if (i == 4102) {
            startGame(4);
            return;
        } else if (i == 4096) {
            startGame(-1);
        }
    }

    /**
     * Time runs in fixed 50 ms steps. Input bits that arrive between steps are ORed into
     * cameraHeight and cameraDistance until the next step consumes them.
     */
    private synchronized void advanceTimer(long l, int i, long pressed, long released) {
        if (i == 536883201 || i == 536883203) {
            // For these two screens, elapsed time is scaled by 220/256 (100 ms becomes 85) and
            // capped so that no more than 200 ms is pending.
            l = l * 220 >> 8;

            if (pendingTime + l > 200L) {
                l = 200 - pendingTime;
            }
        }

        pendingTime += (int)l;

        if (pendingTime < 50L) {
            cameraHeight |= pressed;
            cameraDistance |= released;
        } else {
            pressed |= cameraHeight;
            released |= cameraDistance;
            cameraHeight = 0;
            cameraDistance = 0;
            int steps = 0;
            running = true;

            do {
                pendingTime -= 50;

                // A call runs at most 4 steps, and only the first if a command cleared running.
                // Any backlog beyond that is dropped.
                if (steps == 0 || (running && steps < 4)) {
                    dispatchEvent(50L, i, pressed, released);
                    // The release mask is delivered to one step only, so a single release is never
                    // handled twice.
                    released = 0L;
                }

                ++steps;
            } while (pendingTime >= 50);
        }

        if (i == 536883201 || i == 536883203) {
            advanceRound(l, i & 0xfff);
        }
    }

    private void dispatchEvent(long l, int i, long pressed, long released) {
        final int subCode = i & 0xfff;
        ++gameVars[17];

        // While baseY is set, category 0x20000000 events jump to screen baseY, and 0x10000000
        // events advance the loader, so loadProgress runs 0, 10 … 100.
        if (baseY != -1) {
            switch (i & 0xf0000000) {
                case 536870912:
                    if ((i & 0xf000) != 8192) {
                        setScreen(8192);
                    }
                    handleKeyPress(baseY);
                    return;

                case 268435456:
                    cursor = (cursor + 1) % 11;
                    loadProgress = cursor * 10;
                    return;

                default:
                    return;
            }
        } else if (pressed != 0L && blinkTimer > 60) {
            blinkTimer = 120;
        } else {
            // blinkTimer cycles through 0..159. Any input past 60 jumps it to 120, which hides the
            // label bar.
            blinkTimer = (blinkTimer + 1) % 160;
        }

        if ((i & 0xf000) != 12288 || subCode == 2) {
            // On anything other than a play screen, or on subCode 2, the bar is pinned to its
            // fully shown phase.
            blinkTimer = 10;
        }

        if (activeTrack != -1) {
            int collectedAction;
            if ((i & 0xf0000000) == 536870912 && (collectedAction = counters[4 + activeTrack * 4 + 3]) != 0) {
                handleCommand(collectedAction);
                // A pending label action fires once, on the next 0x20000000 event, and is then
                // cleared either way.
                activeTrack = -1;
                running = false;
                return;
            }
            activeTrack = -1;
        }

        if ((released & 0x100020L) != 0L && (i & 0xf0000000) == 536870912 && (counters[5] == 1 || counters[9] == 1)) {
            findOption(0);
        }

        if ((i & 0xf000f000) != 536883200 || subCode == 2) {
            // needsReload is cleared before non-play handling, so a request only takes effect
            // through the play branch below.
            needsReload = false;
            handleEvent(i, pressed, released);
            if (screenCode == 280 && (cheatsFound & 0x0000000f) != 0) {
                int grade = cellData[2 + gameVars[18] * 3];
                // These checks match single bits exactly. A combination of bits leaves the grade
                // unchanged, but cheatsFound is still cleared.
                if (cheatsFound == 1) {
                    grade = 0;
                } else if (cheatsFound == 2) {
                    grade = 1;
                } else if (cheatsFound == 4) {
                    grade = 2;
                } else if (cheatsFound == 8) {
                    grade = 5;
                }

                cellData[2 + gameVars[18] * 3] = grade;
                menuActive = true;
                handleKeyPress(280);
                cheatsFound = 0;
            }
            if (screenCode == 440 && (cheatsFound & 0x00000070) != 0) {
                currentScreen = 262584;
                if (cheatsFound == 16) {
                    handleKeyPress(116);
                } else if (cheatsFound == 32) {
                    handleKeyPress(132);
                } else if (cheatsFound == 64) {
                    handleKeyPress(148);
                }

                cheatsFound = 0;
            }
            if (screenCode == 440 && (cheatsFound & 0x00000080) != 0) {
                bonusReady = true;
                menuActive = true;
                handleKeyPress(440);
                cheatsFound = 0;
                return;
            }

            return;
        }

        if (subCode != 4) {
            gameVars[16] = subCode;
        }

        if (needsReload) {
            needsReload = false;
            handleCommand(1073741828);
            return;
        }

        if (subCode != 4 && blinkTimer == 0 && gameVars[14] == -1) {
            // Setting 159 makes the timer wrap to 0 on the next step, which restarts the bar's
            // slide-in.
            blinkTimer = 159;
        }

        if (counters[7] == 0 && counters[11] == 0) {
            if (subCode == 5) {
                storeChannelState(326, 2, 0, 1073741839);
                storeChannelState(325, 1, 0, 1073741837);
            } else {
                storeChannelState(321, 2, 0, 1073741828);

                if (subCode != 3) {
                    if (gameVars[14] != -1) {
                        storeChannelState(322, 1, 0, 1073741839);
                    } else if (subCode == 1) {
                        blinkTimer = 159;
                    }
                } else {
                    // The follow-up for this label is 0x40000 plus the screen, so the 262144 case
                    // opens that screen.
                    storeChannelState(329, 1, 0, 0x40000 | ((gameVars[18] < 12) ? 328 : 292));
                }
            }

            setActive(true);
        }

        tick(subCode, pressed, released);
    }

    private synchronized void paintScreen(Graphics graphics, int i) {
        if (graphics == null) {
            return;
        }

        final int subCode = i & 0xfff;
        // The clip always covers the whole 176x208 canvas before anything is drawn.
        graphics.setClip(0, 0, 176, 208);

        if (((i & 0xf0000000) == 268435456 && (i & 0xf000) != 4096) || baseY != -1) {
            drawProgressBar(graphics, 13378099, 10070766);
        } else {
            if ((i & 0xf0000000) == 0) {
                return;
            }

            switch (i & 0xf000) {
                case 4096:
                    if (subCode == 1 || subCode == 5) {
                        paintFrame(graphics);
                    } else if (i == 536875012 && elapsedMillis > 3000L && endImage != null) {
                        drawSplash(graphics, endImage, 13378099);
                        // Once the end image is shown, the logo is no longer drawn and its
                        // reference is dropped.
                        logoImage = null;
                    } else {
                        drawSplash(graphics, logoImage, 16777215);

                        if (i != 536875012 && loadProgress <= 100 && loadProgress > 0) {
                            drawProgressBar(graphics, 16724787, 16777215);
                        }
                    }
                    break;

                case 12288:
                    // subCode 2 deliberately falls through and paints like an 8192 screen.
                    if (subCode != 2) {
                        renderHud(graphics, subCode);
                        break;
                    }

                case 8192:
                    paintFrame(graphics);
                    break;

                default:
                    break;
            }

            if (counters[5] != 0) {
                paintLabelBar(graphics, i, counters[5] == 2);
            }

            if (counters[9] != 0) {
                paintLabelBar(graphics, i, counters[9] == 2);
            }
        }
    }

    /**
     * Slides the bar in while blinkTimer is 0..9, holds it during 10..49, and slides it out during
     * 50..59. With gameVars[11] = 20 and blinkTimer = 5, the bar sits 10 px below its rest
     * position.
     */
    private void paintLabelBar(Graphics graphics, int i, boolean left) {
        if (blinkTimer < 60) {
            int slide = gameVars[11];

            if (blinkTimer < 10) {
                slide = slide * (10 - blinkTimer) / 10;
            } else if (blinkTimer < 50) {
                slide = 0;
            } else if (blinkTimer < 60) {
                slide = slide * (blinkTimer - 50) / 10;
            }

            int x = left ? 1 : 0;
            final int width = measureText(channelLabels[x]);
            // Label 1 is drawn flush left and label 0 is right-aligned with a 2 px margin. The
            // width is measured from the same label that gets drawn.
            x = (left ? 0 : (176 - width - 2));

            // The background box is drawn only on play screens other than subCode 2.
            if ((i & 0xf000) == 12288 && (i & 0xfff) != 2) {
                graphics.setColor(4478361);
                graphics.fillRect(x, 208 - gameVars[11] + slide - 1, width + 2, gameVars[11] + 2);
            }

            drawStringClipped(graphics, channelLabels[left ? 1 : 0], x + 1, 208 + slide - gameVars[11] - 1, 20);
        }
    }

}
