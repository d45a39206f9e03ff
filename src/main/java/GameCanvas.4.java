import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas
extends FullCanvas
implements PlayerListener,
Runnable,
CommandListener {
    public Image[][][] imageSets;
    public DirectGraphics directGraphics;
    public int screenMode;
    public int frameCount;
    public boolean initialized;
    public boolean paused;
    public boolean active;
    public int menuIndex;
    public final int[] keyStates;
    public final int[] keyCodes;
    public int fontIndex;
    public short[] shortData;
    public byte[] byteData;
    public static final Image[] hudImages;
    public static final int[] gameVars;
    public String popupText;
    public String message;
    public String[][] textLines;
    public static final char[] charBuffer;
    public char separator;
    public int levelDuration;
    public int readPos;
    public int segmentOffset;
    public int[] playerData;
    public int pendingIndex;
    public byte[] playerFlags;
    public byte[] playerItemCounts;
    public byte[] playerItems;
    public int segmentIndex;
    public int trackIndex;
    public int gameState;
    public int segmentFlags;
    public int segmentLength;
    public int segmentStart;
    public int segmentDuration;
    public int segmentEnd;
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int segmentScale;
    public int trackPos;
    public int posX;
    public int posY;
    public int cameraX;
    public int cameraY;
    public int extraSpeed;
    public int extraOffset;
    public byte[] objectData;
    public byte[] objectTypes;
    public byte[] shapeOffsets;
    public byte[] shapeTable;
    public byte[] animationData;
    public byte[] segmentDefs;
    public short[] segmentDefOffsets;
    public int[][][] shapePoints;
    public byte[] levelData;
    public int loadProgress;

    private void renderHud(Graphics g, int mode) {
        int shakeX = 0;
        int shakeY = 0;
        if (gameVars[3] != 0) {
            shakeX = (Resources.random(5) - 2) * 600 * 10 / 176;
            shakeY = (Resources.random(6) - 3) * 600 * 10 / 176;
        }
        // While gameVars[18] < 12, state 102 is reclassified each frame. computeLevel 0 keeps 102,
        // other values below 3 give 103, and 3 or more gives 104.
        if (this.gameState == 102 && gameVars[18] < 12) {
            int level;
            if ((level = this.computeLevel()) == 0) {
                this.gameState = 102;
            } else if (level < 3) {
                this.gameState = 103;
            } else {
                this.gameState = 104;
            }
        }
        // The shake moves only the scene; the camera is restored before the HUD is drawn.
        this.cameraX -= shakeX;
        this.cameraY -= shakeY;
        this.drawScene(g, 0, 0, 176, 208);
        this.cameraX += shakeX;
        this.cameraY += shakeY;
        g.setClip(0, 0, 176, 208);
        switch (mode) {
            case 0: 
            case 1: 
            case 4: 
            case 5: {
                // slide is |gameVars[6] - 256|. At 256 the panel is fully up, and at 0 or 512 it
                // is lowered by its full height; 128 puts it halfway. barSlide moves the bar the
                // opposite way and keeps it fully shown from 512 up.
                int slide = gameVars[6] < 256 ? 256 - gameVars[6] : gameVars[6] - 256;
                int barSlide = gameVars[6] < 512 ? 256 - slide : 0;
                if (gameVars[6] > 0 && gameVars[6] < 512) {
                    // + binds before >>, so this is half of the sum.
                    int panelHeight = gameVars[32] + hudImages[0].getHeight() >> 1;
                    // Centres both panel halves; the second overlaps the first by one pixel.
                    int panelX = 176 - (hudImages[0].getWidth() << 1) >> 1;
                    int panelY = 208 - panelHeight + (panelHeight * slide >> 8);
                    int offsetX = 0;
                    int offsetY = 0;
                    if (gameVars[36] == 65536 || gameVars[36] == -65536) {
                        offsetX = Resources.random(5) - 2;
                        offsetY = Resources.random(6) - 3;
                    }
                    g.translate(offsetX, offsetY);
                    g.drawImage(hudImages[0], panelX, panelY + 0, 20);
                    g.drawImage(hudImages[1], panelX + hudImages[0].getWidth() - 1, panelY + 0, 20);
                    // ±65536 maps to ±35 pixels, and only those two values make the panel jitter.
                    // The red bar grows left from 87 or right from 88.
                    int meter = gameVars[36] * 35 >> 16;
                    if (gameVars[6] == 256) {
                        g.setColor(16711680);
                        if (gameVars[36] < 0) {
                            g.fillRect(87 + meter, panelY + 8, -meter, 7);
                        } else {
                            g.fillRect(88, panelY + 8, meter, 7);
                        }
                        g.setClip(0, 0, 176, 208);
                    }
                    g.translate(-offsetX, -offsetY);
                }
                int barHeight = gameVars[32] + 13;
                int barY = 208 - barHeight + (barHeight * barSlide >> 8);
                int indicatorColor = -1;
                g.drawImage(hudImages[11], 0, barY + 13, 20);
                if (gameVars[5] != 0) {
                    indicatorColor = gameVars[24];
                }
                if (gameVars[14] == 506 && (gameVars[17] & 8) == 0) {
                    indicatorColor = 65280;
                }
                if (indicatorColor != -1) {
                    g.setColor(indicatorColor);
                    g.fillRect(11, barY + 17, 30, 30);
                }
                if (gameVars[14] != 507 || (gameVars[17] & 8) != 0) {
                    int width = hudImages[14].getWidth();
                    int height = hudImages[14].getHeight();
                    g.drawImage(hudImages[14], 0, barY + 9, 20);
                    g.setColor(16711680);
                    // The red part shrinks as gameVars[20] rises toward 72000; 18000 leaves three
                    // quarters of the width red.
                    g.fillRect(0, barY + 9, width * (72000 - gameVars[20]) / 72000, height);
                    g.drawLine(0, barY + 9 - 1, width, barY + 9 - 1);
                    g.drawLine(0, barY + 9 + height, width, barY + 9 + height);
                }
                if (gameVars[29] == 1 && gameVars[6] != 256) {
                    byte iconCount = this.playerItemCounts[1];
                    int progress;
                    // Needs a non-zero playerItemCounts[1] and gameVars[31] != gameVars[30], or
                    // these divisions throw ArithmeticException. Negative progress gets a cubic
                    // ease: -256 becomes -256 + (256 * -256 >> 11) = -288.
                    if ((progress = this.trackPos - gameVars[30] - (gameVars[31] - gameVars[30]) / (iconCount << 1)) < 0) {
                        progress += (progress * progress >> 8) * progress >> 11;
                    }
                    int scroll = -(progress * 176 * iconCount) / ((gameVars[31] - gameVars[30]) * 5);
                    for (int icon = 0; icon < iconCount; ++icon) {
                        int iconX = 26 + scroll + icon * 176 / 5;
                        int iconY = barY + 17 + 15;
                        // Each gameVars[42 + icon] packs a timer in the top byte, a signed 16-bit
                        // x offset in bits 8-23, and a direction in the low byte (0 moves down). A
                        // timer of 20 or more hides the icon. Once the last icon reaches it,
                        // gameVars[29] = -1 ends this display.
                        if (gameVars[42 + icon] >> 24 < 20) {
                            if (gameVars[42 + icon] >> 24 != 0) {
                                iconX = 26 - (short)(gameVars[42 + icon] >> 8 & 0xFFFF) * 176 / 2560;
                                iconY += ((gameVars[42 + icon] >> 24) * 208 >> 8) * ((gameVars[42 + icon] & 0xFF) == 0 ? 1 : -1);
                            }
                            if (icon < gameVars[34] && (gameVars[42 + icon] & 0xFF) == 0) {
                                g.drawImage(hudImages[10], iconX - (hudImages[10].getWidth() >> 1), iconY - (hudImages[10].getHeight() >> 1), 20);
                            } else {
                                int iconImage = this.playerItems[icon];
                                // Timers 1 to 9 use the image four slots on. loadImages fills
                                // slots 2 to 9, so item values must stay from 0 to 3 here.
                                if (gameVars[42 + icon] >> 24 != 0 && gameVars[42 + icon] >> 24 < 10) {
                                    iconImage += 4;
                                }
                                g.drawImage(hudImages[2 + iconImage], iconX - 9, iconY - 9, 20);
                            }
                        } else if (icon == iconCount - 1) {
                            gameVars[29] = -1;
                        }
                    }
                }
                if ((gameVars[2] & 4) == 0) {
                    g.drawImage(hudImages[16], hudImages[14].getWidth(), barY, 20);
                }
                break;
            }
            default:
                break;
        }
        if ((gameVars[18] == -1 || mode == 3) && (gameVars[17] & 8) == 0) {
            g.drawImage(hudImages[17], 176 - (hudImages[17].getWidth() >> 1), 16 + gameVars[12], 24);
        }
        if (gameVars[8] > 0) {
            int lineCount;
            // The text box sits above the bar height gameVars[32], or in mode 3 above
            // gameVars[11].
            int boxHeight = (lineCount = this.textLines[11].length) * (gameVars[12] + 1) + 3;
            int boxTop = 208 - boxHeight;
            int boxY;
            if (mode != 3) {
                boxY = boxTop - gameVars[32];
            } else {
                boxY = boxTop - gameVars[11];
            }
            g.setColor(39406);
            g.fillRect(18, boxY, 140, boxHeight);
            for (int line = 0; line < lineCount; ++line) {
                this.drawStringClipped(g, this.textLines[11][line], 88, boxY + 2 - 3 + line * (gameVars[12] + 1), 17);
            }
        }
        if (this.popupText != null) {
            // The popup slides in from the right as gameVars[4] grows, at 256 units per pixel.
            int textX = 184 - (gameVars[4] >> 8);
            int textY = 69 - (gameVars[11] >> 1);
            g.setColor(39406);
            g.fillRect(textX - 6, textY - 3, gameVars[15] + 12, gameVars[11] + 6);
            this.drawStringClipped(g, this.popupText, textX, textY - 1, 20);
        }
    }

    private void loadImages() throws IOException {
        Image image = Resources.loadImage(52);
        // Image 53 is drawn into a mutable copy of image 52 so the HUD bar takes one draw. Its
        // height, gameVars[32], drives the slide and text box positions.
        hudImages[11] = Image.createImage(image.getWidth(), image.getHeight());
        Graphics graphics = hudImages[11].getGraphics();
        graphics.drawImage(image, 0, 0, 20);
        graphics.drawImage(Resources.loadImage(53), 11, 4, 20);
        gameVars[32] = hudImages[11].getHeight();
        hudImages[0] = Resources.loadImage(40);
        hudImages[1] = Resources.loadImage(41);
        this.loadProgress = 15;
        hudImages[2] = Resources.loadImage(45);
        hudImages[3] = Resources.loadImage(47);
        hudImages[4] = Resources.loadImage(44);
        hudImages[5] = Resources.loadImage(46);
        hudImages[6] = Resources.loadImage(49);
        hudImages[7] = Resources.loadImage(51);
        hudImages[8] = Resources.loadImage(48);
        hudImages[9] = Resources.loadImage(50);
        this.loadProgress = 20;
        hudImages[10] = Resources.loadImage(42);
        hudImages[17] = Resources.loadImage(43);
        hudImages[12] = Resources.loadImage(54);
        hudImages[15] = Resources.loadImage(55);
        hudImages[13] = Resources.loadImage(56);
        hudImages[16] = Resources.loadImage(57);
        this.loadProgress = 25;
        int barWidth = 174 - hudImages[16].getWidth();
        hudImages[14] = Image.createImage(barWidth, 3);
        graphics = hudImages[14].getGraphics();
        int x = 0;
        while (x < barWidth) {
            // The colour changes in 50 bands, starting at 16776960 at x = 0; x * 50 / barWidth
            // stays below 50.
            graphics.setColor(16776960 + x * 50 / barWidth * -262399);
            graphics.drawLine(x, 0, x, 2);
            ++x;
        }
        this.shortData = Resources.loadShorts(58);
        this.byteData = Resources.loadBytes(59);
        // The widest digit becomes the fixed cell width used by drawChars.
        char c = '0';
        while (c <= '9') {
            int width;
            if ((width = this.charWidth(c)) > gameVars[28]) {
                gameVars[28] = width;
            }
            ++c;
        }
        this.objectData = Resources.loadBytes(64);
        this.objectTypes = Resources.loadBytes(65);
        this.shapeTable = Resources.loadBytes(67);
        this.shapeOffsets = Resources.loadBytes(66);
        this.animationData = Resources.loadBytes(68);
        this.segmentDefOffsets = Resources.loadShorts(69);
        this.segmentDefs = Resources.loadBytes(70);
        this.loadProgress = 30;
        byte[] pointData = Resources.loadBytes(71);
        this.shapePoints = new int[30][][];
        int readOffset = 0;
        int set = 0;
        // pointData is read strictly in set, shape, part order, so the loops must keep that order.
        // Each part takes pointCount * 4 point bytes, then a big-endian length.
        while (set < 2) {
            int shape = 0;
            while (shape < 15) {
                int index = shape + set * 15;
                // shapeOffsets holds four bytes per shape, one big-endian shapeTable offset for
                // each set. There the part count comes first, and each part's point count is at
                // tableOffset + part * 6 + 2.
                int tableOffset = (this.shapeOffsets[(shape << 2) + (set << 1)] & 0xFF) << 8 | this.shapeOffsets[(shape << 2) + (set << 1) + 1] & 0xFF;
                byte partCount = this.shapeTable[tableOffset];
                this.shapePoints[index] = new int[partCount][];
                int part = 0;
                while (part < partCount) {
                    byte pointCount = this.shapeTable[tableOffset + part * 6 + 2];
                    this.shapePoints[index][part] = new int[pointCount << 2];
                    int point = 0;
                    while (point < pointCount << 2) {
                        this.shapePoints[index][part][point] = pointData[readOffset++];
                        ++point;
                    }
                    // a non-zero length means image data for this part follows
                    int dataLength;
                    if ((dataLength = (pointData[readOffset++] & 0xFF) << 8 | pointData[readOffset++] & 0xFF) != 0) {
                        this.decodeShapeImage(pointData, readOffset);
                        readOffset += dataLength;
                        this.buildShapeImage(30, partCount, index, part, pointCount, this.shapePoints);
                    }
                    this.loadProgress = 30 + (shape * partCount + part) * 65 / (15 * partCount);
                    ++part;
                }
                ++shape;
            }
            ++set;
        }
        this.releaseImageData();
    }

    private void wrapText(String text, int row, int maxWidth) {
        // measureText stops at the first newline, so text containing '\n' must go through the
        // wrapping passes even if its first line fits.
        if (this.measureText(text) <= maxWidth && text.indexOf(10) == -1) {
            this.textLines[row] = new String[1];
            this.textLines[row][0] = GameCanvas.replaceTildes(text);
            return;
        }
        char[] chars = text.toCharArray();
        int spaceWidth = this.charWidth(' ');
        // first pass counts the lines, second pass fills them in
        int pass = 0;
        // Both passes must make identical break decisions, since pass 0 sizes the array that pass
        // 1 fills.
        while (pass < 2) {
            int lineCount = 0;
            int lineStart = 0;
            int wordWidth = 0;
            int wordLength = 0;
            int lineWidth = 0;
            int pos = 0;
            while (pos < chars.length) {
                if (chars[pos] != ' ' && chars[pos] != '\n') {
                    // A tilde is measured as a space but does not end a word, so it acts as a
                    // non-breaking space. Tildes become spaces only after wrapping.
                    if (chars[pos] == '~') {
                        wordWidth += spaceWidth;
                    } else {
                        wordWidth += this.charWidth(chars[pos]);
                    }
                    ++wordLength;
                }
                if (pos == chars.length - 1 || chars[pos] == ' ' || chars[pos] == '\n') {
                    int widthBefore;
                    // A space width is reserved even for a line's first word, so a line never uses
                    // the last spaceWidth pixels of maxWidth.
                    if (lineWidth + wordWidth + spaceWidth > maxWidth) {
                        // At the last character the word includes pos itself, hence the +1.
                        int wordStart = pos - wordLength + (pos == chars.length - 1 ? 1 : 0);
                        // A word wider than maxWidth on an empty line is kept whole, and no empty
                        // line is emitted before it.
                        if (lineWidth != 0) {
                            if (pass == 1) {
                                // Ends one character before the word, dropping the separating
                                // space.
                                this.textLines[row][lineCount] = new String(chars, lineStart, wordStart - 1 - lineStart);
                            }
                            ++lineCount;
                        }
                        lineStart = wordStart;
                        widthBefore = 0;
                    } else {
                        widthBefore = lineWidth + spaceWidth;
                    }
                    lineWidth = widthBefore + wordWidth;
                    wordWidth = 0;
                    wordLength = 0;
                    // A newline or the end of the text closes the line even if room is left.
                    if (pos == chars.length - 1 || chars[pos] == '\n') {
                        if (pass == 1) {
                            this.textLines[row][lineCount] = new String(chars, lineStart, pos - lineStart + (pos == chars.length - 1 ? 1 : 0));
                        }
                        lineStart = pos + 1;
                        ++lineCount;
                        lineWidth = 0;
                    }
                }
                ++pos;
            }
            if (pass == 0) {
                this.textLines[row] = new String[lineCount];
            }
            ++pass;
        }
        int line = 0;
        while (line < this.textLines[row].length) {
            this.textLines[row][line] = GameCanvas.replaceTildes(this.textLines[row][line]);
            ++line;
        }
    }

    private static String replaceTildes(String string) {
        String replaced;
        // One tilde is replaced per iteration, until none remain.
        for (; string.indexOf(126) != -1; string = replaced) {
            String replacement = " ";
            String target = "~";
            int index;
            if ((index = string.indexOf(target)) == -1) {
                replaced = string;
            } else {
                String head = string.substring(0, index) + replacement;
                // A tilde at the very end has no tail to append.
                if (index != string.length() - target.length()) {
                    head = head + string.substring(index + target.length());
                }
                replaced = head;
            }
        }
        return string;
    }

    private int measureText(String string) {
        int font = this.fontIndex;
        // A negative fontIndex measures as zero width.
        if (font < 0) {
            return 0;
        }
        String fontChars = Resources.fontChars[font];
        int length = string.length();
        int[] widths = Resources.fontWidths[font];
        int width = 0;
        int pos = 0;
        char ch;
        while (pos < length && (ch = string.charAt(pos)) != '\n') {
            // indexOf gives -1 for characters missing from the font, so the +1 sends them to
            // widths[0]. Only the first line is measured.
            width += widths[fontChars.indexOf(ch) + 1];
            ++pos;
        }
        return width;
    }

    private int charWidth(char c) {
        // Requires fontIndex >= 0; this uses the same +1 lookup as measureText.
        return Resources.fontWidths[this.fontIndex][Resources.fontChars[this.fontIndex].indexOf(c) + 1];
    }

    private void drawString(Graphics graphics, String string, int x, int y, int anchor) {
        // Anchor bits follow Graphics: 2 is VCENTER, 32 BOTTOM, 1 HCENTER and 8 RIGHT. Glyphs are
        // then drawn TOP|LEFT (20) from the adjusted point.
        if ((anchor & 2) != 0) {
            y -= Resources.fontHeights[this.fontIndex] >> 1;
        } else if ((anchor & 32) != 0) {
            y -= Resources.fontHeights[this.fontIndex];
        }
        int font = this.fontIndex;
        int measured;
        if (font < 0) {
            measured = 0;
        } else {
            String fontChars = Resources.fontChars[font];
            int length = string.length();
            int[] widths = Resources.fontWidths[font];
            int total = 0;
            int pos = 0;
            char ch;
            while (pos < length && (ch = string.charAt(pos)) != '\n') {
                total += widths[fontChars.indexOf(ch) + 1];
                ++pos;
            }
            measured = total;
        }
        int width = measured;
        if ((anchor & 1) != 0) {
            x -= width >> 1;
        } else if ((anchor & 8) != 0) {
            x -= width;
        }
        int imageSet = Resources.fontInfo[Resources.fontOffsets[this.fontIndex] + 7];
        int length = string.length();
        int pos = 0;
        while (pos < length) {
            int glyph;
            // Characters missing from the font draw nothing but still advance by widths[0].
            if ((glyph = Resources.fontChars[this.fontIndex].indexOf(string.charAt(pos))) > -1) {
                graphics.drawImage(Resources.fontImages[imageSet][glyph], x, y + Resources.glyphOffsets[imageSet][(glyph << 1) + 1], 20);
            }
            x += Resources.fontWidths[this.fontIndex][glyph + 1];
            ++pos;
        }
    }

    private void drawStringClipped(Graphics graphics, String string, int x, int y, int anchor) {
        // Skips text whose y lies more than 52 pixels outside the 208-pixel-high screen.
        if (y >= -52 && y <= 260) {
            this.drawString(graphics, string, x, y, anchor);
            return;
        }
    }

    private void drawChars(Graphics graphics, char[] chars, int x, int y, int anchor) {
        int length = chars.length;
        // Fixed cells of gameVars[28] pixels, the widest digit, keep numbers from shifting. startX
        // is the centre of the first cell. With 3 characters and 8-pixel cells, RIGHT gives x - 20
        // so the last cell ends at x, HCENTER gives x - 8, and other anchors give x + 4.
        int startX = (anchor & 8) != 0 ? x - (gameVars[28] * ((length << 1) - 1) >> 1) : ((anchor & 1) != 0 ? x - (gameVars[28] * (length - 1) >> 1) : x + (gameVars[28] >> 1));
        // Clears HCENTER, LEFT and RIGHT, then sets HCENTER so each glyph centres in its cell;
        // vertical bits pass through.
        int glyphAnchor = anchor & ~0xD | 1;
        int imageSet = Resources.fontInfo[Resources.fontOffsets[this.fontIndex] + 7];
        int pos = 0;
        while (pos < length) {
            // Every character must exist in the font, because a -1 index is not skipped here.
            int glyph = Resources.fontChars[this.fontIndex].indexOf(chars[pos]);
            graphics.drawImage(Resources.fontImages[imageSet][glyph], startX + pos * gameVars[28], y + Resources.glyphOffsets[imageSet][(glyph << 1) + 1], glyphAnchor);
            ++pos;
        }
    }

    private void updateCamera() {
        this.trackIndex = -1;
        this.computePosition(this.trackPos, 375, false);
        int nearX = this.posX;
        int nearY = this.posY;
        this.computePosition(this.trackPos, 750, false);
        int farX = this.posX;
        int farY = this.posY;
        // This call must stay last, because posX and posY keep its result and posY is adjusted
        // below.
        this.computePosition(this.trackPos, 0, true);
        // Quarter weight each for the points at offsets 375 and 750, and half for the point at 0.
        // For example, x values 1000, 2000 and 400 give (1000 + 2000 + 800) / 4 = 950. The net
        // vertical shift is -1500.
        this.cameraX = nearX + farX + (this.posX << 1) >> 2;
        this.cameraY = (nearY + farY + (this.posY << 1) >> 2) - 2000;
        this.cameraY += 500;
        this.posY += 17;
    }

    private void loadLevel(int level) {
        this.levelData = Resources.loadBytes(Resources.loadTable(83)[level]);
        // A big-endian duration sits at byte 0 (times 50) and the player count at byte 2.
        this.levelDuration = this.readShort(0) * 50;
        this.loadLevelData(level);
        byte count = this.levelData[2];
        this.playerData = new int[count * 11];
        int player = 0;
        while (player < count) {
            this.playerData[player * 11 + 0] = 16777215;
            this.playerData[player * 11 + 3] = 16777215;
            ++player;
        }
        this.trackPos = 0;
        this.updateCamera();
        // -1 matches no record offset, so the next loadEntity call always parses.
        this.segmentOffset = -1;
        this.pendingIndex = -1;
        this.playerFlags = new byte[count];
        this.playerItemCounts = new byte[count];
        this.playerItems = new byte[count * 32];
    }

    /**
     * Returns the bytes after "separator:" up to the next '/', or a copy of the whole range
     * when no such value is found.
     */
    private byte[] extractValue(byte[] data, int offset, int length) {
        byte[] result = new byte[length];
        if (length > 5) {
            int valueLength = 0;
            int pos = 1;
            while (pos < length) {
                if (data[offset + pos - 1] == this.separator && data[offset + pos] == 58) {
                    int end = pos + 1;
                    while (end < length && data[offset + end] != 47) {
                        result[end - pos - 1] = data[offset + end];
                        valueLength = end - pos;
                        ++end;
                    }
                }
                ++pos;
            }
            if (valueLength != length && valueLength != 0) {
                byte[] value = new byte[valueLength];
                int index = 0;
                while (index < valueLength) {
                    value[index] = result[index];
                    ++index;
                }
                return value;
            }
        }
        int index = 0;
        while (index < length) {
            result[index] = data[offset + index];
            ++index;
        }
        return result;
    }

    private int readShort(int offset) {
        return (this.levelData[offset] & 0xFF) << 8 | this.levelData[offset + 1] & 0xFF;
    }

    private void loadEntity(int offset, int start, int x, int y) {
        // A repeat call for the offset already parsed keeps the current fields. loadLevel sets
        // segmentOffset to -1, so the first call always parses.
        if (this.segmentOffset == offset) {
            return;
        }
        this.segmentOffset = offset;
        this.gameState = this.levelData[offset] & 0xFF;
        // Flag bits: 0x20 reads an explicit duration byte, and bit 0 clear reads a start short.
        // Bit 1 clear reads x and y shorts, bit 2 mirrors the X extent, and 8 and 0x10 add X and Y
        // deltas. The reads happen in exactly this order, so the record layout and this method
        // must change together.
        this.segmentFlags = this.levelData[offset + 1] & 0xFF;
        // The top two flag bits give a scale of 1 to 4.
        this.segmentScale = (this.segmentFlags >> 6 & 3) + 1;
        this.readPos = offset + 2;
        if ((this.segmentFlags & 0x20) == 0) {
            if (this.gameState >= 3) {
                // Types below 3 have no entry in segmentDefOffsets and default to a zero duration.
                // Other types use the definition's third byte times 50, times the scale.
                this.segmentDuration = (this.segmentDefs[this.segmentDefOffsets[this.gameState - 3] + 2] & 0xFF) * 50 * this.segmentScale;
            } else {
                this.segmentDuration = 0;
            }
        } else {
            this.segmentDuration = (this.levelData[this.readPos++] & 0xFF) * 50;
        }
        this.segmentStart = start;
        if ((this.segmentFlags & 1) == 0) {
            this.segmentStart = this.readShort(this.readPos) * 50;
            this.readPos += 2;
        }
        this.segmentEnd = this.segmentStart + this.segmentDuration;
        this.startX = x;
        this.startY = y;
        if ((this.segmentFlags & 2) == 0) {
            int readX = this.readShort(this.readPos);
            this.readPos += 2;
            this.startX = readX * 10;
            int readY = this.readShort(this.readPos);
            this.readPos += 2;
            this.startY = readY * 10;
        }
        this.endX = this.startX;
        this.endY = this.startY;
        if (this.gameState >= 3) {
            int def = this.segmentDefOffsets[this.gameState - 3];
            byte defFlags = this.segmentDefs[def];
            int direction = (this.segmentFlags & 4) == 0 ? 1 : -1;
            def += 3;
            int sizeX;
            // Bits 4-5 and 6-7 of the definition's first byte give the size of the X and Y
            // extents: 0 means none, 1 a signed byte and 2 a signed big-endian short. The Y extent
            // follows the X one, hence defY = def + sizeX. The direction bit flips only X.
            if ((sizeX = (defFlags & 0x30) >> 4) == 2) {
                this.endX += direction * (short)((this.segmentDefs[def] & 0xFF) << 8 | this.segmentDefs[def + 1] & 0xFF) * 10 * this.segmentScale;
            } else if (sizeX == 1) {
                this.endX += direction * this.segmentDefs[def] * 10 * this.segmentScale;
            }
            int defY = def + sizeX;
            int sizeY;
            if ((sizeY = (defFlags & 0xC0) >> 6) == 2) {
                this.endY += (short)((this.segmentDefs[defY] & 0xFF) << 8 | this.segmentDefs[defY + 1] & 0xFF) * 10 * this.segmentScale;
            } else if (sizeY == 1) {
                this.endY += this.segmentDefs[defY] * 10 * this.segmentScale;
            }
        }
        // deltas are one byte (7-bit signed) or, with the low bit set, two bytes (15-bit signed)
        if ((this.segmentFlags & 8) != 0) {
            byte head;
            int delta;
            if (((head = this.levelData[this.readPos++]) & 1) == 1) {
                // One-byte example: head 0xFE is -2, and -2 >> 1 gives -1. Two-byte example: head
                // 0x03 and next 0x00 give 0x100 = 256, so endX grows by 2560. Head 0xFF and next
                // 0xFF give 0x7FFF, and bit 0x4000 sign-extends that to -1.
                if (((delta = (head & 0xFE) << 7 | this.levelData[this.readPos++] & 0xFF) & 0x4000) != 0) {
                    delta = (short)(delta | 0x8000);
                }
            } else {
                delta = head >> 1;
            }
            this.endX += delta * 10;
        }
        if ((this.segmentFlags & 0x10) != 0) {
            byte head;
            int delta;
            if (((head = this.levelData[this.readPos++]) & 1) == 1) {
                if (((delta = (head & 0xFE) << 7 | this.levelData[this.readPos++] & 0xFF) & 0x4000) != 0) {
                    delta = (short)(delta | 0x8000);
                }
            } else {
                delta = head >> 1;
            }
            this.endY += delta * 10;
        }
        // Type 2 records carry one more signed byte (times 5) and a signed short (times 10).
        if (this.gameState == 2) {
            this.extraSpeed = this.levelData[this.readPos++] * 5;
            this.extraOffset = (short)this.readShort(this.readPos) * 10;
            this.readPos += 2;
        }
        // Bytes this record used, counted from its type byte.
        this.segmentLength = this.readPos - offset;
    }
}
