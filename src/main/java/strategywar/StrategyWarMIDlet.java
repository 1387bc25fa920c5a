package strategywar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import unnamed.Board;
import unnamed.GameEngine;

/**
 * The game's MIDlet: shows the canvas and hands its events to the engine.
 */
public class StrategyWarMIDlet extends MIDlet implements Runnable {

  public Canvas canvas;
  private GameEngine engine;

  public StrategyWarMIDlet() {
    canvas = new GameCanvas();
    engine = new GameEngine(this);
  }

  protected void startApp() {
    // Set before anything can vibrate. startApp runs again after a pause and shows the canvas
    // anew.
    Board.display = Display.getDisplay(this);
    Board.display.setCurrent(canvas);
  }

  protected void pauseApp() {
    engine.suspend();
  }

  protected void destroyApp(boolean unconditional) {
    engine.stop();
  }

  /** Starts the engine off the event thread, so its thread can paint while it loads */
  public void run() {
    engine.start();
  }

  private class GameCanvas extends Canvas {
    private boolean started;

    protected void paint(Graphics g) {
      engine.paint(g);
    }

    protected void showNotify() {
      // showNotify comes again after every hide, so the flag starts the engine only once.
      if (!started) {
        started = true;
        new Thread(StrategyWarMIDlet.this).start();
      }
    }

    protected void hideNotify() {
      // Hiding the canvas pauses the game the same way pauseApp does.
      engine.suspend();
    }

    protected void keyPressed(int keyCode) {
      engine.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
      engine.onKeyReleased(keyCode);
    }

    /** Taps reach the engine once it has a map; on the splash and start menu there is none */
    protected void pointerPressed(int x, int y) {
      // A press goes to the engine as a move, the same as a drag.
      if (engine.map != null) engine.onPointerMoved(x, y);
    }

    protected void pointerDragged(int x, int y) {
      if (engine.map != null) engine.onPointerMoved(x, y);
    }

    protected void pointerReleased(int x, int y) {
      if (engine.map != null) engine.onPointerReleased(x, y);
    }
  }

} // END StrategyWarMIDlet class
