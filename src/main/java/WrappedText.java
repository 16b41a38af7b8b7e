import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A multi-line static text component (supports word-wrapping and centering)
 */
class WrappedText {

	final static char[] newlines = { '\n', '\n' };

	boolean clipToBounds;
	public Vector lines;
	protected int left;
	protected int top;
	protected int width;
	protected int originalHeight;
	protected int originalTop;
	public int height;
	protected Font font;
	protected int color;

	public int scrollOffset;
	boolean vCentered;

	private String text;

	WrappedText(int left, int top, int width, int height, Font font, int color) {
		this.clipToBounds = true;
		this.lines = new Vector();
		this.text = new String();

		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
		this.originalHeight = height;
		this.originalTop = top;

		this.font = font;
		this.color = color;
		this.scrollOffset = 0;
		this.vCentered = false;
	}

	void setText(String text) {
		scrollOffset = 0;

		// The text is rewrapped only when it differs, so the same text keeps its current lines.
		if (!(this.text.equals(text))) {
			lines.removeAllElements();
			wrapText(text);
		}

		if (vCentered) {
			// Centring is measured from originalTop, so repeated calls do not drift, e.g. a height
			// of 100 with 3 lines of 12 gives originalTop + 50 - 18.
			top = originalTop + (height / 2) - (getTextHeight() / 2);
		}
	}

	void setHeight(int height) {
		// Only call this method to change this value.
		this.height = height;
		this.originalHeight = height;
	}

	final void setTop(int top) {
		this.top = top;
		this.originalTop = top;
	}

	final int getBottom() {
		return top + getTextHeight();
	}

	final int getTextHeight() {
		return lines.size() * font.getHeight();
	}

	void paint(Graphics g) {

		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		if (clipToBounds) {
			g.setClip(left, top, width, height);
		}

		g.setFont(font);
		g.setColor(color);

		// Remember that the text is already wrapped and centered
		// and this is a horizontally 'non-scrolling' list.
		int x = left + (width >> 1);

		int bottom = top + height;

		int lineHeight = font.getHeight();
		// scrollOffset is in pixels, e.g. 30 with 12-pixel lines skips 2 lines and draws the first
		// one at top - 6.
		int linesToSkip = scrollOffset / lineHeight;
		// lines[] refers to the same array made up by wrapText,
		// so we must skip a few lines at the top as we begin.
		int i = linesToSkip;
		int y = top + (linesToSkip * lineHeight) - scrollOffset;
		while (i < lines.size() && y < bottom) {
			// This skips rows while a negative offset points above the first line.
			if (i >= 0) {
				g.drawString((String) lines.elementAt(i), x, y, Graphics.TOP | Graphics.HCENTER);
			}
			y += lineHeight;
			i++;
		}

		// don't forget to restore that clip rect when you're done
		if (clipToBounds) {
			g.setClip(oldX, oldY, oldW, oldH);
		}
	}

	/**
	 * Word-wrap the text into lines.
	 * 
	 * @param text the text to wrap, may be null
	 */
	protected void wrapText(String text) {

		// Null is stored as an empty string, so the equals check in setText keeps working.
		this.text = text != null ? text : new String();

		if (text == null || text.length() == 0) {
			// Empty or null text replaces the line list with a new empty one.
			lines = new Vector();
			return;
		}

		StringBuffer textBuf = new StringBuffer(text);
		// The added newline flushes the final word and line, so both buffers end empty.
		textBuf.append('\n');

		StringBuffer lineBuf = new StringBuffer();
		StringBuffer wordBuf = new StringBuffer();

		int lineWidth = 0;
		int wordWidth = 0;

		// width of a space, computed once.
		int spaceWidth = font.charWidth(' ');

		for (int i = 0; i < textBuf.length(); ++i) {
			char c = textBuf.charAt(i);

			// Only space, tab and newline separate words. Any other character, carriage return
			// included, is part of a word.
			if (c != 0x20 && c != 0x09 && c != 0x0A) {
				// not white-space
				int cw = font.charWidth(c);
				// A word wider than the box is split: the pending line is emitted first, then the
				// word so far on a line of its own.
				if (wordWidth + cw > width) {
					if (lineWidth > 0) {
						lines.addElement(lineBuf.toString());
					}
					lines.addElement(wordBuf.toString());
					lineBuf.setLength(0);
					lineWidth = 0;
					wordBuf.setLength(0);
					wordWidth = 0;
				}
				wordBuf.append(c);
				wordWidth += cw;
			} else {
				// this is white space
				if (lineWidth + wordWidth > width) {
					lines.addElement(lineBuf.toString());
					lineBuf.setLength(0);
					lineWidth = 0;
				}
				if (lineBuf.length() != 0) {
					// Each separator character becomes one space, and a tab is written as a space.
					lineBuf.append(' ');
				}
				lineBuf.append(wordBuf);
				// Each word is counted with a trailing space.
				lineWidth += wordWidth + spaceWidth;
				wordBuf.setLength(0);
				wordWidth = 0;
				// A newline always ends the line. Consecutive newlines give empty lines.
				if (c == '\n') {
					lines.addElement(lineBuf.toString());
					lineBuf.setLength(0);
					lineWidth = 0;
				}
			}
		}

		if (lineBuf.length() > 0) {
			System.out.println("ERROR: WordWrapper, ending with non-empty line");
		}
		if (wordBuf.length() > 0) {
			System.out.println("ERROR: WordWrapper, ending with non-empty word");
		}
		for (int j = 0; j < lines.size(); ++j) {
			if (font.stringWidth((String) lines.elementAt(j)) > width) {
				System.out.println("ERROR: WordWrapper, line too long: " + lines.elementAt(j));
			}
		}
	}
}
