package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text window with a title. '|' breaks a line and long lines wrap; up and down scroll the text.
 * Style 0 has a frame, style 1 is drawn plain over the menu background. A title colour of -1
 * takes the text colour.
 */
public class Dialog {

  private String title;
  private Vector lines;  // wrapped text lines
  private int x, y, width, height;
  private int titleColor, textColor, style;
  private int scroll;    // pixels scrolled
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private Font titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public Dialog(GameEngine engine, String title, String text, int x, int y, int w, int h,
      int titleColor, int textColor, int style) {
    this.title = title;
    this.x = x; this.y = y; width = w; height = h;
    this.titleColor = (titleColor == -1) ? textColor : titleColor;
    this.textColor = textColor; this.style = style;
    lines = new Vector();
    int start = 0;
    for (int i = 0; i <= text.length(); i++) {
      if ((i == text.length()) || (text.charAt(i) == '|')) {
        // 12 pixels narrower, because lines are drawn 6 pixels in from each side.
        wrap(text.substring(start, i), w - 12);
        start = i + 1;
      }
    }
  }

  /** Split a line into lines no wider than w, at spaces where it can */
  private void wrap(String line, int w) {
    while (font.stringWidth(line) > w) {
      int end = line.length() - 1;
      // Shortens the piece until it fits, down to one character.
      while ((end > 1) && (font.stringWidth(line.substring(0, end)) > w))
        end--;
      int space = line.lastIndexOf(' ', end);
      // Break at the last space before the cut. A space at index 0 would leave an empty line.
      if (space > 0)
        end = space;
      lines.addElement(line.substring(0, end));
      // trim drops the space the break left at the start of the next line.
      line = line.substring(end).trim();
    }
    lines.addElement(line);
  }

  private int textTop() {
    return y + titleFont.getHeight() + 6;
  }

  private int maxScroll() {
    // Text height less the visible height: 10 lines of 12 pixels in 80 visible pixels scroll at
    // most 40. Each key press moves one pixel.
    return Math.max(0, lines.size() * font.getHeight() - (y + height - 4 - textTop()));
  }

  public void scrollUp() {
    if (scroll > 0) scroll--;
  }

  public void scrollDown() {
    if (scroll < maxScroll()) scroll++;
  }

  /** Draw a filled frame and keep drawing inside it */
  public static void drawFrame(Graphics g, int x, int y, int w, int h, int color) {
    g.setClip(x, y, w, h);
    g.setColor(0x300000);
    g.fillRect(x, y, w, h);
    g.setColor(color);
    g.drawRect(x, y, w - 1, h - 1);
    g.drawRect(x + 1, y + 1, w - 3, h - 3);
  }

  public void paint(Graphics g) {
    if (style == 0) {
      drawFrame(g, x, y, width, height, titleColor);
    } else {
      g.setClip(x, y, width, height);
      g.setColor(0);
      g.fillRect(x, y, width, height);
    }
    g.setFont(titleFont);
    g.setColor(titleColor);
    g.drawString(title, x + width / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
    g.setFont(font);
    g.setColor(textColor);
    // Narrows the clip to the text area, so scrolled lines stay off the title and frame.
    g.clipRect(x, textTop(), width, y + height - 4 - textTop());
    for (int i = 0; i < lines.size(); i++)
      g.drawString((String)lines.elementAt(i), x + 6, textTop() + i * font.getHeight() - scroll,
        Graphics.TOP | Graphics.LEFT);
  }

  public void close() {
    lines.removeAllElements();
  }

} // END Dialog class
