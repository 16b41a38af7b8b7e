import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws single-line text that will scroll if the text does not fit entirely within the
 * designated space.
 */
final class MarqueeLabel {

	int left;
	int top;
	int width;
	private int height;
	int alignment;
	private String text;
	/**
	 * The text as set, without the separator that layout() appends to a scrolling text.
	 */
	private String plainText;
	private Font font;
	int color;
	private boolean animated = true;
	/**
	 * layout() resets this to false, so it has to be set after the label has been laid out.
	 */
	boolean truncated;
	private long elapsed = 0;
	private boolean needsLayout = true;
	private int scrollDistance;
	private int offset;
	private int textY;
	private boolean pausing;

	MarqueeLabel(int x, int y, int width, int height) {
		left = x;
		top = y;
		this.width = width;
		this.height = height;
		// Only 0 centres the text. Any other value draws it left-aligned.
		alignment = 1;
	}

	final void setFont(Font font) {
		this.font = font;
		needsLayout = true;
	}

	final void setText(String text) {
		this.text = plainText = text;
		needsLayout = true;
	}

	final void setAnimated(boolean animated) {
		if (animated != this.animated) {
			needsLayout = true;
			this.animated = animated;
		}
	}

	final int getBaseline() {
		return top + textY;
	}

	final int getFontHeight() {
		return font.getHeight();
	}

	final void update(long millisecondsThisFrame) {
		if (needsLayout) {
			layout();
		} else {
			if (animated && scrollDistance != 0) {
				// The frame time is capped at one second, so a long stall cannot jump the text
				// far.
				elapsed += Math.min(millisecondsThisFrame, 1000);

				if (pausing) {
					// The text holds at its start position for 500 ms before scrolling begins.
					// After that it never pauses again until the next layout.
					if (elapsed >= 500) {
						elapsed -= 500;
						pausing = false;
					}
				} else {
					// It moves 1 pixel per 50 ms and the remainder carries over, e.g. 120 ms gives
					// 2 pixels with 20 ms kept.
					int pixelsThisFrame = (int) (elapsed / 50);
					elapsed -= pixelsThisFrame * 50;
					if (pixelsThisFrame != 0) {
						offset -= pixelsThisFrame;
						if (offset <= -scrollDistance) {
							// a full copy of the text has scrolled past, so wrap around.
							offset += scrollDistance;
						}
					}
				}
			}
		}
	}

	final void paint(Graphics g) {

		if (needsLayout) {
			layout();
		}

		g.setColor(color);
		g.setFont(font);

		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		int cellWidth = width;
		if (truncated && font.stringWidth(text) > cellWidth) {
			cellWidth -= font.stringWidth("...");
		}
		g.setClip(left, top, cellWidth, height);

		int x = left + offset;
		int y = top + textY;

		if (alignment == 0 && font.stringWidth(text) <= cellWidth) {
			x += (width / 2);
			g.drawString(text, x, y, Graphics.TOP | Graphics.HCENTER);
		} else {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}

		if (scrollDistance != 0) {
			// now draw that same text again in a loop until it goes off the right end of the screen.
			int screenLimit = left + width - scrollDistance;
			// Copies are drawn one loop width apart until they pass the right edge, so the looping
			// text fills the cell.
			while (x < screenLimit) {
				x += scrollDistance;
				g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			}
		}

		// don't forget to restore that clip rect when you're done
		g.setClip(oldX, oldY, oldW, oldH);
		// if clipped, paint ellipsis
		if (truncated && font.stringWidth(text) > cellWidth) {
			g.drawString("...", left + cellWidth, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Construct the horizontally looping title, and reset the scroll offset and timer.
	 */
	private void layout() {
		// Each layout starts again from the text as set, so a re-layout appends no second
		// separator.
		text = plainText;
		int textWidth = font.stringWidth(text);

		if (width < textWidth) {
			// too wide: scroll the text with a separator appended
			scrollDistance = textWidth;

			scrollDistance += font.stringWidth(" ... ");
			// The separator becomes part of the text itself, so one drawString shows text plus
			// gap. scrollDistance is the width of that combined string.
			this.text = text + " ... ";
		} else {
			// not scrolling
			scrollDistance = 0;
		}

		// keep track of how many pixels you have removed from the beginning of the string.
		offset = 0;
		elapsed = 0;
		pausing = true;

		// center the text within that height.
		textY = height - font.getHeight() >> 1;

		needsLayout = false;
		truncated = false;
	}
}
