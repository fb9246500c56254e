/*
 * Keeps a table of decoded images and a table of animation players, each addressed by slot index,
 * with a use count per slot. requestImage finds or allocates an image slot and either builds the
 * image at once or queues it; loadNextPending drains that queue one entry per call. buildPng turns
 * raw resource bytes (palette indices, RGB or RGBA) into an in-memory PNG made of uncompressed
 * deflate blocks and decodes it with Image.createImage; indexed images take their colours from the
 * palettes that loadPalettes must read first. addUses walks a sprite's frame commands to raise or
 * lower the counts, and releaseUnused empties image slots whose count is zero so they can be
 * reused.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class SpriteCache {

    /**
     * images, useCounts, imageIds, imageTypes and imageKeys are parallel: one index is one image
     * slot. The arrays start at the Vector's initial capacity of 297, and requestImage doubles all
     * four together.
     */
    private static Vector images = new Vector(297, 297);
    private static short[] useCounts = new short[images.capacity()];
    private static int[] imageIds = new int[images.capacity()];
    private static byte[] imageTypes = new byte[images.capacity()];
    /**
     * Holds the key built in requestImage, (scale - 1) << 8 | flags, cut to a short.
     */
    private static short[] imageKeys = new short[images.capacity()];
    /**
     * pendingLoads stores five ints per queued image (slot, id, type, flags, scale); pendingCount
     * counts entries and pendingIndex is the next one loadNextPending handles.
     */
    private static int pendingIndex;
    private static int pendingCount;
    private static int[] pendingLoads;
    private static int[] crcTable;
    private static Hashtable imageCache;
    /**
     * One ARGB array per palette resource; entry 0 of each is fully transparent.
     */
    private static int[][] palettes;
    private static Vector animators;
    private static short[] animUseCounts;
    private static int[] animIds;
    /**
     * Placed in an animator slot while its sprite loads, so the slot is not seen as free.
     */
    private static Object loadingMarker;

    /**
     * The index resource is a list of 4-byte resource ids, one per palette. Each palette resource
     * is packed RGB triplets, so 768 bytes give 256 colours. If a read fails, that palette's entry
     * stays null or partly filled.
     */
    public static void loadPalettes() {
        byte[] index = Screen.loadBytes(131262);
        int count = index.length / 4;
        DataInputStream indexStream = new DataInputStream(new ByteArrayInputStream(index));
        palettes = new int[count][];

        for (int i = 0; i < count; ++i) {
            try {
                int resourceId = indexStream.readInt();
                byte[] rgb = Screen.loadBytes(resourceId);
                int colorCount = rgb.length / 3;
                palettes[i] = new int[colorCount];
                ByteArrayInputStream colorStream = new ByteArrayInputStream(rgb);

                for (int color = 0; color < colorCount; ++color) {
                    int red = colorStream.read();
                    int green = colorStream.read();
                    int blue = colorStream.read();
                    // Opaque alpha is added: bytes 0x12, 0x34, 0x56 become 0xFF123456.
                    palettes[i][color] = 255 << 24 | red << 16 | green << 8 | blue;
                }

                palettes[i][0] = 0;
            } catch (IOException e) {
            }
        }

    }

    public static void resetPendingIndex() {
        pendingIndex = 0;
    }

    /**
     * An asynchronous open restarts draining from the start of the queue; entries whose slot
     * already holds an image are skipped by loadNextPending. Returns null when the sprite data
     * cannot be read.
     */
    public static SoundData openSprite(int id, boolean sync) {
        if (!sync) {
            pendingIndex = 0;
        }

        SoundData data = null;

        try {
            data = new SoundData(id, sync);
        } catch (IOException e) {
        }

        return data;
    }

    public static SoundData openSprite(int id) {
        return openSprite(id, false);
    }

    /**
     * Every sprite is opened asynchronously, so pendingIndex is reset once per id.
     */
    public static SoundData[] openSprites(int[] ids) {
        SoundData[] result = new SoundData[ids.length];

        for (int i = 0; i < ids.length; ++i) {
            result[i] = openSprite(ids[i]);
        }

        return result;
    }

    public static Image getImage(int id) {
        // 1024 is a scale of 1.0 in the 10-bit fixed point that buildPng uses.
        return loadImage(id, 0, 1024).image;
    }

    /**
     * The resource's first byte carries a scale multiplier in its high nibble, plus one: 0x10
     * gives 2, built at 2 << 10 = 2048, twice the stored size. The next int and byte name the
     * pixel resource and its type. The result is null when reading fails.
     */
    private static ImageBuffer loadImage(int id, int flags, int scale) {
        ImageBuffer buffer = null;
        if (id != -1) {
            DataInputStream stream = Screen.openStream(id);

            try {
                int storedScale = (stream.read() >> 4) + 1;
                int resourceId = stream.readInt();
                int type = stream.read();
                stream.close();
                buffer = buildPng(resourceId, type, 0, storedScale << 10);
            } catch (IOException e) {
            }

            if (imageCache == null) {
                imageCache = new Hashtable();
            }

            String key = "" + 0 + '.' + 1024 + '.' + 1024 + '.' + id;
            imageCache.put(key, buffer);
        }

        return buffer;
    }

    /**
     * On return result[0] is the image slot and result[1] the flip the drawer must still apply.
     * Only type 255 bakes the flip into the pixels and the key; other types keep flags at 0, so
     * every flip of one image shares a slot and the flip is done at draw time.
     */
    public static void requestImage(int id, int type, int flip, int scale, boolean sync, int[] result) {
        boolean flipAtDraw = true;
        int flags = 0;
        result[1] = 0;
        if (type == 255) {
            flags = flip;
            flipAtDraw = false;
        }

        // Composite key
        int key = (scale - 1) << 8 | flags;
        int found = findImage(id, type, key);

        if (found != -1) {
            result[0] = found;
            if (flipAtDraw) {
                result[1] = flip;
            }
            return;
        } else {
            // No exact match: an id of -1 finds any slot that releaseUnused emptied, whatever its
            // type or key.
            found = findImage(-1, 0, 0);

            if (found == -1) {
                found = images.size();
                // All four parallel arrays are doubled together once the Vector outgrows them; the
                // Vector grows itself.
                if (found == imageIds.length) {
                    int newLength = found << 1;
                    int[] newIds = new int[newLength];
                    byte[] newTypes = new byte[newLength];
                    short[] newCounts = new short[newLength];
                    short[] newKeys = new short[newLength];
                    System.arraycopy(imageIds, 0, newIds, 0, found);
                    System.arraycopy(imageTypes, 0, newTypes, 0, found);
                    System.arraycopy(useCounts, 0, newCounts, 0, found);
                    System.arraycopy(imageKeys, 0, newKeys, 0, found);
                    imageIds = newIds;
                    imageTypes = newTypes;
                    useCounts = newCounts;
                    imageKeys = newKeys;
                }

                // A reused slot keeps its old count instead.
                useCounts[found] = 0;
            }

            imageIds[found] = id;
            imageTypes[found] = (byte) type;
            imageKeys[found] = (short) key;
            // A new slot is appended as null first so setElementAt has an element to replace.
            if (found == images.size()) {
                images.addElement(null);
            }

            if (sync) {
                ImageBuffer img = buildPng(id, type, flags, scale << 10);
                images.setElementAt(img, found);
            } else {
                if (pendingLoads == null) {
                    pendingLoads = new int[1485];
                }

                // Each entry takes five ints; the array doubles when the next entry would start
                // past its end. 1485 holds 297 entries.
                int slot = pendingCount * 5;
                if (slot == pendingLoads.length) {
                    int[] bigger = new int[pendingLoads.length << 1];
                    System.arraycopy(pendingLoads, 0, bigger, 0, slot);
                    pendingLoads = bigger;
                }

                pendingLoads[slot] = found;
                pendingLoads[slot + 1] = id;
                pendingLoads[slot + 2] = type;
                pendingLoads[slot + 3] = flags;
                pendingLoads[slot + 4] = scale;
                ++pendingCount;

                // keep the queue sorted by resource id
                for (; slot > 0 && pendingLoads[slot + 1] < pendingLoads[slot + 1 - 5]; slot -= 5) {
                    for (int k = 0; k < 5; ++k) {
                        int tmp = pendingLoads[slot + k];
                        pendingLoads[slot + k] = pendingLoads[slot - 5 + k];
                        pendingLoads[slot - 5 + k] = tmp;
                    }
                }
            }

            result[0] = found;
            if (flipAtDraw) {
                result[1] = flip;
            }

        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * Needs a non-empty queue. A slot that already holds an image, for example one requested
     * twice, is skipped. Once the last entry is handled the whole queue is dropped.
     */
    public static void loadNextPending() {
        int offset = pendingIndex * 5;
        int slot;
        if (getImageAt(slot = pendingLoads[offset++]) == null) {
            // The stored scale is a whole multiplier, shifted into the 10-bit fixed point buildPng
            // expects.
            ImageBuffer img = buildPng(pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset++], pendingLoads[offset] << 10);
            images.setElementAt(img, slot);
        }

        ++pendingIndex;
        if (pendingIndex == pendingCount) {
            pendingLoads = null;
            pendingIndex = 0;
            pendingCount = 0;
        }

    }

    /**
     * scale is 10-bit fixed point (1024 = 1.0) and flags bit 0 flips X, bit 1 flips Y. Type 253
     * wraps the id directly. The source starts with a big-endian width. Types below 254 are
     * palette numbers with a 10-byte header and one index byte per pixel; 254 is RGB and 255 RGBA
     * after a 2-byte header. The height follows from the length: indexed width 16 and 138 bytes
     * give (138 - 10) / 16 = 8.
     */
    private static ImageBuffer buildPng(int id, int type, int flags, int scale) {
        if (type == 253) {
            return new ImageBuffer(id);
        }

        byte[] source = Screen.loadBytes(id);
        int width = source[0] << 8 | source[1] & 255;
        int[] palette = null;
        int format;
        int dataOffset;
        int height;
        if (type != 254 && type != 255) {
            dataOffset = 10;
            height = (source.length - 10) / width;
            palette = palettes[type];
            format = -1;
        } else {
            format = type;
            dataOffset = 2;
            int bytesPerColumn = (source.length - 2) / width;
            if (type == 254) {
                height = bytesPerColumn / 3;
            } else {
                height = bytesPerColumn >> 2;
            }
        }

        boolean flipX = (flags & 1) != 0;
        boolean flipY = (flags & 2) != 0;
        // Always true for palette types, since their data offset is 10.
        boolean indexed = format == -1 && dataOffset != 0;
        int outBytesPerPixel = 4;
        int srcBytesPerPixel = 4;
        int paletteChunksSize = 0;
        if (format == -1) {
            outBytesPerPixel = 1;
            srcBytesPerPixel = 1;
            // PLTE and tRNS chunks with their lengths, types and CRCs
            paletteChunksSize = 3 * palette.length + 4 + 4 + 4 + 1 + 4 + 4 + 4;
        } else if (format == 254) {
            srcBytesPerPixel = 3;
        }

        // Scaled sizes are at least 1 pixel: width 20 at scale 512 gives 10.
        int scaledWidth = width * scale >> 10;
        int outWidth = scaledWidth > 0 ? scaledWidth : 1;
        int scaledHeight = height * scale >> 10;
        int outHeight = scaledHeight > 0 ? scaledHeight : 1;
        // largest stored deflate block that holds whole scanlines
        int blockLimit = 65531 - 65531 % (outWidth * outBytesPerPixel + 1);
        int rawSize = outWidth * outHeight * outBytesPerPixel + outHeight;
        int blockCount = (rawSize - 1) / blockLimit + 1;
        // Adds the 2-byte zlib header, the 4-byte Adler-32 and a 5-byte header per stored block.
        int idatLength = rawSize + 6 + blockCount * 5;
        // 57 bytes are the 8-byte signature, the 25-byte IHDR chunk, IDAT's length, type and CRC,
        // and the 12-byte IEND chunk.
        byte[] png = new byte[idatLength + 57 + paletteChunksSize];

        // PNG signature
        png[0] = -119;
        png[1] = 80;
        png[2] = 78;
        png[3] = 71;
        png[4] = 13;
        png[5] = 10;
        png[6] = 26;
        png[7] = 10;
        // IHDR
        png[11] = 13;
        png[12] = 73;
        png[13] = 72;
        png[14] = 68;
        png[15] = 82;
        png[18] = (byte) (outWidth >> 8);
        png[19] = (byte) outWidth;
        png[22] = (byte) (outHeight >> 8);
        png[23] = (byte) outHeight;
        png[24] = 8;
        // Bit depth 8 with colour type 3 (palette) or 6 (RGBA).
        png[25] = (byte) (format == -1 ? 3 : 6);
        // A chunk CRC covers its type and data: 4 type bytes plus 13 IHDR data bytes from offset
        // 12.
        int crc = crc32(png, 12, 17);
        png[29] = (byte) (crc >> 24);
        png[30] = (byte) (crc >> 16);
        png[31] = (byte) (crc >> 8);
        png[32] = (byte) crc;
        int pos = 33;

        if (format == -1) {
            // PLTE
            int paletteLength = palette.length * 3;
            png[35] = (byte) (paletteLength >> 8);
            png[36] = (byte) paletteLength;
            png[37] = 80;
            png[38] = 76;
            png[39] = 84;
            png[40] = 69;
            pos = 41;

            for (int i = 0; i < palette.length; ++i) {
                png[pos++] = (byte) (palette[i] >> 16);
                png[pos++] = (byte) (palette[i] >> 8);
                png[pos++] = (byte) palette[i];
            }

            // Covers the PLTE type and colour bytes, not the length.
            crc = crc32(png, pos - paletteLength - 4, paletteLength + 4);
            png[pos++] = (byte) (crc >> 24);
            png[pos++] = (byte) (crc >>> 16);
            png[pos++] = (byte) (crc >>> 8);
            png[pos++] = (byte) crc;

            // tRNS: palette index 0 is fully transparent
            pos += 3;
            png[pos++] = 1;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            ++pos;
            // Covers the 4 type bytes and the single zero alpha byte.
            crc = crc32(png, pos - 5, 5);
            png[pos++] = (byte) (crc >> 24);
            png[pos++] = (byte) (crc >>> 16);
            png[pos++] = (byte) (crc >>> 8);
            png[pos++] = (byte) crc;
        }

        // IDAT made of stored (uncompressed) deflate blocks
        png[pos++] = (byte) (idatLength >> 24);
        png[pos++] = (byte) (idatLength >> 16);
        png[pos++] = (byte) (idatLength >> 8);
        png[pos++] = (byte) idatLength;
        int idatStart = pos;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // Zlib header 0x78 0x01: deflate with a 32K window, and 0x7801 is a multiple of 31 as the
        // header check needs.
        png[pos++] = 120;
        png[pos++] = 1;
        int adler = 1;
        int blockSize = blockLimit;
        int row = 0;
        // the source already carries the Adler-32 and CRC for an unscaled, unflipped indexed image
        boolean copyChecksums = scale == 1024 && flags == 0 && indexed;
        int rowBytes = outBytesPerPixel * outWidth;

        for (int block = 0; block < blockCount; ++block) {
            // Only the last block sets the final-block bit and takes the remainder: rawSize 1000
            // under a limit of 65363 is one block of (999 % 65363) + 1 = 1000 bytes. Earlier
            // blocks leave that byte 0, a stored non-final block.
            if (block == blockCount - 1) {
                png[pos] = 1;
                blockSize = (rawSize - 1) % blockLimit + 1;
            }

            ++pos;
            png[pos++] = (byte) blockSize;
            png[pos++] = (byte) (blockSize >> 8);
            // Stored block header: length little-endian, then its ones' complement.
            int inverted = blockSize ^ 65535;
            png[pos++] = (byte) inverted;
            png[pos++] = (byte) (inverted >> 8);

            // row is shared across blocks, so a block resumes at the line after the previous
            // block's last one; written counts each filter byte plus the pixel bytes.
            for (int written = 0; row < outHeight && written < blockSize; written += rowBytes, ++row) {
                ++written;
                // filter type 0
                ++pos;
                int srcRow = flipY ? outHeight - row - 1 : row;
                if (scale != 1024) {
                    // Nearest-neighbour mapping back to the source: at scale 2048, output row 5
                    // reads source row (5 << 10) / 2048 = 2.
                    srcRow = (srcRow << 10) / scale;
                }

                int rowStart = srcRow * (width * srcBytesPerPixel) + dataOffset;
                // Unscaled indexed lines are copied byte for byte, reversed when flipping X.
                if (format == -1 && scale == 1024) {
                    if (flipX) {
                        int from = rowStart + outWidth - 1;
                        int remaining = outWidth;
                        while (--remaining >= 0) {
                            png[pos++] = source[from--];
                        }
                    } else {
                        int from = rowStart;
                        int remaining = outWidth;
                        while (--remaining >= 0) {
                            png[pos++] = source[from++];
                        }
                    }
                } else {
                    for (int col = 0; col < outWidth; ++col) {
                        int srcCol = flipX ? outWidth - col - 1 : col;
                        if (scale != 1024) {
                            srcCol = (srcCol << 10) / scale;
                        }

                        int from = rowStart + srcCol * srcBytesPerPixel;
                        png[pos++] = source[from];
                        if (format != -1) {
                            ++from;
                            png[pos++] = source[from];
                            ++from;
                            png[pos++] = source[from];
                            int alphaPos = pos++;
                            byte alpha;
                            if (format == 255) {
                                ++from;
                                alpha = source[from];
                            } else {
                                // RGB sources get opaque alpha, the byte -1 being 0xFF.
                                alpha = -1;
                            }

                            png[alphaPos] = alpha;
                        }
                    }
                }
            }

            // Adler-32 update over exactly this block's filter and pixel bytes, which end at pos;
            // the 5-byte block header is left out.
            if (!copyChecksums) {
                int high = adler >>> 16;
                int low = adler & 65535;
                int end = pos;
                for (int k = pos - blockSize; k < end; ++k) {
                    low = (low + (png[k] & 255)) % 65521;
                    high = (high + low) % 65521;
                }

                adler = (high << 16) + low;
            }
        }

        if (copyChecksums) {
            // Source bytes 2 to 9 hold the Adler-32 followed by the IDAT CRC.
            png[pos++] = source[2];
            png[pos++] = source[3];
            png[pos++] = source[4];
            png[pos++] = source[5];
            png[pos++] = source[6];
            png[pos++] = source[7];
            png[pos++] = source[8];
            png[pos] = source[9];
        } else {
            png[pos++] = (byte) (adler >> 24);
            png[pos++] = (byte) (adler >>> 16);
            png[pos++] = (byte) (adler >>> 8);
            png[pos++] = (byte) adler;
            // The IDAT CRC runs from its type bytes through the Adler-32.
            crc = crc32(png, idatStart, pos - idatStart);
            png[pos++] = (byte) (crc >> 24);
            png[pos++] = (byte) (crc >>> 16);
            png[pos++] = (byte) (crc >>> 8);
            png[pos] = (byte) crc;
        }

        // IEND
        pos += 5;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        // The fixed CRC of the empty IEND chunk.
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return new ImageBuffer(Image.createImage(png, 0, png.length));
    }

    /**
     * Skips frames marked as reused so shared frames are counted once. Opcode 1 commands change
     * the image count in command[3], kept at 0 or above. Opcode 9 commands change the animator
     * count in command[4]; when it falls to 0 or below it is set to 0, and a live player is
     * released and its slot emptied. A count of 1 with delta -1 frees the animator.
     */
    public static void addUses(SoundData data, int delta) {
        if (data != null) {
            int frameIndex = data.getFrameCount();
            while (--frameIndex >= 0) {
                if (!data.isFrameReused(frameIndex)) {
                    Frame2 frame = data.getFrame(frameIndex);
                    int[][] commands = frame.getCommands();
                    int commandIndex = commands.length;

                    while (--commandIndex >= 0) {
                        int[] command = commands[commandIndex];
                        int opcode = command[0];
                        if (opcode == 1) {
                            int slot = command[3];
                            int count = useCounts[slot] + delta;
                            if (count < 0) {
                                count = 0;
                            }

                            useCounts[slot] = (short) count;
                            continue;
                        }

                        if (opcode == 9) {
                            int animIndex = command[4];
                            animUseCounts[animIndex] += delta;
                            if (animUseCounts[animIndex] <= 0) {
                                animUseCounts[animIndex] = 0;
                                SequencePlayer player;
                                if ((player = getAnimatorAt(animIndex)) != null) {
                                    player.release();
                                    animators.setElementAt(null, animIndex);
                                }
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Scans from the newest slot back. An id of -1 matches any empty slot; otherwise type and key
     * must match too, with the stored byte masked so types 253 to 255 compare as positive.
     */
    private static int findImage(int id, int type, int key) {
        int index = images.size();

        while (--index >= 0) {
            if (imageIds[index] == id && (id == -1 || type == (imageTypes[index] & 255) && key == imageKeys[index])) {
                return index;
            }
        }

        return -1;
    }

    /**
     * CRC-32 with the reflected polynomial 0xEDB88320, as PNG chunks require. The 256-entry table
     * is built on the first call and kept.
     */
    private static int crc32(byte[] data, int offset, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; ++n) {
                int value = n;
                for (int bit = 0; bit < 8; ++bit) {
                    if ((value & 1) != 0) {
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }

                    crcTable[n] = value;
                }
            }
        }

        int crc = -1;
        int end = length + offset;

        for (; offset < end; ++offset) {
            // Only the low 8 bits of the sign-extended byte count, so the & 255 makes negative
            // bytes index correctly.
            crc = crcTable[(crc ^ data[offset]) & 255] ^ crc >>> 8;
        }

        return ~crc;
    }

    /**
     * A slot is freed only when it holds an image and its count is 0; its id becomes -1 so
     * findImage can hand it out again.
     */
    public static void releaseUnused() {
        int index = images.size();

        while (--index >= 0) {
            if (useCounts[index] == 0 && getImageAt(index) != null) {
                images.setElementAt(null, index);
                imageIds[index] = -1;
            }
        }
    }

    /**
     * Returns the slot of a live animator with the same id, if any. Otherwise it takes the first
     * empty slot or appends one, doubling the id and count arrays when the slot reaches their
     * length. The player is built and stored before the slot is returned.
     */
    public static int loadAnimator(int id, boolean sync) {
        if (animIds == null) {
            animIds = new int[297];
            animUseCounts = new short[297];
            animators = new Vector(297);
        }

        int size = animators.size();

        for (int i = 0; i < size; ++i) {
            if (id == animIds[i] && animators.elementAt(i) != null) {
                return i;
            }
        }

        int slot;
        for (slot = 0; slot < size && animators.elementAt(slot) != null; ++slot) {
        }

        if (slot >= animIds.length) {
            int oldLength = animIds.length;
            int newLength = oldLength << 1;
            short[] newUseCounts = new short[newLength];
            int[] newIds = new int[newLength];
            System.arraycopy(animUseCounts, 0, newUseCounts, 0, oldLength);
            System.arraycopy(animIds, 0, newIds, 0, oldLength);
            animUseCounts = newUseCounts;
            animIds = newIds;
        }

        if (slot == size) {
            animators.addElement(null);
        }

        if (loadingMarker == null) {
            loadingMarker = new Object();
        }

        // marks the slot as taken while the sprite loads
        animators.setElementAt(loadingMarker, slot);
        animIds[slot] = id;
        SoundData data = openSprite(id, sync);
        SequencePlayer player = new SequencePlayer(data);
        player.select(0, -2, false);
        animators.setElementAt(player, slot);
        return slot;
    }

    public static ImageBuffer getImageAt(int index) {
        return (ImageBuffer) images.elementAt(index);
    }

    public static SequencePlayer getAnimatorAt(int index) {
        return (SequencePlayer) animators.elementAt(index);
    }

    /**
     * Blends each ARGB channel separately. Alpha uses >>> so it stays unsigned. Green is blended
     * in place and masked afterwards. Blending 0xFF000000 to 0xFFFFFFFF at step 1 of 2 gives
     * 0xFF7F7F7F. steps must not be 0.
     */
    public static int blendColor(int from, int to, int step, int steps) {
        return interpolate(from >>> 24, to >>> 24, step, steps) << 24
                | interpolate(from >> 16 & 255, to >> 16 & 255, step, steps) << 16
                | interpolate(from & 0xff00, to & 0xff00, step, steps) & 0xff00
                | interpolate(from & 255, to & 255, step, steps);
    }

    /**
     * Integer division truncates: from 10 to 20 at step 1 of 3 gives 10 + 10 / 3 = 13.
     */
    public static int interpolate(int from, int to, int step, int steps) {
        return from + (to - from) * step / steps;
    }
}
