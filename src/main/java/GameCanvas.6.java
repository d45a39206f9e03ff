import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
  public Image[][][] images;
  public int counter;
  public int timer;
  public byte[] skyColors;
  public byte[] indexData;
  public byte[] spriteData;
  public short[] scales;
  public byte[][] keyFrames;
  public int frameTick;
  public int elapsed2;
  public int mode;
  public int entityFlags;
  public int baseX;
  public int endX;
  public int loopCount;
  public boolean active;
  public int distance;
  public boolean detailed;
  public int cameraX;
  public int cameraY;
  public byte[] header;
  public byte[] flagTable;

  /// Draws the sky, the ground and the five scenery layers inside the given clip rectangle.
  private void drawLayers(final Graphics g, final int left, final int top, final int right, final int bottom) {
    // All drawing assumes a 176x208 screen. The 88 and 104 used below are its horizontal and
    // vertical centre, where the camera point is projected.
    g.setClip(left, top, right - left, bottom - top);
    final byte scene = this.header[3];
    // Big-endian 16-bit offset from a table of two bytes per scene. Scene 3, for example, reads
    // spriteData[6] and spriteData[7].
    final int sceneOffset = (spriteData[scene << 1] & 0xff) << 8 | spriteData[(scene << 1) + 1] & 0xff;
    final byte specialLayer = spriteData[sceneOffset];
    int offset = 0;
    int horizon;
    // With scales[1] zero the horizon stays at the screen centre (104). The sky is filled only
    // while some of it lies above the scrolled horizon.
    if ((horizon = 104 - (scales[1] == 0 ? 0 : (cameraY << 8) / (8727 * scales[1] >> 8))) - frameTick > 0) {
      // skyColors holds six bytes per scene: sky RGB, then ground RGB.
      g.setColor((skyColors[scene * 6] & 0xff) << 16 | (skyColors[scene * 6 + 1] & 0xff) << 8 | skyColors[scene * 6 + 2] & 0xff);
      g.fillRect(0, 0, 176, horizon - frameTick);
    }
    if (horizon < 208) {
      g.setColor((skyColors[scene * 6 + 3] & 0xff) << 16 | (skyColors[scene * 6 + 4] & 0xff) << 8 | skyColors[scene * 6 + 5] & 0xff);
      g.fillRect(0, horizon, 176, 208 - horizon);
    }
    // drawLayerExtras runs before every layer, including layer 3. Layer 3 draws the animation
    // instead of scenery.
    for (int layer = 0; layer < 5; layer++) {
      drawLayerExtras(g, layer);
      switch (layer) {
        case 3:
          if (elapsed2 != -1 && active && mode != 0 && mode != 1) {
            // progress is this loop's share of the baseX..endX span, scaled so that 65536 is one
            // full pass. With baseX 0, endX 100 and distance 50, one loop gives 32768; with two
            // loops, 65536 wraps to 0 below. endX must differ from baseX.
            int progress = (distance - baseX << 8) * loopCount / (endX - baseX) << 8;
            if (loopCount != 1) {
              progress &= 0xffff;
            }
            prepareAnimation(mode, progress, (entityFlags & 4) != 0);
            drawAnimation(g);
            // Resets the clip to the whole screen, not to the rectangle passed in.
            g.setClip(0, 0, 176, 208);
          }
          break;
        default:
          {
            if (keyFrames[layer] == null && layer != specialLayer || flagTable[layer + 1] != 1) {
              break;
            }
            int imageSet = layer + 2;
            int scale = 8727;
            if (layer != 0 && !detailed) {
              imageSet += 5;
              scale = 0 / 0;
            }
            // scales holds an x,y pair per layer starting at index 2, so layer 0 reads scales[2]
            // and scales[3].
            final int scaleX = scale * scales[(layer + 1 << 1) + 0] >> 8;
            final int scaleY = scale * scales[(layer + 1 << 1) + 1] >> 8;
            final int offsetX = (cameraX << 8) / scaleX;
            final int offsetY = (cameraY << 8) / scaleY;
            // Culling bounds in world units, one screen size beyond the camera on each side.
            final int viewLeft = cameraX - (176 * scaleX >> 8);
            final int viewTop = cameraY - (208 * scaleY >> 8);
            final int viewRight = cameraX + (176 * scaleX >> 8);
            final int viewBottom = cameraY + (208 * scaleY >> 8);
            if (layer == specialLayer) {
              // repeating patterns placed over the objects of another layer
              final byte sourceLayer = spriteData[sceneOffset + 1];
              final int tableStart = ((indexData[sourceLayer << 1] & 0xff) << 8 | indexData[(sourceLayer << 1) + 1] & 0xff) + 1;
              final int length = keyFrames[sourceLayer].length;
              byte objFlags;
              // Each record is a type byte plus 16-bit x and y (5 bytes). Sized objects (flag bit
              // 0) add 2 size bytes, or 4 when the type byte's high bit asks for 16-bit sizes.
              // objFlags here is the value read for the current record.
              for (int pos = 0; pos < length; pos += 5 + (objFlags & 1) * (2 + ((keyFrames[sourceLayer][pos] & 0x80) >> 6))) {
                final int objType = keyFrames[sourceLayer][pos] & 0x7f;
                // Each layer's definition table skips one leading byte, then holds a 16-bit offset
                // per object type.
                final int defOffset = (indexData[tableStart + (objType << 1)] & 0xff) << 8 | indexData[tableStart + (objType << 1) + 1] & 0xff;
                objFlags = indexData[defOffset];
                int patternOffset;
                int worldX;
                int worldY;
                // A zero pattern offset means this type gets no pattern. Only sized objects are
                // patterned, and stored coordinates are in tens of world units.
                if ((patternOffset = (spriteData[sceneOffset + 2 + (objType << 1)] & 0xff) << 8 | spriteData[sceneOffset + 3 + (objType << 1)] & 0xff)
                    != 0 && (objFlags & 1) != 0 && (worldX = ((keyFrames[sourceLayer][pos + 1] & 0xff) << 8
                    | keyFrames[sourceLayer][pos + 2] & 0xff) * 10) < viewRight && (worldY = ((keyFrames[sourceLayer][pos + 3] & 0xff)
                    << 8 | keyFrames[sourceLayer][pos + 4] & 0xff) * 10) < viewBottom) {
                  int sizeBytes;
                  int worldRight;
                  if ((sizeBytes = ((keyFrames[sourceLayer][pos] & 0x80) >> 7) + 1) == 1) {
                    worldRight = worldX + (keyFrames[sourceLayer][pos + 5] & 0xff) * 10;
                  } else {
                    worldRight = worldX + ((keyFrames[sourceLayer][pos + 5] & 0xff) << 8 | keyFrames[sourceLayer][pos + 6] & 0xff) * 10;
                  }
                  if (worldRight > viewLeft) {
                    int worldBottom;
                    if (sizeBytes == 1) {
                      worldBottom = worldY + (keyFrames[sourceLayer][pos + 6] & 0xff) * 10;
                    } else {
                      worldBottom = worldY
                          + ((keyFrames[sourceLayer][pos + 7] & 0xff) << 8 | keyFrames[sourceLayer][pos + 8] & 0xff) * 10;
                    }
                    if (worldBottom > viewTop) {
                      int screenLeft = 88 + (worldX << 8) / scaleX - offsetX;
                      final int screenTop = 104 + (worldY << 8) / scaleY - offsetY;
                      int screenRight = 88 + (worldRight << 8) / scaleX - offsetX;
                      final int screenBottom = 104 + (worldBottom << 8) / scaleY - offsetY;
                      // The pattern spacing is a fraction of screen width in 1/256ths: 128 gives
                      // 88 px. It must be positive, or the loops below never end.
                      final int step = ((spriteData[patternOffset] & 0xff) << 8 | spriteData[patternOffset + 1] & 0xff) * 176 >> 8;
                      int slope = 0;
                      int angle;
                      // Angles come in 5-degree steps. Multiples of 90, including 0, are left
                      // flat. The slope is fixedSin/fixedCos shifted up 10 bits.
                      if ((objFlags & 2) != 0 && (angle = indexData[defOffset + 4] * 5) % 90 != 0 && angle > -90
                          && angle < 90) {
                        slope = (fixedSin(angle) << 10) / fixedCos(angle);
                      }
                      int flatLength = 0;
                      // flatLength is the part of the width that stays at screenTop before the
                      // pattern starts to climb. It is clamped at 0.
                      if (slope != 0 && (flatLength = screenRight - screenLeft + (screenBottom - screenTop << 10) / slope) < 0) {
                        flatLength = 0;
                      }
                      // Kept before the skip loops, so slope offsets stay measured from the
                      // object's real left edge.
                      final int startX = screenLeft;
                      // Whole steps are skipped or trimmed off-screen so the repeat keeps its
                      // phase. 264 is the screen width plus 88.
                      for (; screenLeft < -(88 + step); screenLeft += step) {}
                      for (; screenRight > 264 + step; screenRight -= step) {}
                      for (; screenLeft < screenRight; screenLeft += step) {
                        // Pattern layout: a part count at +2, then three bytes per part: image, x
                        // offset in 1/256 step (unsigned), y offset in 1/256 step (signed).
                        for (int k = 0; k < spriteData[patternOffset + 2]; k++) {
                          final byte part = spriteData[patternOffset + k * 3 + 3];
                          int width;
                          int partX;
                          if ((width = getCachedImageSize(imageSet, part, 0)) != 0 && (partX = screenLeft
                              + ((spriteData[patternOffset + k * 3 + 4] & 0xff) * step >> 8)) < screenRight) {
                            int partY = screenTop;
                            if (partX - startX > flatLength) {
                              partY -= (partX - startX - flatLength) * slope >> 10;
                            }
                            // Anchor 20 is Graphics.TOP | Graphics.LEFT. The part is centred by
                            // subtracting half its size.
                            drawCachedImage(g, partX - (width >> 1),
                                partY + (spriteData[patternOffset + k * 3 + 5] * step >> 8)
                                - (getCachedImageSize(imageSet, part, 1) >> 1), imageSet, part, 20);
                          }
                        }
                      }
                    }
                  }
                }
              }
              // A special layer with no objects of its own ends after its patterns.
              if (keyFrames[layer] == null) {
                break;
              }
            }
            final int tableStart = ((indexData[layer << 1] & 0xff) << 8 | indexData[(layer << 1) + 1] & 0xff) + 1;
            final int length = keyFrames[layer].length;
            byte objFlags;
            for (int pos = 0; pos < length; pos += 5 + (objFlags & 1) * (2 + ((keyFrames[layer][pos] & 0x80) >> 6))) {
              final int objType = keyFrames[layer][pos] & 0x7f;
              final int defOffset = (indexData[tableStart + (objType << 1)] & 0xff) << 8 | indexData[tableStart + (objType << 1) + 1] & 0xff;
              objFlags = indexData[defOffset];
              int worldX;
              int worldY;
              if ((worldX = ((keyFrames[layer][pos + 1] & 0xff) << 8 | keyFrames[layer][pos + 2] & 0xff) * 10) < viewRight
                  && (worldY = ((keyFrames[layer][pos + 3] & 0xff) << 8 | keyFrames[layer][pos + 4] & 0xff) * 10) < viewBottom) {
                if ((objFlags & 1) != 0) {
                  // object with a size: filled, tiled, sloped or rotated area
                  int sizeBytes;
                  int worldRight;
                  if ((sizeBytes = ((keyFrames[layer][pos] & 0x80) >> 7) + 1) == 1) {
                    worldRight = worldX + (keyFrames[layer][pos + 5] & 0xff) * 10;
                  } else {
                    worldRight = worldX + ((keyFrames[layer][pos + 5] & 0xff) << 8 | keyFrames[layer][pos + 6] & 0xff) * 10;
                  }
                  if (worldRight > viewLeft) {
                    int worldBottom;
                    if (sizeBytes == 1) {
                      worldBottom = worldY + (keyFrames[layer][pos + 6] & 0xff) * 10;
                    } else {
                      worldBottom = worldY
                          + ((keyFrames[layer][pos + 7] & 0xff) << 8 | keyFrames[layer][pos + 8] & 0xff) * 10;
                    }
                    if (worldBottom > viewTop) {
                      final int screenLeft = 88 + (worldX << 8) / scaleX - offsetX;
                      final int screenTop = 104 + (worldY << 8) / scaleY - offsetY;
                      final int screenRight = 88 + (worldRight << 8) / scaleX - offsetX;
                      final int screenBottom = 104 + (worldBottom << 8) / scaleY - offsetY;
                      if (screenLeft < right && screenTop < bottom && screenRight > left && screenBottom > top) {
                        if ((objFlags & 2) != 0) {
                          // Bytes 1-3 of the definition are an RGB colour, and byte 4 is the angle
                          // in 5-degree steps.
                          drawTiledRotated(g, screenLeft, screenTop, screenRight, screenBottom, imageSet, objType, indexData[defOffset + 4] * 5,
                              (indexData[defOffset + 1] & 0xff) << 16 | (indexData[defOffset + 2] & 0xff) << 8
                              | indexData[defOffset + 3] & 0xff);
                        } else {
                          int width;
                          // A type with no image, width 0, is filled with the definition's colour
                          // instead.
                          if ((width = getCachedImageSize(imageSet, objType, 0)) != 0) {
                            final int height = getCachedImageSize(imageSet, objType, 1);
                            if ((objFlags & 4) != 0) {
                              // sloped strip with optional end caps
                              final int leftCapWidth = getCachedImageSize(imageSet, objType + 1, 0);
                              final int rightCapWidth = getCachedImageSize(imageSet, objType + 2, 0);
                              int run = indexData[defOffset + 4] & 0xff;
                              final byte rise = indexData[defOffset + 5];
                              // Avoids a division by zero in the slope below.
                              if (run == 0) {
                                run = 1;
                              }
                              if (leftCapWidth != 0) {
                                drawCachedImage(g, screenLeft, screenTop, imageSet, objType + 1, 20);
                              }
                              // Clipped between the caps so the last tile cannot overlap the right
                              // cap. The caller's clip is restored after the loop.
                              g.setClip(screenLeft + leftCapWidth, 0, screenRight - screenLeft - leftCapWidth - rightCapWidth, 208);
                              for (int x = screenLeft + leftCapWidth; x < screenRight - rightCapWidth; x += width) {
                                // The strip descends rise pixels per run pixels from the left
                                // edge. With rise 1 and run 4, a tile 40 px in drops 10 px.
                                drawCachedImage(g, x, screenTop + (x - screenLeft) * rise / run, imageSet, objType,
                                    20);
                              }
                              g.setClip(left, top, right - left, bottom - top);
                              if (rightCapWidth != 0) {
                                drawCachedImage(g, screenRight - rightCapWidth, screenTop + (screenRight - rightCapWidth - screenLeft) * rise / run,
                                    imageSet, objType + 2, 20);
                              }
                            } else {
                              // Clipped to the object so partial tiles at the right and bottom
                              // edges are cut.
                              g.setClip(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                              for (int y = screenTop; y < screenBottom; y += height) {
                                for (int x = screenLeft; x < screenRight; x += width) {
                                  drawCachedImage(g, x, y, imageSet, objType, 20);
                                }
                              }
                              g.setClip(left, top, right - left, bottom - top);
                            }
                          } else {
                            g.setColor((indexData[defOffset + 1] & 0xff) << 16
                                | (indexData[defOffset + 2] & 0xff) << 8 | indexData[defOffset + 3] & 0xff);
                            g.fillRect(screenLeft, screenTop, screenRight - screenLeft, screenBottom - screenTop);
                          }
                        }
                      }
                    }
                  }
                } else {
                  // single image anchored at its bottom centre
                  int width;
                  if (worldX > viewLeft && worldY > viewTop && (width = getCachedImageSize(imageSet, objType, 0)) != 0) {
                    final int height = getCachedImageSize(imageSet, objType, 1);
                    final int drawX = 88 + (worldX << 8) / scaleX - offsetX - (width >> 1);
                    // The image's bottom row lands on the projected y.
                    final int drawY = 104 + (worldY << 8) / scaleY - offsetY - height + 1;
                    if (drawX < right && drawY < bottom && drawX + width > left && drawY + height > top) {
                      drawCachedImage(g, drawX, drawY, imageSet, objType, 20);
                    }
                  }
                }
              }
            }
            break;
          }
      }
    }
  }

}
