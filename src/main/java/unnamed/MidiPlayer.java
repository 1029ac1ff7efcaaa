/*
 * Wraps one MMAPI Player for a looping MIDI track read through GameCanvas.loadResource. Construct
 * it and then call play. rewind stops the track and returns it to the start, and release frees the
 * player.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer {
    private Player player;

	/**
	 * Any failure while creating the player is swallowed, leaving player null, so later calls do
	 * nothing.
	 */
	public MidiPlayer(String path,int volume) {
            try {
                        this.player=Manager.createPlayer(GameCanvas.loadResource("0".getClass(),path), "audio/midi");
                        player.realize();
                        // A loop count of -1 repeats the track until it is stopped.
                        player.setLoopCount(-1);
                        player.prefetch();
            } catch (Exception e) {
            }
	}

    public final void play() {
        // Errors are caught and ignored, including the null pointer left by a failed load.
        try {
            player.start();
        } catch (Exception e) {
        }
    }

    public final void rewind() {
        if (player == null) return;
        try {
            // Only a started player is stopped before the media time is reset to zero.
            if(player.getState()==Player.STARTED)
            player.stop();
            player.setMediaTime(0);
        } catch (MediaException e) {
        }
    }

    public final void setVolume(int volume)
    {
    if (player == null) return;
    // The level follows the VolumeControl range of 0 to 100.
    VolumeControl vc=(VolumeControl)this.player.getControl("VolumeControl");
    vc.setLevel(volume);
    }
      public final void release() {
                try {
                     // A started player is stopped before it is deallocated and closed. Any
                     // failure, including a null player, is printed, and the field is then not
                     // cleared.
                     if(player.getState()==Player.STARTED)
                        player.stop();
                     player.deallocate();
                     player.close();
                     this.player=null;


                } catch(Exception e) {
                         e.printStackTrace();

                }

            }
}
