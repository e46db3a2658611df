/*
 * Draws text from one image that holds fixed-size glyph cells in the order of a character string.
 * A constructor works out each character's cell once; drawText walks the string, finds each
 * character's index with indexOf and passes it to drawGlyph, which clips to that cell and draws
 * the whole image shifted so only the cell shows. Images come through loadImage, whose static
 * cache is shared by every font, so fonts built from one resource name share one Image.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
    public String characters;
    public short charWidth, charHeight;
    /**
     * Four shorts per character, starting at index i*4: x, y, width and height of its cell inside
     * the image.
     */
    public short[] glyphRects;

    public byte lineSpacing = 1;
    private byte charSpacing = 1;

    public Image image;

    public static boolean cacheEnabled = true;
    public static Hashtable imageCache = null;
    public static short clipRight = 1000, clipBottom = 1000;

    public BitmapFont(String imageReference, int leftOffset, int topOffset, int width, int height, String chars, int texWidth) throws IOException
    {
	image = loadImage(imageReference);
        glyphRects = new short[chars.length() << 2];
        for (int i = 0; i < chars.length(); i++)
        {
            // With texWidth 10, leftOffset 0 and width 8, character 12 gets x = 8 * (12 % 10) =
            // 16, and its y is one row down because topOffset grew by height after character 9; a
            // texWidth of zero or less puts every cell in a single row.
            glyphRects[(i << 2) + 0] = (texWidth > 0) ? (short)(leftOffset + (width * (i % texWidth))) : (short)(leftOffset + (width * i));
            glyphRects[(i << 2) + 1] = (short)topOffset;
            glyphRects[(i << 2) + 2] = (short)width;
            glyphRects[(i << 2) + 3] = (short)height;
            if ((texWidth > 0) && ((i + 1)%texWidth) == 0) topOffset += height;
        }
        characters = chars;
        charWidth = (short)width;
        charHeight = (short)height;
    }

    public BitmapFont(Image imageObject, int leftOffset, int topOffset, int width, int height, String chars, int texWidth) throws IOException
    {
	image = imageObject;
        glyphRects = new short[chars.length() << 2];
        for (int i = 0; i < chars.length(); i++)
        {
            glyphRects[(i << 2) + 0] = (texWidth > 0) ? (short)(leftOffset + (width * (i % texWidth))) : (short)(leftOffset + (width * i));
            glyphRects[(i << 2) + 1] = (short)topOffset;
            glyphRects[(i << 2) + 2] = (short)width;
            glyphRects[(i << 2) + 3] = (short)height;
            if ((texWidth > 0) && ((i + 1)%texWidth) == 0) topOffset += height;
        }
        characters = chars;
        charWidth = (short)width;
        charHeight = (short)height;
    }

    /**
     * Counts charSpacing after every character, the last included, and counts newlines as
     * characters: width 6, spacing 1 and "abc" give 21.
     */
    public final short textWidth(String str) { return (short)((charWidth + charSpacing) * str.length()); }
    public final short lineHeight(String str) { return charHeight; }

	public static final Image loadImage(String imageReference) throws IOException
	{
		Image image;
		// The cache is made on the first call only if cacheEnabled is set; while it stays null,
		// each call loads a fresh Image and stores nothing.
		if (imageCache == null)
		{
			if (cacheEnabled) imageCache = new Hashtable();
		}
		else if (imageCache.containsKey(imageReference)) return (Image)imageCache.get(imageReference);
		image = Image.createImage(imageReference);
		if (imageCache != null) imageCache.put(imageReference, image);
		return image;
	}

    public final void drawText(Graphics gfx, int left, int top, String str)
    {
        int cx = left, cy = top, chid = 0;
        for (int i = 0; i < str.length(); i++)
        {
	    char ch = str.charAt(i);
            if (ch == '\r') continue;
            if (ch == '\n')
            {
                cx = left;
                cy += charHeight + lineSpacing;
            }
            else
            {
                // Characters missing from the font draw nothing and do not move the pen.
                if ((chid = characters.indexOf(ch)) != -1)
                {
                    drawGlyph(gfx, cx, cy, chid);
                    cx += charWidth + charSpacing;
                }
            }
        }
    }

    public final void drawGlyph(Graphics gfx, int left, int top, int characterID)
    {
        characterID = characterID << 2;
        if ((left < clipRight) && (top < clipBottom))
        {
	    gfx.setClip(left, top, glyphRects[characterID + 2], glyphRects[characterID + 3]);
	    gfx.drawImage(image, (left - glyphRects[characterID]), (top - glyphRects[characterID + 1]), Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void drawTextCentered(Graphics gfx, int cx, int cy, String str)
    {
        drawText(gfx, (cx - textWidth(str)/2), (cy - glyphRects[3]/2), str);
    }
}
