/*
 * Plays one bundled MIDI resource per thread, chosen by sound id, and keeps the last created
 * player in a static field. run creates, realizes and starts the player, then sets finished
 * whether or not that worked; start does not wait for playback to end. stopPlayer may first wait
 * for finished, then releases the shared player and forgets it.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * midlet, finished and player are static, so a new instance resets finished for all instances.
 */
public final class SoundPlayer extends Thread
{
    static Midlet midlet;
    int soundId = 0;
    static volatile boolean finished;
    static volatile Player player = null;

    public SoundPlayer(Midlet midlet, int sound)
    {
        this.midlet = midlet;
        soundId = sound;
        finished = false;
    }

    public final void run()
    {
        playSound();
    }

    private void playSound()
    {
        try
        {
            startPlayer( soundId );
        }
        catch( Exception exception )
        {
        }

        finished = true;
    }

    private void startPlayer(int sound) throws Exception
    {
        // Ids other than 1, 3, 4, 5 and 10 keep the empty path; playSound swallows any failure
        // this causes.
        String path = "";
        if( sound == 1 ) path = "/audio/splash.mid";
        if( sound == 3 ) path = "/audio/timeout.mid";
        if( sound == 4 ) path = "/audio/spin.mid";
        if( sound == 5 ) path = "/audio/beep.mid";
        if( sound == 10 ) path = "/audio/win.mid";
        InputStream is = getClass().getResourceAsStream( path );
        player = Manager.createPlayer( is, "audio/midi" );
        player.realize();
        player.start();
    }

    public static void stopPlayer()
    {
        try
        {
            // Waits at most 60 polls of 50 ms, about 3 seconds, for the player to finish starting.
            if( Midlet.waitForSound )
            {
                int waits = 0;

                while( !finished && waits++ < 60 )
                {
                    Midlet.sleep( 50 );
                }
            }

            if( player != null )
            {
                // stop, deallocate and close each have their own catch, so one failing does not
                // skip the others.
                try
                {
                    player.stop();
                }
                catch( Exception whatever )
                {
                }

                try
                {
                    player.deallocate();
                }
                catch( Exception whatever )
                {
                }

                try
                {
                    player.close();
                }
                catch( Exception whatever )
                {
                }

                player = null;
            }
        }
        catch( Exception ex )
        {
        }
    }
}
