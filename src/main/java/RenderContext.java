/*
 * Draws sprites, rectangles, ovals and lines onto a MIDP Graphics, applying tint, scale, rotation,
 * box blur, additive or subtractive blending, bilinear filtering (flag 1) and soft anti-aliased
 * edges (flag 2), all taken from the attribute slots. Sprite drawing runs a pipeline. transform
 * reads and mirrors the pixels into the sprite's buffers[0], and applyTint fills buffers[1].
 * rotate or the scaling loop fills buffers[2], the blur fills buffers[3], and drawBitmap clips and
 * outputs the result. Each sprite's drawState records the attributes of its last draw so that
 * unchanged stages can be reused. save and restore keep parallel stacks of attributes, Graphics
 * and target, and the static scratch arrays are shared by every instance.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Software renderer on top of a MIDP Graphics. The attribute slots are:
 * 0 tint, 1 flags, 2 rotation, 3/4 scale (1024 = 1.0), 5 draws into the buffer since cached,
 * 6 last transform, 7/8 translation, 9 blend mode, 10/11 blur radius, 12 color.
 */
public final class RenderContext {
    /**
     * Work buffers grown by alloc and never shrunk. Slot 0 serves fillRect, fillOval and the
     * quarter turn in transform, slot 2 holds the background read back for blending, and slot 3
     * holds the anti-aliased line. Being static, they are shared by every RenderContext.
     */
    private static int[][] scratch = new int[4][];
    /**
     * Size of the sprite being drawn, swapped after a quarter-turn transform; transform,
     * applyTint, getBounds and rotate read these fields instead of parameters, so drawFrame sets
     * them first.
     */
    private int srcW;
    private int srcH;
    /**
     * Live drawing state; save() pushes this very array and continues on a copy, so the pushed
     * array keeps the values from save time.
     */
    private int[] attributes = new int[13];
    /**
     * Stacks kept at equal depth by save and restore; freeStates pools attribute arrays released
     * by restore so save can reuse them.
     */
    private Vector savedStates;
    private Vector savedGraphics;
    private Vector savedTargets;
    private Vector freeStates;
    /**
     * Box that holds the rotated sprite, set by getBounds: size bw×bh in pixels and top-left
     * offset bx,by from the sprite centre, each size at least 1.
     */
    private int bw;
    private int bh;
    private int bx;
    private int by;
    /**
     * Corners of the rotated box in 16.16 fixed point around the sprite centre, allocated by the
     * first rotate call and reused by getBounds.
     */
    private int[] xs;
    private int[] ys;
    private ImageBuffer target;
    /**
     * One-pixel image and readback buffer used by getKeyPixel, built once and shared by all
     * instances.
     */
    private static int[] keyRgb;
    private static Graphics keyGraphics;
    private static Image keyImage;
    private Graphics graphics;
    /**
     * Scan-conversion tables for rotated fillRect, one entry per edge. active lists the edges
     * crossing the current row, and lowYs/highYs bound each edge. cxs holds the edge's current x
     * in 16.16 and cxstep its change per row. lastX keeps the previous row's span ends for soft
     * edges, and allYs holds the sorted distinct vertex rows.
     */
    private static int[] active;
    private static int[] lowYs;
    private static int[] highYs;
    private static int[] cxs;
    private static int[] cxstep;
    private static int[] lastX;
    private static int[] allYs;
    /**
     * Half-width per row for fillOval, -1 where a row has no span; grown with 20% slack.
     */
    private static int[] spans;
    /**
     * Corners of the rotated rectangle in fillRect, in screen pixels.
     */
    private int[] ix;
    private int[] iy;

    /**
     * Starts with neutral tint, no flags, no rotation, unit scale, no blend and no blur; a
     * Graphics must be supplied by setGraphics or setTarget before any draw call.
     */
    public RenderContext() {
        reset();
    }

    /**
     * Makes list[index] hold at least size ints by replacing it with a new zero-filled array when
     * it is missing or too small; old contents are dropped, not copied. With overallocate the new
     * array gets 20% slack, e.g. a request for 1000 yields 1200, so slightly larger later requests
     * reuse it.
     */
    private static void alloc(int index, int size, boolean overallocate, int[][] list) {
        if (list[index] == null || size > list[index].length) {
            if (overallocate) {
                size = size * 120 / 100;
            }
            list[index] = new int[size];
        }
    }

    /**
     * Rotation 0 keeps every draw method on its unrotated path.
     */
    public final void setRotation(int rotation) {
        this.attributes[2] = rotation;
    }

    /**
     * Picks the tinted copy in slot 1 when the tint differs from the neutral 0xFF808080, otherwise
     * the untinted pixels in slot 0.
     */
    private int[] sourceBuffer(int[][] list) {
        if (this.attributes[0] != -8355712) {
            return list[1];
        }
        return list[0];
    }

    /**
     * Computes the axis-aligned box that holds the sprite after scaling and rotating about its
     * centre. Extents are doubled (-w..w) so that multiplying by trig values in 15-bit fixed point
     * and shifting by 16 yields half-size corners. Taking cos(0) as 32768, the 1.0 that the >>15
     * shifts in this class imply, a 10×6 sprite at scale 1024 has xs from -327680 to 327680. That
     * gives x0 = -5, x1 = 6 and bw = 11, with by = -3 and bh = 7.
     */
    private void getBounds(int rotation, int scaleX, int scaleY) {
        int sin = TrigTable.sin(rotation);
        int cos = TrigTable.cos(rotation);
        int iw = this.srcW;
        int ih = this.srcH;
        int left = -iw * scaleX >> 10;
        int right = left + ((iw << 1) * scaleX >> 10);
        int top = -ih * scaleY >> 10;
        int bottom = top + ((ih << 1) * scaleY >> 10);
        this.xs[0] = left * cos - top * sin;
        this.ys[0] = top * cos + left * sin;
        this.xs[1] = right * cos - top * sin;
        this.ys[1] = top * cos + right * sin;
        this.xs[2] = right * cos - bottom * sin;
        this.ys[2] = bottom * cos + right * sin;
        this.xs[3] = left * cos - bottom * sin;
        this.ys[3] = bottom * cos + left * sin;
        int minX = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE;
        int maxY = Integer.MIN_VALUE;
        int i = 4;
        while (--i >= 0) {
            if (this.xs[i] > maxX) {
                maxX = this.xs[i];
            }
            if (this.xs[i] < minX) {
                minX = this.xs[i];
            }
            if (this.ys[i] > maxY) {
                maxY = this.ys[i];
            }
            if (this.ys[i] < minY) {
                minY = this.ys[i];
            }
        }
        int x0 = minX >> 16;
        int y0 = minY >> 16;
        int x1 = maxX >> 16;
        int y1 = maxY >> 16;
        // The box end is taken one pixel past the largest corner, and a zero size is forced to 1
        // so rotate always has at least one row and one column.
        x1++;
        y1++;
        this.bw = x1 - x0;
        if (this.bw == 0) {
            this.bw = 1;
        }
        this.bh = y1 - y0;
        if (this.bh == 0) {
            this.bh = 1;
        }
        this.bx = x0;
        this.by = y0;
    }

    public final int getBlurX() {
        return this.attributes[10];
    }

    public final int getBlurY() {
        return this.attributes[11];
    }

    /**
     * Draws the sprite with its unrotated top-left at (x, y) plus the translation. With neutral
     * tint, scale 1024, no rotation, blend mode 0 and blur radii of at most 1, the image goes
     * straight through Graphics. Otherwise the pixel pipeline runs, reusing the sprite's stage
     * buffers where its drawState shows nothing relevant changed.
     */
    public final void drawFrame(ImageBuffer sprite, int x, int y, int transform, int anchor) {
        boolean plain = this.attributes[0] == -8355712 && this.attributes[3] == 1024 && this.attributes[4] == 1024
                && this.attributes[2] == 0 && this.attributes[9] == 0 && this.attributes[10] <= 1
                && this.attributes[11] <= 1;
        if (plain) {
            Image image = sprite.image;
            int translateX = x + this.attributes[7];
            int translateY = y + this.attributes[8];
            boolean hasClip = sprite.isClipSet();
            // Maps this renderer's transform bits to MIDP Sprite codes. Bit 1 gives TRANS_MIRROR
            // (2), bit 2 gives TRANS_MIRROR_ROT180 (1), and both give TRANS_ROT180 (3). Bit 4 ORs
            // in 5, bit 8 replaces the code with 3, and bit 0x10 ORs in 6.
            if (transform != 0) {
                int mirrorFlags = 0;
                if ((transform & 1) != 0) {
                    mirrorFlags = 2;
                }
                if ((transform & 2) != 0) {
                    mirrorFlags |= 1;
                }
                if ((transform & 4) != 0) {
                    mirrorFlags |= 5;
                } else if ((transform & 8) != 0) {
                    mirrorFlags = 3;
                } else if ((transform & 0x10) != 0) {
                    mirrorFlags |= 6;
                }
                if (!hasClip) {
                    this.graphics.drawRegion(image, 0, 0, sprite.getWidth(), sprite.getHeight(), mirrorFlags, translateX, translateY, Graphics.TOP | Graphics.LEFT);
                    return;
                }
                this.graphics.drawRegion(image, 0, 0, sprite.clipWidth, sprite.clipHeight, mirrorFlags, translateX, translateY, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int dx = 0;
            int dy = 0;
            int dw = 0;
            int dh = 0;
            // With a sprite clip, the clip rectangle at the draw position is tested against the
            // current Graphics clip. If the two are disjoint, nothing is drawn. Otherwise the
            // Graphics clip is narrowed to that rectangle for the draw and then restored.
            if (hasClip) {
                dx = this.graphics.getClipX();
                dy = this.graphics.getClipY();
                dw = this.graphics.getClipWidth();
                dh = this.graphics.getClipHeight();
                int width;
                int height;
                if ((transform & 4) == 0 && (transform & 0x10) == 0) {
                    width = sprite.clipWidth;
                    height = sprite.clipHeight;
                } else {
                    width = sprite.clipHeight;
                    height = sprite.clipWidth;
                }
                if (translateX + width <= dx || translateY + height <= dy || translateX >= dx + dw || translateY >= dy + dh) {
                    return;
                }
                this.graphics.clipRect(translateX, translateY, width, height);
            }
            if (transform == 0) {
                this.graphics.drawImage(image, translateX, translateY, Graphics.TOP | Graphics.LEFT);
            }
            if (hasClip) {
                this.graphics.setClip(dx, dy, dw, dh);
            }
            return;
        }
        // The cached state counts as current only if every slot but the color (12) matches,
        // including slot 5 (draws into the sprite since caching) and slot 6 (last transform).
        boolean redraw = true;
        int[] cached = sprite.drawState;
        if (cached != null) {
            boolean differs = false;
            int i = 13;
            while (--i >= 0) {
                if (i != 12 && cached[i] != this.attributes[i]) {
                    differs = true;
                    break;
                }
            }
            if (!differs) {
                redraw = false;
            }
        }
        // Per-sprite stage buffers, created on first use: 0 transformed source, 1 tinted, 2 scaled
        // or rotated, 3 blurred, 4 the blur's summed-area table.
        int[][] list = sprite.buffers;
        if (list == null) {
            list = new int[5][];
            sprite.buffers = list;
        }
        this.srcW = sprite.getWidth();
        this.srcH = sprite.getHeight();
        // Pixels are re-read when there is no cache, when the sprite became a draw target after
        // caching (setTarget bumps slot 5) or when the transform changed; every later stage then
        // reruns.
        if (cached == null || cached[5] != 0 || transform != cached[6]) {
            transform(sprite, transform, list);
            redraw = true;
        }
        // Bits 4 and 0x10 make transform write a quarter-turned image, so width and height are
        // swapped to match it.
        if ((transform & 4) != 0 || (transform & 0x10) != 0) {
            int t = this.srcW;
            this.srcW = this.srcH;
            this.srcH = t;
        }
        int sx = this.srcW;
        int scaleX = this.attributes[3];
        int scaleY = this.attributes[4];
        // Scale is 10-bit fixed point; a sprite that shrinks below one pixel draws nothing and
        // leaves the cache as it was, e.g. width 3 at scale 256 gives 0.
        int dstW = sx * scaleX >> 10;
        if (dstW < 1) {
            return;
        }
        int sy = this.srcH;
        int dstH = sy * scaleY >> 10;
        if (dstH < 1) {
            return;
        }
        int rotation = this.attributes[2];
        int tint = this.attributes[0];
        // The tint stage reruns whenever the source was rebuilt or the tint changed, because slot
        // 1 is derived from slot 0.
        if (redraw || cached == null || tint != cached[0]) {
            applyTint(sprite, tint);
            redraw = true;
        }
        int[] src = sourceBuffer(list);
        if (cached != null) {
            if (rotation != cached[2] || scaleX != cached[3] || scaleY != cached[4]) {
                redraw = true;
            }
        } else {
            redraw = true;
        }
        // When nothing changed, slot 2 is reused, but getBounds still runs because bw, bh, bx and
        // by belong to the context and may hold another sprite's values.
        if (rotation != 0) {
            if (redraw) {
                rotate(list, rotation, scaleX, scaleY);
            } else {
                getBounds(rotation, scaleX, scaleY);
            }
            int sin = TrigTable.sin(rotation);
            int cos = TrigTable.cos(rotation);
            // The sprite centre (x + w/2, y + h/2), doubled and scaled, is rotated about the local
            // origin; adding half the box (bw << 15) and negating gives the box's top-left. With
            // rotation 0 (cos 32768), x = 4, w = 10 and bw = 11, ox is -18. The sum is -229376,
            // which shifts to -4, so x stays 4.
            int ox = ((-x << 1) - this.srcW) * scaleX >> 10;
            int oy = ((-y << 1) - this.srcH) * scaleY >> 10;
            sx = this.bw;
            sy = this.bh;
            x = -((ox * cos - oy * sin + (sx << 15)) >> 16);
            y = -((oy * cos + ox * sin + (sy << 15)) >> 16);
            src = list[2];
        } else if (scaleX != 1024 || scaleY != 1024) {
            alloc(2, dstW * dstH, true, list);
            int[] dst = list[2];
            if (redraw) {
                int stepX = (sx << 10) / dstW;
                int stepY = (sy << 10) / dstH;
                int row = 0;
                int pos = 0;
                if (!hasFlags(1)) {
                    int i = dstH;
                    while (--i >= 0) {
                        // sx2 starts at the first index of the source row (row >> 10 times the
                        // width), kept in 10-bit fixed point so one step per output pixel can be
                        // added.
                        int sx2 = (row >> 10) * sx << 10;
                        int j = dstW;
                        while (--j >= 0) {
                            dst[pos++] = src[sx2 >> 10];
                            sx2 += stepX;
                            // unrolled: eight more pixels per step
                            if (j > 8) {
                                // After the write above, j counts the pixels still due in this
                                // row, so the eight extra writes run only while more than eight
                                // remain and never pass the row end.
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                dst[pos++] = src[sx2 >> 10];
                                sx2 += stepX;
                                j -= 8;
                            }
                        }
                        row += stepY;
                    }
                } else {
                    int i = dstH;
                    while (--i >= 0) {
                        int sx2 = 0;
                        // Flag 1 selects bilinear sampling; shifting the 10-bit positions right by
                        // 2 leaves the 8 fractional bits bilerp expects.
                        int sy2 = row >> 2;
                        int j = dstW;
                        while (--j >= 0) {
                            dst[pos++] = bilerp(src, sx2 >> 2, sy2, sx, sy);
                            sx2 += stepX;
                        }
                        row += stepY;
                    }
                }
            }
            // Later stages work on the scaled image, and the position is scaled about the local
            // origin the same way as the sprite.
            src = dst;
            sx = dstW;
            sy = dstH;
            x = x * scaleX >> 10;
            y = y * scaleY >> 10;
        }
        // Blur applies only when a radius exceeds 1, and on reuse slot 3 still holds the last
        // result. div is 65536 over the full box area, e.g. radii 2 and 1 give a 5×3 box and div
        // 4369, so a sum of fifteen 255s comes back as 254.
        if (this.attributes[10] > 1 || this.attributes[11] > 1) {
            if (redraw) {
                int blurX = this.attributes[10];
                int blurY = this.attributes[11];
                if (blurX < 1) {
                    blurX = 1;
                }
                if (blurY < 1) {
                    blurY = 1;
                }
                int size = sx * sy;
                alloc(3, size, true, list);
                alloc(4, size, true, list);
                int[] blurred = list[3];
                int[] buffer = list[4];
                int div = 65536 / (((blurX << 1) + 1) * ((blurY << 1) + 1));
                // Channels are ORed into blurred one at a time, so every entry must start at zero.
                int i = size;
                while (--i >= 0) {
                    blurred[i] = 0;
                }
                // box blur per channel using a summed-area table
                for (int shift = 0; shift <= 24; shift += 8) {
                    // Shifts 0, 8, 16 and 24 select blue, green, red and alpha; the first row of
                    // the table holds running sums along that row.
                    buffer[0] = src[0] >>> shift & 0xff;
                    int p = 1;
                    int rowEnd = sx;
                    for (; p < rowEnd; p++) {
                        buffer[p] = (src[p] >>> shift & 0xff) + buffer[p - 1];
                    }
                    int row = sy;
                    while (--row >= 1) {
                        // Each later row starts with the column's running sum, then uses the usual
                        // recurrence: own value plus left plus above minus above-left.
                        buffer[p] = (src[p] >>> shift & 0xff) + buffer[p - sx];
                        p++;
                        int end = p + sx - 1;
                        for (; p < end; p++) {
                            buffer[p] = (src[p] >>> shift & 0xff) + buffer[p - 1] - buffer[p - sx - 1] + buffer[p - sx];
                        }
                    }
                    int out = 0;
                    for (int y2 = 0; y2 < sy; y2++) {
                        // Windows are clamped to the image, and the sums at the four window
                        // corners give the window total by inclusion-exclusion.
                        int low = y2 - blurY;
                        if (low < 0) {
                            low = 0;
                        }
                        int high = y2 + blurY;
                        if (high >= sy) {
                            high = sy - 1;
                        }
                        int lowy = low * sx;
                        int highy = high * sx;
                        for (int x2 = 0; x2 < sx; x2++) {
                            int left = x2 - blurX;
                            if (left < 0) {
                                left = 0;
                            }
                            int right = x2 + blurX;
                            if (right >= sx) {
                                right = sx - 1;
                            }
                            int v = buffer[right + highy] + buffer[left + lowy] - buffer[left + highy] - buffer[right + lowy];
                            blurred[out++] |= v * div >> 16 << shift;
                        }
                    }
                }
                src = blurred;
            } else {
                src = list[3];
            }
        }
        // After drawing, slot 5 is reset and slot 6 records the transform, then all slots are
        // copied into the sprite's drawState for the next comparison.
        drawBitmap(src, this.attributes[7] + x, this.attributes[8] + y, sx, sy);
        this.attributes[5] = 0;
        this.attributes[6] = transform;
        cache(sprite, this.attributes);
    }

    /**
     * Draws a w×h ARGB array at (x, y) trimmed to the Graphics clip, whose origin is clamped to 0,
     * by computing a source offset and a visible size. For example, w = 10 at x = -3 with the clip
     * starting at 0 gives source column 3, visible width 7 and x = 0.
     */
    private void drawBitmap(int[] rgb, int x, int y, int w, int h) {
        if (w > 0 && h > 0) {
            int clipLeft = this.graphics.getClipX();
            int clipRight = clipLeft + this.graphics.getClipWidth();
            if (clipRight <= 0) {
                return;
            }
            int clipTop = this.graphics.getClipY();
            int clipBottom = clipTop + this.graphics.getClipHeight();
            if (clipBottom <= 0) {
                return;
            }
            if (clipTop < 0) {
                clipTop = 0;
            }
            if (clipLeft < 0) {
                clipLeft = 0;
            }
            if (x < clipRight && y < clipBottom && x + w > clipLeft && y + h > clipTop) {
                int sx = 0;
                int sy = 0;
                int dw = w;
                int dh = h;
                if (x + w > clipRight) {
                    dw -= x + w - clipRight;
                }
                if (x < clipLeft) {
                    sx = clipLeft - x;
                    dw += x - clipLeft;
                    x = clipLeft;
                }
                if (y + h > clipBottom) {
                    dh -= y + h - clipBottom;
                }
                if (y < clipTop) {
                    sy = clipTop - y;
                    dh += y - clipTop;
                    y = clipTop;
                }
                int blendMode = this.attributes[9];
                // Mode 0 lets drawRGB blend by alpha; modes 1 and 2 read the background from the
                // target, and without a target nothing is drawn.
                if (blendMode == 0) {
                    this.graphics.drawRGB(rgb, sy * w + sx, w, x, y, dw, dh, true);
                    return;
                }
                if (this.target == null) {
                    return;
                }
                // The background is read with the same offset and row length as rgb, so index i
                // pairs each foreground pixel with the one beneath it.
                alloc(2, w * h, true, scratch);
                int[] background = scratch[2];
                this.target.readPixels(background, sy * w + sx, w, x, y, dw, dh);
                if (blendMode == 1) {
                    // additive blend
                    int i = w * h;
                    while (--i >= 0) {
                        int bg = background[i];
                        int fg = rgb[i];
                        int a = fg >>> 24;
                        // Red and blue sit 16 bits apart, so one multiply scales both by the
                        // foreground alpha. Each channel is then added and clamped, e.g.
                        // background red 0xC0 plus foreground red 0x80 at alpha 255 gives 0x13F,
                        // which is clamped to 0xFF.
                        int reda = (fg & 0xff00ff) * a >> 8;
                        int red = (bg & 0xff0000) + (reda & 0xff0000);
                        if (red > 0xff0000) {
                            red = 0xff0000;
                        }
                        int grn = (bg & 0xff00) + ((fg & 0xff00) * a >> 8 & 0xff00);
                        if (grn > 0xff00) {
                            grn = 0xff00;
                        }
                        int blue = (bg & 0xff) + (reda & 0xff);
                        if (blue > 0xff) {
                            blue = 0xff;
                        }
                        // The result has zero alpha bits and is drawn with alpha processing off,
                        // so it replaces the background pixels.
                        background[i] = red | grn | blue;
                    }
                } else {
                    // subtractive blend
                    int i = w * h;
                    while (--i >= 0) {
                        int bg = background[i];
                        int fg = rgb[i];
                        int a = fg >>> 24;
                        int reda = (fg & 0xff00ff) * a >> 8;
                        // Same packed scaling as the additive case, but subtracting and clamping
                        // each channel at 0.
                        int red = (bg & 0xff0000) - (reda & 0xff0000);
                        if (red < 0) {
                            red = 0;
                        }
                        int grn = (bg & 0xff00) - ((fg & 0xff00) * a >> 8 & 0xff00);
                        if (grn < 0) {
                            grn = 0;
                        }
                        int blue = (bg & 0xff) - (reda & 0xff);
                        if (blue < 0) {
                            blue = 0;
                        }
                        background[i] = red | grn | blue;
                    }
                }
                this.graphics.drawRGB(background, sy * w + sx, w, x, y, dw, dh, false);
            }
        }
    }

    public final int getRotation() {
        return this.attributes[2];
    }

    public final int getTint() {
        return this.attributes[0];
    }

    public final int getScaleX() {
        return this.attributes[3];
    }

    public final int getScaleY() {
        return this.attributes[4];
    }

    /**
     * Scales are 10-bit fixed point applied as v * s >> 10 by every draw method, e.g. 1536 draws a
     * 10-pixel width as 15.
     */
    public final void setScale(int scalex, int scaley) {
        this.attributes[3] = scalex;
        this.attributes[4] = scaley;
    }

    public final int getBlendMode() {
        return this.attributes[9];
    }

    /**
     * Resets slots 0 to 4 and 9 to 11; translation (7, 8), color (12) and the cache bookkeeping
     * slots 5 and 6 keep their values.
     */
    public final void reset() {
        this.attributes[0] = -8355712;
        this.attributes[2] = 0;
        setScale(1024, 1024);
        this.attributes[9] = 0;
        this.attributes[10] = 0;
        this.attributes[11] = 0;
        this.attributes[1] = 0;
    }

    /**
     * Position and size are scaled about the origin and translated; rotation, tint, blending and
     * flags are not applied here.
     */
    public final void drawRect(int x, int y, int width, int height) {
        int scalex = this.attributes[3];
        int scaley = this.attributes[4];
        int sx = (x * scalex >> 10) + this.attributes[7];
        int sy = (y * scaley >> 10) + this.attributes[8];
        this.graphics.drawRect(sx, sy, width * scalex >> 10, height * scaley >> 10);
    }

    /**
     * Fills with the ARGB color in slot 12; alpha 0 draws nothing. A rotated rectangle is scaled,
     * rotated about the local origin, translated and scan-converted as a quadrilateral. The result
     * goes straight to Graphics row by row or, with flag 2, into a buffer with alpha ramps along
     * its edges.
     */
    public final void fillRect(int x, int y, int width, int height) {
        int color = this.attributes[12];
        int alpha = color >>> 24;
        if (alpha == 0) {
            return;
        }
        if (this.attributes[2] != 0) {
            alloc(0, 8, false, scratch);
            int[] corners = scratch[0];
            // Corners are inclusive (right at x + width - 1, bottom at y + height - 1) and listed
            // in order around the rectangle, so consecutive corners form its edges.
            corners[0] = x;
            corners[1] = y;
            corners[2] = x + width - 1;
            corners[3] = y;
            corners[4] = corners[2];
            corners[5] = y + height - 1;
            corners[6] = x;
            corners[7] = corners[5];
            int scalex = this.attributes[3];
            int scaley = this.attributes[4];
            int cx = this.attributes[7];
            int cy = this.attributes[8];
            if (this.ix == null || this.ix.length < 4) {
                this.ix = new int[4];
                this.iy = new int[4];
            }
            int rotation = this.attributes[2];
            int sina = TrigTable.sin(rotation);
            int cosa = TrigTable.cos(rotation);
            int corner = 0;
            for (int i = 0; i < 4; i++) {
                int x2 = corners[corner++] * scalex >> 10;
                int y2 = corners[corner++] * scaley >> 10;
                this.ix[i] = (x2 * cosa - y2 * sina >> 15) + cx;
                this.iy[i] = (y2 * cosa + x2 * sina >> 15) + cy;
            }
            boolean softFill = hasFlags(2);
            if (active == null || 4 > active.length) {
                active = new int[4];
                lowYs = new int[4];
                highYs = new int[4];
                cxs = new int[4];
                cxstep = new int[4];
                allYs = new int[4];
            }
            if (softFill && (lastX == null || 4 > lastX.length)) {
                lastX = new int[4];
            }
            int minX = Integer.MAX_VALUE;
            int minY = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int maxY = Integer.MIN_VALUE;
            int wd = 0;
            int ht = 0;
            int fillColor;
            // Soft fill writes the color with full alpha, so the interior is opaque whatever the
            // color's alpha; only the edge ramps are partly transparent.
            if (softFill) {
                fillColor = this.attributes[12] | 0xff000000;
            } else {
                fillColor = 0;
            }
            int[] buffer = null;
            // The soft buffer covers the rotated box, and vertex positions are then made relative
            // to its top-left corner.
            if (softFill) {
                for (int i = 0; i < 4; i++) {
                    int vx = this.ix[i];
                    if (vx > maxX) {
                        maxX = vx;
                    }
                    if (vx < minX) {
                        minX = vx;
                    }
                    int vy = this.iy[i];
                    if (vy > maxY) {
                        maxY = vy;
                    }
                    if (vy < minY) {
                        minY = vy;
                    }
                }
                ht = maxY - minY + 1;
                wd = maxX - minX + 1;
                alloc(0, wd * ht, true, scratch);
                buffer = scratch[0];
            }
            // Edge i runs from vertex i to vertex i + 1, with the last wrapping to 0; cxs holds x
            // in 16.16 fixed point.
            for (int i = 0; i < 4; i++) {
                if (softFill) {
                    cxs[i] = this.ix[i] - minX << 16;
                    lowYs[i] = this.iy[i] - minY;
                } else {
                    cxs[i] = this.ix[i] << 16;
                    lowYs[i] = this.iy[i];
                }
            }
            for (int i = 0; i < 4; i++) {
                int next = i + 1;
                if (next == 4) {
                    next = 0;
                }
                highYs[i] = lowYs[next];
                cxstep[i] = cxs[next];
            }
            // set up edges and collect the distinct vertex rows
            int rowCount = 0;
            // Each edge is turned to run downward, and its step becomes the x change per row in
            // 16.16. A horizontal edge keeps dy 0 and is never active, so its step is never read.
            // Every endpoint is one of the four vertices, so allYs receives at most four distinct
            // rows.
            for (int i = 0; i < 4; i++) {
                int dy = highYs[i] - lowYs[i];
                if (dy != 0) {
                    if (dy < 0) {
                        int tempY = lowYs[i];
                        lowYs[i] = highYs[i];
                        highYs[i] = tempY;
                        int tempX = cxs[i];
                        cxs[i] = cxstep[i];
                        cxstep[i] = tempX;
                        dy = -dy;
                    }
                    cxstep[i] -= cxs[i];
                    cxstep[i] /= dy;
                }
                int yLow = lowYs[i];
                int yHigh = highYs[i];
                boolean firstSeen = false;
                boolean secondSeen = false;
                int j = rowCount;
                while (--j >= 0) {
                    if (allYs[j] == yLow) {
                        firstSeen = true;
                    }
                    if (allYs[j] == yHigh) {
                        secondSeen = true;
                    }
                }
                if (!firstSeen) {
                    allYs[rowCount++] = yLow;
                }
                if (!secondSeen) {
                    allYs[rowCount++] = yHigh;
                }
            }
            // Sorted ascending; between consecutive vertex rows the set of crossing edges stays
            // the same.
            for (int i = 0; i < rowCount; i++) {
                for (int j = i + 1; j < rowCount; j++) {
                    if (allYs[i] > allYs[j]) {
                        int t = allYs[i];
                        allYs[i] = allYs[j];
                        allYs[j] = t;
                    }
                }
            }
            int scanY = allYs[0];
            int k = 1;
            int lastCount = -1;
            do {
                // An edge is active on rows lowY <= y < highY, and active edges are ordered by
                // current x, ties by slope, so they pair up as left and right.
                int activeCount = 0;
                int j = 4;
                while (--j >= 0) {
                    if (lowYs[j] <= scanY && highYs[j] > scanY) {
                        active[activeCount++] = j;
                    }
                }
                // lastX is indexed by position in the active list, so it is reset whenever the
                // active count changes, and no ramp is drawn on that row.
                if (softFill && activeCount != lastCount) {
                    int n = activeCount;
                    while (--n >= 0) {
                        lastX[n] = Integer.MAX_VALUE;
                    }
                    lastCount = activeCount;
                }
                for (int i = 0; i < activeCount; i++) {
                    for (int n = i + 1; n < activeCount; n++) {
                        int e1 = active[i];
                        int ix1 = cxs[e1];
                        int e2 = active[n];
                        int ix2 = cxs[e2];
                        if (ix1 > ix2 || ix1 == ix2 && cxstep[e1] > cxstep[e2]) {
                            active[n] = e1;
                            active[i] = e2;
                        }
                    }
                }
                // The last band is extended by one row so the bottom vertex row is filled too.
                int nextY = allYs[k++];
                if (k == rowCount) {
                    nextY++;
                }
                for (; scanY < nextY; scanY++) {
                    int prevRight = Integer.MIN_VALUE;
                    if (softFill) {
                        int p = scanY * wd;
                        int end = p + wd;
                        while (p < end) {
                            buffer[p++] = 0;
                        }
                    }
                    int a = 0;
                    while (a < activeCount) {
                        int leftEdge = active[a++];
                        int leftX = cxs[leftEdge];
                        int rightEdge = active[a++];
                        int rightX = cxs[rightEdge];
                        // Span ends are rounded to the nearest pixel (a fraction of one half or
                        // more adds 1) and right is exclusive; prevRight keeps a pair from
                        // overlapping the previous one.
                        int left = (leftX >> 16) + ((leftX & 0xffff) >> 15);
                        int right = (rightX >> 16) + ((rightX & 0xffff) >> 15) + 1;
                        if (left < prevRight) {
                            left = prevRight;
                        }
                        prevRight = right;
                        if (softFill) {
                            int li = a - 2;
                            int ri = a - 1;
                            int p = scanY * wd + left;
                            int end = p + (right - left);
                            while (p < end) {
                                buffer[p++] = fillColor;
                            }
                            // When an edge moved since the previous row, a ramp fills the step.
                            // For the left edge moving left, the ramp goes on the previous row
                            // from the new left; moving right, it goes on this row from the old
                            // left. The right edge mirrors this with a falling ramp.
                            if (lastX[li] != Integer.MAX_VALUE) {
                                int dx = left - lastX[li];
                                if (dx < 0) {
                                    edgeRamp(buffer, (scanY - 1) * wd + left, -dx, fillColor, true);
                                } else if (dx > 0) {
                                    edgeRamp(buffer, scanY * wd + lastX[li], dx, fillColor, true);
                                }
                            }
                            if (lastX[ri] != Integer.MAX_VALUE) {
                                int dx2 = right - lastX[ri];
                                if (dx2 < 0) {
                                    edgeRamp(buffer, scanY * wd + right, -dx2, fillColor, false);
                                } else if (dx2 > 0) {
                                    edgeRamp(buffer, (scanY - 1) * wd + lastX[ri], dx2, fillColor, false);
                                }
                            }
                            lastX[li] = left;
                            lastX[ri] = right;
                        } else {
                            this.graphics.fillRect(left, scanY, right - left, 1);
                        }
                        // Both edges of the pair advance to the next row before the next pair or
                        // row.
                        cxs[leftEdge] += cxstep[leftEdge];
                        cxs[rightEdge] += cxstep[rightEdge];
                    }
                }
            } while (k < rowCount);
            if (softFill) {
                drawBitmap(buffer, minX, minY, wd, ht);
            }
            return;
        }
        // Without rotation, an opaque color goes through Graphics.fillRect using the color from
        // setColor. Otherwise a buffer filled with the ARGB color is passed to drawBitmap, which
        // blends it by alpha.
        int scalex = this.attributes[3];
        int scaley = this.attributes[4];
        int sx = (x * scalex >> 10) + this.attributes[7];
        int sy = (y * scaley >> 10) + this.attributes[8];
        int sw = width * scalex >> 10;
        int sh = height * scaley >> 10;
        if (alpha == 255) {
            this.graphics.fillRect(sx, sy, sw, sh);
            return;
        }
        int n = sw * sh;
        alloc(0, n, true, scratch);
        int[] buffer = scratch[0];
        while (--n >= 0) {
            buffer[n] = color;
        }
        drawBitmap(buffer, sx, sy, sw, sh);
    }

    /**
     * Slot 12 keeps the full ARGB for alpha-aware drawing; MIDP Graphics.setColor ignores the high
     * byte.
     */
    public final void setColor(int argb) {
        this.attributes[12] = argb;
        this.graphics.setColor(argb);
    }

    /**
     * 0xFF808080 is neutral. Channel bytes above 0x80 brighten and below 0x80 darken, while the
     * alpha byte sets or scales sprite alpha (see applyTint).
     */
    public final void setTint(int color) {
        this.attributes[0] = color;
    }

    /**
     * setGraphics clears the target, so the target is stored after it. Bumping slot 5 of the
     * target's drawState makes its next drawFrame re-read the pixels drawn into it.
     */
    public final void setTarget(ImageBuffer target) {
        setGraphics(target.graphics);
        this.target = target;
        int[] state = target.drawState;
        if (state != null) {
            state[5]++;
        }
    }

    /**
     * With no target, blend modes 1 and 2 draw nothing until setTarget is called.
     */
    public final void setGraphics(Graphics g) {
        this.graphics = g;
        this.target = null;
    }

    // Color that a mutable image actually stores for opaque magenta, used as the transparent key.
    private int getKeyPixel() {
        // Paints opaque magenta into a one-pixel mutable image once and reads it back; transform
        // compares against this value and clearRegion paints with it.
        if (keyRgb == null) {
            keyRgb = new int[1];
            keyImage = Image.createImage(1, 1);
            keyGraphics = keyImage.getGraphics();
            keyGraphics.setColor(0xffff00ff);
            keyGraphics.fillRect(0, 0, 1, 1);
            keyImage.getRGB(keyRgb, 0, 1, 0, 0, 1, 1);
        }
        return keyRgb[0];
    }

    /**
     * Translation is added after scaling and rotation, so it moves the drawing without being
     * scaled.
     */
    public final void setTranslation(int x, int y) {
        this.attributes[7] = x;
        this.attributes[8] = y;
    }

    public final int getTranslationX() {
        return this.attributes[7];
    }

    public final int getTranslationY() {
        return this.attributes[8];
    }

    // Bilinear sample; sx and sy carry 8 fractional bits, -1 rows/columns read as transparent.
    private static int bilerp(int[] pixels, int sx, int sy, int w, int h) {
        int x0 = sx >> 8;
        int y0 = sy >> 8;
        int i = y0 * w + x0;
        int c00;
        int c10;
        int c11;
        int c01;
        if (x0 != -1 && y0 != -1) {
            c00 = pixels[i];
            if (x0 < w - 1) {
                c10 = pixels[i + 1];
            } else {
                c10 = c00 & 0xffffff;
            }
            c11 = c10 & 0xffffff;
            c01 = c00 & 0xffffff;
            if (y0 < h - 1) {
                int below = i + w;
                if (x0 < w - 1) {
                    c11 = pixels[below + 1];
                }
                c01 = pixels[below];
            }
        } else if (x0 == -1) {
            // x0 of -1 means the left neighbours lie outside, so the index moves one right and the
            // outside pixels become transparent copies of the inside ones.
            i++;
            if (y0 == -1) {
                c11 = pixels[i + w];
                int clear = c11 & 0xffffff;
                c01 = clear;
                c10 = clear;
                c00 = clear;
            } else {
                c10 = pixels[i];
                c11 = c10 & 0xffffff;
                c00 = c11;
                if (y0 < h - 1) {
                    c11 = pixels[i + w];
                }
                c01 = c11 & 0xffffff;
            }
        } else {
            // Only y0 is -1 here: the top row lies outside, so both top neighbours are transparent
            // copies of the row below.
            int below = i + w;
            c01 = pixels[below];
            c11 = c01 & 0xffffff;
            c00 = c11;
            if (x0 < w - 1) {
                c11 = pixels[below + 1];
            }
            c10 = c11 & 0xffffff;
        }
        int dy = sy & 0xff;
        int dx = sx & 0xff;
        // With dx = 128 (one half) between alpha 255 and 0, the difference -255 times 128 shifted
        // by 8 gives -128, so the alpha is 127.
        int a00 = c00 >>> 24;
        int aLeft = a00 + (((c01 >>> 24) - a00) * dy >> 8);
        int a10 = c10 >>> 24;
        int aRight = a10 + (((c11 >>> 24) - a10) * dy >> 8);
        int top = aLeft + ((aRight - aLeft) * dx >> 8) << 24;
        int rb00 = c00 & 0xff00ff;
        int rbLeft = rb00 + (((c01 & 0xff00ff) - rb00) * dy >> 8) & 0xff00ff;
        int rb10 = c10 & 0xff00ff;
        int rbRight = rb10 + (((c11 & 0xff00ff) - rb10) * dy >> 8) & 0xff00ff;
        int bottom = top | rbLeft + ((rbRight - rbLeft) * dx >> 8) & 0xff00ff;
        int g00 = c00 & 0xff00;
        int gLeft = g00 + (((c01 & 0xff00) - g00) * dy >> 8);
        int g10 = c10 & 0xff00;
        int gRight = g10 + (((c11 & 0xff00) - g10) * dy >> 8);
        return bottom | gLeft + ((gRight - gLeft) * dx >> 8) & 0xff00;
    }

    /**
     * Endpoints are scaled, rotated about the local origin and translated like fillRect's corners.
     * Without flag 2 the Graphics draws the line. With flag 2 an anti-aliased line is built in
     * scratch[3], covering each step with two pixels whose alphas are split by the sub-pixel
     * position.
     */
    public final void drawLine(int x0, int y0, int x1, int y1) {
        int sx = this.attributes[3];
        int sy = this.attributes[4];
        int translateX = this.attributes[7];
        int translateY = this.attributes[8];
        if (sx != 1024 || sy != 1024) {
            x0 = x0 * sx >> 10;
            x1 = x1 * sx >> 10;
            y0 = y0 * sy >> 10;
            y1 = y1 * sy >> 10;
        }
        if (this.attributes[2] != 0) {
            int cos = TrigTable.cos(this.attributes[2]);
            int sin = TrigTable.sin(this.attributes[2]);
            int z = x0 * cos - y0 * sin >> 15;
            y0 = y0 * cos + x0 * sin >> 15;
            x0 = z;
            z = x1 * cos - y1 * sin >> 15;
            y1 = y1 * cos + x1 * sin >> 15;
            x1 = z;
        }
        x0 += translateX;
        x1 += translateX;
        y0 += translateY;
        y1 += translateY;
        if (!hasFlags(2)) {
            this.graphics.drawLine(x0, y0, x1, y1);
            return;
        }
        int sx0 = x0;
        int sy0 = y0;
        int xSub = 0;
        int ySub = 0;
        int w = Math.abs(x1 - x0) + 3;
        int h = Math.abs(y1 - y0) + 3;
        alloc(3, w * h, true, scratch);
        int[] line = scratch[3];
        int argb = this.attributes[12];
        int alpha = argb >>> 24;
        // Alpha 255 is treated as 256 so a pixel with zero fraction gets (65535 × 256) >> 16 = 255
        // rather than 254.
        if (alpha == 255) {
            alpha = 256;
        }
        int rgb = argb & 0xffffff;
        // X-major lines are walked left to right, and dx is the y change per column in 16.16. A
        // negative slope starts at row h - 2 so the falling y stays inside the buffer, and the
        // bitmap is drawn ySub rows higher to compensate.
        if (w >= h) {
            w--;
            if (x1 < x0) {
                int tx = x0;
                x0 = x1;
                x1 = tx;
                int ty = y0;
                y0 = y1;
                y1 = ty;
                sx0 = x0;
                sy0 = y0;
            }
            int dx = 0;
            int span = x1 - x0;
            if (span != 0) {
                dx = (y1 - y0 << 16) / span;
            }
            if (dx < 0) {
                ySub = h - 2;
            }
            int cy = ySub << 16;
            if (dx <= 65535) {
                cy += dx;
            }
            int clearY = cy;
            for (int cx = 0; cx <= span; cx++) {
                int i = cx + (cy >> 16) * w;
                int frac = cy & 0xffff;
                // frac splits coverage between this row and the next, e.g. frac 0x4000 at full
                // alpha gives 191 above and 64 below.
                line[i] = (65535 - frac) * alpha >> 16 << 24 | rgb;
                if (frac != 0) {
                    line[i + w] = frac * alpha >> 16 << 24 | rgb;
                }
                cy += dx;
            }
            drawBitmap(line, sx0, sy0 - ySub, w, h);
            // Replaying the same walk zeroes exactly the pixels written, so scratch[3] is all zero
            // for the next line; a freshly grown array also starts zeroed, and drawBitmap's
            // blending uses slot 2, not this one.
            for (int cx = 0; cx <= span; cx++) {
                int i = cx + (clearY >> 16) * w;
                line[i] = 0;
                line[i + w] = 0;
                clearY += dx;
            }
            return;
        }
        // Y-major lines mirror the case above, with rows and columns swapped.
        h--;
        if (y1 < y0) {
            int tx = x0;
            x0 = x1;
            x1 = tx;
            int ty = y0;
            y0 = y1;
            y1 = ty;
            sx0 = x0;
            sy0 = y0;
        }
        int dy = 0;
        int span = y1 - y0;
        if (span != 0) {
            dy = (x1 - x0 << 16) / span;
        }
        if (dy < 0) {
            xSub = w - 2;
        }
        int cx = xSub << 16;
        if (dy <= 65535) {
            cx += dy;
        }
        int end = span * w;
        int clearX = cx;
        for (int cy = 0; cy <= end; cy += w) {
            int i = (cx >> 16) + cy;
            int frac = cx & 0xffff;
            line[i] = (65535 - frac) * alpha >> 16 << 24 | rgb;
            if (frac != 0) {
                line[i + 1] = frac * alpha >> 16 << 24 | rgb;
            }
            cx += dy;
        }
        drawBitmap(line, sx0 - xSub, sy0, w, h);
        for (int cy = 0; cy <= end; cy += w) {
            int i = (clearX >> 16) + cy;
            line[i] = 0;
            line[i + 1] = 0;
            clearX += dy;
        }
    }

    public final int getFlags() {
        return this.attributes[1];
    }

    /**
     * True only when every bit of flags is set; bit 1 selects bilinear filtering and bit 2 soft
     * anti-aliased edges.
     */
    private boolean hasFlags(int flags) {
        return (this.attributes[1] & flags) == flags;
    }

    /**
     * Replaces all flag bits at once.
     */
    public final void setFlags(int flags) {
        this.attributes[1] = flags;
    }

    /**
     * Pops the latest save: values are copied back into the live array, and the saved array goes
     * to the pool. setGraphics runs before the target is restored because it clears the target,
     * and setColor pushes the restored color to the Graphics. Throws when there is no matching
     * save().
     */
    public final void restore() {
        int vec = this.savedStates.size() - 1;
        int[] attribs = (int[]) this.savedStates.elementAt(vec);
        this.savedStates.removeElementAt(vec);
        int i = 13;
        while (--i >= 0) {
            this.attributes[i] = attribs[i];
        }
        this.freeStates.addElement(attribs);
        setGraphics((Graphics) this.savedGraphics.elementAt(vec));
        this.savedGraphics.removeElementAt(vec);
        this.target = (ImageBuffer) this.savedTargets.elementAt(vec);
        this.savedTargets.removeElementAt(vec);
        setColor(this.attributes[12]);
    }

    /**
     * Pushes the live attribute array itself, then continues on a pooled or new copy, so later
     * changes leave the saved values untouched.
     */
    public final void save() {
        if (this.savedStates == null) {
            this.savedStates = new Vector();
            this.freeStates = new Vector();
            this.savedGraphics = new Vector();
            this.savedTargets = new Vector();
        }
        this.savedStates.addElement(this.attributes);
        this.savedGraphics.addElement(this.graphics);
        this.savedTargets.addElement(this.target);
        int[] cache;
        if (this.freeStates.size() > 0) {
            cache = (int[]) this.freeStates.elementAt(0);
            this.freeStates.removeElementAt(0);
        } else {
            cache = new int[13];
        }
        int i = 13;
        while (--i >= 0) {
            cache[i] = this.attributes[i];
        }
        this.attributes = cache;
    }

    /**
     * True when slots 0 to 6 (tint, flags, rotation, scale, draw counter and last transform) match
     * the sprite's cached state. Translation, blend mode, blur and color are ignored, and a sprite
     * never drawn gives false.
     */
    public final boolean matchesState(ImageBuffer sprite) {
        int[] cache = sprite.drawState;
        if (cache == null) {
            return false;
        }
        for (int i = 0; i < 13; i++) {
            if (i != 7 && i != 8 && i != 9 && i != 10 && i != 11 && i != 12 && this.attributes[i] != cache[i]) {
                return false;
            }
        }
        return true;
    }

    public final int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public final int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public final int getClipX() {
        return this.graphics.getClipX();
    }

    public final int getClipY() {
        return this.graphics.getClipY();
    }

    public final void setClip(int x, int y, int width, int height) {
        this.graphics.setClip(x, y, width, height);
    }

    // Writes an alpha ramp along an anti-aliased edge.
    private static void edgeRamp(int[] rgb, int index, int h, int color, boolean down) {
        int argb = color & 0xffffff;
        if (h == 1) {
            rgb[index] |= 0x80000000 | argb;
            return;
        }
        int inc = 65535 / (h + 1);
        int alpha = 0;
        if (!down) {
            alpha = 65535;
            inc = -inc;
        }
        alpha += inc;
        int ymax = h + index;
        while (index < ymax) {
            rgb[index++] |= alpha >> 8 << 24 | argb;
            alpha += inc;
        }
    }

    /**
     * Scales the oval's box; with rotation, only its centre is rotated about the local origin, so
     * the oval stays axis-aligned. With neutral tint, no flag 2, no blend and no blur,
     * Graphics.fillArc draws it. Otherwise spans from a midpoint circle are filled row by row with
     * Graphics or, with flag 2, into a buffer with ramped edges.
     */
    public final void fillOval(int x, int y, int width, int height) {
        int sw = width * this.attributes[3] >> 10;
        int sh = height * this.attributes[4] >> 10;
        if (sw > 0 && sh > 0) {
            int sx = x * this.attributes[3] >> 10;
            int sy = y * this.attributes[4] >> 10;
            if (this.attributes[2] != 0) {
                int halfW = sw >> 1;
                int halfH = sh >> 1;
                int cx = sx + halfW;
                int cy = sy + halfH;
                int cos = TrigTable.cos(this.attributes[2]);
                int sin = TrigTable.sin(this.attributes[2]);
                int rx = cx * cos - cy * sin >> 15;
                int ry = cy * cos + cx * sin >> 15;
                sx = rx - halfW;
                sy = ry - halfH;
            }
            int drawX = sx + this.attributes[7];
            int drawY = sy + this.attributes[8];
            if (this.attributes[0] == -8355712 && !hasFlags(2) && this.attributes[9] == 0
                    && this.attributes[10] <= 1 && this.attributes[11] <= 1) {
                this.graphics.fillArc(drawX, drawY, sw, sh, 0, 360);
                return;
            }
            boolean softFill = hasFlags(2);
            // The circle uses the larger half-size as its radius, and vscale or hscale (16.16)
            // squeezes the other axis, e.g. 20×10 gives radius 10 and vscale 32768, so circle row
            // 20 lands on row 10.
            int radius = sw >> 1;
            int hscale = 65536;
            int vscale = (sh << 16) / sw;
            if (sh > sw) {
                radius = sh >> 1;
                hscale = (sw << 16) / sh;
                vscale = 65536;
            }
            // spans gets sh + 1 entries because the lowest index, (radius + py) × vscale >> 16,
            // can reach sh; -1 marks rows without a span.
            int lines = sh + 1;
            if (spans == null || lines > spans.length) {
                spans = new int[lines * 12 / 10];
            }
            for (int i = 0; i < lines; i++) {
                spans[i] = -1;
            }
            if (softFill) {
                alloc(0, sw * sh, true, scratch);
            }
            int[] buffer = scratch[0];
            int alpha;
            if (softFill) {
                alpha = this.attributes[12] | 0xff000000;
            } else {
                alpha = 0;
            }
            // midpoint circle, stretched vertically into per-row half widths
            int err = 1 - radius;
            int errX = 1;
            int errY = -radius << 1;
            int px = 0;
            int py = radius;
            // Each midpoint step records half-widths for four rows through the circle's symmetry:
            // rows radius ± py get px and rows radius ± px get py, each squeezed by vscale.
            while (px < py) {
                if (err >= 0) {
                    py--;
                    errY += 2;
                    err += errY;
                }
                px++;
                errX += 2;
                err += errX;
                spans[(radius - py) * vscale >> 16] = px;
                spans[(radius + py) * vscale >> 16] = px;
                spans[(radius - px) * vscale >> 16] = py;
                spans[(radius + px) * vscale >> 16] = py;
            }
            spans[radius * vscale >> 16] = radius;
            // rem adds one column for odd widths so the widest span reaches the right edge, e.g.
            // width 21 gives radius 10 and a span from 0 to 21.
            int rem = sw & 1;
            int lastRow = Integer.MIN_VALUE;
            int lastLeft = 0;
            int lastRight = 0;
            int bufferPtr = 0;
            for (int row = 0; row < sh; row++) {
                int span = spans[row];
                if (span != -1) {
                    int sl = (radius - span) * hscale >> 16;
                    int sr = ((radius + span) * hscale >> 16) + rem;
                    // Every row is written in full, including rows without a span, so bufferPtr
                    // always starts a row at row × sw; ramps follow the same rules as fillRect.
                    if (softFill) {
                        int col;
                        for (col = 0; col < sl; col++) {
                            buffer[bufferPtr++] = 0;
                        }
                        for (; col < sr; col++) {
                            buffer[bufferPtr++] = alpha;
                        }
                        for (; col < sw; col++) {
                            buffer[bufferPtr++] = 0;
                        }
                        if (lastRow != Integer.MIN_VALUE) {
                            int dl = sl - lastLeft;
                            if (dl < 0) {
                                edgeRamp(buffer, (row - 1) * sw + sl, -dl, alpha, true);
                            } else if (dl > 0) {
                                edgeRamp(buffer, row * sw + lastLeft, dl, alpha, true);
                            }
                            int dr = sr - lastRight;
                            if (dr < 0) {
                                edgeRamp(buffer, row * sw + sr, -dr, alpha, false);
                            } else if (dr > 0) {
                                edgeRamp(buffer, (row - 1) * sw + lastRight, dr, alpha, false);
                            }
                        }
                        lastRow = row;
                        lastLeft = sl;
                        lastRight = sr;
                    } else {
                        this.graphics.fillRect(drawX + sl, drawY + row, sr - sl, 1);
                    }
                } else if (softFill) {
                    int i = sw;
                    while (--i >= 0) {
                        buffer[bufferPtr++] = 0;
                    }
                }
            }
            if (softFill) {
                drawBitmap(buffer, drawX, drawY, sw, sh);
            }
        }
    }

    /**
     * Fills the top-left w×h of dst with the key color, which transform turns into transparent
     * pixels when a mutable image is drawn; the previous Graphics color is put back.
     */
    public final void clearRegion(ImageBuffer dst, int w, int h) {
        Graphics g = dst.graphics;
        int c = g.getColor();
        g.setColor(getKeyPixel());
        g.fillRect(0, 0, w, h);
        g.setColor(c);
    }

    /**
     * Copies every attribute slot into the sprite's drawState, allocating it once; a null array
     * clears the cache so the next drawFrame rebuilds every stage.
     */
    private static void cache(ImageBuffer sprite, int[] attributes) {
        if (attributes != null) {
            int length = attributes.length;
            if (sprite.drawState == null) {
                sprite.drawState = new int[length];
            }
            int i = length;
            while (--i >= 0) {
                sprite.drawState[i] = attributes[i];
            }
        } else {
            sprite.drawState = null;
        }
    }

    // Reads the sprite pixels into list[0], clears the key color and applies mirroring/rotation flags.
    private void transform(ImageBuffer sprite, int flags, int[][] list) {
        int srcW = this.srcW;
        int srcH = this.srcH;
        alloc(0, srcW * srcH, false, list);
        sprite.readPixels(list[0], 0, srcW, 0, 0, srcW, srcH);
        // MIDP mutable images are opaque, so the key color painted by clearRegion stands for
        // transparency and is cleared to 0.
        if (sprite.image.isMutable()) {
            int[] dst = list[0];
            int transparent = getKeyPixel();
            int i = srcW * srcH;
            while (--i >= 0) {
                if (dst[i] == transparent) {
                    dst[i] = 0;
                }
            }
        }
        int[] dst = list[0];
        if (flags == 0) {
            return;
        }
        // Bits 1 and 2 together reverse the whole array, a half turn: [a b; c d] becomes [d c; b
        // a].
        if ((flags & 3) == 3) {
            int front = 0;
            int end = srcW * srcH;
            int half = end >> 1;
            int back = end - 1;
            while (back >= half) {
                int t = dst[back];
                dst[back--] = dst[front];
                dst[front++] = t;
            }
        } else if ((flags & 1) != 0) {
            // Bit 1 alone swaps each row's halves in place; with an odd width the middle pixel
            // stays put, and yindex then skips to the next row start.
            int half = srcW >> 1;
            int yindex = 0;
            int i = srcH;
            while (--i >= 0) {
                int back = yindex + srcW - 1;
                int mid = yindex + half;
                while (yindex < mid) {
                    int t = dst[yindex];
                    dst[yindex++] = dst[back];
                    dst[back--] = t;
                }
                yindex += srcW - half;
            }
        } else if ((flags & 2) != 0) {
            // Bit 2 alone swaps row r with row srcH - 1 - r for the top half, one column at a
            // time.
            int lastRow = (srcH - 1) * srcW;
            int step = (srcH >> 1) * srcW;
            int col = srcW;
            while (--col >= 0) {
                int top = col;
                int bottom = lastRow + col;
                int end = top + step;
                while (top < end) {
                    int t = dst[top];
                    dst[top] = dst[bottom];
                    dst[bottom] = t;
                    top += srcW;
                    bottom -= srcW;
                }
            }
        }
        // Bit 8 reverses the array again, another half turn. Bits 4 and 0x10 rebuild it from a
        // copy in scratch[0] as a srcH-wide image. For [a b; c d], bit 4 gives [c a; d b], a
        // clockwise quarter turn, and 0x10 gives [b d; a c].
        if ((flags & 8) != 0) {
            int front = 0;
            int end = srcW * srcH;
            int half = end >> 1;
            int back = end - 1;
            while (back >= half) {
                int t = dst[back];
                dst[back--] = dst[front];
                dst[front++] = t;
            }
        } else if ((flags & 4) != 0 || (flags & 0x10) != 0) {
            alloc(0, srcW * srcH, true, scratch);
            int[] copy = scratch[0];
            int i = srcW * srcH;
            while (--i >= 0) {
                copy[i] = dst[i];
            }
            int out = 0;
            if ((flags & 4) != 0) {
                for (int x = 0; x < srcW; x++) {
                    int yi = (srcH - 1) * srcW + x;
                    int y = srcH;
                    while (--y >= 0) {
                        dst[out++] = copy[yi];
                        yi -= srcW;
                    }
                }
            } else {
                int x = srcW;
                while (--x >= 0) {
                    int yi = x;
                    int y = srcH;
                    while (--y >= 0) {
                        dst[out++] = copy[yi];
                        yi += srcW;
                    }
                }
            }
        }
    }

    // Writes the tinted copy of list[0] into list[1]; 0xFF808080 means no tint.
    private void applyTint(ImageBuffer sprite, int tint) {
        if (tint == -8355712) {
            return;
        }
        int[][] list = sprite.buffers;
        int[] src = list[0];
        alloc(1, this.srcW * this.srcH, false, list);
        int[] dst = list[1];
        int alpha = tint & 0xff000000;
        int red = (tint & 0xff0000) - 0x800000 << 1;
        if (red == 0xfe0000) {
            red = 0xff0000;
        }
        int green = (tint & 0xff00) - 0x8000 << 1;
        if (green == 0xfe00) {
            green = 0xff00;
        }
        int blue = (tint & 0xff) - 0x80 << 1;
        if (blue == 0xfe) {
            blue = 0xff;
        }
        // For mutable sources, keyed-out pixels (alpha 0) stay 0 and the rest take the tint's
        // alpha. For other sources, a tint alpha of 0xFF keeps each pixel's alpha, and any other
        // value scales it.
        if (sprite.image.isMutable()) {
            if (red == 0 && green == 0 && blue == 0) {
                int i = this.srcW * this.srcH;
                while (--i >= 0) {
                    int p = src[i];
                    if ((p & 0xff000000) == 0) {
                        dst[i] = 0;
                        continue;
                    }
                    dst[i] = alpha | p & 0xffffff;
                }
            } else {
                int i = this.srcW * this.srcH;
                while (--i >= 0) {
                    int p = src[i];
                    if ((p & 0xff000000) == 0) {
                        dst[i] = 0;
                        continue;
                    }
                    int r = (p & 0xff0000) + red;
                    if (r > 0xff0000) {
                        r = 0xff0000;
                    } else if (r < 0) {
                        r = 0;
                    }
                    int g = (p & 0xff00) + green;
                    if (g > 0xff00) {
                        g = 0xff00;
                    } else if (g < 0) {
                        g = 0;
                    }
                    int b = (p & 0xff) + blue;
                    if (b > 0xff) {
                        b = 0xff;
                    } else if (b < 0) {
                        b = 0;
                    }
                    dst[i] = alpha | r | g | b;
                }
            }
        } else if (alpha == 0xff000000) {
            int i = this.srcW * this.srcH;
            while (--i >= 0) {
                int p = src[i];
                int r = (p & 0xff0000) + red;
                if (r > 0xff0000) {
                    r = 0xff0000;
                } else if (r < 0) {
                    r = 0;
                }
                int g = (p & 0xff00) + green;
                if (g > 0xff00) {
                    g = 0xff00;
                } else if (g < 0) {
                    g = 0;
                }
                int b = (p & 0xff) + blue;
                if (b > 0xff) {
                    b = 0xff;
                } else if (b < 0) {
                    b = 0;
                }
                dst[i] = p & 0xff000000 | r | g | b;
            }
        } else {
            // alpha >>> 8 puts the tint alpha 16 bits up, so masking the product's top byte yields
            // (pixel alpha × tint alpha) >> 8, e.g. 255 with 128 gives 127.
            int alphaScale = alpha >>> 8;
            if (red == 0 && green == 0 && blue == 0) {
                int i = this.srcW * this.srcH;
                while (--i >= 0) {
                    int p = src[i];
                    dst[i] = (p >>> 24) * alphaScale & 0xff000000 | p & 0xffffff;
                }
            } else {
                int i = this.srcW * this.srcH;
                while (--i >= 0) {
                    int p = src[i];
                    int r = (p & 0xff0000) + red;
                    if (r > 0xff0000) {
                        r = 0xff0000;
                    } else if (r < 0) {
                        r = 0;
                    }
                    int g = (p & 0xff00) + green;
                    if (g > 0xff00) {
                        g = 0xff00;
                    } else if (g < 0) {
                        g = 0;
                    }
                    int b = (p & 0xff) + blue;
                    if (b > 0xff) {
                        b = 0xff;
                    } else if (b < 0) {
                        b = 0;
                    }
                    dst[i] = (p >>> 24) * alphaScale & 0xff000000 | r | g | b;
                }
            }
        }
    }

    // Renders the rotated and scaled source into list[2], sized by getBounds.
    private void rotate(int[][] list, int rotation, int scaleX, int scaleY) {
        if (this.ys == null) {
            this.xs = new int[4];
            this.ys = new int[4];
        }
        int[] src = sourceBuffer(list);
        int sw = this.srcW;
        int sh = this.srcH;
        getBounds(rotation, scaleX, scaleY);
        alloc(2, this.bw * this.bh, true, list);
        int[] dst = list[2];
        int rowWidth = this.bw;
        int sin = TrigTable.sin(-rotation);
        int cos = TrigTable.cos(-rotation);
        int sinX = (sin << 10) / scaleX;
        int sinY = (sin << 10) / scaleY;
        int cosX = (cos << 10) / scaleX;
        int cosY = (cos << 10) / scaleY;
        int ox = this.bx * cosX - this.by * sinX + (sw << 14);
        int oy = this.by * cosY + this.bx * sinY + (sh << 14);
        boolean filter = hasFlags(1);
        // With filtering, positions down to -1 pixel are kept so bilerp can fade the left and top
        // edges.
        int fxmin = filter ? -32768 : 0;
        int offset = 0;
        int row = this.bh;
        while (--row >= 0) {
            int tx = ox;
            int ty = oy;
            ox -= sinX;
            oy += cosY;
            int skipStart = 0;
            int skipEnd = 0;
            // clip the row against the source bounds on both axes
            for (int axis = 0; axis < 2; axis++) {
                int xmin = 0;
                int xmax = 0;
                int pos = tx;
                int step = cosX;
                int size = sw;
                if (axis == 1) {
                    pos = ty;
                    step = sinY;
                    size = sh;
                }
                int limit = size << 15;
                // A position that starts outside and whose step never brings it back marks the
                // whole row as skipped.
                if (pos < fxmin) {
                    xmin = rowWidth;
                    if (step > 0) {
                        xmin = -(pos - fxmin) / step;
                        if (pos + xmin * step < fxmin) {
                            xmin++;
                        }
                    }
                } else if (pos >= limit) {
                    xmin = rowWidth;
                    if (step < 0) {
                        xmin = (pos - limit) / -step;
                        if (pos + xmin * step >= limit) {
                            xmin++;
                        }
                    }
                }
                int lastPos = pos + (rowWidth * step - step);
                if (lastPos < fxmin) {
                    xmax = rowWidth;
                    if (step < 0) {
                        xmax = (lastPos - fxmin) / step;
                        if (lastPos - xmax * step < fxmin) {
                            xmax++;
                        }
                    }
                } else if (lastPos >= limit) {
                    xmax = rowWidth;
                    if (step > 0) {
                        xmax = (lastPos - limit) / step;
                        if (lastPos - xmax * step >= limit) {
                            xmax++;
                        }
                    }
                }
                if (xmax > skipEnd) {
                    skipEnd = xmax;
                    if (xmax >= rowWidth) {
                        skipEnd = rowWidth;
                        break;
                    }
                }
                if (xmin > skipStart) {
                    skipStart = xmin;
                    if (xmin >= rowWidth) {
                        skipStart = rowWidth;
                        break;
                    }
                }
            }
            // A row with nothing inside becomes all zero; otherwise the start position jumps past
            // the skipped leading samples.
            if (skipStart + skipEnd >= rowWidth) {
                skipStart = 0;
                skipEnd = rowWidth;
            } else if (skipStart != 0) {
                tx += skipStart * cosX;
                ty += skipStart * sinY;
            }
            int rowEnd = offset + rowWidth;
            int sampleStart = skipStart + offset;
            int sampleEnd = rowEnd - skipEnd;
            // Samples outside the source are written as 0, fully transparent.
            while (offset < sampleStart) {
                dst[offset++] = 0;
            }
            if (!filter) {
                while (offset < sampleEnd) {
                    dst[offset++] = src[(tx >> 15) + (ty >> 15) * sw];
                    tx += cosX;
                    ty += sinY;
                }
            } else {
                while (offset < sampleEnd) {
                    dst[offset++] = bilerp(src, tx >> 7, ty >> 7, sw, sh);
                    tx += cosX;
                    ty += sinY;
                }
            }
            while (offset < rowEnd) {
                dst[offset++] = 0;
            }
        }
    }
}
