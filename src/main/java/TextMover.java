/*
 * Draws a fixed string in one font and color at the mover's current position, so the text follows
 * the path set by the inherited steps; anchor holds Graphics anchor flags.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class TextMover extends Mover {
   
   private String text;
   private Font font;
   private int anchor;
   private int color;
   
   TextMover(String text, Font font, int color, int x, int y, int startTime, int anchor) {
      super(x, y, startTime);
      this.font = font;
      this.text = text;
      this.anchor = anchor;
      this.color = color;
   }

   final void draw(Graphics g) {
      g.setFont(font);
      g.setColor(color);
      g.drawString(text, this.x, this.y, anchor);
   }
}
