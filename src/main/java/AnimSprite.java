/*
 * Plays frame-based sprite animations from shared per-sheet tables. The static init and load
 * methods build these tables from Game's resource data, one sheet per resource id. Each instance
 * picks a sheet, an animation (currentFrame) and a step within it (tick), and keeps its position
 * in 8.8 fixed point relative to an optional chain of parents. paint draws the current step's
 * image and then advances the animation, so animation speed follows the number of paint calls; the
 * bounds, flag and last-frame queries read the same tables. init must run before load, and a sheet
 * must be loaded before instances using it are painted or queried.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

class AnimSprite
    extends Sprite
{
    /**
     * Builds an instance with no sheet (index -1). It needs a valid sheetIndex before paint or any
     * frame query, because those index the static tables with it.
     */
    AnimSprite() {
        this.slots = new byte[16];
        this.frameTime = 0;
        this.frameCount = 0;
        this.sheetIndex = -1;
        this.currentFrame = 0;
        this.tick = 0;
        this.subTick = 0;
    }
    
    /**
     * Positions are given in pixels and stored shifted left by 8. setFrame(0) runs while
     * currentFrame is still 0, so it returns early and the tick counters keep their default of
     * zero. The sprite is then added to Game in front or behind, as inFront says.
     */
    AnimSprite(final int id, final Sprite parent, final int x, final int y, final byte layer, final boolean inFront) {
        this.slots = new byte[16];
        this.frameTime = 0;
        this.frameCount = 0;
        this.sheetIndex = toIndex(id);
        this.layer = layer;
        this.setFrame(0);
        this.parent = parent;
        this.x = x << 8;
        this.y = y << 8;
        Game.addObject(this, inFront);
    }
    
    /**
     * Same setup as the positioned constructor above, but with layer 30, and the object is not
     * added to Game's object list here.
     */
    AnimSprite(final int id, final Sprite parent, final int x, final int y) {
        this.frameTime = 0;
        this.frameCount = 0;
        this.sheetIndex = toIndex(id);
        this.layer = 30;
        this.setFrame(0);
        this.parent = parent;
        this.x = x << 8;
        this.y = y << 8;
    }
    
    /**
     * Saves the step about to be drawn so getSavedBounds can still report it after the advance
     * below. The screen position adds the pixel part of every parent's x and y.
     */
    void paint(final Graphics graphics) {
        this.savedFrame = this.currentFrame;
        this.savedTick = this.tick;
        // Flag bit 0x4 only skips drawing; the animation below still advances.
        if ((this.flags & 0x4) == 0x0) {
            int screenX = this.x >> 8;
            int screenY = this.y >> 8;
            Sprite sprite = this.parent;
            while (sprite != null) {
                screenX += sprite.x >> 8;
                screenY += sprite.y >> 8;
                sprite = sprite.parent;
            }
            // Byte 0 of a step record is the image index, and times 4 it gives that image's offset
            // in frameBounds: image 5 gives offset 20, and frame >> 2 turns it back into 5.
            final int frame = (frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4] & 0xFF) * 4 & 0xFFF;
            // frameBounds holds width, height, anchor x and anchor y for each image. With flag bit
            // 0x1 the image is mirrored, so the anchor is measured from the right edge: for width
            // 20 and anchor 5, the left edge lands 15 pixels left of the position instead of 5.
            final int drawX = screenX - (((this.flags & 0x1) == 0x1) ? ((int)frameBounds[this.sheetIndex][frame + 0] - frameBounds[this.sheetIndex][frame + 2]) : frameBounds[this.sheetIndex][frame + 2]);
            final int drawY = screenY - frameBounds[this.sheetIndex][frame + 3];
            final int width = frameBounds[this.sheetIndex][frame] & 0xFF;
            final int height = frameBounds[this.sheetIndex][frame + 1] & 0xFF;
            // Drawing is clipped to the 176 by 176 screen area.
            graphics.setClip(0, 0, 176, 176);
            if (this.sheetIndex == 0) {
                // the first sheet is stored as palette indices and coloured at draw time
                for (int pixelCount = width * height, i = 0; i < pixelCount; ++i) {
                    // pixelBuffer has 3600 entries, so a sheet-0 image may have at most 3600
                    // pixels, such as 60 by 60. paletteIndex picks the palette as loaded or the
                    // darkened one.
                    AnimSprite.pixelBuffer[i] = AnimSprite.palette[AnimSprite.paletteIndex][AnimSprite.rawPixels[frame >> 2][i] & 0xFF];
                }
                // 8192 is DirectGraphics' horizontal flip and 4444 its 16-bit ARGB pixel format.
                // The scan length equals the width because images are stored row by row without
                // padding.
                DirectUtils.getDirectGraphics(graphics).drawPixels(AnimSprite.pixelBuffer, true, 0, width, drawX, drawY, width, height, ((this.flags & 0x1) == 0x1) ? 8192 : 0, 4444);
            }
            else {
                DirectUtils.getDirectGraphics(graphics).drawPixels(AnimSprite.frameSprites[this.sheetIndex][frame >> 2], true, 0, width, drawX, drawY, width, height, ((this.flags & 0x1) == 0x1) ? 8192 : 0, 4444);
            }
        }
        // While the game is paused, only sprites with flag bit 0x10 keep animating; flag bit 0x8
        // freezes the animation at all times.
        if (Game.paused && (this.flags & 0x10) == 0x0) {
            return;
        }
        if ((this.flags & 0x8) != 0x0) {
            return;
        }
        // A step duration of 0 holds the current step until setFrame switches to another
        // animation.
        if (frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 1] == 0) {
            return;
        }
        // subTick counts paints within a step. With duration 3 the step is drawn three times, and
        // on the third paint tick moves on.
        ++this.subTick;
        if ((frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 1] & 0xFF) > this.subTick) {
            return;
        }
        this.subTick = 0;
        // The even entries of frameIndex hold each animation's step count; reaching it wraps tick
        // back to 0, so animations loop.
        if (frameIndex[this.sheetIndex][this.currentFrame * 2] > ++this.tick) {
            return;
        }
        this.tick = 0;
    }
    
    /**
     * Switching to a different animation restarts it at step 0. Asking for the animation already
     * playing keeps its progress, so repeated calls do not restart it.
     */
    final void setFrame(final int currentFrame) {
        if (currentFrame > frameIndex[this.sheetIndex].length / 2) {
            return;
        }
        if (currentFrame == this.currentFrame) {
            return;
        }
        this.currentFrame = currentFrame;
        this.tick = 0;
        this.subTick = 0;
    }
    
    /**
     * True at the state before the paint that loops the animation: the last step with subTick one
     * below its duration, or the last step when that step is held with duration 0. For a 4-step
     * animation whose last step lasts 3, this holds at tick 3 and subTick 2.
     */
    final boolean isLastFrame() {
        return this.tick == frameIndex[this.sheetIndex][this.currentFrame * 2] - 1 && (frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 1] == 0 || this.subTick == ((frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 1] - 1 & 0xFF) & 0xFFFF));
    }
    
    final boolean isFrame(final int frame) {
        return this.currentFrame == frame;
    }
    
    /**
     * Byte 2 of a step record is the subTick at which the step fires its event, and byte 3 is the
     * event value, returned as 0 to 255. On every other subTick this returns 255.
     */
    final short getFlag() {
        if (frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 2] == 255) {
            return 255;
        }
        if (frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 2] != this.subTick) {
            return 255;
        }
        return (short)(frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4 + 3] & 0xFF);
    }
    
    /**
     * Returns left, top, right and bottom in 8.8 fixed point, relative to the parent rather than
     * the screen, for the image at the given frameBounds offset. With x at pixel 100, width 20 and
     * anchor 5, the span is 95 to 115 unflipped and 85 to 105 flipped.
     */
    private final int[] frameRect(final int offset) {
        final int[] array = new int[4];
        if ((this.flags & 0x1) != 0x0) {
            array[0] = this.x + (frameBounds[this.sheetIndex][offset + 2] << 8) - (frameBounds[this.sheetIndex][offset] << 8);
            array[2] = this.x + (frameBounds[this.sheetIndex][offset + 2] << 8);
        }
        else {
            array[0] = this.x - (frameBounds[this.sheetIndex][offset + 2] << 8);
            array[2] = this.x - (frameBounds[this.sheetIndex][offset + 2] << 8) + (frameBounds[this.sheetIndex][offset] << 8);
        }
        array[1] = this.y - (frameBounds[this.sheetIndex][offset + 3] << 8);
        array[3] = this.y - (frameBounds[this.sheetIndex][offset + 3] << 8) + (frameBounds[this.sheetIndex][offset + 1] << 8);
        return array;
    }
    
    /**
     * Gives the bounds of the image drawn by the last paint, using the step saved there. These can
     * differ from getBounds once paint has advanced the animation.
     */
    final int[] getSavedBounds() {
        return this.frameRect((frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.savedFrame * 2 + 1] + this.savedTick) * 4] & 0xFF) * 4 & 0xFFF);
    }
    
    final int[] getBounds() {
        return this.frameRect((frameInfo[this.sheetIndex][(frameIndex[this.sheetIndex][this.currentFrame * 2 + 1] + this.tick) * 4] & 0xFF) * 4 & 0xFFF);
    }
    
    /**
     * All value widths share the 16 slot bytes in little-endian order, and the slot number is
     * scaled by the value's size. Int slot 1 covers bytes 4 to 7, the same bytes as short slots 2
     * and 3. Valid slots are 0 to 3 for ints, 0 to 7 for shorts and 0 to 15 for bytes.
     */
    final int getInt(final int slot) {
        return (this.slots[slot * 4] & 0xFF) | ((this.slots[slot * 4 + 1] << 8) & 0xFF00) | ((this.slots[slot * 4 + 2] << 16) & 0xFF0000) | ((this.slots[slot * 4 + 3] << 24) & 0xFF000000);
    }
    
    final short getShort(final int slot) {
        return (short)((this.slots[slot * 2] & 0xFF) | ((this.slots[slot * 2 + 1] << 8) & 0xFF00));
    }
    
    final byte getByte(final int slot) {
        return this.slots[slot];
    }
    
    /**
     * Writes the lowest byte first, the order getInt reads.
     */
    final void setInt(final int slot, final int value) {
        this.slots[slot * 4] = (byte)(value & 0xFF);
        this.slots[slot * 4 + 1] = (byte)(value >> 8 & 0xFF);
        this.slots[slot * 4 + 2] = (byte)(value >> 16 & 0xFF);
        this.slots[slot * 4 + 3] = (byte)(value >> 24 & 0xFF);
    }
    
    final void setShort(final int slot, final short value) {
        this.slots[slot * 2] = (byte)(value & 0xFF);
        this.slots[slot * 2 + 1] = (byte)(value >> 8 & 0xFF);
    }
    
    final void setByte(final int slot, final byte value) {
        this.slots[slot] = value;
    }
    
    /**
     * First rejects a sprite whose position lies more than 50 pixels outside the 176 by 176
     * screen, then tests whether its current image rectangle overlaps the screen.
     */
    boolean isVisible() {
        int offsetX = 0;
        int offsetY = 0;
        Sprite sprite = this.parent;
        while (sprite != null) {
            offsetX += sprite.x >> 8;
            offsetY += sprite.y >> 8;
            sprite = sprite.parent;
        }
        if (this.x >> 8 > 226 - offsetX) {
            return false;
        }
        if (this.x >> 8 < -50 - offsetX) {
            return false;
        }
        if (this.y >> 8 > 226 - offsetY) {
            return false;
        }
        if (this.y >> 8 < -50 - offsetY) {
            return false;
        }
        final int[] bounds = this.getBounds();
        // Subtracting 176 turns the first two checks into left < 176 and top < 176. Together with
        // right > 0 and bottom > 0 this is an open overlap test, so a rectangle ending exactly at
        // pixel 0 counts as off screen.
        bounds[0] = (bounds[0] >> 8) + offsetX - 176;
        bounds[1] = (bounds[1] >> 8) + offsetY - 176;
        bounds[2] = (bounds[2] >> 8) + offsetX;
        bounds[3] = (bounds[3] >> 8) + offsetY;
        return bounds[0] < 0 && bounds[1] < 0 && bounds[2] > 0 && bounds[3] > 0;
    }
    
    /**
     * Maps resource ids baseIndex to lastId onto sheet indices 0 to sheetCount - 1: init(3, 7)
     * gives five sheets, with id 5 at index 2. Only the outer tables are allocated here, so each
     * sheet stays empty until load fills it.
     */
    static final void init(final int baseIndex, final int lastId) {
        AnimSprite.baseIndex = baseIndex;
        AnimSprite.sheetCount = lastId - baseIndex + 1;
        AnimSprite.frameBounds = new byte[AnimSprite.sheetCount][];
        AnimSprite.frameInfo = new byte[AnimSprite.sheetCount][];
        AnimSprite.frameIndex = new short[AnimSprite.sheetCount][];
        AnimSprite.frameSprites = new short[AnimSprite.sheetCount][][];
        System.gc();
    }
    
    /**
     * Returns -1 for ids outside the range set by init.
     */
    static final int toIndex(final int id) {
        final int index = id - AnimSprite.baseIndex;
        if (index >= 0 && index < AnimSprite.sheetCount) {
            return index;
        }
        return -1;
    }
    
    /**
     * Reads one sheet from Game.resourceData. resourceOffsets[id] locates the header and
     * resourceOffsets[id + 20] the pixel bytes: one colour index per pixel, with all images packed
     * back to back. The header holds a colour count and 16-bit colours, an image count, four bytes
     * per image, then the animation tables. Returns false only for ids outside the init range;
     * loading an id again replaces that sheet's tables.
     */
    static final boolean load(final int id) {
        final int index = toIndex(id);
        if (index < 0) {
            return false;
        }
        int offset = Game.resourceOffsets[id];
        final int pixelOffset = Game.resourceOffsets[id + 20];
        final byte[] data = Game.resourceData;
        // Counts and colours are little-endian 16-bit values.
        final int colorCount = ((data[offset + 1] & 0xFF) << 8) + (data[offset] & 0xFF);
        offset += 2;
        final short[] colors = new short[colorCount];
        for (int i = 0; i < colorCount; ++i) {
            colors[i] = (short)(((data[offset + 1] & 0xFF) << 8) | (data[offset + 0] & 0xFF));
            offset += 2;
        }
        System.gc();
        final short imageCount = (short)((data[offset] & 0xFF) + (data[offset + 1] & 0xFF) * 256);
        offset += 2;
        AnimSprite.frameBounds[index] = new byte[imageCount * 4];
        // Sheet 0 keeps its images as colour indices plus two palettes, so paint can recolour
        // them. Other sheets are converted to 16-bit colours once, here.
        if (index == 0) {
            AnimSprite.palette = new short[2][];
            AnimSprite.palette[0] = new short[colorCount];
            AnimSprite.palette[1] = new short[colorCount];
            System.arraycopy(colors, 0, AnimSprite.palette[0], 0, colorCount);
            System.arraycopy(colors, 0, AnimSprite.palette[1], 0, colorCount);
            // second palette: each colour channel darkened by 4, alpha made opaque
            for (int i = 0; i < colorCount; ++i) {
                // Two particular colour values are left unchanged in the darkened palette.
                if (AnimSprite.palette[1][i] != 3855 && AnimSprite.palette[1][i] != (short)61680) {
                    // Example: 0xF8A3 gives red 4, green 6 and blue clamped from -1 to 0, so it
                    // becomes 0xF460.
                    int color = 61440;
                    final int red = ((AnimSprite.palette[1][i] & 0xF00) >> 8) - 4;
                    color |= ((red >= 0) ? red : 0) << 8;
                    final int green = ((AnimSprite.palette[1][i] & 0xF0) >> 4) - 4;
                    color |= ((green >= 0) ? green : 0) << 4;
                    final int blue = (AnimSprite.palette[1][i] & 0xF) - 4;
                    AnimSprite.palette[1][i] = (short)(color | ((blue >= 0) ? blue : 0));
                }
            }
            AnimSprite.rawPixels = new byte[imageCount][];
        }
        else {
            AnimSprite.frameSprites[index] = new short[imageCount][];
        }
        int pixelPos = 0;
        int j = 0;
        short image = 0;
        while (j < imageCount * 4) {
            // Width and height are read as unsigned bytes. The anchor bytes stay signed, so an
            // anchor can lie outside its image.
            AnimSprite.frameBounds[index][j] = (byte)(data[offset++] & 0xFF);
            AnimSprite.frameBounds[index][j + 1] = (byte)(data[offset++] & 0xFF);
            AnimSprite.frameBounds[index][j + 2] = data[offset++];
            AnimSprite.frameBounds[index][j + 3] = data[offset++];
            final int size = (AnimSprite.frameBounds[index][j] & 0xFF) * (AnimSprite.frameBounds[index][j + 1] & 0xFF);
            if (index == 0) {
                AnimSprite.rawPixels[image] = new byte[size];
                System.arraycopy(data, pixelOffset + pixelPos, AnimSprite.rawPixels[image], 0, size);
            }
            else {
                AnimSprite.frameSprites[index][image] = new short[size];
                for (int k = 0; k < size; ++k) {
                    AnimSprite.frameSprites[index][image][k] = colors[data[k + pixelOffset + pixelPos] & 0xFF];
                }
            }
            // pixelPos walks through the packed pixel data, so images must appear there in the
            // same order as their headers.
            pixelPos += size;
            j += 4;
            ++image;
        }
        short step = 0;
        // The animation count and step count are single bytes, so a sheet holds at most 255 of
        // each.
        final short animCount = (short)(data[offset++] & 0xFF);
        AnimSprite.frameIndex[index] = new short[animCount * 2];
        final short stepCount = (short)(data[offset++] & 0xFF);
        AnimSprite.frameInfo[index] = new byte[stepCount * 4];
        int anim = 0;
        while (anim < animCount) {
            AnimSprite.frameIndex[index][anim * 2] = (short)(data[offset++] & 0xFF);
            // Each animation records its step count and the index of its first step; the steps of
            // all animations sit one after another in frameInfo.
            AnimSprite.frameIndex[index][anim * 2 + 1] = step;
            for (int k = 0; k < AnimSprite.frameIndex[index][anim * 2]; ++k) {
                // Each step uses 5 source bytes: image, one byte skipped here, duration, event
                // subTick and event value.
                AnimSprite.frameInfo[index][step * 4] = (byte)(data[offset] & 0xFF);
                AnimSprite.frameInfo[index][step * 4 + 1] = (byte)(data[offset + 2] & 0xFF);
                AnimSprite.frameInfo[index][step * 4 + 2] = (byte)(data[offset + 3] & 0xFF);
                AnimSprite.frameInfo[index][step * 4 + 3] = (byte)(data[offset + 4] & 0xFF);
                // Raw durations of 13 and 0 become 3 and 0 under the rounding below, so held steps
                // stay held.
                offset += 5;
                // step duration is stored in sixths, rounded up
                AnimSprite.frameInfo[index][step * 4 + 1] = (byte)(((AnimSprite.frameInfo[index][step * 4 + 1] & 0xFF) + 5) / 6);
                ++step;
            }
            ++anim;
        }
        System.gc();
        return true;
    }
    
    /**
     * Per sheet, four bytes per image: width, height, and the signed anchor x and y.
     */
    static byte[][] frameBounds;
    /**
     * Per sheet, four bytes per step: image index, duration in paints, event subTick and event
     * value.
     */
    static byte[][] frameInfo;
    /**
     * Per sheet, two entries per animation: its step count, then the index of its first step in
     * frameInfo.
     */
    static short[][] frameIndex;
    /**
     * Per sheet and image, 16-bit ARGB pixels for every sheet except sheet 0.
     */
    static short[][][] frameSprites;
    /**
     * Colour indices of sheet 0's images.
     */
    static byte[][] rawPixels;
    /**
     * Sheet 0's palettes: index 0 as loaded, index 1 darkened.
     */
    static short[][] palette;
    /**
     * Scratch pixels for recolouring sheet-0 images, shared by all instances.
     */
    static short[] pixelBuffer;
    static int paletteIndex;
    static int sheetCount;
    static int baseIndex;
    /**
     * Index into the static tables, or -1 for none.
     */
    int sheetIndex;
    int frameTime;
    int frameCount;
    byte[] slots;
    /**
     * Current animation within the sheet.
     */
    int currentFrame;
    /**
     * Step within the current animation.
     */
    int tick;
    /**
     * Paints spent so far on the current step.
     */
    int subTick;
    /**
     * Animation and step last drawn by paint, read by getSavedBounds.
     */
    int savedFrame;
    int savedTick;
    
    static {
        AnimSprite.pixelBuffer = new short[3600];
        AnimSprite.paletteIndex = 0;
        AnimSprite.sheetCount = 0;
        AnimSprite.baseIndex = 0;
    }
}
