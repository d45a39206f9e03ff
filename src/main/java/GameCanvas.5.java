import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    public Image[][][] frames;
    public int cursor;
    public boolean paused;
    public boolean running;
    public int pendingTime;
    public int bonusTimer;
    public int tickCount;
    public String[][] texts;
    public int finishDistance;
    // Walk cache: 11 ints per vertex
    public int[] colors;
    public int lastPathIndex;
    public boolean pathChosen;
    public boolean bonusStarted;
    public byte[] bonusTable;
    public byte[] counts;
    public byte[] paletteData;
    public boolean blocked;
    public int[] sectionBounds;
    public byte[] spriteData;
    public byte[] indexData;
    public byte[][] keyFrames;
    public int loadStep;
    public int activeEventIndex;
    public int currentSegment;
    public int mode;
    public int entitySize;
    public int segmentStart;
    public int segmentLength;
    public int segmentEnd;
    public int bonusX1;
    public int bonusY1;
    public int bonusX2;
    public int bonusY2;
    public int elapsed;
    public int limit;
    public int index;
    public int progressDistance;
    public int cameraX;
    public int cameraY;
    public boolean detailed;
    public byte[] header;
    public byte[] flagTable;
    public int loadProgress;

    /**
     * Byte length of the event record at pos. Every record has 4 fixed bytes. Types 0, 1 and 4 add
     * a count byte at pos+4 plus that many bytes, types 2 and 3 add one byte, type 5 adds two, and
     * any other type stays at 4. A type 4 record with count 3 takes 4 + 1 + 3 = 8 bytes.
     */
    private int recordSize(int pos) {
        int s = 4;
        switch (header[pos]) {
            case 0:
            case 1:
            case 4:
                s += (1 + (header[pos + 4] & 0xFF));
                break;
            case 2:
            case 3:
                s++;
                break;
            case 5:
                s += 2;
                break;
        }
        return s;
    }

    /**
     * Walks from startWalkingDistance to the target point limitDistance + startWalkingDirection,
     * sets cameraX, cameraY and currentSegment, and returns the distance walked at that point.
     * Each vertex has 11 ints in colors: 0 is a cached end distance, 1 is the distance walked
     * there, 2 is the vertex to continue on, and 3 to 10 are a resume point for the segment scan.
     */
    private int walkPath(int startVertexNo, int targetVertexNo, int startWalkingDistance, int limitDistance, int startWalkingDirection, int distance, boolean trackProgress, boolean draw) {
        for (;;) {
            boolean goAgain;
            // While this vertex's cached end lies between the start and the limit, follow slot 2
            // until a vertex points to itself. The walk then starts from that vertex's cached end
            // and distance.
            do {
                goAgain = false;
                if (limitDistance >= colors[targetVertexNo * 11 + 0] && startWalkingDistance <= colors[targetVertexNo * 11 + 0]) {
                    if (colors[targetVertexNo * 11 + 2] == targetVertexNo) {
                        startWalkingDistance = colors[targetVertexNo * 11 + 0];
                        distance = colors[targetVertexNo * 11 + 1];
                    } else {
                        targetVertexNo = colors[targetVertexNo * 11 + 2];
                        goAgain = true;
                    }
                }
            } while (goAgain);

            // Each vertex has four shorts starting at header offset 4. They bound three regions:
            // segments from [0] to [1] in steps of entitySize, 5-byte blocks from [1] to [2], and
            // variable-length events from [2] to [3].
            for (int i = 0; i < 4; i++) {
                sectionBounds[i] = readShort(4 + (targetVertexNo * 4 + i) * 2);
            }

            int targetImageNo, nextEntityNo, nextEntityY, nextEntityX, nextEntityZ, imageNo, image;
            // Resume from the cached scan state if the start is at or past the distance it was
            // saved for. Otherwise scan from the region starts, where -1 means no previous
            // segment.
            if (startWalkingDistance >= colors[targetVertexNo * 11 + 3]) {
                targetImageNo = colors[targetVertexNo * 11 + 4];
                nextEntityNo = colors[targetVertexNo * 11 + 5];
                nextEntityY = colors[targetVertexNo * 11 + 6];
                nextEntityX = colors[targetVertexNo * 11 + 7];
                nextEntityZ = colors[targetVertexNo * 11 + 8];
                imageNo = colors[targetVertexNo * 11 + 9];
                image = colors[targetVertexNo * 11 + 10];
            } else {
                targetImageNo = sectionBounds[0];
                nextEntityNo = sectionBounds[1];
                nextEntityY = sectionBounds[2];
                nextEntityX = -1;
                nextEntityZ = 0;
                imageNo = 0;
                image = 0;
            }

            boolean scanning = true;
            // Skip segments that end before the start. After each computeSegment call, bonusX2 and
            // bonusY2 are kept as the previous segment's end point.
            while (targetImageNo < sectionBounds[1] && scanning) {
                computeSegment(targetImageNo, nextEntityZ, imageNo, image);
                if (segmentEnd >= startWalkingDistance) {
                    scanning = false;
                }
                if (scanning) {
                    nextEntityX = targetImageNo;
                    nextEntityZ = segmentEnd;
                    imageNo = bonusX2;
                    image = bonusY2;
                    targetImageNo += entitySize;
                }

                // A resume point is stored only while the scanned end is more than 4500 short of
                // the limit.
                if (nextEntityZ < limitDistance - 4500) {
                    colors[targetVertexNo * 11 + 3] = startWalkingDistance;
                    colors[targetVertexNo * 11 + 4] = targetImageNo;
                    colors[targetVertexNo * 11 + 5] = nextEntityNo;
                    colors[targetVertexNo * 11 + 6] = nextEntityY;
                    colors[targetVertexNo * 11 + 7] = nextEntityX;
                    colors[targetVertexNo * 11 + 8] = nextEntityZ;
                    colors[targetVertexNo * 11 + 9] = imageNo;
                    colors[targetVertexNo * 11 + 10] = image;
                }
            }

            // Skip blocks that end before the start. Record distances are in units of 50, so a
            // block at 20 with length 4 ends at (20 + 4) * 50 = 1200.
            while (nextEntityNo < sectionBounds[2] && (readShort(nextEntityNo + 1) + readShort(nextEntityNo + 3)) * 50 < startWalkingDistance) {
                nextEntityNo += 5;
            }

            // The same skip applies to events, whose length is the byte at +3.
            while (nextEntityY < sectionBounds[3] && (readShort(nextEntityY + 1) + (header[nextEntityY + 3] & 0xFF)) * 50 < startWalkingDistance) {
                nextEntityY += recordSize(nextEntityY);
            }
            boolean isNextImageReached, isNextBlockReached, isNextEntityReached;
            // This is the scan state at the start of the walk. A drawing walk stores it as the
            // vertex's resume point once it finds the target.
            int startWalkingDistance2 = startWalkingDistance;
            int targetImageNo2 = targetImageNo;
            int nextEntityNo2 = nextEntityNo;
            int nextEntityY2 = nextEntityY;
            int nextEntityX2 = nextEntityX;
            int nextEntityZ2 = nextEntityZ;
            int imageNo2 = imageNo;
            int image2 = image;
            do {
                isNextImageReached = false;
                isNextBlockReached = false;
                isNextEntityReached = false;
                if (targetImageNo >= sectionBounds[1]) {
                    // finishDistance << 1 stands as the distance of a region that is used up.
                    segmentEnd = finishDistance << 1;
                } else {
                    computeSegment(targetImageNo, nextEntityZ, imageNo, image);
                }

                int nextBlockDistance = nextEntityNo < sectionBounds[2] ? readShort(nextEntityNo + 1) * 50 : finishDistance << 1;
                int nextEntityVertexNo = nextEntityY < sectionBounds[3] ? readShort(nextEntityY + 1) * 50 : finishDistance << 1;

                int nextEntityDistance = nextEntityY < sectionBounds[3] ? nextEntityVertexNo + (header[nextEntityY + 3] & 0xFF) * 50 : finishDistance << 1;
                // This handles an event spanning the target point. A fork (type 4) is set up only
                // once, and lastPathIndex tracks which one.
                if (nextEntityY < sectionBounds[3] && nextEntityVertexNo <= limitDistance + startWalkingDirection && nextEntityDistance >= limitDistance + startWalkingDirection) {
                    activeEventIndex = nextEntityY;
                    boolean movableEntity = false;
                    if (header[nextEntityY] == 4 && lastPathIndex != nextEntityY) {
                        movableEntity = true;
                    }

                    // A new fork is ignored while progressDistance is still inside a previous fork
                    // that has more than one branch. Bit i of the first name byte marks vertex i
                    // as a branch.
                    if (movableEntity && lastPathIndex != -1) {
                        if (progressDistance <= (readShort(lastPathIndex + 1) + (header[lastPathIndex + 3] & 0xFF)) * 50) {
                            byte[] names = parseNameBytes(header, lastPathIndex + 4 + 1, header[lastPathIndex + 4] & 0xFF);
                            int bits = 0;
                            for (int i = 0; i < 8; i++) {
                                if ((names[0] & (1 << i)) != 0) {
                                    bits++;
                                }
                            }
                            if (bits > 1) {
                                movableEntity = false;
                            }
                        }
                    }

                    if (movableEntity) {
                        byte[] names = parseNameBytes(header, nextEntityY + 4 + 1, header[nextEntityY + 4] & 0xFF);
                        lastPathIndex = nextEntityY;
                        bonusStarted = false;
                        pathChosen = false;
                        int bits = 0;
                        for (int i = 0; i < 8; i++) {
                            if ((names[0] & (1 << i)) != 0) {
                                bits++;
                            }
                        }
                        // For a real choice, bonusTable lists the branch vertices in bit order,
                        // padded with -1. counts holds each branch's name length, with 0 for the
                        // current vertex.
                        if (bits > 1) {
                            for (int i = 0; i < bonusTable.length; i++) {
                                bonusTable[i] = -1;
                            }

                            int n = 0;
                            for (int i = 0; i < 8; i++) {
                                if ((names[0] & (1 << i)) != 0) {
                                    bonusTable[n] = (byte) i;
                                    if (i != targetVertexNo) {
                                        boolean found = false;
                                        // Scan the branch vertex's events for one starting at this
                                        // fork's distance. The loop has no other stop, so every
                                        // branch vertex must hold such a record. paletteData ends
                                        // up with the names of the last branch found. A type 0
                                        // record starts a level; any other type starts a bonus.
                                        int j = readShort(4 + (i * 4 + 2) * 2);
                                        do {
                                            int entityY = readShort(j + 1) * 50;
                                            int size = recordSize(j);
                                            if (entityY == nextEntityVertexNo) {
                                                found = true;
                                                byte[] names2 = parseNameBytes(header, j + 4 + 1, header[j + 4] & 0xFF);
                                                counts[n] = (byte) names2.length;
                                                for (int k = 0; k < counts[n]; k++) {
                                                    paletteData[k] = names2[k];
                                                }
                                                if (header[j] == 0) {
                                                    startLevel();
                                                } else {
                                                    startBonus();
                                                }
                                            }
                                            j += size;
                                        } while (!found);
                                    } else {
                                        counts[n] = 0;
                                    }
                                    n++;
                                }
                            }
                        }
                    }
                }

                // A block wins ties with both the segment end and the next event, while an event
                // must come strictly first. Mode 1 takes the next segment whenever one remains.
                if (nextBlockDistance <= segmentEnd && nextBlockDistance <= nextEntityDistance) {
                    isNextBlockReached = true;
                } else if (nextEntityDistance < segmentEnd && nextEntityDistance < nextBlockDistance) {
                    isNextEntityReached = true;
                } else if (segmentEnd < nextEntityDistance && segmentEnd < nextBlockDistance || targetImageNo < sectionBounds[1] && mode == 1) {
                    isNextImageReached = true;
                } else if (nextEntityY >= sectionBounds[3]) {
                    isNextImageReached = true;
                } else {
                    isNextEntityReached = true;
                }
                if (isNextEntityReached) {
                    distance += nextEntityDistance - startWalkingDistance;
                    startWalkingDistance = nextEntityDistance;
                    if (header[nextEntityY] == 4) {
                        int availableSpace;
                        // Only a fork at or before the target point is taken.
                        if ((availableSpace = limitDistance + startWalkingDirection - nextEntityDistance) >= 0) {
                            final int MOVE_DISTANCE = 1125;
                            final int DISTANCE_SPACE = 750;
                            byte[] names = parseNameBytes(header, nextEntityY + 4 + 1, header[nextEntityY + 4] & 0xFF);
                            // The low nibble of the second name byte is the continuing vertex plus
                            // one, and 0 stays on the current vertex. For example, 0x03 selects
                            // vertex 2.
                            int lastStemp = (names[1] & 0x0F) != 0 ? ((names[1] & 0x0F) - 1) : targetVertexNo;

                            // Cleared so that the measuring walk below can report a blocking
                            // block.
                            blocked = false;
                            // Measure how far the walk runs along the chosen branch, without
                            // drawing.
                            int distance2 = walkPath(startVertexNo, lastStemp, startWalkingDistance + 1, limitDistance, startWalkingDirection, distance + 1, trackProgress, false);
                            int walkingLength = distance2 - distance;
                            // Drawing follows the chosen branch only once the walk is at least
                            // 1125 past the fork.
                            if (draw && walkingLength >= MOVE_DISTANCE) {
                                walkPath(startVertexNo, lastStemp, startWalkingDistance + 1, limitDistance, startWalkingDirection, distance + 1, false, true);
                            }
                            if ((nextEntityDistance >= limitDistance || startWalkingDirection != 0) && walkingLength < MOVE_DISTANCE) {
                                // Average the camera target over the branches of this fork
                                int branches = 1;
                                // x and y start with the chosen branch's camera from the measuring
                                // walk. Each other branch adds its own camera position.
                                int x = cameraX,
                                 y = cameraY,
                                 x1 = cameraX,
                                 y1 = cameraY,
                                 s = currentSegment;
                                if (!blocked) {
                                    for (int i = 0; i < 8; i++) {
                                        if ((names[0] & (1 << i)) != 0 && i != lastStemp) {
                                            if (nextEntityDistance > limitDistance) {
                                                walkPath(i, i, startWalkingDistance + 1, limitDistance, startWalkingDirection, distance + 1, false, false);
                                            } else {
                                                // For a fork behind the limit, each other branch is
                                                // walked the same length past the fork as the chosen
                                                // one.
                                                walkPath(i, i, startWalkingDistance + 1, startWalkingDistance, distance2 - distance, distance + 1, false, false);
                                            }
                                            branches++;
                                            x += cameraX;
                                            y += cameraY;
                                            if (i == lastStemp) {
                                                x1 = cameraX;
                                                y1 = cameraY;
                                                s = currentSegment;
                                            }
                                        }
                                    }
                                }
                                // The branch walks overwrote currentSegment, so the chosen
                                // branch's value is restored.
                                currentSegment = s;

                                // Up to 750 past the fork, the camera is the plain branch average.
                                // Between 750 and 1125 it moves linearly onto the chosen branch.
                                // At 900 the weights are 150 and 225 out of 375: 40% chosen
                                // branch, 60% average. The shifts by 4 make the products 16 times
                                // smaller and drop the low 4 bits.
                                if (branches > 1 && availableSpace > 0) {
                                    int cx = x / branches;
                                    int cy = y / branches;
                                    if (walkingLength > DISTANCE_SPACE) {
                                        int rate = walkingLength - DISTANCE_SPACE;
                                        cameraX = (((x1 >> 4) * rate + (cx >> 4) * (MOVE_DISTANCE - walkingLength)) / (MOVE_DISTANCE - DISTANCE_SPACE)) << 4;
                                        cameraY = (((y1 >> 4) * rate + (cy >> 4) * (MOVE_DISTANCE - walkingLength)) / (MOVE_DISTANCE - DISTANCE_SPACE)) << 4;
                                    } else {
                                        cameraX = cx;
                                        cameraY = cy;
                                    }
                                    // The branch walks overwrote the shared segment fields, so
                                    // recompute them for this segment.
                                    computeSegment(targetImageNo, nextEntityZ, imageNo, image);
                                } else {
                                    cameraX = x1;
                                    cameraY = y1;
                                }
                            }
                            // The measured walk along the chosen branch is the result.
                            return distance2;
                        }
                    } else if (header[nextEntityY] == 5) {
                        // When the limit falls inside this record, the walk restarts from vertex 0
                        // toward the distance stored at +4. When tracking, that distance becomes
                        // the progress, and the last fork is forgotten so the next fork counts as
                        // new.
                        if (nextEntityVertexNo <= limitDistance && nextEntityDistance > limitDistance) {
                            int startWalkingDistance3 = readShort(nextEntityY + 4) * 50;
                            if (trackProgress) {
                                progressDistance = startWalkingDistance3;
                                lastPathIndex = -1;
                            }
                            return walkPath(0, 0, 0, startWalkingDistance3, 0, 0, false, draw);
                        }
                    }
                    nextEntityY += recordSize(nextEntityY);
                }

                if (targetImageNo < sectionBounds[1] && isNextImageReached) {
                    boolean ok = true;
                    // Mode 1 never stops inside a segment. Whenever a segment ends past the limit,
                    // the limit and progress move on by that segment's length.
                    if (mode == 1) {
                        if (segmentEnd > limitDistance) {
                            limitDistance += segmentLength;
                            if (trackProgress) {
                                progressDistance += segmentLength;
                            }
                        }
                        startWalkingDistance = segmentEnd;
                    } else {
                        int distance3 = distance;
                        int startWalkingDistance3 = startWalkingDistance;
                        distance += segmentEnd - startWalkingDistance;
                        startWalkingDistance = segmentEnd;

                        int movingToDirection = limitDistance + startWalkingDirection;

                        // The target must lie inside the segment. Mode 0 excludes both ends, mode
                        // 2 includes only the end, and modes 3 and up include both.
                        if (segmentStart > movingToDirection) {
                            ok = false;
                        } else if (segmentStart == movingToDirection && (mode < 3)) {
                            ok = false;
                        } else if (segmentEnd < movingToDirection) {
                            ok = false;
                        } else if (segmentEnd == movingToDirection && (mode < 3) && (mode != 2)) {
                            ok = false;
                        }

                        if (ok) {
                            int movingToInterval = movingToDirection - segmentStart;
                            if (mode >= 3) {
                                // Interpolate by the fraction of the segment covered. With x from
                                // 0 to 400, a length of 1000 and 250 covered, cameraX is 100.
                                cameraX = bonusX1 + (bonusX2 - bonusX1) * movingToInterval / segmentLength;
                                cameraY = bonusY1 + (bonusY2 - bonusY1) * movingToInterval / segmentLength;
                            } else if (mode == 2) {
                                // Mode 2 holds at the previous segment's end.
                                cameraX = imageNo;
                                cameraY = image;
                            } else {

                                int nextEntityX3 = bonusX2;
                                int nextEntityY3 = bonusY2;
                                boolean previousEntity = false, nextEntity = false;
                                if (nextEntityX != -1) {
                                    previousEntity = true;
                                }
                                // This reads the next segment's start point. Its flag byte at +1
                                // sets where the coordinates sit, and they are scaled by 10 on
                                // read. With bit 2 set they are not read, and the current segment
                                // end is used.
                                if (targetImageNo + entitySize < sectionBounds[1]) {
                                    int entityNo = targetImageNo + entitySize;

                                    int entityFlags = header[entityNo + 1];
                                    if ((entityFlags & 2) == 0) {
                                        entityNo += 2;
                                        if ((entityFlags & 0x20) != 0) {
                                            entityNo++;
                                        }
                                        if ((entityFlags & 1) == 0) {
                                            entityNo += 2;
                                        }

                                        nextEntityX3 = readShort(entityNo) * 10;
                                        nextEntityY3 = readShort(entityNo + 2) * 10;
                                    }
                                    nextEntity = true;
                                }

                                // Interpolate from the previous end to the next start. With only
                                // one of them known, use it; with neither, the camera stays.
                                if (previousEntity && nextEntity) {
                                    cameraX = imageNo + (nextEntityX3 - imageNo) * movingToInterval / segmentLength;
                                    cameraY = image + (nextEntityY3 - image) * movingToInterval / segmentLength;
                                } else if (nextEntity) {
                                    cameraX = nextEntityX3;
                                    cameraY = nextEntityY3;
                                } else if (previousEntity) {
                                    cameraX = imageNo;
                                    cameraY = image;
                                }

                            }
                            currentSegment = targetImageNo;

                            if (draw) {
                                // A drawing walk points all header[2] vertices at this one, with
                                // the limit and the distance walked there. For example, 500 walked
                                // from 2000 with limit 2300 gives 800. It also stores this walk's
                                // starting scan state.
                                for (int i = 0; i < header[2]; i++) {
                                    colors[i * 11] = limitDistance;
                                    colors[i * 11 + 1] = distance3 + limitDistance - startWalkingDistance3;
                                    colors[i * 11 + 2] = targetVertexNo;
                                }

                                colors[targetVertexNo * 11 + 3] = startWalkingDistance2;
                                colors[targetVertexNo * 11 + 4] = targetImageNo2;
                                colors[targetVertexNo * 11 + 5] = nextEntityNo2;
                                colors[targetVertexNo * 11 + 6] = nextEntityY2;
                                colors[targetVertexNo * 11 + 7] = nextEntityX2;
                                colors[targetVertexNo * 11 + 8] = nextEntityZ2;
                                colors[targetVertexNo * 11 + 9] = imageNo2;
                                colors[targetVertexNo * 11 + 10] = image2;
                            } else if (colors[targetVertexNo * 11] > limitDistance) {
                                colors[targetVertexNo * 11] = limitDistance;
                                colors[targetVertexNo * 11 + 1] = distance3 + limitDistance - startWalkingDistance3;
                                colors[targetVertexNo * 11 + 2] = targetVertexNo;
                            }
                            // The walked distance at the segment end, minus the part beyond the
                            // target point.
                            return distance + limitDistance + startWalkingDirection - startWalkingDistance;
                        } else if (mode >= 3) {
                            // In modes 3 and up, the camera parks at the segment end when the
                            // target is not inside it, and the walk goes on.
                            cameraX = bonusX2;
                            cameraY = bonusY2;
                            currentSegment = targetImageNo;
                            if (draw) {
                                colors[targetVertexNo * 11 + 3] = startWalkingDistance2;
                                colors[targetVertexNo * 11 + 4] = targetImageNo2;
                                colors[targetVertexNo * 11 + 5] = nextEntityNo2;
                                colors[targetVertexNo * 11 + 6] = nextEntityY2;
                                colors[targetVertexNo * 11 + 7] = nextEntityX2;
                                colors[targetVertexNo * 11 + 8] = nextEntityZ2;
                                colors[targetVertexNo * 11 + 9] = imageNo2;
                                colors[targetVertexNo * 11 + 10] = image2;
                            }
                        }
                    }

                    // The finished segment's end becomes the previous point.
                    nextEntityX = targetImageNo;
                    nextEntityZ = segmentEnd;

                    imageNo = bonusX2;
                    image = bonusY2;
                    targetImageNo += entitySize;
                }

                if (nextEntityNo < sectionBounds[2] && isNextBlockReached) {
                    // Only blocks starting at or before the target count. Bit 2 marks a blocking
                    // block: it sets blocked if it ends at or after the current position. If it
                    // starts at or past the limit, the walk is redone with the limit 2 short of
                    // it. Bit 1 sets detailed.
                    if (nextBlockDistance <= limitDistance + startWalkingDirection) {
                        if ((header[nextEntityNo] & 2) != 0) {
                            if (nextBlockDistance + readShort(nextEntityNo + 3) * 50 >= startWalkingDistance) {
                                blocked = true;
                            }
                            if (nextBlockDistance >= limitDistance) {
                                return walkPath(0, 0, 0, nextBlockDistance - 2, 0, 0, false, false);
                            }
                        }
                        detailed = (header[nextEntityNo] & 1) == 1;
                    }
                    nextEntityNo += 5;
                }
            } while (targetImageNo < sectionBounds[1] || nextEntityY < sectionBounds[3]);

            // With all records used, extend from the last position to the target point.
            int movingToDirection = limitDistance + startWalkingDirection;

            return distance + movingToDirection - startWalkingDistance;
        }
    }

    private void startWalk(int limitDistance, int startWalkingDirection, boolean draw) {
        // Progress is tracked only on drawing walks.
        currentSegment = -1;

        detailed = true;
        walkPath(0, 0, 0, limitDistance, startWalkingDirection, 0, draw, draw);
    }

    /**
     * Raises loadProgress from 10 to 95. The fields elapsed, index and limit are used as loop
     * counters, so their previous values are lost.
     */
    private synchronized void loadLevel2(int level) {
        loadStep = 0;
        loadProgress = 10;
        final int LOAD_ANIMATION_FRAMES = 5;
        final int BUFFER_SIZE = 12;
        // There are five animation entries per level. An entry of -1 means none, and that
        // keyFrames slot stays null.
        int[] animationTable = DataLoader.loadIntTable(82);
        for (elapsed = 0; elapsed < LOAD_ANIMATION_FRAMES; elapsed++) {
            keyFrames[elapsed] = null;
        }

        for (elapsed = 0; elapsed < LOAD_ANIMATION_FRAMES; elapsed++) {
            if (animationTable[level * LOAD_ANIMATION_FRAMES + elapsed] != -1) {
                keyFrames[elapsed] = DataLoader.loadBytes(animationTable[level * LOAD_ANIMATION_FRAMES + elapsed]);
            }
        }

        indexData = DataLoader.loadBytes(180);

        loadProgress = 15;

        int[] table = DataLoader.loadIntTable(178);

        // Ten image tables share the five slots: table n uses slot n % 5 and goes to cache set n +
        // 2.
        for (elapsed = 0; elapsed < 10; elapsed++) {
            if (table[elapsed] != -1) {
                int[] imageTable = DataLoader.loadIntTable(table[elapsed]);
                boolean[] useImages = new boolean[imageTable.length];
                // indexData starts with 2-byte offsets indexed by header[3]. The record there
                // names a slot and a table. For the matching slot, each nonzero 2-byte offset
                // points to a list of 3-byte entries, counted at +2, that name images to mark as
                // used.
                int nMode = indexData[header[3] << 1] & 0xFF;
                int nFile = (nMode << 8) | (indexData[(header[3] << 1) + 1] & 0xFF);
                int nNo = indexData[nFile + 0];

                int no = elapsed % LOAD_ANIMATION_FRAMES;

                if (no == nNo) {
                    int x = indexData[nFile + 1];
                    int[] imageTable2 = DataLoader.loadIntTable(table[x]);

                    for (x = 0; x < imageTable2.length; x++) {
                        int nx = indexData[nFile + 2 + (x << 1)] & 0xFF;
                        nx = (nx << 8) | (indexData[nFile + 3 + (x << 1)] & 0xFF);
                        if (nx != 0) {
                            for (int i = 0; i < indexData[nx + 2]; i++) {
                                useImages[indexData[nx + i * 3 + 3]] = true;
                            }
                        }
                    }
                }

                if (keyFrames[no] != null && flagTable[no + 1] == 1) {
                    // spriteData starts with a 2-byte offset per slot. The byte at that offset is
                    // a count, and the frame offsets follow it, hence the + 1.
                    int frameDataTable = (((spriteData[no << 1] & 0xFF) << 8) | (spriteData[(no << 1) + 1] & 0xFF)) + 1;
                    for (index = 0; index < keyFrames[no].length;) {
                        int frameNo = keyFrames[no][index] & 0x7F;
                        int frameData = ((spriteData[frameDataTable + (frameNo << 1)] & 0xFF) << 8) | (spriteData[frameDataTable + (frameNo << 1) + 1] & 0xFF);

                        int flags = spriteData[frameData + 0];
                        useImages[frameNo] = true;

                        // Flag bit 4 also marks the next two images as used.
                        if ((flags & 4) != 0) {
                            useImages[frameNo + 1] = true;
                            useImages[frameNo + 2] = true;
                        }

                        // A key frame takes 5 bytes, plus 2 if flag bit 1 is set, plus 2 more if
                        // its high bit is set: 5 + (2 + 2) = 9.
                        int frameSizeFilter = (keyFrames[no][index] & 0x80) >> 6;

                        index += 5 + (flags & 1) * (2 + frameSizeFilter);
                    }
                }
                for (limit = 0; limit < imageTable.length; limit++) {
                    int imageNo;
                    if (imageTable[limit] != -1 && useImages[limit]) {
                        // Only images that are used and not yet cached are decoded. A zero first
                        // short skips the image.
                        if (getCachedImageSize(elapsed + 2, limit, 0) == 0) {
                            byte[] imageData = DataLoader.loadBytes(imageTable[limit]);
                            imageNo = ((imageData[0] & 0xFF) << 8) | imageData[1] & 0xFF;
                            if (imageNo != 0) {
                                decodeImage(imageData, 2);
                                buildRotatedImage(BUFFER_SIZE, imageTable.length, elapsed + 2, limit);
                                releaseImageData();
                                // For example, slot 2 with image 10 of 40 gives 15 + (120 + 600 /
                                // 20) / 5 = 45.
                                loadProgress = 15 + ((elapsed % LOAD_ANIMATION_FRAMES) * 60 + limit * 60 / (imageTable.length >> 1)) / LOAD_ANIMATION_FRAMES;
                            }
                        }
                    }
                }
            }
        }

        // Sprites with flag bit 2 get a rotation set up from their bytes +1 to +4, with the last
        // multiplied by 5.
        for (elapsed = 0; elapsed < LOAD_ANIMATION_FRAMES; elapsed++) {
            int dataTable = (((spriteData[elapsed << 1] & 0xFF) << 8) | (spriteData[(elapsed << 1) + 1] & 0xFF));

            int shellCount = spriteData[dataTable] & 0xFF;

            for (index = dataTable + 1, limit = 0; limit < shellCount; limit++) {
                int imageNo;
                imageNo = ((spriteData[index] & 0xFF) << 8) | (spriteData[index + 1] & 0xFF);
                int flags = spriteData[imageNo];
                if ((flags & 2) != 0) {
                    setupRotation(BUFFER_SIZE, shellCount, elapsed + 2, limit, spriteData[imageNo + 4] * 5, spriteData[imageNo + 1], spriteData[imageNo + 2], spriteData[imageNo + 3]);
                    releaseImageData();
                }
                index += 2;
            }
        }

        loadProgress = 95;
    }
}
