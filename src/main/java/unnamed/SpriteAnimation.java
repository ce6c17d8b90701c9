/*
 * Decodes packed animation resources into flat short arrays, keeps the images they use in static
 * parallel cache arrays shared by every animator, and plays and draws the sequences with MIDP
 * Graphics. loadFrame parses one resource into a sequence array and turns each image element into
 * a cache slot index. In palette mode it builds that image with encodePng, which writes an
 * uncompressed PNG with CRC-32 and Adler-32 checks. An instance holds several sequences:
 * setSequence and setElementIndex pick the current frame, advance steps through frames by their
 * delays, and draw walks the current frame's element list, filling shapes directly or through
 * fillCircle and fillTriangle. loadPalettes must run before a paletted image is decoded, since
 * encodePng then reads palettes.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A frame-based 2D sprite animator that renders composite frames from shape (rect/line/ellipse/triangle)
 * and image (bitmap with optional mirroring) element data.
 */
public final class SpriteAnimation {

    /**
     * Evaluates to true, so loadFrame reads a palette index for each image and builds its PNG
     * through encodePng, and loadPalettes fills the palette table.
     */
    private static boolean usePalettes = "null".equals("null");
    // Animation sequences: [0..3] anchor x/y and bounds width/height, [4] frame count,
    // from [6] an (offset, delay) pair per frame, followed by the frame data.
    public short[][] frames;
    /**
     * Index into frames of the sequence being played; every accessor reads frames[frameIndex], so
     * it must stay in range.
     */
    public int frameIndex;
    /**
     * Position of the current frame within the sequence, from 0 up to the count stored at index 4
     * minus one.
     */
    private int elementIndex;
    public int elementOffset; // offset of the current frame's data in the sequence
    /**
     * How long the current frame lasts, in the units passed to advance; untimed resources give
     * 32767.
     */
    private int elementDelay;
    /**
     * Time accumulated since the current frame started; setElementIndex clears it.
     */
    private int elapsedTime;
    /**
     * When true, advance drops leftover time on each step instead of carrying it into the next
     * frame.
     */
    private boolean resetOnWrap = true;
    /**
     * When false, reaching the last frame sets ended and holds there instead of wrapping to frame
     * 0.
     */
    private boolean looping = true;
    private boolean ended;
    /**
     * images, imageRefCounts, imageKeys and imageFlags are parallel arrays indexed by the same
     * slot and shared by every animator; draw recovers the slot from the low 11 bits of an
     * element's image word.
     */
    private static Image[] images = new Image[0];
    private static int[] imageRefCounts = new int[0];
    /**
     * Resource id loaded into each slot; a key of -1 marks a slot that loadFrame may fill again.
     */
    private static int[] imageKeys = new int[0];
    /**
     * Cache tag of each slot: palette index (or 254/255 for direct colour) in bits 0-10, scale
     * minus one from bit 11, and, in non-palette mode, the flip bits from bit 13.
     */
    private static int[] imageFlags = new int[0];
    /**
     * Number of slots whose key is -1; while non-zero, loadFrame fills one of them instead of
     * growing the arrays.
     */
    private static int pendingFreeSlots = 0;
    /**
     * Palettes indexed by palette number, each colour stored as RGB in the top three bytes with
     * 0xFF in the low byte; filled by loadPalettes.
     */
    private static int[][] palettes;
    /**
     * CRC-32 lookup table, built on the first crc32 call.
     */
    private static int[] crcTable;

    /**
     * Adds one reference per image element in each non-null sequence, then starts sequence 0 with
     * the given looping and with leftover time dropped on each step. If sequence 0 is null,
     * frameIndex is 0 and the animator stays idle until setSequence picks a loaded sequence.
     */
    public SpriteAnimation(short[][] newFrames, boolean loop) {
        frames = newFrames;
        for (int frame = this.frames.length; --frame >= 0;) {
            final short[] frameData;
            if ((frameData = this.frames[frame]) != null) {
               // Only the image reference counts change here; the sequence arrays are kept as
               // given, not copied.
               countImageRefs(frameData, 1);
            }
        }
        setSequence(0, loop, true);
    }

    /**
     * Wraps a single sequence so it becomes sequence 0.
     */
    public SpriteAnimation(final short[] frameData, final boolean loop) {
        this(new short[][] { frameData }, loop);
    }

    /**
     * Decodes the animation sequence stored in the given resource, loading every image it
     * references into the shared image cache. Returns null for -1.
     */
    public static short[] loadFrame(final int index) {
        if (index == -1) {
            return null;
        }
        int arrayIndex = 0;
        // The first two bytes form a big-endian header whose bits 14 and 15 are flags and whose
        // low 14 bits give the length of the returned short array, so decoding writes into a
        // preallocated array and never grows it.
        final byte[] resData = AppResources.readResource(index);
        final int header = resData[arrayIndex++] << 8 | resData[arrayIndex++] & 0xFF;
        // bit 14: each frame carries a source reference and a delay
        final boolean hasFrameTiming = (header & 0x4000) == 16384;
        // bit 15: coordinates are stored as single bytes
        final boolean bytePositions = (header & 0x8000) == 32768;
        // Example: a header of 0x40C8 gives timed frames, 16-bit coordinates and an array of 200
        // shorts.
        final short[] frameArray = new short[(short) (header & ~0xC000)];
        // Untimed resources hold a single frame; timed ones read the frame count as a signed byte,
        // so at most 127 frames.
        frameArray[4] = 1;
        if (hasFrameTiming) {
            frameArray[4] = resData[arrayIndex++];
        }
        // In byte mode anchor x/y are signed and bounds width/height unsigned; in 16-bit mode all
        // four are signed big-endian shorts.
        if (bytePositions) {
            frameArray[0] = resData[arrayIndex++];
            frameArray[1] = resData[arrayIndex++];
            frameArray[2] = (short) (resData[arrayIndex++] & 0xFF);
            frameArray[3] = (short) (resData[arrayIndex++] & 0xFF);
        }
        else {
            frameArray[0] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
            frameArray[1] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
            frameArray[2] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
            frameArray[3] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
        }
        // Frame data begins after the six header shorts and the table of (offset, delay) pairs;
        // with 3 frames it starts at 6 + 6 = 12.
        short elementOffset = (short) (6 + (frameArray[4] << 1));
        for (int objectIndex = 0; objectIndex < frameArray[4]; objectIndex++) {
            final short startOffset = elementOffset;
            short referenceIndex = -1;
            // The largest short value, so advance leaves an untimed frame only after that much
            // time has accumulated.
            short delay = 32767;
            if (hasFrameTiming) {
                // Signed byte index of an earlier frame whose data is reused; -1 means this
                // frame's data follows inline.
                referenceIndex = resData[arrayIndex++];
                delay = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
            }
            if (referenceIndex == -1) {
                // The element count is read first and the box count second, yet boxes are stored
                // before the element count in the array.
                short dataLength = (short) (resData[arrayIndex++] & 0xFF);
                short boxCount = (short) (resData[arrayIndex++] & 0xFF);
                // Each box takes five shorts, an unsigned byte value then four coordinates, which
                // is why draw and countImageRefs skip boxCount * 5 shorts to reach the element
                // count.
                frameArray[elementOffset++] = boxCount;
                while (--boxCount >= 0) {
                    frameArray[elementOffset++] = (short) (resData[arrayIndex++] & 0xFF);
                    if (bytePositions) {
                        frameArray[elementOffset++] = resData[arrayIndex++];
                        frameArray[elementOffset++] = resData[arrayIndex++];
                        frameArray[elementOffset++] = (short) (resData[arrayIndex++] & 0xFF);
                        frameArray[elementOffset++] = (short) (resData[arrayIndex++] & 0xFF);
                    }
                    else {
                        frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                        frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                        frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                        frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                    }
                }
                frameArray[elementOffset++] = dataLength;
                while (--dataLength >= 0) {
                    // Element flag byte: bits 0-2 tag, bits 3-5 scale minus one (1 to 8), bits 6-7
                    // flip, with bit 6 horizontal and bit 7 vertical.
                    final short tag = (short) (resData[arrayIndex] & 0x7);
                    frameArray[elementOffset++] = tag;
                    final int flipFlags = (resData[arrayIndex] >> 6 & 0x3);
                    final int scale = ((resData[arrayIndex++] >> 3) & 0x7) + 1;
                    if (tag == 0) {
                        // An image element stores tag, x, y and an image word; its resource id is
                        // a big-endian 32-bit value.
                        final int imageResId = (resData[arrayIndex++] << 24) | ((resData[arrayIndex++] & 0xFF) << 16) | ((resData[arrayIndex++] & 0xFF) << 8) | (resData[arrayIndex++] & 0xFF);
                        short paletteIndex = 0;
                        if (usePalettes) {
                            paletteIndex = (short) (resData[arrayIndex++] & 0xFF);
                        }
                        if (bytePositions) {
                            frameArray[elementOffset++] = resData[arrayIndex++];
                            frameArray[elementOffset++] = resData[arrayIndex++];
                        }
                        else {
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                        }
                        // Reserve the image word now; it is filled once the cache slot is known.
                        final short imageSlot = elementOffset++;
                        int paletteKey = paletteIndex;
                        final int pngFlip;
                        // In palette mode the PNG is built unmirrored and the flip travels in bits
                        // 13-14 of the image word, so one cached image serves every mirroring;
                        // otherwise the flip is folded into the cache key.
                        if (usePalettes) {
                            pngFlip = 0;
                        }
                        else {
                            paletteKey |= flipFlags << 13;
                            pngFlip = flipFlags;
                        }
                        // Example: palette 3 at scale 2 gives 3 | 1 << 11 = 0x803.
                        final int cacheTag = paletteKey | (scale - 1) << 11;
                        int cacheIndex;
                        short imageIndex;
                        // Only the first slot holding this resource id is checked; if its tag
                        // differs, a new slot is made even when a later slot would match.
                        if ((cacheIndex = indexOf(SpriteAnimation.imageKeys, imageResId, 1)) != -1 && SpriteAnimation.imageFlags[cacheIndex] == cacheTag) {
                            imageIndex = (short) (cacheIndex | (flipFlags << 13));
                        }
                        else {
                            int slot;
                            // Grow all four parallel arrays by one so the new slot is the last
                            // index.
                            if (SpriteAnimation.pendingFreeSlots == 0) {
                                final Image[] tempImages = new Image[SpriteAnimation.images.length + 1];
                                System.arraycopy(SpriteAnimation.images, 0, tempImages, 0, SpriteAnimation.images.length);
                                SpriteAnimation.images = tempImages;
                                SpriteAnimation.imageKeys = appendInts(SpriteAnimation.imageKeys, new int[] { imageResId });
                                SpriteAnimation.imageFlags = appendInts(SpriteAnimation.imageFlags, new int[] { cacheTag });
                                SpriteAnimation.imageRefCounts = appendInts(SpriteAnimation.imageRefCounts, new int[1]);
                                slot = SpriteAnimation.imageKeys.length - 1;
                            }
                            else {
                                // Reuse the first slot whose key is -1.
                                slot = indexOf(SpriteAnimation.imageKeys, -1, 1);
                                SpriteAnimation.imageKeys[slot] = imageResId;
                                SpriteAnimation.imageFlags[slot] = cacheTag;
                                --SpriteAnimation.pendingFreeSlots;
                            }
                            if (!SpriteAnimation.usePalettes) {
                                final byte[] pngBytes;
                                // Non-palette mode creates the image straight from the resource
                                // bytes.
                                SpriteAnimation.images[slot] = Image.createImage(pngBytes = AppResources.readResource(imageResId), 0, pngBytes.length);
                                imageIndex = (short) slot;
                            }
                            else {
                                final byte[] imageData;
                                // Paletted source data starts with big-endian 16-bit width and
                                // height.
                                final int width = ((imageData = AppResources.readResource(imageResId))[0] << 8 | (imageData[1] & 0xFF));
                                final int height = imageData[2] << 8 | (imageData[3] & 0xFF);
                                byte[] pngData;
                                // Tags below 254 select a palette with one index byte per pixel
                                // read from offset 12; 254 selects 3-byte RGB and 255 4-byte RGBA
                                // pixels, both read from offset 4.
                                if ((cacheTag & 0x7FF) < 254) {
                                    pngData = SpriteAnimation.encodePng(SpriteAnimation.palettes[cacheTag & 0x7FF], imageData, width, height, -1, 12, pngFlip, scale);
                                }
                                else if ((cacheTag & 0x7FF) == 0xFE) {
                                    pngData = SpriteAnimation.encodePng(null, imageData, width, height, 254, 4, pngFlip, scale);
                                }
                                else {
                                    pngData = SpriteAnimation.encodePng(null, imageData, width, height, 255, 4, pngFlip, scale);
                                }
                                SpriteAnimation.images[slot] = Image.createImage(pngData, 0, pngData.length);
                                SpriteAnimation.imageFlags[slot] = cacheTag;
                                // The slot fills bits 0-10 and the flip bits 13-14; draw masks
                                // with 0x7FF, so slots must stay below 2048.
                                imageIndex = (short) (slot | (flipFlags << 13));
                            }
                        }
                        frameArray[imageSlot] = imageIndex;
                    }
                    else {
                        // A shape element stores tag, then colour as a signed high byte and a
                        // 16-bit low part, then its coordinates.
                        frameArray[elementOffset++] = resData[arrayIndex++];
                        frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                        // Byte mode stores six signed coordinates for triangles (tag 5), four
                        // signed ones for lines (tag 3), and two signed positions plus two
                        // unsigned sizes otherwise; 16-bit mode stores four signed shorts plus two
                        // more for triangles.
                        if (bytePositions) {
                            frameArray[elementOffset++] = resData[arrayIndex++];
                            frameArray[elementOffset++] = resData[arrayIndex++];
                            if (tag == 5) {
                                frameArray[elementOffset++] = resData[arrayIndex++];
                                frameArray[elementOffset++] = resData[arrayIndex++];
                                frameArray[elementOffset++] = resData[arrayIndex++];
                                frameArray[elementOffset++] = resData[arrayIndex++];
                            }
                            else if (tag == 3) {
                                frameArray[elementOffset++] = resData[arrayIndex++];
                                frameArray[elementOffset++] = resData[arrayIndex++];
                            }
                            else {
                                frameArray[elementOffset++] = (short) (resData[arrayIndex++] & 0xFF);
                                frameArray[elementOffset++] = (short) (resData[arrayIndex++] & 0xFF);
                            }
                        }
                        else {
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            if (tag == 5) {
                                frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                                frameArray[elementOffset++] = (short) ((resData[arrayIndex++] << 8) | (resData[arrayIndex++] & 0xFF));
                            }
                        }
                    }
                }
                // Record where this frame's data began so later frames can point back to it.
                frameArray[6 + (objectIndex << 1)] = startOffset;
            }
            else {
                // reuse the data of an earlier frame, marked by the high bit
                frameArray[6 + (objectIndex << 1)] = (short) (frameArray[6 + (referenceIndex << 1)] | 0x8000);
            }
            // The delay goes in the second short of the pair for both inline and reused frames.
            frameArray[6 + (objectIndex << 1) + 1] = delay;
        }
        return frameArray;
    }

    /**
     * Decodes each resource id in turn; an id of -1 leaves a null sequence, which the instance
     * methods treat as empty.
     */
    public static short[][] loadFrames(final int[] resIds) {
        final short[][] newFrames = new short[resIds.length][];
        for (int i = resIds.length; --i >= 0;) {
            newFrames[i] = loadFrame(resIds[i]);
        }
        return newFrames;
    }

    /**
     * Returns the whole current sequence array, not only the current frame's data.
     */
    public final short[] getCurrentFrame() {
        return frames[frameIndex];
    }

    /**
     * Adds delta and steps frames while the elapsed time covers the current delay. With
     * resetOnWrap the leftover is dropped, so one call moves at most one frame when delays are
     * positive; without it, delays of 100 and a delta of 250 step twice and keep 50.
     */
    public final void advance(final int delta) {
        if (frames[frameIndex] == null) {
            return;
        }
        elapsedTime += delta;
        while (elapsedTime >= elementDelay) {
            if (resetOnWrap) {
                elapsedTime = 0;
            }
            else {
                elapsedTime -= elementDelay;
            }
            final short[] frameData = frames[frameIndex];
            final short frameCount = frameData[4];
            // Past the last frame a looping sequence wraps to 0, while a non-looping one sets
            // ended and stays on its last frame, reloading that frame's delay.
            if (++elementIndex >= frameCount) {
                if (looping) {
                    elementIndex = 0;
                }
                else {
                    ended = true;
                    elementIndex = frameCount - 1;
                }
            }
            int delayIndex = (6 + (elementIndex << 1));
            // Mask off the reused-data flag so elementOffset points at real data.
            elementOffset = (frameData[delayIndex++] & 0x7FFF);
            elementDelay = frameData[delayIndex];
        }
    }

    /**
     * Draws the current frame so that the sequence's anchor lands on (x, y): each element goes to
     * x - anchorX plus its own offset. Elements are drawn in stored order, so later ones cover
     * earlier ones.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) == null) {
            return;
        }
        final int currentX = x - frameData[0];
        final int currentY = y - frameData[1];
        // Skip the box count and five shorts per box; the pre-increment below then lands on the
        // element count.
        int elementOffset = this.elementOffset + frameData[this.elementOffset] * 5;
        int remainingElements = frameData[++elementOffset];
        while (--remainingElements >= 0) {
            final short tag = frameData[++elementOffset];
            if (tag == 0) {
                final short imgX = frameData[++elementOffset];
                final short imgY = frameData[++elementOffset];
                final short imgFlip = frameData[++elementOffset];
                final int transform = (imgFlip >>> 13); // bit 0: horizontal mirror, bit 1: vertical mirror
                final short imageIndex = (short) (imgFlip & 0x7FF);
                final Image image = images[imageIndex];
                // while the title image is set, it stands in for images 1 to 12
                if (GameMain.titleImage != null) {
                    // Returning here ends the whole frame, so no element after it is drawn.
                    if (imageIndex > 1 && imageIndex < 13) return;
                    if (imageIndex == 1) {
                        graphics.drawImage(GameMain.titleImage, currentX, currentY + imgY + 20, Graphics.TOP | Graphics.LEFT);
                        return;
                    }
                }
                // Bit 0 maps to MIDP Sprite transform 2 (mirror), bit 1 to 1 (mirror with
                // 180-degree rotation, a vertical flip), and both together to 3 (180-degree
                // rotation).
                if (transform != 0) {
                    int mode = 0;
                    if ((transform & 1) != 0) {
                        mode = 2;
                    }
                    if ((transform & 2) != 0) {
                        mode |= 1;
                    }
                    graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), mode, currentX + imgX, currentY + imgY,
                            Graphics.TOP | Graphics.LEFT);
                } else {
                    graphics.drawImage(image, currentX + imgX, currentY + imgY, Graphics.TOP | Graphics.LEFT);
                }
            }
            else {
                // Colour is rebuilt as high << 16 | low 16 bits; for example 0x12 and 0x3456 give
                // 0x123456.
                final int colorHigh = frameData[++elementOffset] << 16;
                final int color = colorHigh | (frameData[++elementOffset] & 0xFFFF);
                graphics.setColor(color);
                // Tag 1 fills a rectangle, 2 outlines one, 3 draws a line between two points, 4
                // fills an ellipse from centre and radii, and 5 fills a triangle.
                if (tag == 3) {
                    final int x2 = currentX + frameData[++elementOffset];
                    final int y2 = currentY + frameData[++elementOffset];
                    final int fx0 = currentX + frameData[++elementOffset];
                    final int fy0 = currentY + frameData[++elementOffset];
                    graphics.drawLine(x2, y2, fx0, fy0);
                }
                else if (tag == 2) {
                    final int x3 = currentX + frameData[++elementOffset];
                    final int y3 = currentY + frameData[++elementOffset];
                    final short width = frameData[++elementOffset];
                    final int height = frameData[++elementOffset];
                    graphics.drawRect(x3, y3, width, height);
                }
                else if (tag == 1) {
                    final int fillX = currentX + frameData[++elementOffset];
                    final int fillY = currentY + frameData[++elementOffset];
                    final short fillW = frameData[++elementOffset];
                    final int fillH = frameData[++elementOffset];
                    graphics.fillRect(fillX, fillY, fillW, fillH);
                }
                else if (tag == 4) {
                    final int centerX = currentX + frameData[++elementOffset];
                    final int centerY = currentY + frameData[++elementOffset];
                    final short radiusX = frameData[++elementOffset];
                    final int radiusY = frameData[++elementOffset];
                    fillCircle(graphics, centerX, centerY, radiusX, radiusY, 1);
                }
                else if (tag == 5) {
                    final int triX1 = currentX + frameData[++elementOffset];
                    final int triY1 = currentY + frameData[++elementOffset];
                    final int triX2 = currentX + frameData[++elementOffset];
                    final int triY2 = currentY + frameData[++elementOffset];
                    final int triX3 = currentX + frameData[++elementOffset];
                    final int triY3 = currentY + frameData[++elementOffset];
                    fillTriangle(graphics, triX1, triY1, triX2, triY2, triX3, triY3, 1);
                }
            }
        }
    }

    /**
     * Switches to sequence newFrameIndex and restarts it at frame 0 with cleared time and ended
     * flag. For a null sequence only frameIndex changes, so looping and resetOnWrap keep their old
     * values.
     */
    public final void setSequence(final int newFrameIndex, final boolean looping, final boolean resetOnWrap) {
        frameIndex = newFrameIndex;
        final short[] frameData;
        if ((frameData = frames[frameIndex]) == null) {
            return;
        }
        ended = false;
        setElementIndex(0);
        this.looping = looping;
        this.resetOnWrap = resetOnWrap;
    }

    public final int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Counts sequences, not the frames within one.
     */
    public final int getFrameCount() {
        return frames.length;
    }

    /**
     * Jumps to frame newElementIndex of the current sequence, which must lie in 0 to count - 1
     * because it indexes the offset table directly; time and the ended flag are cleared.
     */
    public final void setElementIndex(final int newElementIndex) {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) == null) {
            return;
        }
        elementOffset = (frameData[6 + ((elementIndex = newElementIndex) << 1)] & 0x7FFF);
        elementDelay = frameData[6 + (elementIndex << 1) + 1];
        ended = false;
        elapsedTime = 0;
    }

    /**
     * A null sequence counts as finished; otherwise only a non-looping sequence that has stepped
     * past its last frame does.
     */
    public final boolean isFinished() {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) == null) {
            return true;
        }
        if (!looping && ended) {
            return true;
        }
        return false;
    }

    /**
     * This getter and the three after it return 0 while the current sequence is null.
     */
    public final int getAnchorX() {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) != null) {
            return frameData[0];
        }
        return 0;
    }

    public final int getAnchorY() {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) != null) {
            return frameData[1];
        }
        return 0;
    }

    public final int getBoundsWidth() {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) != null) {
            return frameData[2];
        }
        return 0;
    }

    public final int getBoundsHeight() {
        final short[] frameData;
        if ((frameData = frames[frameIndex]) != null) {
            return frameData[3];
        }
        return 0;
    }

    /**
     * Must run before loadFrame decodes a paletted image. The resource holds a count, then one
     * resource id per palette; each palette resource holds RGB triples, so 48 bytes give 16
     * colours. Any failure, checked or not, propagates through rethrow.
     */
    public static void loadPalettes() {
        try {
            // build a tiny indexed PNG once before any palette is loaded
            final byte[] probe;
            Image.createImage(probe = encodePng(new int[] { 0, 0 }, new byte[1], 1, 1, -1, 0, 0, 1), 0, probe.length);
            if (usePalettes) {
                final DataInputStream dis = AppResources.openResource(1179685);
                SpriteAnimation.palettes = new int[dis.readInt()][];
                for (int i = 0; i < SpriteAnimation.palettes.length; i++) {
                    final byte[] data = AppResources.readResource(dis.readInt());
                    final int colorCount = data.length / 3;
                    SpriteAnimation.palettes[i] = new int[colorCount];
                    for (int j = 0; j < colorCount; j++) {
                        // encodePng writes only the top three bytes of each packed colour into the
                        // PLTE chunk.
                        SpriteAnimation.palettes[i][j] = ((data[j * 3] & 0xFF) << 24) |
                                ((data[j * 3 + 1] & 0xFF) << 16) | ((data[j * 3 + 2] & 0xFF) << 8) | 0xFF;
                    }
                }
                dis.close();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Scan a sequence's frames and increment the reference count of each image they use.
     * Called for every sequence when an animator is created; the second argument is ignored.
     */
    private static void countImageRefs(final short[] frame, int amount) {
        // Negative starts carry the reused-data flag and are skipped, so shared data is counted
        // once, under the frame that stores it.
        for (int m = frame[4]; --m >= 0; ) {
            short start;
            if ((start = frame[6 + (m << 1)]) >= 0) {
                // Skip the box count and boxes to reach the element count, then walk elements by
                // their fixed sizes: four shorts for images, seven for shapes, nine for triangles.
                int j1 = start + (frame[start] * 5 + 1);
                int i2 = frame[j1++];
                while (--i2 >= 0) {
                    short tag;
                    if ((tag = frame[j1]) == 0) {
                        j1 += 3;
                        final int imageIndex = frame[j1++] & 0x7FF;
                        ++SpriteAnimation.imageRefCounts[imageIndex];
                        continue;
                    }
                    j1 += 7;
                    if (tag == 5) {
                        j1 += 2;
                    }
                }
            }
        }
    }

    /**
     * Search an int array for the first element matching the key value.
     * Returns -1 if not found or if the array is null. The third argument is ignored.
     */
    private static int indexOf(final int[] values, final int key, final int min) {
        if (values == null) {
            return -1;
        }
        // Linear scan, so cache lookups grow with the number of slots.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == key) {
                return i;
            }
        }
        return -1;
    }

    /** Concatenate two int arrays into a new array, preserving order from both inputs. */
    private static int[] appendInts(final int[] test, final int[] tmp) {
        // A null first array is treated as empty; the second must not be null.
        final int[] tmp2 = new int[((test == null) ? 0 : test.length) + tmp.length];
        if (test != null) {
            System.arraycopy(test, 0, tmp2, 0, test.length);
        }
        System.arraycopy(tmp, 0, tmp2, (test == null) ? 0 : test.length, tmp.length);
        return tmp2;
    }

    /**
     * Fills an ellipse around (centerX, centerY) with the given radii, one pair of mirrored
     * scanlines per row, using 8.8 fixed-point scaling. The last argument is ignored.
     */
    public static void fillCircle(final Graphics graphics, final int centerX, final int centerY, final int radiusX, final int radiusY, final int ignored) {
        // For each row from the top down to the centre, finds the widest halfWidth with (halfWidth
        // * ratio)^2 >> 16 <= radiusY^2 - i^2 and draws that span on the row and its mirror.
        // Example: radii 4 and 4 give ratio 256, a one-pixel span on the top row and a 9-pixel
        // span on the centre row.
        final int radiusYSquared = radiusY * radiusY;
        // Scales x into y units in 8.8 fixed point; a radiusX of 0 throws ArithmeticException.
        final int ratio = (radiusY << 8) / radiusX;
        final int ratioSquared = ratio * ratio;
        for (int i = -radiusY; i <= 0; ++i) {
            final int limit = radiusYSquared - i * i;
            for (int halfWidth = radiusX; halfWidth >= 0; halfWidth--) {
                if (halfWidth * halfWidth * ratioSquared >> 16 <= limit) {
                    // Spans start one pixel left of centerX - halfWidth; the centre row is drawn
                    // twice since i and -i coincide.
                    graphics.fillRect(centerX - halfWidth - 1, centerY + i, (halfWidth << 1) + 1, 1);
                    graphics.fillRect(centerX - halfWidth - 1, centerY - i, (halfWidth << 1) + 1, 1);
                    break;
                }
            }
        }
    }

    /**
     * Rasterizes a filled triangle using scanline interpolation (16.16 fixed-point).
     * Sorts vertices by y, handles the flat-top / flat-bottom split, and handles both
     * left-slope > right-slope and right-slope > left-slope orderings. The last argument is ignored.
     */
    public static void fillTriangle(final Graphics graphics, int x0, int y0, int x1, int y1, int x2, int y2, final int ignored) {
        int temp;
        // Three compare-swaps sort the vertices so y0 <= y1 <= y2, keeping each x with its y.
        if (y0 > y2) {
            temp = y0;
            y0 = y2;
            y2 = temp;
            temp = x0;
            x0 = x2;
            x2 = temp;
        }
        if (y0 > y1) {
            temp = y1;
            y1 = y0;
            y0 = temp;
            temp = x1;
            x1 = x0;
            x0 = temp;
        }
        if (y1 > y2) {
            temp = y1;
            y1 = y2;
            y2 = temp;
            temp = x1;
            x1 = x2;
            x2 = temp;
        }
        final int fx0 = x0 << 16;
        final int fx1 = x1 << 16;
        final int fx2 = x2 << 16;
        // Per-scanline x steps in 16.16 fixed point; Math.max keeps flat edges from dividing by
        // zero.
        final int slopeLong = (fx2 - fx0) / Math.max(y2 - y0, 1);
        final int slopeUpper = (fx1 - fx0) / Math.max(y1 - y0, 1);
        final int slopeLower = (fx2 - fx1) / Math.max(y2 - y1, 1);
        int curX_long = fx0;
        int curX_short = fx0;
        int curY = y0;
        // The upper half fills rows y0 to y1 - 1 between the long edge (y0 to y2) and the upper
        // edge, with the smaller slope as the left side. Example: (0,0), (0,4), (4,4) gives
        // slopeLong 65536 and slopeUpper 0, so the else branch fills widths 0, 1, 2 and 3.
        if (slopeLong <= slopeUpper) {
            while (curY < y1) {
                graphics.fillRect(curX_long >> 16, curY, (curX_short >> 16) - (curX_long >> 16), 1);
                curX_long += slopeLong;
                curX_short += slopeUpper;
                ++curY;
            }
        }
        else {
            while (curY < y1) {
                graphics.fillRect(curX_short >> 16, curY, (curX_long >> 16) - (curX_short >> 16), 1);
                curX_long += slopeLong;
                curX_short += slopeUpper;
                ++curY;
            }
        }
        // The lower half restarts the short edge at vertex 1 and compares it with the long edge's
        // x at row y1 to pick the left side; row y2 itself is never filled.
        curX_short = fx1;
        if (fx1 >= curX_long) {
            while (curY < y2) {
                graphics.fillRect(curX_long >> 16, curY, (curX_short >> 16) - (curX_long >> 16), 1);
                curX_long += slopeLong;
                curX_short += slopeLower;
                ++curY;
            }
        }
        else {
            while (curY < y2) {
                graphics.fillRect(curX_short >> 16, curY, (curX_long >> 16) - (curX_short >> 16), 1);
                curX_long += slopeLong;
                curX_short += slopeLower;
                ++curY;
            }
        }
    }

    /**
     * Builds an uncompressed PNG from raw pixel data starting at offset: palette indices
     * (mode -1, with the palette and a tRNS chunk making index 0 transparent), RGB (254) or
     * RGBA (255). Bit 0 of flip mirrors horizontally, bit 1 vertically; every pixel is
     * repeated scale times in both directions.
     */
    private static byte[] encodePng(int[] palette, byte[] pixels, int width, int height, int mode, int offset, int flip, int scale) {
        final boolean flipX = (flip & 1) > 0;
        final boolean flipY = (flip & 2) > 0;
        // Palette mode reads and writes one byte per pixel and adds PLTE (3 bytes per colour plus
        // 12) and tRNS (13 bytes) chunks; RGB reads 3 bytes and RGBA 4, and both write 4, with RGB
        // given an opaque alpha of 0xFF.
        int outCh = 4, inCh = 4, paletteHeaderSize = 0;
        if (mode == -1) { outCh = 1; inCh = 1; paletteHeaderSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4; }
        if (mode == 0xFE) inCh = 3;
        final int maxUncompressedBlockSize = 65531;
        final int srcWidth = width;
        height *= scale;
        width *= scale;
        // Each scanline holds a filter byte plus its pixels; width 10 at scale 2 in RGBA gives 20
        // * 4 + 1 = 81 bytes.
        final int lineStride = width * outCh + 1;
        final int totalSize = width * height * outCh + height;
        // Stored blocks are rounded down to whole scanlines so no row straddles two blocks; the
        // last block takes the remainder, which is also a whole number of rows.
        final int blockSize = maxUncompressedBlockSize - maxUncompressedBlockSize % lineStride;
        final int blocksCount = (totalSize - 1) / blockSize + 1;
        // IDAT holds the scanline bytes plus 2 zlib header bytes, 4 Adler-32 bytes and 5 header
        // bytes per stored block.
        final int IDatLength = totalSize + 6 + blocksCount * 5;
        // 33 bytes of signature and IHDR, the optional palette chunks, 12 bytes of IDAT framing
        // plus its data, and a 12-byte IEND chunk; bytes that are never written stay zero from
        // array creation.
        final byte[] result = new byte[paletteHeaderSize + 37 + 4 + 4 + IDatLength + 4 + 8];

        // PNG file signature.
        result[0] = (byte)0x89;
        result[1] = 0x50;
        result[2] = 0x4E;
        result[3] = 0x47;

        result[4] = 0x0D;
        result[5] = 0x0A;
        result[6] = 0x1A;
        result[7] = 0x0A;

        // IHDR data length 13; width and height use only their low 16 bits.
        result[11] = 0x0D;

        result[12] = 0x49; //I
        result[13] = 0x48; //H
        result[14] = 0x44; //D
        result[15] = 0x52; //R

        result[18] = (byte)(width >> 8);
        result[19] = (byte)width;

        result[22] = (byte)(height >> 8);
        result[23] = (byte)height;

        // Bit depth 8 and colour type 3 (indexed) or 6 (RGBA); the compression, filter and
        // interlace bytes stay 0.
        result[24] = 0x08;

        result[25] = (byte)(mode == -1 ? 3 : 6);

        // The CRC covers the chunk type and its 13 data bytes, not the length field.
        final int headerCrc = crc32(result, 12, 17);
        result[29] = (byte)(headerCrc >> 24);
        result[30] = (byte)(headerCrc >> 16);
        result[31] = (byte)(headerCrc >> 8);
        result[32] = (byte)headerCrc;

        int index = 33;
        if (mode == -1) {
            final int paletteHeaderLength = (palette.length * 3);

            result[35] = (byte)(paletteHeaderLength >> 8);
            result[36] = (byte)paletteHeaderLength;

            result[37] = 0x50; //P
            result[38] = 0x4C; //L
            result[39] = 0x54; //T
            result[40] = 0x45; //E

            index = 41;
            for (int i = 0; i < palette.length; i++) {
                result[index++] = (byte)(palette[i] >> 24);
                result[index++] = (byte)(palette[i] >> 16);
                result[index++] = (byte)(palette[i] >> 8);
            }

            final int paletteHeaderCrc = crc32(result, index - paletteHeaderLength - 4, paletteHeaderLength + 4);
            result[index++] = (byte)(paletteHeaderCrc >> 24);
            result[index++] = (byte)(paletteHeaderCrc >>> 16);
            result[index++] = (byte)(paletteHeaderCrc >>> 8);
            result[index++] = (byte)paletteHeaderCrc;

            // Skip the three zero high bytes of the tRNS length.
            index += 3;
            result[index++] = 0x01; // chunk length 1
            result[index++] = 0x74; //t
            result[index++] = 0x52; //R
            result[index++] = 0x4E; //N
            result[index++] = 0x53; //S
            index++; // alpha 0 for palette entry 0

            // The CRC covers the type and the single alpha byte; because tRNS lists only entry 0,
            // PNG keeps every other palette entry opaque.
            final int transparencyHeaderCrc = crc32(result, index - 5, 5);
            result[index++] = (byte)(transparencyHeaderCrc >> 24);
            result[index++] = (byte)(transparencyHeaderCrc >>> 16);
            result[index++] = (byte)(transparencyHeaderCrc >>> 8);
            result[index++] = (byte)transparencyHeaderCrc;
        }

        result[index++] = (byte)(IDatLength >> 24);
        result[index++] = (byte)(IDatLength >> 16);
        result[index++] = (byte)(IDatLength >> 8);
        result[index++] = (byte)(IDatLength);

        final int iDatIndex = index;

        result[index++] = 0x49; //I
        result[index++] = 0x44; //D
        result[index++] = 0x41; //A
        result[index++] = 0x54; //T

        // zlib header
        result[index++] = (byte)0x78;
        // 0x78 0x01 selects deflate with a 32K window and passes the zlib header check.
        result[index++] = (byte)0x01;

        int adler32 = 1;
        int blockLength = blockSize;
        int y = 0;
        for (int block = 0; block < blocksCount; block++) {
            // stored (uncompressed) deflate block header
            if (block == blocksCount - 1) {
                // Header byte 1 sets BFINAL on the last stored block and 0 on the rest; LEN
                // follows little-endian, then its ones' complement NLEN.
                result[index++] = 1;
                blockLength = totalSize - blockSize * (blocksCount - 1);
            }
            else {
                result[index++] = 0;
            }

            result[index++] = (byte)(blockLength);
            result[index++] = (byte)(blockLength >> 8);

            final int nblockLength = blockLength ^ 0xFFFF;
            result[index++] = (byte)(nblockLength);
            result[index++] = (byte)(nblockLength >> 8);

            int written = 0;
            // y carries over between blocks; each row writes its filter byte then width pixels,
            // and the loop stops when the block's byte count is reached, which falls on a row
            // boundary.
            for (; y < height && written < blockLength; y++) {
                written++;
                result[index++] = 0; // filter type: none

                // Dividing by scale repeats each source pixel; width 3 at scale 2 maps output
                // columns 0 to 5 to source columns 0, 0, 1, 1, 2, 2.
                int iy = flipY ? (height - y - scale) : y;
                if (scale != 1) iy /= scale;
                final int line = iy * srcWidth;
                for (int x = 0; x < width; x++) {
                    int ix = flipX ? (width - x - scale) : x;
                    if (scale != 1) ix /= scale;
                    int img = offset + (line + ix) * inCh;

                    result[index++] = pixels[img++];
                    if (mode != -1) {
                        result[index++] = pixels[img++];
                        result[index++] = pixels[img++];
                        result[index++] = mode == 0xFF ? pixels[img] : (byte)-1;
                    }
                    written += outCh;
                }
            }

            // Adler-32 over the bytes of this block
            int s2 = adler32 >>> 16;
            // Adler-32 runs over just the bytes written for this block, carrying s1 and s2 across
            // blocks so the final value covers the whole stream.
            int s1 = adler32 & 0xFFFF;
            final int end = index;
            for (int j = index - blockLength; j < end; j++) {
                s1 = (s1 + (result[j] & 0xFF)) % 65521;
                s2 = (s2 + s1) % 65521;
            }
            adler32 = (s2 << 16) + s1;
        }

        // Adler-32 check value at the end of the zlib stream
        result[index++] = (byte)(adler32 >> 24);
        result[index++] = (byte)(adler32 >>> 16);
        result[index++] = (byte)(adler32 >>> 8);
        result[index++] = (byte)adler32;

        // The IDAT CRC covers the type and all zlib bytes.
        final int iDatCrc = crc32(result, iDatIndex, index - iDatIndex);

        result[index++] = (byte)(iDatCrc >> 24);
        result[index++] = (byte)(iDatCrc >>> 16);
        result[index++] = (byte)(iDatCrc >>> 8);
        result[index++] = (byte)iDatCrc;

        // Skip IEND's zero length; the four bytes after its type are the fixed CRC of an empty
        // IEND chunk.
        index += 4;

        result[index++] = 0x49; //I
        result[index++] = 0x45; //E
        result[index++] = 0x4E; //N
        result[index++] = 0x44; //D

        result[index++] = (byte)0xAE;
        result[index++] = 0x42;
        result[index++] = 0x60;
        result[index] = (byte)0x82;

        return result;
    }

    /** Compute IEEE 802.3 CRC-32 over the specified byte range. Uses lookup table optimization. */
    private static int crc32(byte[] buf, int off, int len) {
        // Builds the reflected table for polynomial 0xEDB88320 on first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++) {
                    if ((c & 1) != 0) {
                        c = 0xedb88320 ^ (c >>> 1);
                    } else {
                        c = c >>> 1;
                    }
                }
                crcTable[n] = c;
            }
        }

        // Standard CRC-32: start at all ones, fold each byte through the table, and invert the
        // result; the & 255 also strips the sign of negative bytes.
        int crc = 0xFFFFFFFF;
        for (int n = off; n < len + off; n++) {
            crc = crcTable[(crc ^ buf[n]) & 255] ^ (crc >>> 8);
        }
        return crc ^ -1;
    }

    // Rethrows any throwable, checked or not, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked Throwable escape without a throws clause; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
