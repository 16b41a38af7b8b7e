import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A scrolling list control.
 */
final class ScrollList extends WrappedText {

	private int topIndex;
	/**
	 * This is the count of whole lines that fit in the current height. A partial last line is not
	 * counted.
	 */
	private int visibleLines;
	private int scrollBarWidth;
	private int pageStep;
	/**
	 * targetIndex is where a smooth scroll is heading. anchorIndex is topIndex at the moment the
	 * page key was pressed.
	 */
	private int targetIndex;
	private int anchorIndex;
	/**
	 * This is the height before the arrows take their 5 pixels, and it is restored when the arrows
	 * are not needed.
	 */
	private int fullHeight;
	private boolean arrowsVisible;
	private boolean heightReduced;
	private boolean scrollable;
	private boolean smoothScroll;

	ScrollList(int x, int y, int width, int height, Font font, int color) {
		super(x, y, width, height, font, color);

		topIndex = 0;
		scrollBarWidth = 0;
		targetIndex = 0;
		anchorIndex = 0;
		pageStep = 1;
		fullHeight = height;
		arrowsVisible = false;
		heightReduced = false;

		int fontHeight = font.getHeight();

		// This uses integer division, e.g. a height of 50 with a 12-pixel font gives 4 lines.
		visibleLines = super.height / fontHeight;
		scrollable = true;

		// This must follow the visibleLines calculation, because pageStep is taken from it.
		// pageStep is not recalculated when visibleLines changes later.
		setSmoothScroll(true);
	}

	final void setHeight(int height) {
		// Only call this method to change this value.
		super.height = height;
		// we treat this height as the maximum height.
		fullHeight = height;
		// we will now have to decrease this if the arrows are visible
		heightReduced = false;
		// compute height & visibleLines
		updateLayout();
	}

	private void setSmoothScroll(boolean smoothScroll) {
		this.smoothScroll = smoothScroll;
		if (smoothScroll) {
			// A smooth page keeps one line of overlap, e.g. with 4 visible lines it moves 3.
			pageStep = visibleLines - 1;
		} else {
			pageStep = 1;
		}
		targetIndex = 0;
		topIndex = 0;
		anchorIndex = 0;
	}

	final void animateScroll(int frames) {
		if (smoothScroll && topIndex != targetIndex) {
			int offset = targetIndex - anchorIndex;

			int millis = (int) GameScreen.framesToMillis(frames);
			// The step grows with the size of the whole page jump measured from the anchor, e.g.
			// 400 and a 3-line jump give 1200 / 500 = 2 lines this frame.
			int interval = (millis * offset) / 500;

			// At least one line per frame, so every scroll reaches its target. Any overshoot is
			// clamped below.
			if (interval < 1) {
				interval = 1;
			}

			if (topIndex > targetIndex) {
				topIndex -= interval;
				if (topIndex < targetIndex) {
					topIndex = targetIndex;
				}
			} else if (topIndex < targetIndex) {
				topIndex += interval;
				if (topIndex > targetIndex) {
					topIndex = targetIndex;
				}
			}
		}
	}

	final boolean handleKey(int action, int keyType) {
		if (keyType == GameScreen.KEY_PRESS) {
			switch (action) {
			case Canvas.UP:
				pageUp();
				return true;
			case Canvas.DOWN:
				pageDown();
				return true;
			}
		}
		return false;
	}

	private void pageUp() {
		if (smoothScroll) {
			anchorIndex = topIndex;
			targetIndex = Math.max(0, anchorIndex - pageStep);
		} else {
			topIndex = Math.max(0, topIndex - pageStep);
		}
	}

	private void pageDown() {
		if (smoothScroll) {
			// This is the top index that puts the final line at the bottom. It is 0 when every
			// line fits.
			int lastIndex = Math.max(0, lines.size() - visibleLines);
			anchorIndex = topIndex;
			targetIndex = Math.min(lastIndex, anchorIndex + pageStep);
		} else {
			topIndex = Math.min(Math.max(0, lines.size() - visibleLines), topIndex + pageStep);
		}
	}

	private void updateLayout() {
		if (arrowsVisible && scrollable) {
			// heightReduced stops the 5 pixels being taken twice. The reduction happens only while
			// lines overflow.
			if (!heightReduced && visibleLines < lines.size()) {
				super.height -= 5;
				heightReduced = true;
			} else if (heightReduced && visibleLines > lines.size()) {
				super.height = fullHeight;
				heightReduced = false;
			}
		} else {
			super.height = fullHeight;
		}

		int fontHeight = font.getHeight();
		visibleLines = super.height / fontHeight;
	}

	final void setArrowsVisible(boolean arrowsVisible) {
		this.arrowsVisible = arrowsVisible;
		updateLayout();
	}

	final void paint(Graphics g) {

		g.setFont(font);
		g.setColor(color);

		int y = top;
		int fontHeight = font.getHeight();

		// visibleLines tells you how many lines are visible,
		// but topIndex may refer to lines that are the very
		// last in the list.  if this is the case, we will
		// passed the end of lines[], so make sure that we
		// don't go too far.
		int lastRowToPaint = topIndex + visibleLines;
		lastRowToPaint = Math.min(lastRowToPaint, lines.size());

		for (int row = topIndex; row < lastRowToPaint; row++) {
			g.drawString((String) lines.elementAt(row), left + (width >> 1), y, Graphics.TOP | Graphics.HCENTER);
			y += fontHeight;
		}

		// up arrow when there are lines above the top one
		if (arrowsVisible && topIndex > 0) {
			int x1 = left + (width >> 1) - 10;
			// The arrows sit in the 5-pixel strip below the text, one each side of the centre.
			int y1 = top + height;
			GameScreen.drawTriangle(g, x1, y1, x1 - 5, y1 + 5, x1 + 5, y1 + 5);
		}

		// if we are at the end, then don't draw the down arrow.
		if (topIndex + visibleLines < lines.size()) {
			if (arrowsVisible) {
				int x1 = left + (width >> 1) + 10;
				int y1 = top + height + 5;
				GameScreen.drawTriangle(g, x1, y1, x1 - 5, y1 - 5, x1 + 5, y1 - 5);
			}
		}
		if (scrollBarWidth > 0) {
			// The bar height is split into one slot per scroll position, e.g. a height of 48 with
			// 6 hidden positions gives 8 pixels per slot.
			int grabHeight = super.height / (lines.size() - visibleLines);
			int barHeight = grabHeight * ((lines.size() - visibleLines));
			g.drawRect(left + width, top, scrollBarWidth, barHeight + grabHeight);
			g.fillRect(left + width + 1, top + (grabHeight * topIndex), scrollBarWidth - 1, grabHeight);
		}
	}

	final void setText(String text) {
		super.setText(text);
		// New text always starts scrolled to its first line, with no smooth scroll pending.
		topIndex = 0;
		anchorIndex = 0;
		targetIndex = 0;
	}

	protected final void wrapText(String text) {
		super.wrapText(text);

		// we got a new text vector, so re-figure
		// how many lines are visible.
		int fontHeight = font.getHeight();

		// visibleLines is recalculated from the current height before updateLayout decides whether
		// the arrows need space.
		visibleLines = super.height / fontHeight;
		updateLayout();
	}
}
