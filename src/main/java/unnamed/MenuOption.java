package unnamed;

import javax.microedition.lcdui.Graphics;

/** Low-level menu button element used by the engine */
public class MenuOption {

  // option fields
  public String text;        // text description of the option
  /**
   * Kind 1 is a checkbox; check and uncheck have no effect on other kinds.
   */
  public int kind;           // option type
  public boolean highlighted;  // whether the option is currently highlighted
  public boolean checked;    // control state (for checkboxes)


  /** Constructor */
  public MenuOption(String text, int kind) {
    this.text = text; this.kind = kind;
    highlighted = false;
    checked = true; // true for checkboxes, indifferent otherwise
  }


  /** Check the option if it is a checkbox */
  public void check() {
    switch (kind) {
      case 1: checked = true;
        break;
    }
  }

  /** Uncheck the option if it is a checkbox */
  public void uncheck() {
    switch (kind) {
      case 1: checked = false;
        break;
    }
  }


  /** Draw the options and controls */
  public void paint(Graphics canvas, int x, int y, int width) {
    // The label is drawn twice: a dark grey copy one pixel right and down as a shadow, then the
    // coloured text.
    int textColor = (highlighted ? 0xfecb32 : 0xcb0000);
    canvas.setFont(Menu.font);
    canvas.setColor(0x404040);
    canvas.drawString(text, x + 5, y + 3,
      Graphics.TOP | Graphics.LEFT);
    canvas.setColor(textColor);
    canvas.drawString(text, x + 4, y + 2,
      Graphics.TOP | Graphics.LEFT);
    // display controls
    switch (kind) {
      case 1:
        // draw checkbox with a box and check mark
        canvas.drawRect(x + width - 15, y + 1, 10, 10);
        if (checked) { // draw a filled rect as the check mark
          canvas.fillRect(x + width - 13, y + 3, 7, 7);
        }
        break;
    }
  }

} // END MenuOption class
