/*
 * Draws text from one font sheet image using per-glyph metrics read from a byte resource through
 * GameUtils.instance, which must exist before any font is built. The character index from
 * charIndex selects a column of the metrics. charAdvance and the measure methods sum advances from
 * the metrics. The draw methods turn the anchor into offsets, then draw each glyph by clipping to
 * its box and drawing the whole sheet shifted under it. createFont reloads metrics and image after
 * the constructor has loaded the defaults.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    String fontSuffix;
    String fontName;
    int glyphCount;
    int charSpacing;
    Image fontImage;
    /**
     * Six rows indexed by glyph: sheet x and y (rows 0 and 1), width, height, x offset, and a lift
     * above the baseline (row 5), as used in drawChar.
     */
    int[][] glyphMetrics;
    int ascent;

    public BitmapFont() {
        this.fontName = "";
        this.glyphCount = 127;
        this.charSpacing = 1;
        this.ascent = 1;

        this.fontSuffix = ""; // Default suffix

        if (this.glyphMetrics == null) {
            loadMetrics();
        }
        if (this.fontImage == null) {
            loadFontImage();
        }
    }
    /**
     * Returns {dx, dy} to add to the anchor point; TOP|LEFT leaves both zero. For text 40 wide
     * with HCENTER, dx is -20; BOTTOM gives dy of minus the line height.
     */
    private final int[] computeAlignOffsets(String s, int anchor, int start, int count) {
        final int[] array = new int[2];
        final int lineHeight = this.getLineHeight();
        final int measureRange = this.measureRange(s, start, count);
        if ((anchor & Graphics.BOTTOM) > 0) {
            array[1] -= lineHeight;
        }
        if ((anchor & Graphics.VCENTER) > 0) {
            array[1] -= lineHeight >> 1;
        }
        if ((anchor & Graphics.RIGHT) > 0) {
            array[0] -= measureRange;
        }
        if ((anchor & Graphics.HCENTER) > 0) {
            array[0] -= measureRange >> 1;
        }
        return array;
    }
    public final int charAdvance(final char c) {
        // The advance is the glyph width plus spacing; line breaks are forced to zero so measuring
        // and wrapping ignore them.
        int advance = this.charSpacing + this.glyphMetrics[2][this.charIndex(c)];
        if (c == '\n' || c == '\r') {
            advance = 0;
        }
        return advance;
    }
    private final void loadMetrics() {
        // Reads 6 bytes per glyph, glyph by glyph, and stores them row-major.
        final byte[] loadResource = GameUtils.instance.loadResource("cf" + this.fontName, this.glyphCount * 6);
        this.glyphMetrics = new int[6][this.glyphCount + 2];
        int pos = 0;
        for (int i = 0; i < this.glyphCount; ++i) {
            for (int j = 0; j < 6; ++j, ++pos) {
                this.glyphMetrics[j][i] = loadResource[pos];
            }
            // Bytes are signed, so sheet coordinates are brought back to 0..255; the other rows
            // stay signed.
            if (this.glyphMetrics[0][i] < 0) {
                this.glyphMetrics[0][i] = this.glyphMetrics[0][i] + 256;
            }
            if (this.glyphMetrics[1][i] < 0) {
                this.glyphMetrics[1][i] = this.glyphMetrics[1][i] + 256;
            }
        }
    }
    private final void loadFontImage() {
        try {
            this.fontImage = Image.createImage("/fnt" + this.fontSuffix + ".png");
        }
        catch (Exception ex) {}
    }
    public final int drawChar(final Graphics graphics, final char c, final int x, final int y) {
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        // Check bounds and draw glyph
        if (x < MenuController.screenWidth) {
            final int charIndex = this.charIndex((int) c);
            final int glyphHeight = this.glyphMetrics[3][charIndex];
            // setClip replaces the clip rather than intersecting it, which is why the caller's
            // clip is saved and restored on every call.
            graphics.setClip(x + this.glyphMetrics[4][charIndex], y - this.glyphMetrics[5][charIndex] - glyphHeight, this.glyphMetrics[2][charIndex], this.glyphMetrics[3][charIndex]);
            graphics.drawImage(this.fontImage, x - this.glyphMetrics[0][charIndex] + this.glyphMetrics[4][charIndex], y - this.glyphMetrics[1][charIndex] - this.glyphMetrics[5][charIndex] - glyphHeight, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return this.charAdvance(c);
    }
    public final void drawChars(final Graphics graphics, final char[] array, int offset, int length, final int x, final int y, final int anchor) {
        final int startX = x;
        final int startY = y;
        final int lineHeight = this.getLineHeight();
        final int ascent = this.ascent;
        // The slice is copied into a String only so it can be measured from index 0.
        final int[] computeAlignOffsets = this.computeAlignOffsets(new String(array, offset, length), anchor, 0, length);
        final int alignedX = startX + computeAlignOffsets[0];
        // y is the top of the line; the baseline lies lineHeight minus ascent below it. With
        // ascent 1 and a reference glyph 12 high, the baseline is y + 12.
        final int baseY = startY + (lineHeight - ascent) + computeAlignOffsets[1];
        int penX = alignedX;
        for (int i = offset; i < offset + length; ++i) {
            penX += this.drawChar(graphics, array[i], penX, baseY);
        }
    }
    public final void drawString(final Graphics graphics, final String s, final int x, final int y, final int anchor) {
        this.drawAlignedString(graphics, s, 0, s.length(), x, y, anchor);
    }
    public final void drawAlignedString(final Graphics graphics, String newString, final int start, final int count, final int x, final int y, final int anchor) {
        final int startX = x;
        final int startY = y;
        final int lineHeight = this.getLineHeight();
        final int ascent = this.ascent;
        final int[] computeAlignOffsets = this.computeAlignOffsets(newString, anchor, start, count);
        final int alignedX = startX + computeAlignOffsets[0];
        final int baseY = startY + (lineHeight - ascent) + computeAlignOffsets[1];
        int penX = alignedX;
        for (int i = start; i < start + count; ++i) {
            penX += this.drawChar(graphics, newString.charAt(i), penX, baseY);
        }
    }
    /**
     * Both metrics and image are dropped and reloaded with the new name and suffix.
     */
    public static BitmapFont createFont(final String fontSuffix, final String fontName) {
        final BitmapFont font = new BitmapFont();
        font.fontSuffix = fontSuffix;
        font.fontName = fontName;
        font.glyphMetrics = null;
        font.loadMetrics();
        font.fontImage = null;
        font.loadFontImage();
        return font;
    }
    public static BitmapFont createDefault() { return new BitmapFont(); }
    /**
     * 1062 passes through charIndex as 1062-848=214, then 214-96=118, then 118-32, giving glyph
     * 86.
     */
    public final int getLineHeight() { return this.ascent + this.glyphMetrics[3][this.charIndex(1062)]; }
    /**
     * Codes above 848 are shifted down by 848, the inverse of the +848 that GameUtils.decodeText
     * applies. Lowercase ASCII and codes 224..255 fold onto the uppercase slots: 'a' (97) becomes
     * 65, then 33, like 'A'; 192 and 224 both end at 64. Anything out of range maps to glyph 0.
     */
    private int charIndex(int code) {
        if (code > 848) {
            code -= 848;
        }
        if (code >= 97 && code <= 122) {
            code -= 32;
        }
        else if (code >= 192 && code <= 223) {
            code -= 96;
        }
        else if (code >= 224 && code <= 255) {
            code -= 128;
        }
        code -= 32;
        if (code < 0 || code >= this.glyphCount) {
            code = 0;
        }
        return code;
    }
    public final int measureWidth(final String s) {
        int width = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            width += this.charAdvance(s.charAt(i));
        }
        return width;
    }
    /**
     * Callers must keep start + count within the string length.
     */
    private int measureRange(final String s, final int start, final int count) {
        int width = 0;
        for (int i = 0; i < count; ++i) {
            width += this.charAdvance(s.charAt(i + start));
        }
        return width;
    }
}
