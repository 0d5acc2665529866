/*
 * Plays MIDI music through a Mobile Media API Player and short effects through the Nokia Sound
 * API, following the enabled flags and volume fields. Each music call stops any current player
 * first, so at most one player exists. playerUpdate reacts to that player's events to loop it,
 * close it and finally drop it. Effects likewise replace the previous Sound before playing. Most
 * platform calls sit in try blocks that swallow failures silently.
 */
import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {
    /**
     * The loop count given to the current playMidi; at -1, playerUpdate restarts the track itself
     * when it ends.
     */
    private static int loopCount;
    private static Sound sfxSound = null;
    private static Player player = null;
    public static boolean vibrationEnabled;
    public static boolean musicEnabled;
    public static boolean sfxEnabled;
    /**
     * Effect volume; musicVolume is passed to VolumeControl.setLevel, whose range is 0 to 100.
     */
    public static byte volume;
    public static byte musicVolume;
    private static final byte[] shotTone;
    private static final byte[] toneB;
    private static final byte[] toneC;

    private static byte[] toneFor(int toneId)
    {
        // Id 4, ids above 10 and negative ids map to null.
        switch (toneId) {
            case 0:
            case 1:
                return shotTone;
            case 2:
            case 3:
            case 5:
                return toneB;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                return toneC;
            default:
                return null;
        }
    }

    public final void playSound()
    {
        // Music is stopped before tone id 10 is played.
        stopPlayer();
        playTone(10, 10, 0);
    }

    public final void playMenuMusic()
    {
        playMidi("/mlc.mid", 1);
    }

    public final void playGameMusic()
    {
        // -1 loops forever, while the menu and game-over tracks play once.
        playMidi("/mgl.mid", -1);
    }

    public final void playWinMusic()
    {
        playMidi("/mgw.mid", -1);
    }

    public final void playGameOverMusic()
    {
        playMidi("/mgo.mid", 1);
    }

    public final void playMainMusic()
    {
        // Starts only when nothing is playing, so repeated calls do not restart the track.
        if (!isPlaying())
        {
            playMidi("/mm.mid", -1);
        }
    }

    public final void playerUpdate(Player source, String event, Object data)
    {
        // Events from a player that stopPlayer has already dropped or replaced no longer match and
        // are ignored.
        if (source == player)
        {
            if (event.compareTo(PlayerListener.END_OF_MEDIA) == 0)
            {
                // Endless loop: rewind and restart
                if (loopCount == -1)
                {
                    try {
                        player.setMediaTime(0L);
                        // Volume is applied again before the restart.
                        setVolume(musicVolume);
                        player.start();
                    } catch (Exception error) {
                    }
                } else {
                    // Closing raises a CLOSED event, handled below, which deallocates the player
                    // and clears it.
                    player.close();
                }
            } else if (event.compareTo(PlayerListener.STOPPED) == 0)
            {
                player.close();
            } else if (event.compareTo(PlayerListener.CLOSED) == 0) {
                player.deallocate();
                player = null;
            }
        }
    }

    public final void playTone(int soundType, int toneId, int delay)
    {
        // soundType and delay are not used.
        playSfxSound(toneId);
    }

    private void playSfxSound(int toneId)
    {
        if (!sfxEnabled) return;
        byte[] tone = toneFor(toneId);
        byte type = 1;
        try {
            if (sfxSound != null)
            {
                sfxSound.stop();
                sfxSound.release();
                sfxSound = null;
            }

            // Any previous effect is stopped and released first, so only one effect plays at a
            // time.
            sfxSound = new Sound(tone, type);
            sfxSound.init(tone, type);
            // The integer division comes first: volume 10 gives gain 25, volume 40 gives 100, and
            // any volume below 10 gives 0.
            sfxSound.setGain(volume / 10 * 25);
            sfxSound.play(1);
        } catch (Throwable error) {
        }

    }

    private void playMidi(String path, int loops)
    {
        if (!musicEnabled) return;
        stopPlayer();
        try {
            // Follows the Player life cycle: realize and prefetch come before the volume is set
            // and playback starts, and loopCount is stored for playerUpdate.
            player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            setVolume(musicVolume);
            loopCount = loops;
            player.setLoopCount(loops);
            player.start();
        } catch (Throwable error) {
        }
    }

    public static void setVolume(int level)
    {
        // Expects the player to expose "VolumeControl"; with no player this does nothing.
        if (player != null)
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(level);
    }

    private static boolean isPlaying()
    {
        if (player == null) return false;
        // Of the Player state constants, only STARTED (400) contains all of 400's bits, so this is
        // true only while playing.
        if ((player.getState() & Player.STARTED) == Player.STARTED) return true;
        return false;
    }

    public static void vibrate(int duration)
    {

        if (vibrationEnabled) try {
            Display.getDisplay(GameMidlet.instance).vibrate(duration);
        } catch (Throwable error) {
        }

    }

    public static void stopPlayer()
    {
        try {
            if (player != null)
            {
                // If any step throws, the error is swallowed and player keeps its reference.
                player.stop();
                player.deallocate();
                player.close();
                player = null;
            }
        } catch (Throwable error) {
        }

    }

    static {
        // Each table is built as ints and narrowed to bytes one at a time; every value is within
        // the byte range, so none change.
        int[] values = new int[17];
        values[0] = 2;
        values[1] = 74;
        values[2] = 58;
        values[3] = -128;
        values[4] = 64;
        values[5] = 0;
        values[6] = -13;
        values[7] = 72;
        values[8] = 34;
        values[9] = -61;
        values[10] = 76;
        values[11] = 53;
        values[12] = 2;
        values[13] = -84;
        values[14] = 34;
        values[15] = -64;
        values[16] = 0;
        byte[] bytes = new byte[values.length];

        int index;
        for (index = 0; index < bytes.length; ++index) {
            bytes[index] = (byte) values[index];
        }
        shotTone = bytes;

        values = new int[19];
        values[0] = 2;
        values[1] = 74;
        values[2] = 58;
        values[3] = -128;
        values[4] = 64;
        values[5] = 1;
        values[6] = 82;
        values[7] = 72;
        values[8] = 45;
        values[9] = 2;
        values[10] = 113;
        values[11] = 73;
        values[12] = 24;
        values[13] = 32;
        values[14] = -44;
        values[15] = 18;
        values[16] = 114;
        values[17] = 0;
        values[18] = 0;
        bytes = new byte[values.length];

        for (index = 0; index < bytes.length; ++index) {
            bytes[index] = (byte) values[index];
        }
        toneB = bytes;

        values = new int[15];
        values[0] = 2;
        values[1] = 74;
        values[2] = 58;
        values[3] = -128;
        values[4] = 64;
        values[5] = 0;
        values[6] = -46;
        values[7] = -56;
        values[8] = 49;
        values[9] = 3;
        values[10] = -112;
        values[11] = 35;
        values[12] = 18;
        values[13] = -80;
        values[14] = 0;
        bytes = new byte[values.length];

        for (index = 0; index < bytes.length; ++index) {
            bytes[index] = (byte) values[index];
        }
        toneC = bytes;
    }
}
