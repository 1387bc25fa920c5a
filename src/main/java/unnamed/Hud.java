package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Bar under the map: the money and the current option of the selected unit or actor. Option
 * names are lines of game.txt: ids 0-10 on lines 0-10, ids 50-54 on lines 22-26.
 */
public class Hud {

  private GameEngine engine;
  private int x, width, height;
  public int top;  // first row of the bar
  public boolean needsRedraw;
  private Entity selection;
  private int option;    // index into the selection's options
  private String shown;  // text drawn last

  public Hud(GameEngine engine, int x, int y, int w, int h) {
    this.engine = engine;
    this.x = x; top = y; width = w; height = h;
    needsRedraw = true;
  }

  /** Show the options of the entity, or none for null */
  public void select(Entity e) {
    selection = e;
    option = 0;
    needsRedraw = true;
  }

  private int[] getOptions() {
    if (selection instanceof Tile)
      return ((Tile)selection).getTasks();
    if (selection instanceof Chaser)
      return ((Chaser)selection).frames;
    return null;
  }

  /** Id of the current option, -1 without one */
  public int getSelectedOption() {
    int[] options = getOptions();
    if ((options == null) || (options.length == 0))
      return -1;
    // Back to the first option when the list is shorter than the remembered index.
    if (option >= options.length)
      option = 0;
    return options[option];
  }

  public void nextOption() {
    step(1);
  }

  public void previousOption() {
    step(-1);
  }

  private void step(int d) {
    int[] options = getOptions();
    if ((options == null) || (options.length == 0)) return;
    // Adding the length keeps the index from going negative: option 0, step -1, three options
    // gives 2.
    option = (option + d + options.length) % options.length;
    needsRedraw = true;
  }

  /** A tap on the left half shows the previous option, on the right half the next one */
  public void handlePointer(int px, int py) {
    if (px < x + width / 2)
      previousOption();
    else
      nextOption();
    // For a type 0 tile the new option is also passed to selectBuild at the tile's corner.
    if ((selection != null) && (selection.type == 0))
      ((Tile)selection).selectBuild(getSelectedOption(), selection.x, selection.y);
  }

  private String getText() {
    String text = "$" + engine.money;
    int id = getSelectedOption();
    if (id != -1)
      text += "  < " + engine.texts[(id < 50) ? id : id - 28] + " >";
    return text;
  }

  /** Redraw when the money or the option changed */
  public void update(long time) {
    // Comparing the text each frame catches money changes without callers setting the flag.
    if (!getText().equals(shown))
      needsRedraw = true;
  }

  public void paint(Graphics g) {
    if (!needsRedraw) return;
    needsRedraw = false;
    shown = getText();
    Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    g.setClip(x, top, width, height);
    g.setColor(0x980000);
    g.fillRect(x, top, width, height);
    g.setFont(f);
    g.setColor(0xfecb32);
    // Vertically centred: a 20-pixel bar and a 14-pixel font start the text 3 pixels down.
    g.drawString(shown, x + 3, top + (height - f.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
  }

} // END Hud class
