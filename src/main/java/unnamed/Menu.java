package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Start menu and pause menu (inGame). Labels are the lines of menu.txt: 0 New game, 1 Music,
 * 2 Sound, 3 Effects, 4 Exit, 5 Continue, 6 About, 7 Help, 8 Main menu, 9 Save game,
 * 10 Load game, 11 the last dialog's title, 12 About text, 13 Help text, 14 the last dialog's text.
 */
public class Menu {

  public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

  public String[] labels;
  public MenuOption[] options;
  public int selectedIndex;
  public boolean needsRedraw;
  private int x, y, width, height;

  public Menu(GameEngine engine, int x, int y, int w, int h, boolean inGame) {
    this.x = x; this.y = y; width = w; height = h;
    labels = Board.loadTexts("menu.txt");
    reset(inGame);
  }

  /**
   * Build the options of the start menu or the pause menu. Load game is offered only when a game
   * is saved; the checkboxes keep their state.
   */
  public void reset(boolean inGame) {
    Vector v = new Vector();
    if (inGame) {
      v.addElement(new MenuOption(labels[5], 0));
      v.addElement(new MenuOption(labels[9], 0));
    } else {
      v.addElement(new MenuOption(labels[0], 0));
      // A saved game is record 1 of the store SAVE.
      if (Board.loadData("SAVE", 1) != null)
        v.addElement(new MenuOption(labels[10], 0));
    }
    for (int i = 1; i <= 3; i++) {
      MenuOption o = new MenuOption(labels[i], 1);
      // Checkbox state carries over by label. options is null on the first call, from the
      // constructor, and new checkboxes start checked.
      MenuOption old = (options == null) ? null : findOption(labels[i]);
      o.checked = (old == null) || old.checked;
      v.addElement(o);
    }
    if (inGame) {
      v.addElement(new MenuOption(labels[8], 0));
    } else {
      v.addElement(new MenuOption(labels[7], 0));
      v.addElement(new MenuOption(labels[6], 0));
    }
    v.addElement(new MenuOption(labels[4], 0));
    options = new MenuOption[v.size()];
    v.copyInto(options);
    // The first option is highlighted again, whatever was chosen before.
    selectedIndex = 0;
    options[0].highlighted = true;
    needsRedraw = true;
  }

  /** The option with the label, or null */
  public MenuOption findOption(String label) {
    for (int i = 0; i < options.length; i++)
      if (options[i].text.equals(label))
        return options[i];
    return null;
  }

  private void move(int d) {
    options[selectedIndex].highlighted = false;
    // Wraps round: up from the first option goes to the last.
    selectedIndex = (selectedIndex + d + options.length) % options.length;
    options[selectedIndex].highlighted = true;
    needsRedraw = true;
  }

  public void up() {
    move(-1);
  }

  public void down() {
    move(1);
  }

  /** Uncheck the highlighted checkbox */
  public void left() {
    options[selectedIndex].uncheck();
    needsRedraw = true;
  }

  /** Check the highlighted checkbox */
  public void right() {
    options[selectedIndex].check();
    needsRedraw = true;
  }

  public void close() {
    // After close the menu can be neither drawn nor reset, since reset needs the labels.
    options = null;
    labels = null;
  }

  /** Draw the options, scrolled so that the highlighted one shows */
  public void paint(Graphics g) {
    int rowHeight = font.getHeight() + 4;
    // At least one row, even when the menu is lower than a row.
    int rows = Math.max(1, height / rowHeight);
    // The highlighted option becomes the last row once past the first page: 5 rows with option 7
    // shows options 3 to 7.
    int first = Math.max(0, selectedIndex - rows + 1);
    g.setClip(x, y, width, height);
    for (int i = first; (i < options.length) && (i < first + rows); i++)
      options[i].paint(g, x, y + (i - first) * rowHeight, width);
    needsRedraw = false;
  }

} // END Menu class
