import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] imageFrames;
    public DirectGraphics directGraphics;
    public int gameState;
    public int nextState;
    public boolean needsReload;
    public boolean paused;
    public boolean loaded;
    public boolean soundOn;
    public boolean vibrationOn;
    public int frameCounter2;
    public int menuTimer;
    public int frameCounter;
    public String[] levelFiles;
    public final int[] channelLevels;
    public byte fadeMode;
    public String[] messages;
    public int currentLevel;
    public boolean hasSave;
    public boolean bonusReady;
    public final int[] cellData;
    public int lastKey;
    public int keyRepeat;
    public boolean pendingFlush;
    public byte[] levelData;
    public static final Image[] icons;
    public static final int[] gameVars;
    public String[][] labels;
    public String[] extraLabels;
    public static final char[] charset;
    public char separator;
    public int finishDistance;
    public int lastPathIndex;
    public boolean autoMode;
    public boolean bonusStarted;
    public byte[] counts;
    public byte[] paletteData;
    public byte[] skyColors;
    public byte[] spriteData;
    public short[] scales;
    public int cameraFocus;
    public int cameraOffset;
    public int cameraSpeed;
    public int distance;
    public byte[] header;
    public byte[] flagTable;
    public int[] currentEntry;
    public int currentFlags;
    public GameResources resources;

    /**
     * Record 0 holds 292 bytes: format byte 2, level, two flag bytes, then the 72 ints of cellData
     * (24 entries of three ints), each written big-endian.
     */
    private void saveState() {
        try {
            Thread.sleep(500L);
        } catch(Exception ex) { }
        ByteArrayOutputStream byteArrayoutputstream = new ByteArrayOutputStream();
        DataOutputStream dataoutputstream = new DataOutputStream(byteArrayoutputstream);
        try {
            dataoutputstream.writeByte(2);
            dataoutputstream.writeByte(currentLevel);
            dataoutputstream.writeByte(hasSave ? 1 : 0);
            dataoutputstream.writeByte(bonusReady ? 1 : 0);
            for(int index = 0; index < 72; index++) {
                // writeByte keeps only the low 8 bits, so these four shifts store the int most
                // significant byte first.
                dataoutputstream.writeByte(cellData[index] >> 24);
                dataoutputstream.writeByte(cellData[index] >> 16);
                dataoutputstream.writeByte(cellData[index] >> 8);
                dataoutputstream.writeByte(cellData[index]);
            }
        } catch(Exception ex) { }
        resources.writeRecord(0, byteArrayoutputstream.toByteArray(), true);

    }

    private void loadState() {
        boolean flag = false;
        byte[] asaveData;
        if((asaveData = resources.readRecord(0)) != null) {
            try {
                DataInputStream inputStream = new DataInputStream(new ByteArrayInputStream(asaveData));
                // Only format 2 is accepted; a missing, other-format or short record leaves flag
                // false and restarts with default entries and currentLevel -1.
                if(inputStream.readByte() == 2) {
                    // currentLevel -1 survives the round trip because readByte is signed.
                    currentLevel = inputStream.readByte();
                    hasSave = inputStream.readByte() == 1;
                    bonusReady = inputStream.readByte() == 1;
                    for(int index = 0; index < 72; index++) {
                        // Masking undoes sign extension; without it a byte above 127 would set all
                        // the higher bits.
                        cellData[index] = (inputStream.readByte() & 0xFF) << 24 | (inputStream.readByte() & 0xFF) << 16 | (inputStream.readByte() & 0xFF) << 8 | inputStream.readByte() & 0xFF;
                    }
                    flag = true;
                }
            } catch(Exception ex) { }
        }
        // A read that fails part way may already have overwritten some entries; resetRecords
        // rewrites all 72 values.
        if(!flag) {
            resetRecords();
            currentLevel = -1;
        }
    }

    private void resetRecords() {
        hasSave = false;
        bonusReady = false;
        // Defaults for each of the 24 entries are 599999, 0 and 5.
        for(int index = 0; index < 24; index++) {
            cellData[index * 3 + 0] = 599999;
            cellData[index * 3 + 1] = 0;
            cellData[index * 3 + 2] = 5;
        }
    }

    private boolean startLoading() {
        needsReload = true;
        clearKeyState();
        return true;
    }

    private void initGame() {
        try {
            // The tables are loaded once; pendingFlush stays true afterwards, so later calls keep
            // them.
            if(!pendingFlush) {
                skyColors = GameResources.loadBytes(85);
                spriteData = GameResources.loadBytes(86);
                scales = GameResources.loadShorts(84);
                flagTable = GameResources.loadBytes(179);
                pendingFlush = true;
            }
        } catch(Exception ex) { }
        // Each step has its own try, so a failure in one does not skip the ones after it.
        try {
            if(gameVars[18] != -1) {
                // gameVars[18] picks both values: 13 gives 13 / 4 % 3 = 0, so 'E', and level 13 %
                // 4 + 1 = 2; -1 uses 'E' and level 0.
                separator = "EMH".charAt(gameVars[18] / 4 % 3);
                loadLevel(gameVars[18] % 4 + 1);
            } else {
                separator = 'E';
                loadLevel(0);
            }
        } catch(Exception ex) { }
        try {
            resetGame();
        } catch(Exception ex) { }
        try {
            gameVars[33] = 0;
        } catch(Exception ex) { }
    }

    private void resetGame() {
        distance = 0;
        lastPathIndex = -1;
        for(int index = 0; index <= 10; index++) {
            gameVars[index] = 0;
        }
        gameVars[29] = -1;
        gameVars[19] = 1;
        // Entries 12 and up start gameVars[20] and gameVars[21] at 72000 instead of 0.
        gameVars[20] = gameVars[18] < 12 ? 0 : 72000;
        gameVars[21] = gameVars[20];
        gameVars[26] = 0;
        updateCamera();
    }

    private void setStageTimers() {
        // Both timers are header values times 50: a short of 4 and a byte of 2 give 200 and 300.
        // The byte is masked, so it reads as 0 to 255.
        gameVars[30] = readShort(cameraFocus + 1) * 50;
        gameVars[31] = gameVars[30] + (header[cameraFocus + 3] & 0xFF) * 50;
    }

    private void startLevel() {
        autoMode = true;
        gameVars[34] = 0;
        gameVars[35] = 0;
        for(int index = 0; index < 16; index++) {
            gameVars[42 + index] = 0;
        }
        if(gameVars[18] >= 12) {
            // For entries 12 and up, paletteData[1] is copied to index counts[1], which then grows
            // by one, so paletteData must have room there.
            paletteData[counts[1]] = paletteData[1];
            counts[1]++;
        }
        gameVars[29] = 1;
        setStageTimers();
    }

    private void startBonus() {
        bonusStarted = true;
        // If random(2) yields 0 or 1, (r << 1) - 1 maps it to -1 or +1, giving -32768 or +32768.
        gameVars[36] = ((GameResources.random(2) << 1) - 1) * 32768;
        gameVars[37] = 0;
        gameVars[38] = 0;
        gameVars[39] = 0;
        gameVars[40] = 0;
        gameVars[41] = 0;
        gameVars[29] = 2;
        setStageTimers();
    }

    private void paintFrame(Graphics graphics) {
        int y = 0;
        int currentState = currentEntry[1] & 0xFF;
        int footerHeight = icons[19].getHeight();
        graphics.setColor(4487150);
        graphics.fillRect(0, 0, 176, 208);
        if(currentState == 7) {
            int helpOffset = icons[33].getHeight() + (icons[32].getHeight() >> 2) - 5;
            int helpVisibleHeight = 208 - helpOffset - footerHeight;
            String helpText = null;
            int textIndex = currentEntry[4];
            if(loaded && textIndex >= 0) {
                helpText = getLocalizedText(textIndex);
            }
            // With drawing off this only measures: it returns the last row used when starting at
            // 0. Adding gameVars[11] gives the full text height.
            int textHeight = (drawTextLines(graphics, helpText, 1, 0, 9, false) + gameVars[11]) - 0;
            if(textHeight > helpVisibleHeight && gameVars[4] >= 0) {
                // gameVars[4] is the scroll position in 1/256 pixel. Shift binds looser than
                // minus, so the cap is (textHeight - helpVisibleHeight) << 8; 300 and 150 give
                // 38400, which is 150 pixels.
                if(gameVars[4] > (textHeight - helpVisibleHeight << 8)) {
                    gameVars[4] = (textHeight - helpVisibleHeight << 8);
                }
            } else {
                gameVars[4] = 0;
            }
            drawTextLines(graphics, helpText, 1, (helpOffset + gameVars[11]) - (0 + (gameVars[4] >> 8)), 9, true);
            // The top band is painted after the text so that lines scrolled above helpOffset are
            // covered.
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 0 + helpOffset);
            // Anchor 20 is TOP | LEFT.
            graphics.drawImage(icons[32], 0, 0 + ((icons[33].getHeight() - (((icons[32].getHeight() * 3) >> 2) - 0)) + 0), 20);
            // Anchor 24 is TOP | RIGHT, so this image ends at the right edge.
            graphics.drawImage(icons[33], 176, 0, 24);
        }
        if(currentEntry[0] == 300) {
            int titleHeight = icons[18].getHeight();
            graphics.setColor(13378099);
            graphics.fillRect(0, 0, 176, (titleHeight * 5) >> 2);
            graphics.fillRect(0, 0 + ((titleHeight * 21) >> 4), 176, titleHeight >> 4);
            // Shift binds looser than minus, so this is (176 - width) >> 1, which centres the
            // banner.
            graphics.drawImage(icons[18], 176 - icons[18].getWidth() >> 1, (0 + (titleHeight >> 3)), 20);
            y = 0 + (((titleHeight * 11) >> 3) + 0);
        }
        if(currentState == 6) {
            int hudHeight = 0;
            int hudWidth = icons[24].getHeight();
            int hudScaledWidth = icons[24].getWidth();
            int hudMaxHeight = (icons[24].getHeight() << 2) / 10;
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, 176, 0 + hudMaxHeight);
            graphics.drawImage(icons[27], 0, 0 + hudMaxHeight, 20);
            graphics.setClip(176 - hudScaledWidth * 1, 0, hudScaledWidth, hudWidth);
            graphics.drawImage(icons[24], 176 - hudScaledWidth * 1, 0 - hudWidth * 0, 20);
            graphics.setClip(0, 0, 176, 208);
            y += hudWidth + 4;
        }
        int chromeHeight = icons[22].getHeight();
        int itemHeight = chromeHeight + 5;
        if(currentState == 6) {
            String headerText = null;
            if(loaded) {
                headerText = getLocalizedText(gameVars[18] < 12 ? 313 : 318);
            }
            graphics.drawImage(icons[22], 20 - icons[20].getWidth() + 5, y + 0, 20);
            drawTextLines(graphics, headerText, 0, y + (0 + ((chromeHeight - gameVars[11]) >> 1)) + 1, 3, true);
            y += 0;
            y += itemHeight;
            int remain = (208 - y - footerHeight) + 0;
            for(int index2 = 0; index2 < 4; index2++) {
                int tileX = ((index2 + 1) * 176) / 5;
                int tileY = y + ((remain * 3) / 6) + 0;
                Image kenp1 = icons[25 + (index2 & 0x1)];
                graphics.drawImage(kenp1, tileX - (((kenp1.getWidth() * (3 - (index2 & 0x1))) >> 2)), (tileY - (kenp1.getHeight() >> 1)) - ((176 * (1 - (index2 & 0x1))) >> 5), 20);
            }
            y += 0;
            int charType = -1;
            // Walks the block of twelve containing gameVars[18]; 13 gives 12 to 23, with column
            // index % 4 and row (index / 4) % 3.
            for(int index3 = (gameVars[18] / 12) * 12; index3 < ((gameVars[18] / 12) + 1) * 12; index3++) {
                int colIndex = index3 % 4;
                int posX = ((colIndex + 1) * 176) / 5;
                int curChar = (index3 / 4) % 3;
                int posY;
                if(curChar == 0) {
                    charType = 0;
                } else if(charType != curChar) {
                    charType = curChar;
                    y += 0;
                }
                // The three rows sit at 1/7, 3/7 and 5/7 of the remaining height.
                posY = y + (((curChar << 1) + 1) * remain) / 7;
                boolean flag1 = true;
                // From the second row on, an entry whose counterpart one row up holds 3 or more
                // gets only icons[29]. After resetRecords every value is 5, so only the first row
                // shows frames.
                if((curChar != 0) && (cellData[((index3 - 4) * 3) + 2] >= 3)) {
                    graphics.drawImage(icons[29], posX - (icons[29].getWidth() >> 1), posY - (icons[29].getHeight() >> 1), 20);
                    flag1 = false;
                }
                if(((cellData[(index3 * 3) + 2] < 3) ? flag1 : false) == true) {
                    // Values 0 to 2 pick icons[36], [35] or [34].
                    Image starImage = icons[36 - cellData[(index3 * 3) + 2]];
                    graphics.drawImage(starImage, posX - (starImage.getWidth() >> 1), posY - (starImage.getHeight() >> 1), 20);
                    flag1 = false;
                }
                if(flag1) {
                    Image frameImage = index3 == gameVars[18] ? icons[30] : icons[31];
                    graphics.drawImage(frameImage, posX - (frameImage.getWidth() >> 1), posY - (frameImage.getHeight() >> 1), 20);
                }
                // The current entry always gets icons[28] on top, whatever was drawn under it.
                if(index3 == gameVars[18]) {
                    graphics.drawImage(icons[28], posX - (icons[28].getWidth() >> 1), posY - (icons[28].getHeight() >> 1), 20);
                }
            }
        } else if(currentState != 7) {
            int startY = y;
            int contentHeight = 0;
            int arrowHeight = icons[23].getHeight();
            int visibleHeight = 0;
            int selectedOffset = 0;
            // the first pass only measures the menu, the second one draws it
            for(int pass = 0; pass < 2; pass++) {
                int listY;
                if(pass == 1) {
                    // Clearing loaded makes this pass hand null text to drawTextLines, which then
                    // skips wrapping and draws the lines the first pass left in labels. Until
                    // loaded is set again, later frames reuse them too.
                    loaded = false;
                    // The visible list height leaves out the header row and the bottom arrow
                    // image; a list that fits is centred in it.
                    visibleHeight = 208 - startY - footerHeight - itemHeight - arrowHeight;
                    if(contentHeight <= visibleHeight) {
                        listY = startY + ((visibleHeight - contentHeight) >> 1);
                    } else {
                        listY = startY;
                    }
                } else {
                    listY = startY;
                }
                int startY2 = y;
                icons[23].getHeight();
                int shownHeight = contentHeight > visibleHeight ? visibleHeight : contentHeight;
                if(pass == 1) {
                    // With an item selected and a list taller than the view, the selected item's
                    // end is scrolled to mid-view. The clamp below then keeps the scroll between 0
                    // and the overflow.
                    if((currentFlags >= 0) && (contentHeight > visibleHeight)) {
                        gameVars[4] = ((selectedOffset - (visibleHeight >> 1)) << 8);
                    }
                    if((contentHeight > visibleHeight) && gameVars[4] >= 0) {
                        if(gameVars[4] > (contentHeight - visibleHeight << 8)) {
                            gameVars[4] = contentHeight - visibleHeight << 8;
                        }
                    } else {
                        gameVars[4] = 0;
                    }
                    y = (listY + itemHeight) - (gameVars[4] >> 8);
                }
                int levelIndex = 0;
                int entryOffset = 4;
                // Each entry takes four ints from index 4: the text reference, one not read here,
                // the text type at +2 and the flags at +3.
                while(levelIndex < currentEntry[2]) {
                    int textRef = currentEntry[entryOffset + 0];
                    int titleTextRef = textRef;
                    String menuText = null;
                    if(loaded) {
                        // Negative references stand for values built at draw time instead of
                        // localized strings.
                        if (textRef < 0) {
                            if (textRef == -3000) {
                                menuText = getLocalizedText(345 + frameCounter2);
                            } else if (textRef == -2000) {
                                distance = finishDistance;
                                menuText = extraLabels[computeLevel()];
                            } else if (textRef == -2001) {
                                formatTime(gameVars[22]);
                                menuText = new String(charset);
                            } else if (textRef == -2002) {
                                formatTime(cellData[(gameVars[18] * 3) + 0]);
                                menuText = new String(charset);
                            } else if (textRef == -2003) {
                                // Indexed by position within the block of twelve; gameVars[18] 13
                                // uses entry 1 and shows "gameVars[33]/9".
                                byte[] lapList = new byte[]{10, 9, 8, 10, 13, 11, 13, 12, 13, 11, 13, 12};

                                menuText = new StringBuffer().append(String.valueOf(gameVars[33])).append("/").append(String.valueOf((int) lapList[gameVars[18] % 12])).toString();
                            } else if (textRef == -2004) {
                                menuText = extraLabels[2];
                            } else if (textRef == -2005) {
                                menuText = extraLabels[cellData[(gameVars[18] * 3) + 2]];
                            } else if (textRef == -2006) {
                                menuText = String.valueOf(cellData[(gameVars[18] * 3) + 1]);
                            } else if (textRef == -2007) {
                                menuText = String.valueOf(gameVars[23]);
                            } else if (textRef == -2008) {
                                menuText = getLocalizedText((gameVars[16] == 3) ? 340 : 336);
                            } else if (textRef == -1000) {
                                menuText = new StringBuffer().append(String.valueOf(levelIndex + 1)).append(" - ").append(getLocalizedText(channelLevels[levelIndex])).toString();
                                // Rewrites this entry's text type: 5 for the first three entries
                                // whose text is 365, 6 for later ones, 4 otherwise.
                                currentEntry[2 + entryOffset] = (channelLevels[levelIndex] == 365) ? levelIndex < 3 ? 5 : 6 : 4;
                            } else if (textRef == -4000) {
                                // fadeMode 0 means url.dat is unread. It becomes 1 on the first
                                // attempt, so the file is parsed at most once; 2 or 3 records how
                                // many messages were set.
                                if (fadeMode == 0) {
                                    fadeMode = 1;
                                    messages = new String[3];
                                    try {
                                        // url.dat: a flag byte, then per entry a 2-byte prefix and length-prefixed strings
                                        InputStream j2meStream = getClass().getResourceAsStream("/url.dat");
                                        if (j2meStream != null) {
                                            byte[] nameBuffer;
                                            // Bit 7 says whether each entry carries a third
                                            // string; bits 4 to 6 give the entry count, 0 to 7.
                                            int flagHeader = j2meStream.read();
                                            int showPatchUrl = (flagHeader & 0x80) >> 7;
                                            int urlCount = (flagHeader & 0x70) >> 4;
                                            if (urlCount > 0) {
                                                for (int index4 = 0; index4 < urlCount; index4++) {
                                                    nameBuffer = new byte[2];
                                                    j2meStream.read(nameBuffer);
                                                    String prefix = new String(nameBuffer);
                                                    // The first entry always fills the messages; a later
                                                    // entry overwrites them only when its prefix equals
                                                    // the current level file name.
                                                    boolean isMatchingEntry = ((index4 == 0) || ((levelFiles != null) && (prefix.equals(levelFiles[currentLevel]))));
                                                    // Lengths are one unsigned byte, 0 to 255. At end of
                                                    // stream read() gives -1, so the allocation throws
                                                    // and the catch keeps what was set so far.
                                                    nameBuffer = new byte[j2meStream.read()];
                                                    j2meStream.read(nameBuffer);
                                                    if (isMatchingEntry) {
                                                        messages[0] = new String(nameBuffer);
                                                    }
                                                    nameBuffer = new byte[j2meStream.read()];
                                                    j2meStream.read(nameBuffer);
                                                    if (isMatchingEntry) {
                                                        messages[1] = new String(nameBuffer);
                                                        fadeMode = 2;
                                                    }
                                                    if (showPatchUrl == 1) {
                                                        nameBuffer = new byte[j2meStream.read()];
                                                        j2meStream.read(nameBuffer);
                                                        if (isMatchingEntry) {
                                                            messages[2] = new String(nameBuffer);
                                                            fadeMode = 3;
                                                        }
                                                    }
                                                }
                                                // Without per-entry third strings, one shared third
                                                // string follows all entries.
                                                if (showPatchUrl == 0) {
                                                    nameBuffer = new byte[j2meStream.read()];
                                                    j2meStream.read(nameBuffer);
                                                    messages[2] = new String(nameBuffer);
                                                    fadeMode = 3;
                                                }
                                            }
                                        }
                                    } catch (Exception exception) {
                                    }
                                }
                                menuText = messages[0];
                            } else if (textRef == -4001) {
                                menuText = messages[1];
                            }
                        } else {
                            menuText = getLocalizedText(textRef);
                        }
                        // Flag 0x4000000 appends the state of the option numbered by bits 8 to 15:
                        // text 326 when it is 0, 325 otherwise.
                        if ((currentEntry[3 + entryOffset] & 0x4000000) > 0) {
                            menuText = new StringBuffer().append(menuText).append(": ").append(getLocalizedText((resources.getOption((currentEntry[3 + entryOffset] & 0xFF00) >> 8) == 0) ? 326 : 325)).toString();
                        }
                    }
                    if(isKeyAllowed(titleTextRef)) {
                        y = drawTextLines(graphics, menuText, levelIndex + 1, y, (currentFlags == levelIndex) ? 2 : currentEntry[2 + entryOffset], pass == 1);
                        if(currentFlags == levelIndex) {
                            selectedOffset = (y - startY2);
                        }
                    }
                    entryOffset += 4;
                    levelIndex++;
                }
                if(pass == 0) {
                    contentHeight = (y - startY2);
                }
                String headerText = null;
                if(loaded) {
                    if(currentEntry[0] == -4000) {
                        headerText = messages[0];
                    } else {
                        headerText = getLocalizedText(currentEntry[0]);
                    }
                }
                if(pass == 1) {
                    graphics.setColor(4487150);
                    graphics.fillRect(0, listY, 176, 5 + chromeHeight);
                    graphics.drawImage(icons[22], (20 - icons[20].getWidth()) + 5, listY, 20);
                }
                drawTextLines(graphics, headerText, 0, listY + (((chromeHeight - gameVars[11]) >> 1) + 1), 3, pass == 1);
                if(pass == 1) {
                    graphics.setClip(0, 0, 176, ((listY + itemHeight) + shownHeight));
                    // Side chrome is tiled every three quarters of the tile height, under a clip
                    // so it stops at the list bottom.
                    for(int scrollY = -2; scrollY < shownHeight; scrollY += (icons[20].getHeight() * 3) >> 2) {
                        graphics.drawImage(icons[20], 20, (listY + itemHeight) + scrollY, 24);
                        graphics.drawImage(icons[21], 156, (listY + itemHeight) + scrollY, 20);
                    }
                    graphics.setClip(0, 0, 176, 208);
                    graphics.drawImage(icons[23], (176 - icons[23].getWidth()) >> 1, (listY + itemHeight) + shownHeight, 20);
                    // Arrow triangles appear only with bit 3 of gameVars[17] set and an
                    // overflowing list: the top one once scrolled at all, the bottom one until the
                    // end is reached.
                    if(((gameVars[17] & 0x8) == 8) && (contentHeight > visibleHeight)) {
                        int scrollButtonSize = gameVars[12] >> 1;
                        int scrollBarX = (40 - icons[20].getWidth()) >> 1;
                        graphics.setColor(4456465);
                        if(gameVars[4] != 0) {
                            for(int buttonY = 0; buttonY < scrollButtonSize; buttonY++) {
                                graphics.drawLine(scrollBarX - buttonY, (listY + itemHeight) + buttonY, scrollBarX + buttonY, (listY + itemHeight) + buttonY);
                            }
                        }
                        if(gameVars[4] != (contentHeight - visibleHeight << 8)) {
                            for(int buttonBottomY = 0; buttonBottomY < scrollButtonSize; buttonBottomY++) {
                                graphics.drawLine(scrollBarX - buttonBottomY, (((listY + itemHeight) + shownHeight) - buttonBottomY) - 1, scrollBarX + buttonBottomY, (((listY + itemHeight) + shownHeight) - buttonBottomY) - 1);
                            }
                        }
                    }
                }
            }
        }
        graphics.drawImage(icons[19], 0, 208 - footerHeight, 20);
    }

    /**
     * Wraps non-null text into labels[itemIndex], then draws those lines when flag is set or only
     * measures them otherwise, and returns the last row used. Each line takes gameVars[11] + 1
     * rows: three lines of height 10 from 50, with the one-row margin, end at 51 + 33 - 1 = 83.
     */
    private int drawTextLines(Graphics graphics, String menuText, int itemIndex, int startY, int textType, boolean flag) {
        int currentStartY = startY;
        if(menuText != null) {
            wrapText(menuText, itemIndex, 130);
        }
        boolean textMode = false;
        if((textType == 1) || (textType == 2) || (textType == 4) || (textType == 7) || (textType == 8) || (textType == 5) || (textType == 6)) {
            textMode = true;
        }
        boolean margin = textMode;
        if(margin == true) {
            startY++;
        }
        if(flag) {
            int boxColor = -1;
            if(textType == 1) {
                boxColor = 5588036;
            } else if(textType == 2) {
                boxColor = 14487859;
            } else if((textType == 0) || (textType == 4) || (textType == 7)) {
                boxColor = 4478361;
            } else if(textType == 5) {
                boxColor = 2271812;
            } else if(textType == 6) {
                boxColor = 11149892;
            }
            if(boxColor != -1) {
                graphics.setColor(boxColor);
                // The box spans all lines less the final gap row.
                graphics.fillRect(20, startY, 136, (gameVars[11] + 1) * labels[itemIndex].length - 1);
            }
        }
        for(int lineIndex = 0; lineIndex < labels[itemIndex].length; lineIndex++) {
            if(flag) {
                int drawX = 23;
                // Type 8 right-aligns within the 130-pixel wrap width that starts at x 23.
                if(textType == 8) {
                    drawX += (130 - measureText(labels[itemIndex][lineIndex]));
                }
                drawStringClipped(graphics, labels[itemIndex][lineIndex], drawX, startY - 1, 20);
            }
            startY += gameVars[11] + 1;
        }
        startY--;
        if(margin == true) {
            startY += 0;
        }
        // Type 7 returns the starting y, so the caller's position does not advance.
        if(textType == 7) {
            startY = currentStartY;
        }
        return startY;
    }

}
