import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements Layout {

  private static int playingIndex;
  private static int playPriority = 1000;

  /**
   * One player per sound index from 0 to 16. Only one is tracked as playing.
   */
  private static Player[] players = new Player[17];

  // forgets the currently playing sound
  public static void resetCurrent() {
    playingIndex = -1;
  }

  // plays a sound if priority allows
  public static void play(int index, int priority) {
    System.out.println("Play sound:  Priority: cur = " + playPriority + " new = " + priority);
    // A new sound wins when nothing is playing, or when its priority value is less than or equal to
    // the current one.
    if (players == null || playingIndex == -1 || players[playingIndex] == null || players[playingIndex].getState() != Player.STARTED || playPriority >= priority) {
      // The same index is restarted without a stop.
      if (playingIndex != index && players != null && players[index] != null)
        stop();
      try {
        // A null player throws here, and playingIndex and playPriority keep their old values.
        players[index].start();
        playingIndex = index;
        playPriority = priority;
      } catch (Exception e) {
      }
    }
  }

  // loads and caches sound
  public static void load(String resource, int index) {
    try {
      ResourceGameCanvas.openBundle(resource);
      ByteArrayInputStream stream = new ByteArrayInputStream(ResourceGameCanvas.decodeChunk(index));
      int kind = ResourceGameCanvas.entryKind;
      ResourceGameCanvas.closeStream();
      String contentType = "";
      switch (kind) {
        case 0:
          contentType = "audio/x-wav";
          break;
        case 1:
          contentType = "audio/midi";
          break;
        case 2:
          contentType = "audio/amr";
          break;
        case 3:
          // Type 3 creates no player for this index.
          return;
      }
      // Rewinds the stream to its start before it is handed to the player.
      stream.reset();
      players[index] = Manager.createPlayer(stream, contentType);
      // The player is realized before getControl so the volume control is available.
      players[index].realize();
      ((VolumeControl) players[index].getControl("VolumeControl")).setLevel(90);
    } catch (Exception e) {
    }
  }

  // stops active playback
  public static void stop() {
    try {
      if (playingIndex >= 0) {
        players[playingIndex].stop();
        // Rewinds so the next start plays from the beginning.
        players[playingIndex].setMediaTime(0L);
        players[playingIndex].realize();
      }
    } catch (Exception e) {
    }
  }

}
