import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas
    implements PlayerListener, Runnable, CommandListener {

    public Image[][][] frames;

    // Chunk templates used by encodePng: signature with IHDR, IEND and tRNS
    public static final byte[] pngHeader;
    public static final byte[] pngIend;
    public static final byte[] pngTransChunk;

    public int baseY;

    public int cameraHeight;
    public int cameraDistance;
    public int frameTick;
    public int elapsed2;
    public int distance;
    public int camX;
    public int camY;

    public boolean detailed;
    public int cameraX;
    public int cameraY;
    public int[] motionData;
    public int angle;
    public int itemLimit;
    public int[] channelSlots;

    public int[] hitTable;
    public int[] history;
    public byte[] animData1;
    public byte[] animData2;
    public byte[] animData3;
    public byte[] animData4;
    public byte[] animData5;
    public byte[] angleData;
    public byte[] animData7;
    public short[] entityOffsets;
    public int[][][] frameTable;

    public int imageWidth;
    public int imageHeight;
    public int channels;
    public byte[] maskBuffer;
    public byte[] pixelBuffer;

    public int[][] frameOffsets;

    private void updatePhysics(int kind, int value, boolean mirror) {
        int step = 0, k = 0, j = 0; {
            if(kind < 3) {
                if(kind == 2) {
                    int distDelta = distance - channelSlots[0];
                    int a0 = (fixedSin(angle) << 10) / fixedCos(angle);
                    for(step = 0; step < 25; step++) {
                        int roofY = itemLimit / 10 + (motionData[step << 1] * a0 >> 18) + 8;
                        hitTable[(step << 1) + 1] -= 1280 * distDelta / 50;
                        // Only below the ground line and moving downward: horizontal speed drops
                        // to 3/4, vertical reverses at half, and the point moves halfway back to
                        // the line.
                        if(motionData[(step << 1) + 1] < roofY << 8 && hitTable[(step << 1) + 1] < 0) {
                            hitTable[step << 1] = hitTable[step << 1] * 3 >> 2;
                            hitTable[(step << 1) + 1] = -hitTable[(step << 1) + 1] >> 1;
                            motionData[(step << 1) + 1] = (roofY << 8) + (motionData[(step << 1) + 1] - (roofY << 8) >> 1);
                            continue;
                        }
                        motionData[step << 1] += hitTable[step << 1] * distDelta / 50;
                        motionData[(step << 1) + 1] += hitTable[(step << 1) + 1] * distDelta / 50;
                    }

                    for(step = j = 0; step < 25; step++) {
                        // Root points take two bytes of animData3 and linked points one, the same
                        // layout as the keyframe pass.
                        if((k = animData2[step << 1]) != -1) {
                            int dist0 = animData3[j] & 0xff;
                            int diffX0 = motionData[step << 1] - motionData[k << 1] >> 8;
                            int diffY0 = motionData[(step << 1) + 1] - motionData[(k << 1) + 1] >> 8;
                            int dist0sq;
                            // Only stretching is corrected. The square is positive here, so the
                            // root can't be zero.
                            if((dist0sq = diffX0 * diffX0 + diffY0 * diffY0) > dist0 * dist0) {
                                // integer square root by Newton iteration
                                int c0 = dist0sq;
                                if(dist0sq > 0) {
                                    int c1;
                                    do {
                                        c1 = c0;
                                    } while((c0 = c0 + dist0sq / c1 >> 1) < c1 && c0 > 0);
                                }
                                motionData[step << 1] = motionData[k << 1] + (diffX0 * dist0 << 8) / c0;
                                motionData[(step << 1) + 1] = motionData[(k << 1) + 1] + (diffY0 * dist0 << 8) / c0;
                                // Both ends then share the averaged velocity.
                                hitTable[step << 1] = hitTable[step << 1] + hitTable[k << 1] >> 1;
                                hitTable[(step << 1) + 1] = hitTable[(step << 1) + 1] + hitTable[(k << 1) + 1] >> 1;
                                hitTable[k << 1] = hitTable[step << 1];
                                hitTable[(k << 1) + 1] = hitTable[(step << 1) + 1];
                            }
                            j++;
                        } else {
                            j += 2;
                        }
                    }
                }
            } else {
                int base = entityOffsets[kind - 3];
                // Low nibble selects how the 0..65535 phase is bounded: 0 wraps, 1 and 2 clamp.
                switch(animData7[base] & 0xf) {
                    case 0: // '\0'
                        for(; value < 0; value += 65536) { }
                        for(; value >= 65536; value -= 65536) { }
                        break;

                    case 1: // '\001'
                        if(value < 0) {
                            value = 0;
                        } else
                        if(value >= 65536) {
                            value = 65535;
                        }
                        if((value <<= 1) >= 65536) {
                            value = 65536 - value;
                        }
                        break;

                    case 2: // '\002'
                        if(value < 0) {
                            value = 0;
                        } else {
                            if(value >= 65536) {
                                value = 65535;
                            }
                        }
                        break;
                }

                int dataBase = 3 + ((animData7[base] & 0x30) >> 4) + ((animData7[base] & 0xc0) >> 6);
                int segCount = animData7[base + 1] & 0xff;
                if((animData7[base] & 0xf) == 0) {
                    // A looping animation gets an extra segment wrapping from the last keyframe to
                    // the first.
                    segCount++;
                }
                int write = base + dataBase;
                int seg;
                // Ends on the last keyframe whose start time is at or below value. Setting seg
                // past the end stops the loop, so seg reaches segCount-1 only when no keyframe was
                // later.
                for(seg = 1; seg < segCount - 1; seg++) {
                    int segBase = base + dataBase + seg * 16;
                    if(value >= ((animData7[segBase + 2] & 0xff) << 8) + (animData7[segBase + 3] & 0xff)) {
                        write = segBase;
                    } else {
                        seg = segCount << 1;
                    }
                }

                int thr1 = ((animData7[write + 2] & 0xff) << 8) + (animData7[write + 3] & 0xff);
                int next;
                if((animData7[base] & 0xf) == 0 && seg == segCount - 1) {
                    // looping animation wraps from the last keyframe back to the first
                    next = base + dataBase;
                    step = (value - thr1 << 8) / (65535 - thr1);
                } else {
                    next = write + 16;
                    int thr2 = ((animData7[next + 2] & 0xff) << 8) + (animData7[next + 3] & 0xff);
                    step = (value - thr1 << 8) / (thr2 - thr1);
                }
                // Poses are 36 bytes: angle bytes from 0, packed length bits from 23.
                int srcBase = (((animData7[write] & 0xff) << 8) + (animData7[write + 1] & 0xff)) * 36;
                int dstBase = (((animData7[next] & 0xff) << 8) + (animData7[next + 1] & 0xff)) * 36;
                write += 4;
                int segIdx = 0;
                int bit = 0;
                int cmpq = 0;
                for(int i = 0; i < 25; i++) {
                    int parent = animData2[i << 1];
                    if((k = animData2[(i << 1) + 1]) == -1) {
                        int r0;
                        if(parent != -1) {
                            r0 = animData3[segIdx] & 0xff;
                            motionData[i << 1] = motionData[parent << 1];
                            motionData[(i << 1) + 1] = motionData[(parent << 1) + 1];
                            segIdx++;
                        } else {
                            r0 = (animData3[segIdx] & 0xff) << 8 | animData3[segIdx + 1] & 0xff;
                            motionData[i << 1] = 0;
                            motionData[(i << 1) + 1] = 0;
                            segIdx += 2;
                        }
                        // Angle bytes map 256 steps to 360 degrees, e.g. 64 becomes 90.
                        int sa = (angleData[srcBase + cmpq] & 0xff) * 360 >> 8;
                        int da = (angleData[dstBase + cmpq] & 0xff) * 360 >> 8;
                        // Caches the bit width once as floor(log2 r0), e.g. r0 = 40 gives 5 bits.
                        // Later calls reuse it.
                        if(animData1[i] == 0) {
                            int q0 = r0;
                            animData1[i] = 0;
                            for(; q0 > 1; q0 >>= 1) {
                                animData1[i]++;
                            }
                        }
                        int amtq = animData1[i];
                        int v0 = 0;
                        int v1 = 0;
                        // read amtq bits from the packed length scale streams
                        do {
                            int avl = 8 - (bit & 7);
                            if(amtq >= avl) {
                                v0 |= (angleData[srcBase + 23 + (bit >> 3)] & (1 << avl) - 1) << amtq - avl;
                                v1 |= (angleData[dstBase + 23 + (bit >> 3)] & (1 << avl) - 1) << amtq - avl;
                                bit += avl;
                                amtq -= avl;
                            } else {
                                v0 |= angleData[srcBase + 23 + (bit >> 3)] >> avl - amtq & (1 << amtq) - 1;
                                v1 |= angleData[dstBase + 23 + (bit >> 3)] >> avl - amtq & (1 << amtq) - 1;
                                bit += amtq;
                                amtq = 0;
                            }
                        } while(amtq != 0);
                        // Scales the read value to 0..256, e.g. 5 bits holding 31 gives 256.
                        int m0a = (v0 << 8) / ((1 << animData1[i]) - 1);
                        int m1a = (v1 << 8) / ((1 << animData1[i]) - 1);
                        int m, mode;
                        // Two 4-bit modes per byte: even limbs use the high nibble, odd limbs the
                        // low one.
                        mode = animData7[write + (cmpq >> 1)] >> ((cmpq + 1 & 1) << 2) & 0xf;
                        m = step;
                        cmpq++;
                        // Modes 1 and 6 ease in, 2 and 7 ease out, 3 holds the start, 4 jumps to
                        // the end; others stay linear.
                        switch(mode & 7) {
                            case 1: // '\001'
                            case 6: // '\006'
                                m = m * m >> 8;
                                break;

                            case 2: // '\002'
                            case 7: // '\007'
                                m = 256 - ((256 - m) * (256 - m) >> 8);
                                break;

                            case 3: // '\003'
                                m = 0;
                                break;

                            case 4: // '\004'
                                m = 256;
                                break;
                        }
                        // Modes up to 4 blend angle and length. Higher modes blend the Cartesian
                        // endpoints.
                        if((mode & 7) <= 4) {
                            int diff = da - sa;
                            // Without bit 8 the turn takes the short way, within ±180; with it,
                            // the long way.
                            if((mode & 8) == 0) {
                                for(; diff < -180; diff += 360) { }
                                for(; diff > 180; diff -= 360) { }
                            } else {
                                for(; diff < 0 && diff > -180 || diff < -360; diff += 360) { }
                                for(; diff > 0 && diff < 180 || diff > 360; diff -= 360) { }
                            }
                            int angle0 = sa + (diff * m >> 8);
                            int amp0 = r0 * (m0a + ((m1a - m0a) * m >> 8)) >> 8;
                            motionData[i << 1] += fixedSin(angle0) * amp0 >> 2;
                            motionData[(i << 1) + 1] += fixedCos(angle0) * amp0 >> 2;
                        } else {
                            int sx = fixedSin(sa) * m0a * r0 >> 10;
                            int sy = fixedCos(sa) * m0a * r0 >> 10;
                            int dx = fixedSin(da) * m1a * r0 >> 10;
                            int dy = fixedCos(da) * m1a * r0 >> 10;
                            motionData[i << 1] += sx + ((dx - sx >> 8) * m);
                            motionData[(i << 1) + 1] += sy + ((dy - sy >> 8) * m);
                        }
                    } else {
                        // Reflects point k through the parent. A length byte is still consumed to
                        // keep animData3 aligned.
                        motionData[i << 1] = (motionData[parent << 1] << 1) - motionData[k << 1];
                        motionData[(i << 1) + 1] = (motionData[(parent << 1) + 1] << 1) - motionData[(k << 1) + 1];
                        segIdx++;
                    }
                }

                if(mirror) {
                    for(int i = 0; i < 25; i++) {
                        motionData[i << 1] = -motionData[i << 1];
                    }

                }
                int dt;
                // Updates velocities only when time advanced, so dt is never zero. They use the
                // per-50 scale that kind 2 multiplies back by dt/50.
                if((dt = distance - channelSlots[0]) != 0) {
                    channelSlots[1] = channelSlots[0];
                    for(int i1 = 0; i1 < 50; i1++) {
                        history[50 + i1] = history[i1];
                        history[i1] = motionData[i1];
                        hitTable[i1] = (history[i1] - history[50 + i1]) * 50 / dt;
                    }

                }
            }
        }
        // Always records the time of this call, even for kinds that do nothing.
        channelSlots[0] = distance;
    }

    private void drawSprites(Graphics g) {
        int scriptBase = detailed ? 0 : 1;
        int focal = detailed ? 176 : 0;
        int depth = detailed ? 600 : 0;
        int id0 = 60;
        for(int i = 0; i < 26; i++) {

            int id = animData4[id0++];
            int flags = animData4[id0++];
            int diffX = motionData[animData4[id0 + 1] << 1] - motionData[animData4[id0] << 1] >> 8;
            int diffY = motionData[(animData4[id0 + 1] << 1) + 1] - motionData[(animData4[id0] << 1) + 1] >> 8;
            int distance1;
            int distance0 = distance1 = diffX * diffX + diffY * diffY;
            // integer square root by Newton iteration
            if(distance1 > 0) {
                int q1;
                do {
                    q1 = distance0;
                } while((distance0 = distance0 + distance1 / q1 >> 1) < q1 && distance0 > 0);
            }
            distance1 = distance0;
            int diffX0 = diffX;
            int diffY0 = -diffY;

            // fixed-point angle of the segment, 5760 units per turn
            int rotation;
            {
                int x = diffX0;
                int y = diffY0;
                if(x != 0 || y != 0) {
                    // Scales the vector into roughly ±2048..4096, so the squares and the shift by
                    // 10 keep precision without overflowing int.
                    for(; x < 2048 && y < 2048 && x > -2048 && y > -2048; y <<= 1) {
                        x <<= 1;
                    }

                    for(; x > 4096 || y > 4096 || x < -4096 || y < -4096; y >>= 1) {
                        x >>= 1;
                    }

                    int absX = x <= 0 ? -x : x;
                    int absY = y <= 0 ? -y : y;
                    int offset = absY <= absX ? -1440 : 0;
                    int numerator = (absY > absX ? x : y) << 10;
                    int len;
                    int len0 = len = x * x + y * y;
                    if(len > 0) {
                        int q2;
                        do {
                            q2 = len0;
                        } while((len0 = len0 + len / q2 >> 1) < q2 && len0 > 0);
                    }
                    int z = numerator / len0;
                    if(absY > absX) {
                        if(y > 0) {
                            offset += 2880;
                        } else {
                            z = -z;
                        }
                    } else
                    if(x > 0) {
                        offset += 2880;
                    } else {
                        z = -z;
                    }
                    // polynomial arctangent approximation
                    rotation = offset + (absY > absX ? -1 : 1) * ((z
                            * (1024 + (z * z * (171 + (z * z * (77 + (z * z * 46 >> 20)) >> 20)) >> 20)) >> 4)
                            * 3667 + 131072 >> 18);
                } else {
                    rotation = 0;
                }
            }
            int rotation1 = rotation;
            // Brings the angle into 0..5759.
            if(rotation < 0) {
                rotation1 += 5760;
            }
            // The two-point sum is twice the midpoint, so the factor 5 here and the division by 10
            // below give the midpoint.
            int px = ((motionData[animData4[id0 + 1] << 1] + motionData[animData4[id0] << 1]) * 5 >> 8) + camX - cameraX;
            int py = ((motionData[(animData4[id0 + 1] << 1) + 1] + motionData[(animData4[id0] << 1) + 1]) * 5 >> 8) + cameraY - camY;
            // Adding depth*5, half the divisor, rounds to nearest.
            int x0 = 88 + (px * focal + depth * 5) / (depth * 10);
            int y0 = 104 - (py * focal + depth * 5) / (depth * 10);
            // The first 60 bytes of animData4 hold two 16-bit offsets into animData5 per id, one
            // per detail level. Segment records start at 60.
            int idx = (animData4[(id << 2) + (scriptBase << 1)] & 0xff) << 8 | animData4[(id << 2) + (scriptBase << 1) + 1] & 0xff;
            id0 += 2;
            int a2;
            if((flags & 1) != 0) {
                int diffX1 = motionData[animData4[id0 + 1] << 1] - motionData[animData4[id0] << 1] >> 8;
                int diffY1 = motionData[(animData4[id0 + 1] << 1) + 1] - motionData[(animData4[id0] << 1) + 1] >> 8;
                int a2q;
                a2 = a2q = diffX1 * diffX1 + diffY1 * diffY1;
                if(a2q > 0) {
                    int a2q2;
                    do {
                        a2q2 = a2;
                    } while((a2 = a2 + a2q / a2q2 >> 1) < a2q2 && a2 > 0);
                }
                // The sign of the cross product tells on which side the second segment lies.
                if(diffX1 * diffY - diffY1 * diffX > 0) {
                    a2 = -a2;
                }
                id0 += 2;
            } else {
                a2 = 0;
            }
            int a3;
            if((flags & 2) != 0) {
                int diffX2 = motionData[animData4[id0 + 1] << 1] - motionData[animData4[id0] << 1] >> 8;
                int diffY2 = motionData[(animData4[id0 + 1] << 1) + 1] - motionData[(animData4[id0] << 1) + 1] >> 8;
                int a3q;
                a3 = a3q = diffX2 * diffX2 + diffY2 * diffY2;
                if(a3q > 0) {
                    int a3q2;
                    do {
                        a3q2 = a3;
                    } while((a3 = a3 + a3q / a3q2 >> 1) < a3q2 && a3 > 0);
                }
                id0 += 2;
            } else {
                a3 = 0;
            }
            // pick the sprite variant whose measurements are closest
            int p = -1;
            int a3v = 999999;
            int k = animData5[idx];
            for(int j = 0; j < k; j++) {
                int a1_0 = (animData5[idx + j * 6 + 3] & 0xff) << 8 | animData5[idx + j * 6 + 4] & 0xff;
                int a2_0 = animData5[idx + j * 6 + 5];
                int a3_0 = animData5[idx + j * 6 + 6] & 0xff;
                int a3_0v;
                // Nearest variant by squared distance over segment length, signed a2 and a3. Only
                // a strictly smaller sum replaces the pick, so ties keep the first.
                if((a3_0v = (distance1 - a1_0) * (distance1 - a1_0) + (a3 - a3_0) * (a3 - a3_0) + (a2 - a2_0) * (a2 - a2_0)) < a3v) {
                    p = j;
                    a3v = a3_0v;
                }
            }

            int zoom;
            if(p != -1 && (zoom = animData5[idx + p * 6 + 1]) != 0) {
                int rot;
                // Rounds to one of zoom rotation steps; a full turn wraps to step 0. E.g. zoom 16
                // and 5700 gives 16, so 0.
                if((rot = (rotation1 * zoom + 2880) / 5760) == zoom) {
                    rot = 0;
                }
                drawFrame(g, x0, y0, id + scriptBase * 15, p, animData5[idx + p * 6 + 2], frameTable, rot);
            }
        }

    }

    private void decodeImage(byte data[], int offset) {
        // Header: 16-bit big-endian width and height, palette size minus one, then 3 bytes per
        // palette entry.
        imageWidth = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
        imageHeight = (data[offset++] & 0xff) << 8 | data[offset++] & 0xff;
        int pixelNum = imageWidth * imageHeight;
        channels = (data[offset++] & 0xff) + 1;
        maskBuffer = new byte[channels * 3];
        for(int k1 = 0; k1 < channels * 3; k1++) {
            maskBuffer[k1] = data[offset++];
        }

        pixelBuffer = new byte[imageWidth * imageHeight];
        // A byte 0x52 gives five 1s then two 0s. The runs must end exactly at width*height.
        if(channels == 2) {
            // two colours: each byte holds a run of ones and a run of zeros
            for(int i = 0; i < pixelNum; ) {
                for(int j = (data[offset] & 0xf0) >> 4; j > 0; j--) {
                    pixelBuffer[i++] = 1;
                }

                for(int k = data[offset] & 0xf; k > 0; k--) {
                    pixelBuffer[i++] = 0;
                }

                offset++;
            }

        } else {
            int bpp;
            if(channels <= 2) {
                bpp = 1;
            } else
            if(channels <= 4) {
                bpp = 2;
            } else
            if(channels <= 16) {
                bpp = 4;
            } else {
                bpp = 8;
            }
            // Zero selects run-length data; anything else, packed pixels.
            if(data[offset++] == 0) {
                for(int i = 0; i < pixelNum; ) {
                    int color;
                    int count;
                    if(bpp == 8) {
                        color = data[offset++];
                        count = (data[offset++] & 0xff) + 1;
                    } else {
                        // The top bpp bits give the palette index and the rest the run length
                        // minus one, e.g. 0x35 at 4 bits gives index 3 six times.
                        color = (data[offset] & 0xff) >> 8 - bpp;
                        count = (data[offset++] & (1 << 8 - bpp) - 1) + 1;
                    }
                    for(int k = 0; k < count; k++) {
                        pixelBuffer[i++] = (byte)color;
                    }

                }

            } else {
                int mask = (1 << bpp) - 1;
                for(int k1 = 0; k1 < pixelNum; k1++) {
                    pixelBuffer[k1] =
                        (byte)(data[offset + ((k1 * bpp) >> 3)] >> ((k1 * bpp) & 7) & mask);
                }

            }
        }
    }

    private void releaseImageData() {
        maskBuffer = null;
        pixelBuffer = null;
    }

    private void setFrameOffset(int pieceCount, int pieceMax, int frameType, int pieceIdx, int frameCount) {
        if(frameOffsets == null) {
            // Allocated on the first call only; pieceCount is ignored after that.
            frameOffsets = new int[pieceCount][];
        }
        if(frameOffsets[frameType] == null) {
            frameOffsets[frameType] = new int[pieceMax << 1];
        }
        // The image is a horizontal strip of frameCount equal frames, e.g. 96 wide with 4 frames
        // gives 24.
        frameOffsets[frameType][pieceIdx << 1] = imageWidth / frameCount;
        frameOffsets[frameType][(pieceIdx << 1) + 1] = imageHeight;
    }

    /**
     * Builds an indexed-colour PNG in memory: signature and IHDR from the template, PLTE, an
     * optional one-byte tRNS, one IDAT holding stored (uncompressed) deflate blocks, then IEND.
     * The array is sized exactly, so every byte count below must match what the code writes.
     */
    private static byte[] encodePng(int width, int height, int bpp, byte pixels[], byte palette[],
            boolean writeTrns) {
        // Bytes per row. dataLen adds one filter byte per row, e.g. width 10 at 4 bits gives 5
        // bytes, 6 with the filter byte.
        int i = width * bpp + 7 >> 3;
        int dataLen = i * height + height;
        // The largest multiple of the row size not above 64000, so every stored block holds whole
        // rows and its length fits the 16-bit LEN field. For 6-byte rows that is 63996.
        int blockSize = 64000 / (i + 1) * (i + 1);
        // Counts 33 for signature, IHDR and CRC; 12 plus palette for PLTE; 13 for tRNS; 18 plus 5
        // per block plus data for IDAT; 12 for IEND.
        byte png[] = new byte[33 + (12 + palette.length) + (writeTrns ? 13 : 0) + (18 + 5 * ((dataLen + blockSize - 1) / blockSize) + dataLen) + 12];
        System.arraycopy(pngHeader, 0, png, 0, 29);
        // Only the low two bytes of width and height are written. The high bytes come from the
        // template.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bpp;
        int pos = 29;
        // crc32 is handed the end position and covers the bytes just before it, here the IHDR type
        // and 13 data bytes.
        pos = putInt(png, pos, crc32(png, pos, 17));
        pos = putInt(png, pos, palette.length);
        pos = putInt(png, pos, 0x504c5445);
        System.arraycopy(palette, 0, png, pos, palette.length);
        pos += palette.length;
        pos = putInt(png, pos, crc32(png, pos, palette.length + 4));
        if(writeTrns) {
            System.arraycopy(pngTransChunk, 0, png, pos, 13);
            pos += 13;
        }
        // The IDAT length is the data plus 2 zlib header bytes, the 4-byte Adler-32 and 5 header
        // bytes per stored block.
        pos = putInt(png, pos, dataLen + 6 + 5 * ((dataLen + blockSize - 1) / blockSize));
        pos = putInt(png, pos, 0x49444154);
        // zlib header, then stored (uncompressed) deflate blocks
        png[pos++] = 120;
        png[pos++] = -38;
        for(int ofs0 = 0; ofs0 < dataLen; ofs0 += blockSize) {
            int cmpCap;
            // The BFINAL bit is set only on the last block.
            png[pos++] = (byte)((cmpCap = dataLen - ofs0) > blockSize ? 0 : 1);
            if(cmpCap > blockSize) {
                cmpCap = blockSize;
            }
            png[pos++] = (byte)cmpCap;
            png[pos++] = (byte)(cmpCap >> 8);
            // NLEN must be the ones' complement of LEN, both little-endian.
            png[pos++] = (byte)~cmpCap;
            png[pos++] = (byte)(~cmpCap >> 8);
            for(int k = ofs0 / (i + 1); k < (ofs0 + cmpCap) / (i + 1); k++) {
                // Filter type 0 (None) before each row, so the pixel bytes go in unchanged.
                png[pos++] = 0;
                System.arraycopy(pixels, k * i, png, pos, i);
                pos += i;
            }

        }

        // Adler-32 over the stored data, skipping the block headers
        int adlerPos = pos;
        // The checksum covers the data bytes and the headers of every block after the first. The
        // first block's header lies before the start.
        int adlerLen = dataLen + 5 * ((dataLen - 1) / blockSize);
        int adlerA = 1;
        int adlerB = 0;
        int blockLeft = blockSize;
        for(int ofs1 = pos - adlerLen; ofs1 < pos; ofs1++) {
            adlerA = (adlerA + (png[ofs1] & 0xff)) % 65521;
            adlerB = (adlerB + adlerA) % 65521;
            blockLeft--;
            if(blockLeft == 0) {
                // After a full block, jump over the next block's 5 header bytes; with the loop's
                // own increment this lands on its first data byte.
                ofs1 += 5;
                blockLeft = blockSize;
            }
        }

        // Written big-endian as B then A, over the 4 bytes reserved at the end of the stream.
        pos = putInt(png, adlerPos, (adlerA | (adlerB << 16)));
        // Covers the IDAT type, zlib header, blocks and Adler-32, i.e. 10 plus data plus 5 per
        // block.
        pos = putInt(png, pos, crc32(png, pos, 15 + dataLen + 5 * ((dataLen - 1) / blockSize)));
        System.arraycopy(pngIend, 0, png, pos, 12);
        return png;
    }
}
