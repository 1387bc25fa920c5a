import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import unnamed.SoundManager;

/**
 * Sound through the media API (javax.microedition.media). The engine loads this class by name,
 * only where that API exists. Sounds are sound_N.wav, music is music_N.wav.
 */
public class k extends SoundManager {

  private Player[] sounds = new Player[6];
  private Player music;

  /**
   * Realized and prefetched here, so a later start need not load the file first.
   */
  private Player create(String name) throws Exception {
    InputStream in = resources.getResourceAsStream("/" + name);
    Player p = Manager.createPlayer(in, "audio/x-wav");
    p.realize();
    p.prefetch();
    return p;
  }

  public void playSound(int n) {
    try {
      if (sounds[n] == null)
        sounds[n] = create("sound_" + n + ".wav");
      // Stopping and rewinding first makes a repeated sound start over from its beginning.
      sounds[n].stop();
      sounds[n].setMediaTime(0);
      sounds[n].start();
    } catch (Exception e) {
      // no sound device: play nothing
    }
  }

  public void playMusic(int n) {
    try {
      // Closing the old player frees it before the next music is loaded.
      if (music != null)
        music.close();
      music = create("music_" + n + ".wav");
      // A loop count of -1 repeats the music until it is stopped.
      music.setLoopCount(-1);
      setVolume(volume);
      music.start();
    } catch (Exception e) {
      // no sound device: play nothing
    }
  }

  public void stopAll() {
    try {
      for (int i = 0; i < sounds.length; i++)
        if (sounds[i] != null)
          sounds[i].stop();
      if (music != null)
        music.stop();
    } catch (Exception e) {
      // nothing was playing
    }
  }

  public void setVolume(int volume) {
    super.setVolume(volume);
    if (music != null) {
      VolumeControl control = (VolumeControl)music.getControl("VolumeControl");
      if (control != null)
        control.setLevel(volume);
    }
  }

} // END k class
