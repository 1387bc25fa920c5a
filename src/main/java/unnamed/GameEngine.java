package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import strategywar.StrategyWarMIDlet;

/**
 * This is the game engine which manages the main game loop, all resources in the game,
 * logic and user input.
 */
public class GameEngine implements Runnable {

	private StrategyWarMIDlet midlet;
	public Canvas canvas;
	private Thread thread;
	public Menu menu;
	private boolean menuOpen;
	private Dialog dialog;
	private SoundManager sound = null;
	
	// game resources
	public TileMap map;
	public Vector towers;
	public Vector bonuses;
	public Vector units;
	public Vector hiddenUnits;
	public Vector resourceFields;
	public Vector missiles;
	public Vector bullets;
	public Vector particles;
	public Hud hud;
	public MovePlanner visibility;
	public MovePlanner reachability;
	public String[] texts; // game labels and text messages
	
	private int scrollFlags; // which arrow keys are pressed?
	private long lastFrameTime; // time of the last repaint
	private long lastUpdateTime; // time of the last music volume update
	private long lastMoveTime; // time of the last cursor move
	private int cursorWidth = 15; // width of the cursor graphics
	private int cursorHeight = 11; // height of the cursor graphics
	private boolean showDebug; // show the map panel instead of the hud
	private boolean soundOn;
	private boolean musicOn;
	private boolean effectsOn;
	
	private int state; // various game states, see below:
	private static final int STATE_SPLASH = 0;
	private static final int STATE_INIT_LEVEL = 1;
	private static final int STATE_PLAYING = 2;
	private static final int STATE_PAUSED = 3;
	private static final int STATE_GAMEOVER = 4;
	private static final int STATE_SHOW_MENU = 5;
	private int pendingState; // state, which will be set after timeout
	private long pendingTime; // timeout of the pending state
	private int levelCount; // max. level number
	private int world; // current world number
	private int level; // current level number

	private String mapTitle; // level description title
	private String mapDescription; // level description text
	private boolean hasNextLevel; // level completed, load the next one
	private String message; // message block, like objective

	private boolean messageVisible; // message block is visible
	private boolean messageTimed; // message block is a confirmation
	private int pendingCommand; // command awaiting confirmation
	private long messageTime; // time the message was shown
	private boolean briefingShown;
	
	private int scrollX; // map scroll position
	private int scrollY; // map scroll position
	private int cursorX; // cursor X position
	private int cursorY; // cursor Y position
	private int moveCount; // pixels moved since the key was pressed
	private int moveSpeed; // current scrolling speed
	private long lastClickTime;
	private Entity selected; // selected entity
	public int money; // total game resources
	private int cheatKeys[] = new int[5];

	// splash image:
	private Image splash;
	private boolean repaintNeeded;
	private int clearColor;

	/**
	 * Constructor. Initializes all game's resources and sets up data.
	 * 
	 * @param midlet
	 *            MIDlet object of the game
	 */
	public GameEngine(StrategyWarMIDlet midlet) {

		this.midlet = midlet;
		this.canvas = midlet.canvas;
		this.state = -1;
		this.pendingState = -1;
		this.scrollFlags = 0;
		this.showDebug = false;
		this.selected = null;
		this.moveCount = 0;
		this.moveSpeed = 0;
		this.splash = null;
		this.pendingTime = 0;
		this.lastUpdateTime = 0;
		this.lastClickTime = 0;
		this.messageTime = 0;
		this.messageVisible = false;
		this.message = "";
		this.briefingShown = false;

		this.menuOpen = false;
		this.map = null;
		this.towers = new Vector();
		this.bonuses = new Vector();
		this.units = new Vector();
		this.hiddenUnits = new Vector();
		this.resourceFields = new Vector();
		this.bullets = new Vector();
		this.missiles = new Vector();
		this.particles = new Vector();
		this.hasNextLevel = false;
		this.soundOn = true;
		this.musicOn = true;
		this.effectsOn = true;

		// initialize the game entities
		Board.init(midlet.getClass());

		// load all the text labels from the resource file
		texts = Board.loadTexts("game.txt");

		// instantiate sound manager (if supported)
		try {
			// The sound class is loaded only when the media Player class exists. Otherwise, or on
			// any failure, the plain SoundManager is used.
			Class.forName("javax.microedition.media.Player");
			sound = (SoundManager) Class.forName("k").newInstance();
		} catch (Exception e) {
			sound = new SoundManager();
		}
		sound.init(midlet.getClass());
	}

	/**
	 * Removes all objects from the currect level.
	 */
	private void resetLevel() {

		if (map != null) {
			map.setDirty(true);
		}
		this.visibility = null;
		this.reachability = null;
		this.towers.removeAllElements();
		this.bonuses.removeAllElements();
		this.units.removeAllElements();
		this.hiddenUnits.removeAllElements();
		this.resourceFields.removeAllElements();
		this.bullets.removeAllElements();
		this.missiles.removeAllElements();
		this.particles.removeAllElements();
		this.selected = null;
		this.hud.select(null);

		// call the garbage collector at the end, if resources are limited
		System.gc();
	}

	/**
	 * Allocates necessary resources for the level map.
	 */
	private void prepareMap() {

		// prepare map and other resources:
		if (map != null) {
			// re-use existing map:
			resetLevel();

		} else {
			// new map:
			int tileSize = (canvas.getHeight() > 80) ? 5 : 3;
			map = new TileMap(this, midlet.canvas.getWidth(),
					midlet.canvas.getHeight() - 18, tileSize,
					tileSize);

		}
		// these need to be re-initialized for all levels:
		visibility = new MovePlanner(map);
		reachability = new MovePlanner(map);
	}

	/**
	 * Loads all map files, gameplay objects, and sets initial coordinates.
	 */
	private void loadLevel(int world, int level) {

		byte[] b;
		
		// switch to the loading state:
		this.state = STATE_INIT_LEVEL;
		// now force the repaint, so that our loading screen is shown:
		canvas.repaint();
		canvas.serviceRepaints();
		
		// remove all old objects:
		resetLevel();

		prepareMap();

		b = Board.readFile("map_" + world + ".tae");
		map.loadTiles(b, 0);
		map.loadMap("map_" + world + ".txt");
		this.levelCount = map.countLevels();
		// map and tile data are now safely stored in the map object:
		b = null;
		// call the garbage collector if resources are limited:
		System.gc();
		// get current level:
		LevelInfo levelInfo = map.getLevel(level);
		money = levelInfo.money;
		mapTitle = levelInfo.title;
		mapDescription = levelInfo.description;

		// The start entity (kind 0) also falls through, so it is added as a unit.
		for (int i = levelInfo.getCount() - 1; i >= 0; i--) {
			Entity e = levelInfo.getUnit(i);
			switch (e.type) {
			case 0:
				// player start position:
				cursorX = e.x;
				cursorY = e.y;
				scrollX = cursorX;
				scrollY = cursorY;
				// The start scroll is clamped so the view stays inside the map's bottom and right
				// edges.
				if (scrollX > map.mapWidth - map.viewWidth / 2) {
					scrollX = map.mapWidth - map.viewWidth / 2 - 1;
				}
				if (scrollY > map.mapHeight - map.viewHeight / 2) {
					scrollY = map.mapHeight - map.viewHeight / 2 - 1;
				}
				map.scrollTo(scrollX, scrollY);
				// fall through
			case 1:
			case 2:
			case 4:
			case 6:
			case 7:
				if (((Tile) e).hostile) {
					hiddenUnits.addElement(e);
				} else {
					units.addElement(e);
				}
				break;
			case 5:
				resourceFields.addElement(e);
				break;
			case 100:
				bonuses.addElement(e);
				break;
			case 101:
			case 102:
			case 103:
			case 104:
				towers.addElement(e);
				break;
			default:
				break;
			}
		}

		// reveal the area around towers and units:

		for (int i = towers.size() - 1; i >= 0; i--) {
			Actor a = (Actor) towers.elementAt(i);
			map.revealArea(a.x, a.y, 2);
		}

		for (int i = units.size() - 1; i >= 0; i--) {
			Tile a = (Tile) units.elementAt(i);
			// Units reveal a radius of twice their width in tiles. For example, a unit two tiles
			// wide reveals a radius of 4.
			map.revealArea(a.x, a.y, a.width / Board.tileWidth * 2);
			map.setObjectDirty(a, false);
		}

		for (int i = hiddenUnits.size() - 1; i >= 0; i--) {
			Tile a = (Tile) hiddenUnits.elementAt(i);
			map.setObjectDirty(a, false);
		}

		updateConnections(this.units);
		updateConnections(this.hiddenUnits);

		map.setDirty(false);

		// switch to gameplay mode:
		this.state = STATE_PLAYING;
		this.hasNextLevel = false;
		this.briefingShown = false;
		this.scrollFlags = 0;

		// make sure all object flags are up-to-date:
		refreshVisibility();

		// show the level title:
		showMessage(levelInfo.title, false);
	}

	private void addScrollFlag(int flag) {
		this.scrollFlags = this.scrollFlags | flag;
		this.moveCount = 0; // reset the previous scrolling speed
		this.moveSpeed = 0;
	}

	private void removeScrollFlag(int flag) {
		// The flag is cleared and the speed reset only if the flag was set.
		if ((this.scrollFlags & flag) > 0) {
			this.scrollFlags = this.scrollFlags ^ flag;
			this.moveCount = 0; // reset the previous scrolling speed
			this.moveSpeed = 0;
		}
	}

	/**
	 * Overlays and paints a message frame over the current gameplay.
	 * 
	 * @param g
	 *            graphics handle of the canvas
	 * @param text
	 *            message text
	 * @param confirm
	 *            message is a confirm dialog
	 */
	public void drawMessage(Graphics g, String text, boolean confirm) {

		int left;
		int top;
		int width;
		int height;
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

		width = f.stringWidth(text);
		// A confirm frame must be wide enough for both button labels plus a 5-pixel gap.
		if ((confirm) && (width < f.stringWidth(texts[20] + texts[21]) + 5)) {
			width = f.stringWidth(texts[20] + texts[21]) + 5;
		}
		width += 16;
		height = f.getHeight() + (confirm ? 25 : 10);
		left = (this.canvas.getWidth() - width) / 2;
		top = (this.canvas.getHeight() - height) / 2 - 8;

		Dialog.drawFrame(g, left, top, width, height, 0xCB0000);

		g.setFont(f);
		g.setColor(0);
		// Text is drawn twice, offset by one pixel, to give it a shadow.
		g.drawString(text, left + 10, top + 7, Graphics.TOP | Graphics.LEFT);
		g.setColor(0xFFFFFF);
		g.drawString(text, left + 9, top + 6, Graphics.TOP | Graphics.LEFT);

		if (confirm) {
			g.setColor(0);
			g.drawString(texts[21], left + 7, top + height
					- (f.getHeight() + 3), Graphics.TOP | Graphics.LEFT);
			g.drawString(texts[20], left + width - f.stringWidth(texts[20])
					- 4, top + height - (f.getHeight() + 3), Graphics.TOP
					| Graphics.LEFT);
			g.setColor(0xFECB32);
			g.drawString(texts[21], left + 6, top + height
					- (f.getHeight() + 4), Graphics.TOP | Graphics.LEFT);
			g.drawString(texts[20], left + width - f.stringWidth(texts[20])
					- 5, top + height - (f.getHeight() + 4), Graphics.TOP
					| Graphics.LEFT);
		}
	}

	/**
	 * Erases the background in the canvas and draws the logo.
	 * 
	 * @param g
	 *            graphics handle of the canvas
	 */
	public void drawBackground(Graphics g) {

		g.setColor(0);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

		Board.refresh();
		if ((menuOpen) && (Board.sideImage != null)) {
			g.drawImage(Board.sideImage,
					canvas.getWidth() - Board.sideImage.getWidth(), 0,
					Graphics.LEFT | Graphics.TOP);
		}
		if (!menuOpen) {
			g
					.drawImage(
							Board.logo,
							(canvas.getWidth() - Board.logo.getWidth()) / 2,
							(canvas.getHeight() - Board.logo.getHeight()) / 2,
							Graphics.LEFT | Graphics.TOP);
		} else {
			g.drawImage(Board.logo, (canvas.getWidth() - Board.logo.getWidth())
					/ 2, 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	/**
	 * This is the main repaint screen.
	 * 
	 * @param g
	 *            canvas graphics handle
	 */
	public void paint(Graphics g) {

		if ((state != STATE_SPLASH) && (state != STATE_SHOW_MENU)) {
			// The menu background is redrawn only when something changed, to avoid repainting it
			// every frame.
			if ((menuOpen) && (repaintNeeded)) {
				repaintNeeded = false;
				drawBackground(g);
				if (dialog == null) {
					menu.paint(g);
				}
			}
			if (dialog != null) {
				dialog.paint(g);
				return;
			}

			// show message screen if active:
			if (menuOpen && messageVisible && message != "") {
				drawMessage(g, message, messageTimed);
			}

			if (state == STATE_INIT_LEVEL) {
				Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
				g.setFont(f);
				g.setColor(0);
				g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
				g.setColor(0xFFFF00);
				g.drawString(texts[14],
						(canvas.getWidth() - f.stringWidth(texts[14])) / 2,
						(canvas.getHeight() - f.getHeight()) / 2, Graphics.TOP
								| Graphics.LEFT);
			}

			// main gameplay:
			if (((state != STATE_PLAYING) && (state != STATE_GAMEOVER))
					|| (menuOpen)) {
				return;
			}

			// When the map is smaller than the screen, the uncovered strips up to the HUD are
			// cleared to black.
			if ((map.mapWidth < canvas.getWidth())
					|| (map.mapHeight < canvas.getHeight())) {
				g.setColor(0);
				g.fillRect(map.mapWidth, 0, canvas.getWidth() - map.mapWidth,
						hud.top);
				g.fillRect(0, map.mapHeight, canvas.getWidth(), hud.top
						- map.mapHeight);
			}

			map.drawTiles(g, 0, 0);
			// Draw order sets the layering. Resource fields and hidden units are drawn first, towers last,
			// and the selection is drawn again on top.
			for (int i = resourceFields.size() - 1; i >= 0; i--) {
				((Tile) resourceFields.elementAt(i)).paint(g);
			}

			for (int i = hiddenUnits.size() - 1; i >= 0; i--) {
				((Tile) hiddenUnits.elementAt(i)).paint(g);
			}

			for (int i = bonuses.size() - 1; i >= 0; i--) {
				((Actor) bonuses.elementAt(i)).paint(g);
			}

			for (int i = bullets.size() - 1; i >= 0; i--) {
				((Missile) bullets.elementAt(i)).paint(g);
			}

			for (int i = missiles.size() - 1; i >= 0; i--) {
				((Missile) missiles.elementAt(i)).paint(g);
			}

			for (int i = particles.size() - 1; i >= 0; i--) {
				((Effect) particles.elementAt(i)).paint(g);
			}

			for (int i = units.size() - 1; i >= 0; i--) {
				((Tile) units.elementAt(i)).paint(g);
			}

			for (int i = towers.size() - 1; i >= 0; i--) {
				((Actor) towers.elementAt(i)).paint(g);
			}

			if (selected != null) {
				if (selected.type < 100) {
					((Tile) selected).paint(g);
				} else {
					((Actor) selected).paint(g);
				}
			}

			// The overlay and cursor are clipped to the map view so they never draw over the HUD.
			g.setClip(0, 0, this.map.viewWidth, this.map.viewHeight);
			map.drawOverlay(g);

			// draw the pointer cursor if it is enabled:
			if (Board.settings[1] == '1') {
				g.drawImage(Board.cursorImage, cursorX - map.offsetX
						- cursorWidth / 2, cursorY - map.offsetY - cursorHeight
						/ 2, Graphics.LEFT | Graphics.TOP);
			}

			if ((selected != null) && (selected.type == 0)
					&& (!((Tile) selected).working)) {
				// show destination if the agent is selected:
				if (((Tile) selected).held != null) {
					Entity d = ((Tile) selected).held;
					if (map.isVisible(d)) {
						g.setColor(0xFFFFFF);
					} else {
						g.setColor(0xFF0000);
					}
					g.drawRect(d.x - map.offsetX, d.y - map.offsetY, d.width - 1,
							d.height - 1);
					// The destination box is hatched with diagonal lines 5 pixels apart. White
					// means the spot is visible and red means it is not.
					for (int i = 0; i < d.width / 5; i++) {
						g.drawLine(i * 5 + d.x - map.offsetX, d.height - 1 + d.y
								- map.offsetY, d.width - 1 + d.x - map.offsetX,
								i * 5 + d.y - map.offsetY);
						g.drawLine(0 + d.x - map.offsetX, i * 5 + d.y
								- map.offsetY, i * 5 + d.x - map.offsetX, d.y
								- map.offsetY);
					}
				}
			}

			// draw the hud:
			if (showDebug) {
				int left = 0;
				int top = canvas.getHeight() - (map.getContentHeight() + 15);
				int right = left + canvas.getWidth();
				int bottom = top + map.getContentHeight() + 15;

				g.setColor(0x980000);
				g.setClip(left, top, right - left, bottom - top);
				g.fillRect(left, top, right - left, bottom - top);

				g.setColor(0xFF0000);
				g.drawLine(left + 6, top + 3, left + 6, bottom - 3);
				g.drawLine(right - 6, top + 3, right - 6, bottom - 3);
				g.drawLine(left + 3, top + 6, right - 3, top + 6);

				map.drawPanel(g, left + (canvas.getWidth() - map
						.getContentWidth()) / 2, top + 10);

			} else {
				hud.paint(g);
			}
			if (messageVisible) {
				drawMessage(g, message, messageTimed);
			}
			return;
		}
		if (repaintNeeded) {
			g.setColor(clearColor);
			g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());

			if (splash != null) {
				g.drawImage(splash,
						(canvas.getWidth() - splash.getWidth()) / 2,
						(canvas.getHeight() - splash.getHeight()) / 2,
						Graphics.LEFT | Graphics.TOP);
			} else if (Board.progress > 3) {
				drawBackground(g);
			}
			repaintNeeded = false;
		}
		if (state == STATE_SPLASH) {
			// draw the progress indicator bar:
			int w = canvas.getWidth() - 10;
			// The bar has 12 steps. The last step fills the full width exactly, because each step
			// rounds up.
			int pw = (w / 12 + 1) * Board.progress;
			if (12 == Board.progress)
				pw = w;
			g.setColor(0x980000);
			g.fillRect(6, canvas.getHeight() - 15, w, 2);
			g.setColor(0xFF0000);
			g.drawRect(5, canvas.getHeight() - 16, w, 3);
			g.fillRect(6, canvas.getHeight() - 15, pw, 2);
		}
	}

	public void syncMenuOptions(boolean toVars) {

		MenuOption m;
		MenuOption m2;
		MenuOption m3;
		// Label indices: 1 is music, 3 is effects, 2 is sound. A missing option leaves its value
		// unchanged.
		m = menu.findOption(menu.labels[1]);
		m2 = menu.findOption(menu.labels[3]);
		m3 = menu.findOption(menu.labels[2]);
		if (toVars) {
			if (m != null)
				musicOn = m.checked;
			if (m2 != null)
				effectsOn = m2.checked;
			if (m3 != null)
				soundOn = m3.checked;
		} else {
			if (m != null)
				m.checked = musicOn;
			if (m2 != null)
				m2.checked = effectsOn;
			if (m3 != null)
				m3.checked = soundOn;
		}
	}

	/**
	 * Handles keyboard input.
	 * 
	 * @param keyCode
	 *            keycode of the touched key
	 */
	public void onKeyPressed(int keyCode) {

		// Key presses are ignored during the splash, loading and pause states unless the menu is
		// open.
		if ((state != STATE_SHOW_MENU) && (state != STATE_PLAYING)
				&& (state != STATE_GAMEOVER) && (!menuOpen)) {
			return;
		}
		// The first key after loading replaces the splash with the start menu. The option values
		// are copied from the fields so the menu shows the current settings.
		if (state == STATE_SHOW_MENU) {
			state = -1;
			menu = new Menu(this, 5, Board.logo.getHeight() + 4, 90, canvas
					.getHeight()
					- (Board.logo.getHeight() + 4) - 2, false);
			syncMenuOptions(false);
			menuOpen = true;
			splash = null;
			System.gc();
			repaintNeeded = true;
			sound.playSound(5);
			return;
		}

		// The arrow keys always update the scroll flags, even while the menu is open. Setting a
		// flag first clears the opposite direction, so up and down never both apply.
		switch (canvas.getGameAction(keyCode)) {
		case Canvas.DOWN:
			if (menuOpen) {
				if (dialog == null) {
					menu.down();
				}
				repaintNeeded = true;
			}
			removeScrollFlag(4);
			addScrollFlag(8);
			break;
		case Canvas.UP:
			if (menuOpen) {
				if (dialog == null) {
					menu.up();
				}
				repaintNeeded = true;
			}
			removeScrollFlag(8);
			addScrollFlag(4);
			break;
		case Canvas.LEFT:
			if (menuOpen) {
				if (dialog == null) {
					// Sound is stopped only when the left key switched the sound option from on to
					// off.
					boolean toggle = soundOn;
					menu.left();
					syncMenuOptions(true);
					if ((toggle) && (!soundOn)) {
						sound.stopAll();
					}
				}
				repaintNeeded = true;
			}
			removeScrollFlag(2);
			addScrollFlag(1);
			break;
		case Canvas.RIGHT:
			if (menuOpen) {
				if (dialog == null) {
					menu.right();
					syncMenuOptions(true);
					repaintNeeded = true;
				}
				repaintNeeded = true;
			}
			removeScrollFlag(1);
			addScrollFlag(2);
			break;
		case Canvas.FIRE:
			// Closing a dialog forces a full redraw of the map and the HUD, because the dialog
			// painted over them.
			if (dialog != null) {
				dialog.close();
				dialog = null;
				if (state == STATE_PLAYING) {
					map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
							map.viewHeight);
					hud.needsRedraw = true;
				}
				repaintNeeded = true;
				if (menu != null)
					menu.needsRedraw=true;
				return;
			} else if (menuOpen) {
				repaintNeeded = true;
				if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[4])) {
					stop();
					midlet.notifyDestroyed(); // stop the game
				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[0])) {
					// start new game:
					menuOpen = false;
					menu.close();
					menu = null;
					System.gc();
					Board.reset();
					this.level = 1;
					this.world = 1;
					loadLevel(this.world, this.level);
					sound.playMusic(5);

				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[5])) {
					menuOpen = false;
					menu.close();
					menu = null;
					System.gc();
					Board.reset();
					map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
							map.viewHeight);
					this.state = STATE_PLAYING;
					this.scrollFlags = 0;
					this.hud.needsRedraw = true;

				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[6])) {
					// show about game:
					int w = canvas.getWidth() - 20;
					int h = canvas.getHeight() - 24;
					dialog = new Dialog(this, menu.labels[6],
							"(c)2004 Sam Porter||"
									+ menu.labels[12], 5, 24,
							w, h, -1, 0xFFFFFF, 1);
				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[7])) {
					// show help:
					int w = canvas.getWidth() - 20;
					int h = canvas.getHeight() - 24;
					dialog = new Dialog(this, menu.labels[7],
							menu.labels[13], 5, 24, w, h,
							-1, 0xFFFFFF, 1);
				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[8])) {
					// back to the start menu:
					state = -1;
					resetLevel();
					menu.reset(false);
				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[9])) {
					// save game here:
					Board.reset();
					saveGame();
					showMessage(texts[17], false);
					Board.refresh();
				} else if (menu.options[menu.selectedIndex].text
						.equals(menu.labels[10])) {
					// load game here:
					menuOpen = false;
					menu.close();
					menu = null;
					System.gc();
					Board.reset();
					loadGame();
					briefingShown=true;
					return;
				}
			} else {
				toggleSelection(true);
			}
			break;
		default:
			break;
		}

		// Menu navigation ends here. Cheat codes and gameplay keys only apply outside the menu.
		if (menuOpen)
			return;

		// check if cheat codes have been entered:
		checkCheat(keyCode);

		// In the game-over state, any key that reaches this point returns to the start menu.
		if (state == STATE_GAMEOVER) {
			state = -1;
			resetLevel();
			Board.refresh();
			menu = new Menu(this, 5, Board.logo.getHeight() + 4, 90, canvas
					.getHeight()
					- (Board.logo.getHeight() + 4) - 2, false);
			syncMenuOptions(false);
			menuOpen = true;
			messageVisible = false;
			messageTime = 0;
			message = "";
			return;
		}

		switch (keyCode) {
		case -7:
		case -6:
		case 21:
		case 22:
		case 23:
			// While a confirmation is showing, key 22 or key -7 carries out the stored command on the
			// selection, if any. Any other listed key dismisses it. Without a confirmation these keys
			// open the pause menu.
			if ((messageVisible) && (messageTimed)) {
				// confirm selected object's command:
				if ((selected != null) && ((keyCode == -7)
						|| (keyCode == 22))) {
					if (selected.type < 100) {
						((Tile) selected).onTouch(this.pendingCommand,
								this.cursorX, this.cursorY);
					} else {
						((Actor) selected).issueCommand(this.pendingCommand,
								this.cursorX, this.cursorY);
					}
				}
				map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
						map.viewHeight);
			} else {
				state = STATE_PAUSED;
				if (dialog != null) {
					dialog.close();
					dialog = null;
					System.gc();
				}
				Board.refresh();
				menu = new Menu(this, 5, Board.logo.getHeight() + 4, 90, canvas
						.getHeight()
						- (Board.logo.getHeight() + 4) - 2, true);
				syncMenuOptions(false);
				menuOpen = true;
			}
			messageVisible = false;
			message = "";
			break;
		case Canvas.KEY_STAR:
			for (int i = 0; i < towers.size(); i++) {
				((Entity) towers.elementAt(i)).setSelected(false);
			}
			for (int i = 0; i < bonuses.size(); i++) {
				((Entity) bonuses.elementAt(i)).setSelected(false);
			}
			for (int i = 0; i < units.size(); i++) {
				((Entity) units.elementAt(i)).setSelected(false);
			}
			for (int i = 0; i < hiddenUnits.size(); i++) {
				((Entity) hiddenUnits.elementAt(i)).setSelected(false);
			}
			map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
					map.viewHeight);
			this.selected = null;
			this.hud.select(null);
			break;
		case Canvas.KEY_NUM0:
			showDebug = !showDebug;
			if (!showDebug) {
				map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
						map.viewHeight);
				this.hud.needsRedraw = true;
			}
			break;
		case Canvas.KEY_NUM1:
			activateSelected();
			break;
		case Canvas.KEY_NUM3:
			for (int i = towers.size() - 1; i >= 0; i--) {
				Actor a = (Actor) towers.elementAt(i);
				if (a.isToggleable()) {
					a.enabled = !a.enabled;
				}
			}
			break;
		case Canvas.KEY_NUM7:
			hud.nextOption();
			if ((selected != null) && (selected.type == 0)) {
				((Tile) selected).selectBuild(hud.getSelectedOption(), cursorX,
						cursorY);
			}
			break;
		case Canvas.KEY_NUM9:
			hud.previousOption();
			if ((selected != null) && (selected.type == 0)) {
				((Tile) selected).selectBuild(hud.getSelectedOption(), cursorX,
						cursorY);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Handles pointer movement event.
	 * 
	 * @param x
	 *            pointer's current X position
	 * @param y
	 *            pointer's current Y position
	 */
	public void onPointerMoved(int x, int y) {

		// clear previous cursor position:
		if (Board.settings[1] == '1') {
			map.invalidate(cursorX - cursorWidth / 2, cursorY - cursorHeight
					/ 2, cursorWidth, cursorHeight);
		}

		int ox = cursorX;
		int oy = cursorY;
		// updated cursor position:
		this.cursorX = map.offsetX + x;
		this.cursorY = map.offsetY + y;

		// A second tap within 1000 ms and within 1 pixel of the previous tap activates the current
		// selection instead of selecting again.
		if ((System.currentTimeMillis() - this.lastClickTime < 1000)
				&& (Math.abs(this.cursorX - ox) < 2)
				&& (Math.abs(this.cursorY - oy) < 2)) {
			// 2nd click detected on the same object:
			if (this.selected != null) {
				activateSelected();
				this.lastClickTime = System.currentTimeMillis();
				return;
			}
		}
		this.lastClickTime = System.currentTimeMillis();
		// update map and entity selection:
		if (keepCursorVisible()) {
			refreshVisibility();
			return;
		}
		// Taps below hud.top go to the HUD. Taps above it toggle the selection without override.
		if (y > hud.top) {
			hud.handlePointer(x, y);
		} else {
			toggleSelection(false);
		}
	}

	/**
	 * Handles pointer released event.
	 * 
	 * @param x
	 *            pointer's current X position
	 * @param y
	 *            pointer's current Y position
	 */
	public void onPointerReleased(int x, int y) {
	}

	/**
	 * Handles keyboard input.
	 * 
	 * @param keyCode
	 *            keycode of the released key
	 */
	public void onKeyReleased(int keyCode) {

		if ((state != STATE_PLAYING) && (!menuOpen))
			return;

		switch (canvas.getGameAction(keyCode)) {
		case Canvas.DOWN:
			removeScrollFlag(8);
			break;
		case Canvas.UP:
			removeScrollFlag(4);
			break;
		case Canvas.LEFT:
			removeScrollFlag(1);
			break;
		case Canvas.RIGHT:
			removeScrollFlag(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Finds the first agent among the units.
	 * 
	 * @return reference to the agent, or null if there is none
	 */
	public Tile findAgent() {

		for (int i = 0; i < units.size(); i++) {
			Tile a = (Tile) units.elementAt(i);
			if (a.type == 0) {
				return a;
			}
		}
		return null;
	}

	/**
	 * Displays a notification message.
	 * 
	 * @param text
	 *            message text
	 * @param confirm
	 *            true if the message is a confirmation dialog
	 */
	public void showMessage(String text, boolean confirm) {
		this.message = text;
		this.messageTime = (confirm) ? 0
				: System.currentTimeMillis();
		this.messageVisible = true;
		this.messageTimed = confirm;
	}

	/**
	 * Selects or deselects an object.
	 */
	private void toggleSelection(boolean override) {

		// The override case (the fire key) deselects even when nothing is under the cursor. A
		// pointer tap on empty ground leaves the selection unchanged.
		Entity sel = findObjectAt(towers, units, cursorX, cursorY);
		if ((override) || (sel != null)) {
			if (selected != null) {
				selected.setSelected(false);
				// A pending confirmation belongs to the old selection, so it is cancelled along
				// with it.
				if (messageTimed&&messageVisible) {
					messageVisible = false;
					messageTimed = false;
					message = "";
					map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
							map.viewHeight);
				} else {
					// The invalidated area extends 9 pixels above the object to cover the marker
					// drawn over the selection.
					map.invalidate(selected.x - 1, selected.y - 9,
							selected.width + 2, selected.height + 9);
				}
				if (selected.type == 0) {
					Entity d = ((Tile) selected).held;
					if (d != null) {
						map.invalidate(d.x, d.y, d.width, d.height);
					}
				}
			}
		}
		if ((sel != null)) {
			sel.setSelected(!sel.selected);
		} else if (!override)
			return;
		// The selection is cleared when the tapped object was just deselected.
		selected = ((sel != null) && (sel.selected)) ? sel : null;
		hud.select(((sel != null) && (sel.selected)) ? sel : null);
		if ((sel != null) && (sel.selected) && (sel.type < 100)) {
			((Tile) sel).selectBuild(hud.getSelectedOption(), cursorX, cursorY);
		}
	}

	private void activateSelected() {
		// An unarmed kind-104 tower ignores activation.
		if ((selected == null)
				|| ((selected.type == 104) && (!((Chaser) selected).visible))) {
			return;
		}
		if (selected.type < 100) {
			// unit selected:
			if (hud.getSelectedOption() == 4) {
				showMessage(texts[19], true);
				pendingCommand = hud.getSelectedOption();
			} else {
				((Tile) selected).onTouch(hud.getSelectedOption(),
						cursorX, cursorY);
			}
		} else {
			Actor a = (Actor) selected;
			if (!a.selected) {
				return;
			}
			Entity d = null; // find destination object
			// Kind-104 towers target resource fields. Other towers target bonuses first, then hidden
			// units. With no object under the cursor, the command goes to the cursor position.
			if (a.type != 104) {
				d = findObjectAt(bonuses, hiddenUnits, cursorX, cursorY);
			} else {
				d = findObjectAt(null, resourceFields, cursorX, cursorY);
			}
			if (hud.getSelectedOption() == 54) {
				showMessage(texts[19], true);
				pendingCommand = hud.getSelectedOption();
			} else if (d == null) {
				a.issueCommand(hud.getSelectedOption(), cursorX, cursorY);
			} else {
				a.issueTargetCommand(this.hud.getSelectedOption(), d);
			}
		}
	}

	/**
	 * Calculates the connection shapes of neighbouring robots.
	 * 
	 * @param o
	 *            list of units
	 */
	public void updateConnections(Vector o) {
		Vector pipes;
		Tile p;
		Tile p2;

		pipes = new Vector();
		// Only kind-6 units join the connection test.
		for (int i = o.size() - 1; i >= 0; i--) {
			p = (Tile) o.elementAt(i);
			if (p.type == 6) {
				pipes.addElement(p);
			}
		}
		if (pipes.size() == 0)
			return;
		for (int i = pipes.size() - 1; i >= 0; i--) {
			Tile u;

			u = (Tile) pipes.elementAt(i);
			int x;
			int y;
			int x2;
			int y2;
			int l0 = 0;
			int l1 = 0;
			int l2 = 0;
			int l3 = 0;

			// Neighbours are compared in tile coordinates. Only the four direct neighbours in the
			// same row or column set the l0 to l3 flags: top, right, left and bottom.
			x = u.x / Board.tileWidth;
			y = u.y / Board.tileHeight;
			for (int j = pipes.size() - 1; j >= 0; j--) {
				if (i != j) { // skip the tile itself:
					p2 = (Tile) pipes.elementAt(j);
					x2 = p2.x / Board.tileWidth;
					y2 = p2.y / Board.tileHeight;
					if (y == y2) {
						// tile is in the same row:
						// right?
						if (x == (x2 - 1))
							l1 = 1;
						// left?
						if (x == (x2 + 1))
							l2 = 1;
					} else if (x == x2) {
						// tile is in the same column:
						// bottom?
						if (y == (y2 - 1))
							l3 = 1;
						// top?
						if (y == (y2 + 1))
							l0 = 1;
					}
					int f = u.heading;
					// The shape is chosen by priority. A horizontal pair or a vertical pair wins
					// over a single side, and single sides win over corners. Only a changed shape
					// invalidates the tile's area.
					if ((l2 != 0) && (l1 != 0)) {
						u.heading = 0;
					} else if ((l3 == 0) && (l0 == 0)
							&& ((l2 != 0) || (l1 != 0))) {
						if (l2 != 0) {
							u.heading = 7;
						} else {
							u.heading = 6;
						}
					} else if ((l3 != 0) && (l0 != 0)) {
						u.heading = 1;
					} else if ((l2 == 0) && (l1 == 0)
							&& ((l3 != 0) || (l0 != 0))) {
						if (l3 != 0) {
							u.heading = 8;
						} else {
							u.heading = 9;
						}
					} else if ((l1 != 0) && (l3 != 0)) {
						u.heading = 2;
					} else if ((l2 != 0) && (l3 != 0)) {
						u.heading = 3;
					} else if ((l0 != 0) && (l1 != 0)) {
						u.heading = 4;
					} else if ((l0 != 0) && (l2 != 0)) {
						u.heading = 5;
					}
					if (f != u.heading) {
						map.invalidate(u.x, u.y, u.width, u.height);
					}
				}
			}
		}
	}

	/**
	 * Finds the object at the given position, searching the first list
	 * before the second one.
	 */
	public Entity findObjectAt(Vector a, Vector u, int x, int y) {
		// Both lists are searched from the end, so among overlapping objects the one added last
		// wins. Objects in the first list also win over the second. Either list may be null.
		if (a != null) {
			for (int i = a.size() - 1; i >= 0; i--) {
				Entity a2 = (Entity) a.elementAt(i);
				if (a2.contains(x, y)) {
					return a2;
				}
			}
		}
		if (u != null) {
			for (int i = u.size() - 1; i >= 0; i--) {
				Entity u2 = (Entity) u.elementAt(i);
				if (u2.contains(x, y)) {
					return u2;
				}
			}
		}
		return null;
	}

	/**
	 * Checks if any of the units or missiles have been destroyed.
	 */
	private void resolveCollisions() {
		Missile m;
		Actor a;
		Tile u;

		// loop through all missiles to find collisions with towers and units:

		for (int i = missiles.size() - 1; i >= 0; i--) {
			m = ((Missile) missiles.elementAt(i));
			boolean removed = false;

			for (int j = towers.size() - 1; j >= 0; j--) {
				a = (Actor) towers.elementAt(j);
				if (a.visible) {
					if (a.collidesWith(m)) {
						missiles.removeElement(m);
						// The projectile's launcher is detached unless it is the tower that was
						// hit. Launchers with a type below 100 are never detached.
						if ((m.launcher.type >= 100)
								&& (((Actor) m.launcher).target != a)) {
							((Actor) m.launcher).detach();
						}
						if (!a.takeDamage(m)) {
							towers.removeElement(a);
							map.invalidate(a.x, a.y - 5, a.width, a.height + 5);
							removed = true;
							spawnEffects(a);
							if (a.selected) {
								hud.select(null);
								selected = null;
							}
							// The break stops after the first destroyed tower, so one missile
							// removes at most one object. The removed flag then skips the unit
							// check.
							break;
						} else {
							// one more hit to go:
							spawnEffects(m);
						}
					}
				}
			}
			if (!removed) {
				for (int j = units.size() - 1; j >= 0; j--) {
					u = (Tile) units.elementAt(j);
					if (u.collidesWith(m)) {
						// missile has hit this unit:
						missiles.removeElement(m);
						if (!u.takeDamage(m.damage)) {
							units.removeElement(u);
							map.setObjectDirty(u, true);
							map.invalidate(u.x, u.y - 5, u.width,
									u.height + 5);
							removed = true;
							spawnEffects(u);
							if (u.selected) {
								hud.select(null);
								selected = null;
							}
							if ((selected != null)
									&& (selected.type == 0)) {
								if (((Tile) selected).held == u) {
									// the selected agent's target was destroyed:
									((Tile) selected).held = null;
									((Tile) selected).setState(false, false);
									this.hud.select(selected);
									((Tile) selected).selectBuild(this.hud
											.getSelectedOption(), cursorX,
											cursorY);
								}
							}
							// Losing the agent (kind 0) schedules game over, which the update
							// method applies after its 2-second delay.
							if (u.type == 0) {
								// agent was destroyed!
								this.pendingTime = System.currentTimeMillis();
								this.pendingState = STATE_GAMEOVER;
							}
							break;
						} else {
							spawnEffects(m);
						}

					}
				}
			}
		}

		// loop through all bullets to find hidden units:

		for (int i = bullets.size() - 1; i >= 0; i--) {
			m = ((Missile) bullets.elementAt(i));
			boolean removed = false;

			for (int j = bonuses.size() - 1; j >= 0; j--) {
				a = (Actor) bonuses.elementAt(j);
				if (a.collidesWith(m)) {
					bullets.removeElement(m);
					if ((m.launcher.type >= 100)
							&& (((Actor) m.launcher).target != a)) {
						((Actor) m.launcher).detach();
					}
					if (!a.takeDamage(m)) {
						bonuses.removeElement(a);
						map.invalidate(a.x, a.y - 5, a.width, a.height + 5);
						removed = true;
						spawnEffects(a);
						break;
					} else {
						spawnEffects(m);
					}
				}
			}
			if (!removed) {
				for (int j = hiddenUnits.size() - 1; j >= 0; j--) {
					u = (Tile) hiddenUnits.elementAt(j);
					if (u.collidesWith(m)) {
						// bullet has hit this unit:
						bullets.removeElement(m);

						// In this loop, detaching requires the launcher type to be strictly above
						// 100.
						if ((m.launcher.type > 100)
								&& (((Actor) m.launcher).target != u)) {
							((Actor) m.launcher).detach();
						}
						if (!u.takeDamage(m.damage)) {
							hiddenUnits.removeElement(u);
							map.setObjectDirty(u, true);
							map.invalidate(u.x, u.y - 5, u.width,
									u.height + 5);
							removed = true;
							spawnEffects(u);
							// Destroying a kind-4 hidden unit completes the level. The next level
							// loads once this message has timed out.
							if (u.type == 4) {
								// exit was destroyed!
								this.pendingTime = System.currentTimeMillis();
								this.showMessage(texts[18], false);
								this.hasNextLevel = true;
							}
							break;
						} else {
							spawnEffects(m);
						}
					}
				}
			}
		}
	}

	/**
	 * Draws an explosion at given object position.
	 */
	public void spawnEffects(Entity e) {

		int pieces = 0;
		int soundIndex;

		// The main explosion is centred on the object. The -3 offset centres the effect frame
		// itself.
		int cx = e.x + e.width / 2 - 3;
		int cy = e.y + e.height / 2 - 3;
		// draw main explosion effect:
		Effect effect = new Effect(this, Board.effectImage, cx, cy, 1, 5, 50, 3);
		particles.addElement(effect);
		effect.start(true);

		// The number of scattered pieces depends on the object's width: 3 for one tile, 7 for a
		// double tile, none otherwise. soundIndex selects the sound played.
		if (e.width == Board.tileWidth) {
			pieces = 3;
			soundIndex = 0;
		} else if (e.width == Board.doubleTile) {
			pieces = 7;
			soundIndex = 1;
		} else {
			soundIndex = 4;
		}
		// scatter more delayed explosions over the object:
		for (int i = 0; i < pieces; i++) {
			effect = new Effect(this, Board.effectImage, e.x
					+ Board.randomInt(e.width), e.y + Board.randomInt(e.height),
					1, 5, 50, 3);
			// The extra pieces start 70 ms apart after an initial 100 ms, so they go off one after
			// another.
			effect.setDelay(100 + i * 70);
			particles.addElement(effect);
			effect.start(true);
		}

		if (soundOn) {
			// Own objects shift the sound index by 2, except index 4, which is used unchanged.
			if ((soundIndex != -1) && (soundIndex != 4)
					&& ((e.type > 100)
							|| ((e.type < 100) && (!((Tile) e).hostile))))
				soundIndex += 2;
			if (soundIndex != -1)
				sound.playSound(soundIndex);
		}
		if (effectsOn)
			Board.vibrate(100);
	}

	private void moveCursor() {
		int speed = 3 + moveSpeed;
		if (showDebug)
			speed = 30;
		if (scrollFlags != 0)
			map.invalidate(cursorX - cursorWidth / 2,
					cursorY - cursorHeight / 2, cursorWidth, cursorHeight);
		// move left:
		if ((scrollFlags & 1) > 0) {
			if ((cursorX > 0)) {
				// The step is clamped so the cursor stops exactly at 0 or at the map edge. For
				// example, with speed 5 and cursorX 3, the cursor moves by 3. moveCount collects
				// the pixels actually moved.
				moveCount += (speed > cursorX) ? cursorX : speed;
				cursorX -= (speed > cursorX) ? cursorX : speed;
			}
		}
		// move right:
		if ((scrollFlags & 2) > 0) {
			if (cursorX < map.mapWidth) {
				moveCount += (speed + cursorX > map.mapWidth) ? map.mapWidth
						- cursorX : speed;
				cursorX += (speed + cursorX > map.mapWidth) ? map.mapWidth
						- cursorX : speed;
			}
		}
		// move up:
		if ((scrollFlags & 4) > 0) {
			if ((cursorY > 0)) {
				moveCount += (speed > cursorY) ? cursorY : speed;
				cursorY -= (speed > cursorY) ? cursorY : speed;
			}
		}
		// move down:
		if ((scrollFlags & 8) > 0) {
			if (cursorY < map.mapHeight) {
				moveCount += (speed + cursorY > map.mapHeight) ? map.mapHeight
						- cursorY : speed;
				cursorY += (speed + cursorY > map.mapHeight) ? map.mapHeight
						- cursorY : speed;
			}
		}
		// Scrolling speeds up by one pixel for every 25 pixels travelled, capped once moveSpeed
		// reaches 15. The add and remove methods for the scroll flags reset this acceleration.
		if ((moveSpeed < 15)) {
			moveSpeed = moveCount / 25;
		}
		if (keepCursorVisible()) {
			refreshVisibility();
		}
	}

	private boolean keepCursorVisible() {
		int ox = scrollX;
		int oy = scrollY;
		// A cursor below the map view (over the HUD) never scrolls the map.
		if ((cursorY - map.offsetY - 1 > map.viewHeight)) {
			// cursor is below the map view, don't scroll:
			return false;
		}
		// When the cursor comes within 15 pixels of a view edge, the map recenters so the cursor
		// sits 15 pixels inside the opposite half. The return value tells whether the scroll
		// position changed.
		int borderWidth = 15;
		if (cursorX - map.offsetX < borderWidth) {
			scrollX = (cursorX + map.viewWidth / 2) - borderWidth;
			map.scrollTo(scrollX, scrollY);
		}
		if (cursorX - map.offsetX > map.viewWidth - borderWidth) {
			scrollX = (cursorX - map.viewWidth / 2) + borderWidth;
			map.scrollTo(scrollX, scrollY);
		}
		if (cursorY - map.offsetY < borderWidth) {
			scrollY = (cursorY + map.viewHeight / 2) - borderWidth;
			map.scrollTo(scrollX, scrollY);
		}
		if (cursorY - map.offsetY > map.viewHeight - borderWidth) {
			scrollY = (cursorY - map.viewHeight / 2) + borderWidth;
			map.scrollTo(scrollX, scrollY);
		}
		// True only when the map actually scrolled. Callers use this to refresh visibility or to
		// skip selection handling.
		return (scrollX != ox) || (scrollY != oy);
	}

	/**
	 * Removes a destroyed object from the game.
	 * 
	 * @param u
	 *            object to remove
	 */
	public void removeObject(Entity u) {
		if (u == selected)
			selected = null;
		// Kinds below 100 live in units, and all others are looked up in towers. Bonuses and
		// hidden units are not searched here.
		if (u.type < 100) {
			units.removeElement(u);
			map.invalidate(u.x, u.y - 5, u.width, u.height);
			map.setObjectDirty(u, true);
			if (u.type == 0) {
				// agent destroyed!
				this.pendingTime = System.currentTimeMillis();
				this.pendingState = STATE_GAMEOVER;
			}
		} else {
			towers.removeElement(u);
			map.invalidate(u.x, u.y - 8, u.width, u.height);
		}
		spawnEffects(u);
		hud.select(null);
	}

	/**
	 * updates all objects' visibility flag
	 */
	public void refreshVisibility() {
		updateVisibility(units);
		updateVisibility(towers);
		updateVisibility(hiddenUnits);
		updateVisibility(bonuses);
		updateVisibility(resourceFields);
		updateVisibility(bullets);
		updateVisibility(missiles);
	}

	public void updateVisibility(Vector a) {
		for (int i = a.size() - 1; i >= 0; i--) {
			Entity a2 = (Entity) a.elementAt(i);
			a2.onScreen = map.isVisible(a2);
		}
	}

	public void invalidateRect(int x, int y, int w, int h) {
		markRectDirty(units, x, y, w, h);
		markRectDirty(towers, x, y, w, h);
		markRectDirty(hiddenUnits, x, y, w, h);
		markRectDirty(bonuses, x, y, w, h);
		markRectDirty(resourceFields, x, y, w, h);
		markRectDirty(bullets, x, y, w, h);
		markRectDirty(missiles, x, y, w, h);
	}

	private void markRectDirty(Vector a, int x, int y, int w, int h) {
		for (int i = a.size() - 1; i >= 0; i--) {
			Entity u2 = (Entity) a.elementAt(i);
			// Objects already dirty or off screen are skipped, so the overlap test runs only where
			// it can change something.
			if ((u2.onScreen) && (u2.dirty == false)) {
				// check for intersection with the rectangle:
				if (u2.overlaps(x, y, w, h)) {
					if (u2.onScreen)
						u2.dirty = true;
				}
			}
		}
	}

	/**
	 * Updates the game state if necessary, sets intial screen positions, and
	 * checks for the player's final state (game over, exit found, etc.).
	 * 
	 */
	private void update(long currentTime) {

		// The music volume is re-applied at most once per second, not on every frame.
		if (currentTime - lastUpdateTime > 1000) {
			lastUpdateTime = currentTime;
			Board.setMusicVolume((musicOn) ? 100 : 0);
		}

		// While a dialog is open, the up and down flags scroll the dialog instead of the map, and
		// no game logic runs.
		if (dialog != null) {
			if ((scrollFlags & 4) > 0) {
				dialog.scrollUp();
				repaintNeeded = true;
			}
			if ((scrollFlags & 8) > 0) {
				dialog.scrollDown();
				repaintNeeded = true;
			}
			return;
		}

		if (state == STATE_SPLASH) {
			if (Board.progress > 5) {
				splash = Board.bgImage;
				clearColor = 0;
				repaintNeeded = true;
				if (splash == null) {
					System.gc();
				}
			}
			return;
		}
		if (state == STATE_INIT_LEVEL) {
			// loading level...
			// handled inside paint():
			return;
		}

		// check and handle any pending state:
		if ((pendingTime != 0) && (currentTime - pendingTime > 2000)) {
			// A pending state only takes effect 2000 ms after it was scheduled. It is dropped if
			// the engine has meanwhile left the game (state -1).
			pendingTime = 0;
			if (state != -1) {
				state = pendingState; // apply pending state
				pendingState = -1;
				if (state == STATE_GAMEOVER) {
					showMessage(texts[16], false);
					// The game-over message uses the current time doubled as its start time, so
					// the 2500 ms timeout that hides ordinary messages never expires for it.
					messageTime *= 2;
				}
			}
		}

		// advance to the next level after the exit was destroyed:
		if ((pendingTime == 0) && (hasNextLevel)
				&& (!messageVisible)) {
			level++;
			if (level > levelCount) {
				level = 1;
				world++;
			}
			if (!Board.fileExists("map_" + world + ".tae")) {
				state = -1;
				resetLevel();
				Board.refresh();
				menu = new Menu(this, 5, Board.logo.getHeight() + 4, 90, canvas
						.getHeight()
						- (Board.logo.getHeight() + 4) - 2, false);
				syncMenuOptions(false);
				menuOpen = true;
				int w = canvas.getWidth() - 20;
				int h = canvas.getHeight() - 24;
				dialog = new Dialog(this, menu.labels[11],
						menu.labels[14]
								+ "1298* - unhide map|"
								+ "1298# - next level|"
								+ "12986 - add 1000 moneys|"
								+ "12989 - repair selected object|", 5, 24, w,
						h, -1, 0xFFFFFF, 1);
				hasNextLevel = false;
			} else {
				loadLevel(this.world, this.level);

			}
			return;
		}

		// hide status message after a timeout:
		if ((messageVisible) && (!messageTimed)
				&& (currentTime - messageTime > 2500)) {
			messageVisible = false;
			message = "";
			if (state == STATE_PLAYING) {
				map.invalidate(map.offsetX, map.offsetY, map.viewWidth,
						map.viewHeight);
			}
		}

		if ((state == STATE_PLAYING) && (!menuOpen)) {
			if (!messageVisible) {
				if (!briefingShown) {
					int w = canvas.getWidth() - 20;
					int h = canvas.getHeight() - 30;
					w = (w < 92) ? 92 : w;
					h = (h < 61) ? 61 : h;
					briefingShown = true;
					dialog = new Dialog(this, mapTitle, mapDescription,
							(canvas.getWidth() - w) / 2,
							(canvas.getHeight() - h) / 2, w, h, 0xEEBB22, 0xFFFFFF,
							0);
				}
			}
			// The cursor moves at most once every 10 ms, independent of the frame interval.
			if (currentTime - lastMoveTime > 10) {
				lastMoveTime = currentTime;
				if (scrollFlags != 0) {
					int ox = cursorX;
					int oy = cursorY;
					int px = 0;
					int py = 0;
					int w = Board.cursorImage.getWidth();
					int h = Board.cursorImage.getHeight();
					moveCursor();
					if (cursorX < ox) {
						px = w + (ox - cursorX);
						px = cursorX;
					} else if (cursorX > ox) {
						px = w + (cursorX - ox);
					}
					if (cursorY < oy) {
						py = h + (oy - cursorY);
						py = cursorY;
					} else if (cursorY > oy) {
						py = h + (cursorY - oy);
					}

					// An unplaced agent's destination snaps to the tile grid under the cursor. For
					// example, with tiles 5 pixels wide, cursorX 23 becomes 20.
					if ((selected != null) && (selected.type == 0)
							&& (!((Tile) selected).working)) {
						int x = cursorX / Board.tileWidth * Board.tileWidth;
						int y = cursorY / Board.tileHeight * Board.tileHeight;
						if (((Tile) selected).held != null) {
							// move the agent's destination with the cursor:
							Entity d = ((Tile) selected).held;
							map.invalidate(d.x, d.y, d.width, d.height);
							d.x = x;
							d.y = y;
						}
					}
				}

			}

			// update all objects:
			for (int i = towers.size() - 1; i >= 0; i--) {
				((Chaser) towers.elementAt(i)).update(currentTime);
			}
			for (int i = bonuses.size() - 1; i >= 0; i--) {
				((Bonus) bonuses.elementAt(i)).update(currentTime);
			}
			for (int i = hiddenUnits.size() - 1; i >= 0; i--) {
				((Tile) hiddenUnits.elementAt(i)).update(currentTime);
			}
			for (int i = units.size() - 1; i >= 0; i--) {
				((Tile) units.elementAt(i)).update(currentTime);
			}

			// get rid of destroyed units and missiles:
			resolveCollisions();

			for (int i = bullets.size() - 1; i >= 0; i--) {
				Missile u = (Missile) bullets.elementAt(i);
				u.update(currentTime);
				if (!u.alive) {
					bullets.removeElement(u);
					if (u.launcher.type >= 100) {
						((Actor) u.launcher).detach();
					}
				}
			}

			for (int i = missiles.size() - 1; i >= 0; i--) {
				Missile u = (Missile) missiles.elementAt(i);
				u.update(currentTime);
				if (!u.alive) {
					missiles.removeElement(u);
					if (u.launcher.type >= 100) {
						((Actor) u.launcher).detach();
					}
				}
			}

			for (int i = particles.size() - 1; i >= 0; i--) {
				Effect u = (Effect) particles.elementAt(i);
				u.update(currentTime);
				if (!u.isAlive()) {
					map.invalidate(u.x, u.y, u.width, u.height);
					particles.removeElement(u);
				}
			}
			hud.update(currentTime);

			// mark the objects in the visible map area as dirty:
			invalidateRect(map.offsetX, map.offsetY, map.viewWidth,
					map.viewHeight);

		}
	}

	/**
	 * Main game action loop.
	 */
	public void run() {
		long t;

		while (thread != null) {

			if (state == STATE_PLAYING) {

				if (visibility != null) {
					// The planners are processed in bounded chunks, 2 and 6 per pass, so one loop
					// iteration never stalls the frame timing.
					visibility.process(2);
				}
				if (reachability != null) {
					reachability.process(6);
				}
			}
			// game logic and rendering every 20 ms:

			t = System.currentTimeMillis();
			// The game updates and repaints at most once every 20 ms. The planners above run in
			// small steps on every pass of the loop, in between frames.
			if (t - lastFrameTime > 20) {
				lastFrameTime = t;

				// update the game
				update(lastFrameTime);

				// repaint the screen:
				canvas.repaint();

				// wait until all Graphics calls are done:
				canvas.serviceRepaints();
			}
			try {
				// The short sleep yields the CPU to other threads between passes.
				Thread.sleep(2);
			} catch (Exception e) {
			}

		}
	}

	/**
	 * Called first time the canvas is shown.
	 */
	public void start() {
		// The splash screen is shown before the thread starts loading resources. The paint method
		// reads Board.progress to draw the progress bar while Board.load runs.
		this.state = STATE_SPLASH;

		try {
			this.splash = Image.createImage("/tadDeveloper.png");
			clearColor = 0xffffff;
			repaintNeeded = true;
		} catch (Exception e) {
		}

		this.thread = new Thread(this);
		this.thread.start();
		Board.load();
		// The HUD takes the bottom 18 pixels. The map viewport passed to Board and to TileMap
		// excludes them.
		this.hud = new Hud(this, 0, canvas.getHeight() - 18,
				canvas.getWidth(), 18);
		state = STATE_SHOW_MENU;
		repaintNeeded = true;
		Board.setViewport(canvas.getWidth(), canvas.getHeight() - 18);
	}

	/**
	 * Called when the game is paused, an incoming event occurs, etc.
	 */
	public void suspend() {
		this.state = STATE_PAUSED;
	}

	/**
	 * called when the game terminates
	 */
	public void stop() {
		this.thread = null;
	}

	private boolean checkCheat(int currentKey) {
		boolean solved = false;
		// first shift whole array so that the old positions are discarded:
		for (int i = 0; i < 4; i++) {
			cheatKeys[i] = cheatKeys[i + 1];
		}
		// now add the newest key to the array (it will replace the oldest
		// position):
		cheatKeys[4] = currentKey;
		// check if any of the cheats match:
		if ((cheatKeys[0] == Canvas.KEY_NUM1)
				&& (cheatKeys[1] == Canvas.KEY_NUM2)
				&& (cheatKeys[2] == Canvas.KEY_NUM9)
				&& (cheatKeys[3] == Canvas.KEY_NUM8)) {
			// check which one was used:
			switch (cheatKeys[4]) {
			// skip to the next level:
			case Canvas.KEY_POUND:
				pendingTime = System.currentTimeMillis();
				showMessage(texts[18], false);
				this.hasNextLevel = true;
				solved = true;
				break;
			// show whole map:
			case Canvas.KEY_STAR:
				map.toggleWholeMap();
				solved = true;
				break;
			// repair selected object:
			case Canvas.KEY_NUM9:
				if (selected != null) {
					selected.hp = selected.maxHp;
				}
				break;
			// add money:
			case Canvas.KEY_NUM6:
				money += 1000;
				solved = true;
				break;
			default:
				break;
			}
			// reset all keys so that we can immediately start again:
			if (solved) {
				for (int i = 0; i < cheatKeys.length; i++)
					cheatKeys[i] = 0;
			}
		}
		return solved;
	}

	private void saveGame() {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// The map writes its data first and returns a running value, which every entity's save
		// call then receives and returns in turn. loadGame reads the map back first and then the
		// fixed header, so this field order must match it exactly.
		int value = map.save(b, 0);
		b.write(world);
		b.write(level);
		b.write(levelCount);
		// Each coordinate is written as two bytes, high byte first, so only values from 0 to 65535
		// round-trip. For example, 300 is stored as 1 and 44.
		b.write(cursorX / 256);
		b.write(cursorX % 256);
		b.write(cursorY / 256);
		b.write(cursorY % 256);
		b.write(scrollX / 256);
		b.write(scrollX % 256);
		b.write(scrollY / 256);
		b.write(scrollY % 256);
		b.write(money / 256);
		b.write(money % 256);
		if (selected != null) {
			b.write(1);
			b.write(selected.x / 256);
			b.write(selected.x % 256);
			b.write(selected.y / 256);
			b.write(selected.y % 256);
		} else {
			b.write(0);
		}
		for (int i = 0; i < resourceFields.size(); i++) {
			value = ((Tile)resourceFields.elementAt(i)).save(b,value);
		}
		for (int i = 0; i < hiddenUnits.size(); i++) {
			value = ((Tile)hiddenUnits.elementAt(i)).save(b,value);
		}
		for (int i = 0; i < units.size(); i++) {
			Tile u=(Tile)units.elementAt(i);
			if (u.built) value = u.save(b,value);
		}
		for (int i = 0; i < bonuses.size(); i++) {
			value = ((Actor)bonuses.elementAt(i)).save(b,value);
		}
		for (int i = 0; i < towers.size(); i++) {
			value = ((Actor)towers.elementAt(i)).save(b,value);
		}
		Board.saveData("SAVE",1,b.toByteArray());
		try {
			b.close();
		} catch (Exception e) {
		}
		b=null;
		System.gc();
	}
	private void loadGame() {
		int selx = 0;
		int sely = 0;
		boolean select = false;
		// show the loading screen:
		state = STATE_INIT_LEVEL;
		// now force the repaint, so that our loading screen is shown:
		canvas.repaint();
		canvas.serviceRepaints();
		// remove all old objects:
		resetLevel();
		prepareMap();
		// read the saved game data:
		byte[] b=Board.loadData("SAVE",1);

		int pos=0;
		pos=map.load(b,0);
		world=Board.toUnsigned(b[pos++]);
		level=Board.toUnsigned(b[pos++]);
		levelCount=Board.toUnsigned(b[pos++]);
		cursorX = Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
		// Each coordinate is rebuilt from a high byte and a low byte, matching the order saveGame
		// writes them. For example, bytes 1 and 44 give 1*256+44 = 300.
		cursorY = Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
		scrollX = Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
		scrollY = Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
		money = Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
		select=(b[pos++]==1);
		if (select) {
			selx=Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
			sely=Board.toUnsigned(b[pos++])*256+Board.toUnsigned(b[pos++]);
			selected=findObjectAt(towers,units,selx,sely);
		}
		// Entities follow the header until the final byte. The first byte of each record picks its
		// kind through Entity.create, and that entity's load call advances the position.
		while (pos<b.length-1) {
			Entity e=Entity.create(Board.toUnsigned(b[pos]));
			e.engine=this;
			pos=e.readFull(b,pos);
			if (e.type==5) {
				resourceFields.addElement(e);
			} else
			if (e.type<100) {
				if (((Tile)e).hostile) {
					hiddenUnits.addElement(e);
				} else {
					units.addElement(e);
					if (e.selected) selected=e;
				}
			} else if (e.type==100) {
				bonuses.addElement(e);
			} else {
				towers.addElement(e);
				if (e.selected) selected=e;
			}
			
		}
		// The selection is resolved again once every entity exists. The lookup before this loop
		// ran while the lists were still empty after resetLevel.
		if (select) {
			selected=findObjectAt(towers,units,selx,sely);
			hud.select(selected);
		}

		// switch to gameplay mode:
		this.scrollFlags = 0;
		state = STATE_PLAYING;
		refreshVisibility();
	}
}
