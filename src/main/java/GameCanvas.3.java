import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Most race state lives in the static gameVars slots. The race, balance and rhythm logic below
 * reads and writes them by index.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    public Image[][][] frames;
    public Image[][] tiles;
    public DirectGraphics directGraphics;
    public int primaryPenColor;
    public int secondaryPenColor;
    public boolean running;
    public boolean loaded;
    public boolean skipFrame;
    public boolean autoNextRace;
    public int activeTrack;
    public int currentTrack;
    public boolean loadingScreen;
    public boolean exitRequested;
    public short[] rankThresholds;
    public byte[] trickData;
    public static final Image[] icons;
    public static final int[] gameVars;
    public String tickerText;
    public String currentLabel;
    public String[] texts;
    public String[] rankNames;
    public static final char[] scoreDigits;
    public static final char[] charset;
    public int finishDistance;
    public int laneCount;
    public int trickSegment;
    public boolean rhythmMode;
    public boolean balanceMode;
    public byte[] markBase;
    public byte[] beatInfo;
    public byte[] beatKeys;
    public int currentSegment;
    public int animFrame;
    public int sceneId;
    public int cameraOffset;
    public int distance;
    public int playerX;
    public int cameraY;
    public int cameraX;
    public int playerY;
    public int[] bodyState;
    public byte[] trackData;
    public int gameState;

    private void advanceRound(long step, int raceMode) {
        if (gameState == 388) {
            return;
        }
        switch (raceMode) {
            case 1:
            case 3: {
                // Damp the step while a slowdown is active
                if (gameVars[9] > 0) {
                    // gameVars[9] = 1000 gives a factor of 32/256 (one eighth). Near 0 the factor
                    // tends to 128/256 (half). The damped step is then spent from gameVars[9], so
                    // the slowdown wears off with distance.
                    step = step * (128 - gameVars[9] * 96 / 1000) >> 8;
                    gameVars[9] = (int) (gameVars[9] - step);
                }

                int v = (int) step;
                // gameVars[20] follows gameVars[21], which is capped at 72000, so this factor runs
                // from 256/256 up to 320/256. Distance moves up to 25% faster, while gameVars[0],
                // the counter passed to formatTime, takes the unboosted step v.
                long rawV = step * (256 + (gameVars[20] << 6) / 72000) >> 8;
                if (currentSegment != -1) {
                    int gapStart = trackValueAt(currentSegment + 1) * 50;
                    byte type = trackData[currentSegment];
                    int gapDuration = (trackData[currentSegment + 3] & 0xff) * 50;
                    if (distance > gapStart - 750 && distance < gapStart + gapDuration
                            && raceMode == 1 && gameVars[18] != -1) {
                        rawV = rawV * 220 >> 8;
                        v = v * 220 >> 8;
                    }
                    if (distance >= gapStart) {
                        if (type != 3 && type != 2) {
                            // True on exactly one frame: the step that carries distance from
                            // inside the gap to or past its end.
                            if (type == 4 && trickSegment == currentSegment
                                    && (balanceMode || rhythmMode)
                                    && distance < gapStart + gapDuration
                                    && distance + rawV >= gapStart + gapDuration) {
                                int index = 4;
                                int group = gameVars[18] % 4;
                                int bit = gameVars[18] / 4 % 3;
                                int value;
                                if (gameVars[18] != -1) {
                                    // Bytes 0 to 3 hold per-group record counts and records start
                                    // at byte 4, four bytes each. Skipping the earlier groups puts
                                    // index on this group's first record.
                                    for (int i = 0; i < group; i++) {
                                        index += trickData[i] << 2;
                                    }
                                    int j = -1;
                                    // Walks to trick number gameVars[10] among the records whose
                                    // byte 3 has the difficulty bit set. index ends one record
                                    // past it, so index-4, index-3 and index-2 address that
                                    // record's fields.
                                    while (j < gameVars[10]) {
                                        if ((trickData[index + 3] & 1 << bit) != 0) {
                                            j++;
                                        }
                                        index += 4;
                                    }
                                    value = (trickData[index - 2] & 0xff) * 50;
                                } else {
                                    value = 2000;
                                }

                                int grade;
                                if (raceMode == 1) {
                                    int rating;
                                    if (balanceMode) {
                                        int balance;
                                        if (gameVars[36] > 0) {
                                            // gameVars[36] stays within -65536..65536, so balance
                                            // is 100 at the centre and 0 at either edge.
                                            balance = 100 - (gameVars[36] * 100 >> 16);
                                        } else {
                                            balance = 100 + (gameVars[36] * 100 >> 16);
                                        }
                                        // A balance of 100 gives rating 90 and 50 gives 0. Below
                                        // 50 the rating is negative and earns no grade.
                                        rating = (balance - 50) * 90 / 50;
                                    } else {
                                        // gameVars[35] sums hit accuracies of 0 to 100, so
                                        // dividing by the beat count gives the average.
                                        rating = (gameVars[35] / beatInfo[1] - 50) * 90 / 50;
                                    }
                                    if (rating >= 0) {
                                        // Rounds to a multiple of 7: rating 90 gives 98, rating 0
                                        // gives 14. grade/26 is then 0 to 3, picking texts 29 to
                                        // 32, with 33 for a miss.
                                        grade = (rating + 14) / 7 * 7;
                                        gameVars[33]++;
                                    } else {
                                        grade = 0;
                                    }
                                    showMessage(texts[(grade == 0 ? 433 : 432 - grade / 26) - 400], 11, 136);
                                    gameVars[8] = 40;
                                } else if ((grade = (trackData[currentSegment + 4
                                        + (trackData[currentSegment + 4] > 5 ? 4 : 2)] >> 4 & 0xf) * 7) != 0) {
                                    String s = texts[trickData[index - 4]];
                                    if (trickData[index - 3] != -1) {
                                        s = s + " + " + texts[trickData[index - 3]];
                                    }
                                    showMessage(s, 11, 136);
                                    gameVars[8] = 50;
                                }
                                gameVars[10]++;
                                if (grade != 0) {
                                    // Adds -4 to +2 from gapStart % 7. The score is points * value
                                    // / 100 times the multiplier gameVars[19], which is capped at
                                    // 8. Example: points 98 and value 2000 give 1960 x 8.
                                    int points = grade + gapStart % 7 - 4;
                                    if (raceMode == 3 && points >= 75 && !balanceMode) {
                                        gameVars[9] = 1000;
                                    }
                                    gameVars[26] += points * value / 100 * gameVars[19];
                                    gameVars[21] += points * value / 100 * gameVars[19];
                                    currentLabel = String.valueOf(points * value / 100) + " X " + String.valueOf(gameVars[19]);
                                    if (gameVars[21] > 72000) {
                                        gameVars[21] = 72000;
                                    }
                                    if (gameVars[19] < 8) {
                                        gameVars[19]++;
                                    }
                                    if (raceMode == 1) {
                                        gameVars[2] = 19;
                                    }
                                } else {
                                    // A miss drops the pending bonus, resets the multiplier to 1
                                    // and zeroes the boost target.
                                    gameVars[26] = 0;
                                    currentLabel = String.valueOf(value >> 1) + " X " + String.valueOf(gameVars[19]);
                                    gameVars[3] = 30;
                                    gameVars[19] = 1;
                                    gameVars[21] = 0;
                                    gameVars[25] = 80;
                                }
                                gameVars[7] = 60;
                                gameVars[27] = textWidth(currentLabel);
                                if (raceMode == 1) {
                                    // Store the result mark into the segment data
                                    byte mark = (byte) (markBase[grade != 0 ? 1 : 0] + 1 | grade / 7 << 4);
                                    byte count;
                                    if ((count = trackData[currentSegment + 4]) > 5) {
                                        for (int i = 3; i < count; i += 5) {
                                            trackData[currentSegment + 4 + 1 + i] = mark;
                                        }
                                    } else {
                                        trackData[currentSegment + 4 + 2] = mark;
                                    }
                                }
                                if (balanceMode) {
                                    gameVars[29] = -1;
                                }
                            }
                        } else {
                            // Snap to the centre of the segment
                            int centerDist;
                            // Types 2 and 3 stop on the gap centre: rawV is clamped so distance
                            // lands exactly on it, and once there both steps are 0. Past the
                            // centre the difference is negative and nothing is clamped.
                            if ((centerDist = gapStart + (gapDuration >> 1) - distance) != 0) {
                                if (centerDist > 0 && rawV > centerDist) {
                                    rawV = centerDist;
                                }
                            } else {
                                v = 0;
                                rawV = 0L;
                            }
                        }
                    }
                }
                gameVars[0] += v;
                distance = (int) (distance + rawV);
                // gameVars[22] freezes once distance is within 5100 of the finish. From then on
                // the clock display and computeLevel use it.
                if (raceMode == 1 && distance < finishDistance - 5100) {
                    gameVars[22] = gameVars[0];
                }
                updateCamera();
                break;
            }
            default:
                break;
        }
    }

    private void spinReel(long keys, int menuId) {
        if (menuId != gameVars[14]) {
            gameVars[14] = menuId;
            tickerText = prepareText(getText(menuId));
            gameVars[15] = textWidth(tickerText);
            gameVars[4] = -616;
            gameVars[13] = 0;
            if (!loadingScreen) {
                refreshScreen();
            }
            exitRequested = false;
        }
        if ((keys & 0x10004L) != 0L) {
            gameVars[4] += 704;
            // Manual scrolling holds off auto scroll for 40 ticks.
            gameVars[13] = 40;
        } else if ((keys & 0x20200L) != 0L) {
            gameVars[4] -= 704;
            gameVars[13] = 40;
        } else if (gameVars[13] == 0) {
            // Advances 2112 (8.25 px) per tick until 33792 (132 px), then 264 (about 1 px).
            if (gameVars[4] < 33792) {
                gameVars[4] += 2112;
            } else {
                gameVars[4] += 264;
            }
        } else {
            gameVars[13]--;
        }
        // + binds before <<, so this is (208 + text width) in 8.8 fixed point. Adding it before %
        // keeps the position non-negative.
        int scrollWidth = 208 + gameVars[15] << 8;
        gameVars[4] = (gameVars[4] + scrollWidth) % scrollWidth;
    }

    private void resetState() {
        gameVars[14] = -1;
        exitRequested = false;
        tickerText = null;
        if (!loadingScreen) {
            refreshScreen();
        }
    }

    private void setCurrentTrack(int trackIndex, boolean loop) {
        // -1 stops the current track, and asking for the track already playing does nothing. loop
        // selects a count of -1 (repeat) instead of 1.
        if (trackIndex == -1) {
            if (currentTrack != -1) {
                stopPlayback();
                currentTrack = -1;
                return;
            }
        } else if (trackIndex != currentTrack) {
            if (currentTrack != -1) {
                stopPlayback();
            }
            currentTrack = trackIndex;
            playSound(0, trackIndex, loop ? -1 : 1, false);
        }
    }

    private void tick(int raceMode, long heldKeys, long pressedKeys) {
        switch (raceMode) {
            case 0:
                spinReel(heldKeys, 350);
                if (exitRequested) {
                    gameVars[25] = 40;
                    resetState();
                    setScreenPart(1);
                    resetScreen();
                    return;
                }
                break;
            case 1:
            case 3: {
                // Race ticks silence the music unless the loading screen is up.
                if (!loadingScreen) {
                    setCurrentTrack(-1, true);
                }
                if (distance < finishDistance) {
                    if (gameVars[20] != gameVars[21]) {
                        // Eases by a quarter of the gap per tick. The +1 below closes gaps of 1 to
                        // 3, which >> 2 rounds to 0. Negative gaps round toward minus infinity and
                        // close without help.
                        gameVars[20] += gameVars[21] - gameVars[20] >> 2;
                    }
                    if (gameVars[20] < gameVars[21]) {
                        gameVars[20]++;
                    }
                    if (gameVars[2] != 0) {
                        gameVars[2]--;
                    }
                    if (gameVars[5] != 0) {
                        gameVars[5]--;
                    }
                    if (gameVars[25] != 0 && animFrame >= 3) {
                        gameVars[25]--;
                        if (gameVars[18] >= 12 && gameVars[25] == 40 && distance > 5000) {
                            setScreenPart(5);
                            resetScreen();
                        }
                    }
                    // From 256 it climbs by 13 per tick and stops at or past 512.
                    if (gameVars[6] >= 256 && gameVars[6] < 512) {
                        gameVars[6] += 13;
                    }
                    if (gameVars[7] > 0) {
                        // Move pending bonus points into the score
                        if (gameVars[7] <= 10) {
                            // Drained over the last 10 ticks of gameVars[7]. At 1 the divisor
                            // takes the whole remainder, so rounding loses nothing.
                            int share = gameVars[26] / gameVars[7];
                            gameVars[1] += share;
                            gameVars[26] -= share;
                        }
                        gameVars[7]--;
                    }
                    if (gameVars[8] > 0) {
                        gameVars[8]--;
                    }
                    if (currentSegment != -1 && trackData[currentSegment] == 3) {
                        int centerDist;
                        if ((centerDist = trackValueAt(currentSegment + 1) * 50
                                + ((trackData[currentSegment + 3] & 0xff) * 50 >> 1) - distance) == 0) {
                            spinReel(heldKeys, 500 + (trackData[currentSegment + 4] & 0xff));
                            if (exitRequested) {
                                // One unit past the centre makes centerDist negative, so line 182
                                // no longer holds the player.
                                distance++;
                                resetState();
                            }
                        }
                    } else if (gameVars[29] != -1) {
                        if (distance >= gameVars[30]) {
                            if (gameVars[29] == 2) {
                                // Balance section
                                if (gameVars[36] != 65536 && gameVars[36] != -65536) {
                                    // gameVars[37] is the velocity, applied at 220/256 per tick.
                                    gameVars[36] += gameVars[37] * 220 >> 8;
                                    if (gameVars[36] > 65536) {
                                        gameVars[36] = 65536;
                                    } else if (gameVars[36] < -65536) {
                                        gameVars[36] = -65536;
                                    } else {
                                        // Same difficulty as the bit chosen at line 86.
                                        int difficulty = gameVars[18] == -1 ? 0 : gameVars[18] / 4 % 3;
                                        int steer = (heldKeys & 0x10004L) != 0L ? -1 : (heldKeys & 0x20200L) != 0L ? 1 : 0;
                                        if (gameVars[18] == -1) {
                                            // Autoplay steers back toward the centre once the
                                            // position leaves plus or minus 8192 or the velocity
                                            // leaves plus or minus 1024.
                                            if (gameVars[36] <= 8192 && gameVars[37] <= 1024) {
                                                if (gameVars[36] >= -8192 && gameVars[37] >= -1024) {
                                                    steer = 0;
                                                } else {
                                                    steer = 1;
                                                }
                                            } else {
                                                steer = -1;
                                            }
                                        }
                                        int direction;
                                        int duration;
                                        // Holding one direction grows duration each tick, so the
                                        // push 64 + 32 * duration accelerates. Changing direction
                                        // restarts it.
                                        if (steer != 0) {
                                            if (steer != gameVars[38]) {
                                                gameVars[38] = steer;
                                                gameVars[39] = 0;
                                            } else {
                                                gameVars[39]++;
                                            }
                                            gameVars[41] = 0;
                                            direction = gameVars[38];
                                            duration = gameVars[39];
                                        } else {
                                            // Random push while no key is held
                                            if (gameVars[41] > GameApp.random(6) + 4) {
                                                gameVars[41] = 0;
                                                if (GameApp.random(8 - (difficulty << 1)) == 0) {
                                                    gameVars[40] = gameVars[36] > 0 ? 1 : -1;
                                                } else {
                                                    gameVars[40] = GameApp.random(3) - 1;
                                                }
                                            } else {
                                                gameVars[41]++;
                                            }
                                            gameVars[39] = 0;
                                            direction = gameVars[40];
                                            duration = gameVars[41];
                                        }
                                        // The velocity limit doubles per difficulty level: 1024,
                                        // 2048, 4096, using 1130 as the base from gameVars[18] 12
                                        // on.
                                        int limit = (gameVars[18] >= 12 ? 1130 : 1024) << difficulty;
                                        gameVars[37] += direction * (64 + duration * 32);
                                        if (gameVars[37] > limit) {
                                            gameVars[37] = limit;
                                        } else if (gameVars[37] < -limit) {
                                            gameVars[37] = -limit;
                                        }
                                    }
                                }
                                gameVars[6] = 256;
                            } else {
                                // Rhythm section
                                for (int i = 0; i < beatInfo[1]; i++) {
                                    // The top byte of each beat record is an age counter that
                                    // starts at 1 and stops at 20.
                                    if (gameVars[42 + i] >> 24 < 20 && gameVars[42 + i] >> 24 != 0) {
                                        gameVars[42 + i] += 16777216;
                                    }
                                }
                                if (gameVars[34] < beatInfo[1]) {
                                    int pressed = -1;
                                    // gameVars[31] must exceed gameVars[30], and the section must
                                    // span at least two units per beat for the divisions below.
                                    int beat = (distance - gameVars[30]) * beatInfo[1] / (gameVars[31] - gameVars[30]);
                                    if (gameVars[18] != -1) {
                                        if ((pressedKeys & 0x40002L) != 0L) {
                                            pressed = 0;
                                        } else if ((pressedKeys & 0x80008L) != 0L) {
                                            pressed = 1;
                                        } else if ((pressedKeys & 0x10004L) != 0L) {
                                            pressed = 2;
                                        } else if ((pressedKeys & 0x20200L) != 0L) {
                                            pressed = 3;
                                        }
                                    }
                                    if (gameVars[18] != -1 && pressed == -1) {
                                        if (beat > gameVars[34]) {
                                            // 16842496 is 0x0100FF00: age 1 and accuracy 0,
                                            // marking the passed beat missed. Only beat - 1 is
                                            // marked.
                                            gameVars[42 + beat - 1] = 16842496;
                                            gameVars[34] = beat;
                                            gameVars[5] = 5;
                                            gameVars[24] = 16711680;
                                        }
                                    } else if (beat >= gameVars[34]) {
                                        int beatLength = (gameVars[31] - gameVars[30]) / beatInfo[1];
                                        int offset = distance - gameVars[30] - beat * beatLength - (beatLength >> 1);
                                        int accuracy = -1;
                                        // A player's wrong key scores 0. Autoplay never presses,
                                        // so it waits until offset passes -25 and then takes the
                                        // hit branch.
                                        if ((gameVars[18] != -1 || offset <= -25) && pressed != beatKeys[gameVars[34]]) {
                                            if (gameVars[18] != -1) {
                                                accuracy = 0;
                                            }
                                        } else {
                                            int hit;
                                            if (offset < 0) {
                                                // Example: beatLength 200 and offset -50 give 100 -
                                                // 50 = 50.
                                                hit = 100 + 100 * offset / (beatLength >> 1);
                                            } else {
                                                hit = 100 - 100 * offset / (beatLength >> 1);
                                            }
                                            gameVars[35] += hit;
                                            accuracy = hit;
                                        }
                                        if (accuracy != -1) {
                                            // Accuracy goes in bits 0-7, the offset scaled to plus
                                            // or minus 256 per half beat in bits 8-23, and age 1
                                            // in the top byte.
                                            gameVars[42 + beat] = accuracy
                                                    | ((offset << 8) / (beatLength >> 1) & 0xffff) << 8 | 0x1000000;
                                            gameVars[34] = beat + 1;
                                            gameVars[5] = 5;
                                            int level = accuracy * 255 / 100;
                                            // Red is 255 - level^2/256 and green is 255 - (255 -
                                            // level)^2/256. Accuracy 50 (level 127) gives red 192
                                            // and green 191. Accuracy 0 is red; 100 is green with
                                            // red 1.
                                            gameVars[24] = 16711680 - (level * level >> 8) * 65536
                                                    + (255 - ((255 - level) * (255 - level) >> 8)) * 256;
                                        }
                                    }
                                }
                            }
                        } else if (gameVars[29] == 2 && distance >= gameVars[30] - 1000 && distance <= gameVars[30]) {
                            // Ramps gameVars[6] from 0 to 256 over the 1000 units before the
                            // section. Line 385 then holds it at 256.
                            gameVars[6] = (distance - gameVars[30] + 1000 << 8) / 1000;
                        }
                    }
                    if (gameVars[3] > 0) {
                        gameVars[3]--;
                        return;
                    }
                    break;
                }
                if (raceMode == 1) {
                    gameVars[23] = gameVars[1];
                    handleCommand(1073741831);
                    return;
                }
                handleKeyPress(gameVars[18] < 12 ? 328 : 292);
                break;
            }
            case 4:
                spinReel(heldKeys, 351);
                if (exitRequested) {
                    resetState();
                    setScreenPart(gameVars[16]);
                    resetScreen();
                    return;
                }
                break;
            case 5:
                spinReel(heldKeys, 352);
                if (exitRequested) {
                    resetState();
                    gameVars[23] = gameVars[1];
                    handleCommand(1073741831);
                    return;
                }
                break;
            default:
                break;
        }
    }

    private int computeLevel() {
        if (gameVars[18] == -1) {
            return 0;
        }
        int score;
        int progress;
        if (distance > finishDistance - 5100) {
            score = gameVars[22];
            progress = 16384;
        } else {
            score = gameVars[0];
            progress = (distance << 14) / (finishDistance - 5100);
        }
        // progress runs 0..16384 toward the finish-5100 mark. curve also ends at 16384 but sags
        // below linear: progress 8192 gives 7936.
        int curve = (progress * 15 + (progress * progress >> 14)) >> 4;
        for (int i = 0; i < 5; i++) {
            // At full curve the threshold is rankThresholds * 100, since 16384 * 25 >> 12 = 100.
            // There are five thresholds per gameVars[18] value, and the result 0..5 indexes
            // rankNames.
            if (score < (rankThresholds[gameVars[18] * 5 + i] * curve * 25) >> 12) {
                return i;
            }
        }
        return 5;
    }

    private static void formatTime(int frames) {
        // Example: 13200 gives 15360 ms, shown as "0:15.3". Minutes keep one digit.
        int ms = (frames << 8) / 220;
        charset[0] = (char) ('0' + ms / 60000 % 10);
        charset[1] = ':';
        charset[2] = (char) ('0' + ms / 10000 % 6);
        charset[3] = (char) ('0' + ms / 1000 % 10);
        charset[4] = '.';
        charset[5] = (char) ('0' + ms / 100 % 10);
    }

    private void paintOverlay(Graphics g, int screen) {
        if (screen == 2) {
            g.drawImage(icons[12], 176 - icons[12].getWidth(), 0, 20);

            // Bonus label sliding in and out
            if (gameVars[7] > 20) {
                int x = 88;
                int y = 52;
                if (gameVars[7] > 50) {
                    // Slides in from the left: gameVars[7] 60 puts x at -88, and 50 centres it at
                    // 88.
                    x = 88 - 176 * (gameVars[7] - 50) / 10;
                } else if (gameVars[7] < 30) {
                    // Below 30 the label heads for the score corner while bonus is pending (at 21:
                    // x 127, y 18). Otherwise it drops off the bottom (at 21: y 239).
                    if (gameVars[26] != 0) {
                        x = 88 - 44 * (gameVars[7] - 30) / 10;
                        y = 52 + 38 * (gameVars[7] - 30) / 10;
                    } else {
                        y = 52 - 208 * (gameVars[7] - 30) / 10;
                    }
                }
                g.setClip(0, 14, 176, 208);
                g.setColor(16729088);
                g.fillRect(x - (gameVars[27] >> 1) - 6, y - (gameVars[12] >> 1) - 3, gameVars[27] + 12, gameVars[12] + 6);
                g.setClip(0, 0, 176, 208);
                drawText(g, currentLabel, x, y - 3 - (gameVars[12] >> 1), 17);
            }

            // Score
            int score = gameVars[1];
            for (int i = 0; i < 6; i++) {
                // Only six digits are drawn; higher digits are dropped.
                scoreDigits[5 - i] = (char) ('0' + score % 10);
                score /= 10;
            }
            g.drawImage(icons[15], 176 - icons[15].getWidth(), 4, 20);
            drawChars(g, scoreDigits, 160, 11 - (gameVars[12] >> 1), 24);

            // Time
            if (gameVars[14] != 509 || (gameVars[17] & 8) == 0) {
                formatTime(distance > finishDistance - 5100 ? gameVars[22] : gameVars[0]);
                drawChars(g, charset, 98, 13 - (gameVars[12] >> 1), 24);
            }

            // Rank
            if (gameVars[18] < 12) {
                g.drawImage(icons[13], 4, 4, 20);
                if (gameVars[14] != 509 || (gameVars[17] & 8) == 0) {
                    String s = rankNames[computeLevel()];
                    drawText(g, s, 18 - (textWidth(s) >> 1), 16 - (gameVars[12] >> 1), 20);
                }
            }
        }
        if (screen == 3 && (sceneId == 52 || sceneId == 53 || sceneId == 71)) {
            // Trail of sparks behind the player
            int dx = (bodyState[38] * 10 >> 8) + playerX - cameraX;
            int dy = (bodyState[39] * 10 >> 8) + playerY - cameraY;
            // Maps world units to pixels at 176 per 6000, centred on (88, 104).
            int headX = 88 + dx * 176 / 6000;
            int headY = 104 - dy * 176 / 6000;
            // Drawn tail first so the head pixel ends on top. The tail is 37 * 176/456, about 14
            // px long.
            for (int i = 37; i >= 0; i--) {
                int px = headX - i * 176 / 456;
                int py = headY - i * (GameApp.random(88) - 22) / 456;
                if (i < 19) {
                    g.setColor(16777215 - 1 * ((i << 8) / 19));
                } else {
                    // Each step lowers red by 1 and green by 2, reaching red 134 and green 13 at
                    // the tail.
                    g.setColor(16776960 - 66048 * ((i - 19 << 7) / 19));
                }
                g.drawLine(px, py, px, py);
            }
        }
    }
}
