/*
 * Moves a drawable item along a queue of straight-line legs, one step per drawAt call, and draws
 * it only once the given time reaches startTime. addStep appends legs, and subclasses supply draw,
 * which reads x and y.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

abstract class Mover {

	int x;
	int y;
	int startTime;
	Vector steps;
	
	Mover(int x, int y, int startTime) {
		this.x = x;
		this.y = y;
		this.startTime = startTime;
	}
	
	final void clear() {
		steps = null;
	}

	final void addStep(int sx, int sy, int duration) {
		if (steps == null) {
			steps = new Vector();
		}
		steps.addElement( new MoveStep(sx, sy, duration) );
	}
	
	private boolean advance(int time) {
		if (time >= startTime) {
			if (steps != null) {
				MoveStep ms = (MoveStep) steps.firstElement();
				// Each call moves a share of the remaining distance toward the target. Example:
				// from x 0 toward 10 over 4 calls, x goes 0+10/4=2, 2+8/3=4, 4+6/2=7, then snaps
				// to 10 when one call is left.
				if (ms.remaining <= 1) {
					x = ms.x;
					y = ms.y;
					steps.removeElementAt(0);
					if (steps.size() == 0) {
						steps = null;
					}
				} else {
					int xDiff = ms.x - x;
					int yDiff = ms.y - y;
					if (xDiff != 0) {
						x += xDiff / ms.remaining;
					}
					if (yDiff != 0) {
						y += yDiff / ms.remaining;
					}
					--ms.remaining;
				}
			}
			return true;
		}
		return false;
	}

	abstract void draw(Graphics g);
	
	final void drawAt(Graphics g, int time) {
		if (advance(time)) {
			draw(g);
		}
	}

	/**
	 * One leg of the path: the target point and the calls left to reach it.
	 */
	private static final class MoveStep {

		int x;
		int y;
		int remaining;

		MoveStep(int x, int y, int remaining) {
			this.x = x;
			this.y = y;
			this.remaining = remaining;
		}
	}
}
