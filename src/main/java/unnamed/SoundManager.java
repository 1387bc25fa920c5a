package unnamed;

/**
 * Sound for phones without the media API: nothing is played. The engine loads the media
 * subclass "k" instead where javax.microedition.media exists.
 */
public class SoundManager {

  protected Class resources;  // class used to load the sound files
  /**
   * Kept even when silent, so a subclass can apply it to music started later.
   */
  protected int volume = 100;  // music volume, 0 to 100

  public void init(Class c) {
    resources = c;
    // Lets Board.setMusicVolume reach this manager.
    Board.sound = this;
  }

  /** Sound n: 0-4 explosions, 5 menu; silent here */
  public void playSound(int n) {
  }

  /** Music n; silent here */
  public void playMusic(int n) {
  }

  /** Stop whatever plays; nothing does here */
  public void stopAll() {
  }

  public void setVolume(int volume) {
    this.volume = volume;
  }

} // END SoundManager class
