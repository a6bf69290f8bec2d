/*
 * Starts the game and links its screens. startApp loads the saved settings first, then reads JAD
 * attributes and system properties, starts a GameTimer thread and this class's run loop, and shows
 * the splash. The menu list sends each entry to a screen; every screen shares the static fields
 * declared here with the canvases. persist and load write and read one record with a fixed field
 * order. makeKey, encrypt, decode and decrypt form a cipher: an MD5 key XORed over the text,
 * carried as lowercase hex.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The start: reads the settings, runs the timer and the game loop, and joins the screens. Like the
 * canvases it keeps its state in static fields.
 */
public final class Midlet extends MIDlet implements CommandListener, Runnable
{
    static final int LAYOUT_WIDTH = 176;
    static final int LAYOUT_HEIGHT = 208;
    static final int BACKGROUND_COLOR = 0x00102040;
    static final boolean waitForSound = true;
    static final String keyPrefix = "slot";
    private static final String STORE = "settings";
    /**
     * Ordered largest first, so the first size that fits in makeFont and fitText is the largest
     * that fits.
     */
    private static final int[] FONT_SIZES = { Font.SIZE_LARGE, Font.SIZE_MEDIUM, Font.SIZE_SMALL };
    private static final String[] MENU = { "Play", "Payouts", "Keys", "Sound", "Info", "Exit" };
    /**
     * Indexed by a nibble's value, 0 to 15, to give lowercase hex digits.
     */
    private static final String HEX = "0123456789abcdef";

    static Display display;
    static SlotCanvas slotCanvas;
    static HttpConnection connection;
    static int gameType;
    static String username;
    static String serverUrl = "";
    static String version;
    static String phoneId;
    static String langId;
    /**
     * The offline game's state, credit#plays#stage#bets#reels#resumed#last#; a new phone starts
     * with 100.00 in credit and 50 plays.
     */
    static String stateString = "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#";
    static int serial;
    static boolean soundOn = true;
    static boolean firstOptionEnabled;
    static boolean secondOptionEnabled;
    static boolean lastOptionSelected;
    static int ownMultiplier;
    static int ownLastMultiplier;
    // Slot 0 holds the pair in use: the collect key and the gamble key, the soft keys at first.
    static int[] firstKeys = { -6, 0, 0 };
    /**
     * Only slot 0 is compared by isGambleKey and saved by persist.
     */
    static int[] secondKeys = { -7, 0, 0 };
    static int[] stages = new int[ 3 ];
    static int[] counts = new int[ 3 ];
    /**
     * Volatile, so a stamp written on the event thread is seen by other threads that read it.
     */
    static volatile long lastInput;
    static long lastInputTime;
    // Five minutes without input ends the MIDlet.
    static long idleLimit = 5 * 60000L;

    protected void startApp()
    {
        // A later startApp, after a pause, finds display set: it shows the current screen again
        // and starts no second timer or game loop.
        if( display != null )
        {
            display.setCurrent( display.getCurrent() );
            return;
        }

        display = Display.getDisplay( this );
        // load runs before the properties are read, so a saved non-empty serverUrl skips the
        // Server-URL attribute below.
        load();
        gameType = Integer.parseInt( property( "Game-Type", "1" ) );
        username = property( "User-Name", "" );
        // A url that a server reply sent has been saved and wins over the one given.
        if( serverUrl.length() == 0 ) serverUrl = property( "Server-URL", "" );
        version = getAppProperty( "MIDlet-Version" );
        phoneId = System.getProperty( "microedition.platform" );
        langId = System.getProperty( "microedition.locale" );
        // Stamps the start as input, so the idle time counts from launch.
        onUserInput();
        new GameTimer( this, null ).start();
        // The game loop is this object's run method, on its own thread.
        new Thread( this ).start();

        MainCanvas splash = new MainCanvas( this );
        splash.showSplash();
        display.setCurrent( splash );
        playSound( 1 );
        splash.markSplashReady();
        splash.repaint();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(final boolean unconditional)
    {
        SlotCanvas.stop();
        GameTimer.halt();
        SoundPlayer.stopPlayer();
    }

    /**
     * Falls back to value when the JAD lacks the attribute; an empty attribute is still returned
     * as it is.
     */
    private String property(final String name, final String value)
    {
        String s = getAppProperty( name );
        return s == null ? value : s;
    }

    /**
     * The game loop: it drives SlotCanvas while a game is on, and stops with the MIDlet.
     */
    public void run()
    {
        // Each pass handles a server reply, then a queued key, then a tick, then a redraw; while
        // ready is set the pass does nothing but sleep.
        while( SlotCanvas.active )
        {
            if( !SlotCanvas.ready )
            {
                if( SlotCanvas.messagePending )
                {
                    // The flag is cleared before the work, so a flag set again during
                    // processResult stays for the next pass.
                    SlotCanvas.messagePending = false;
                    SlotCanvas.processResult();
                }

                if( SlotCanvas.actionPending )
                {
                    SlotCanvas.actionPending = false;
                    SlotCanvas.processPendingKey();
                }

                if( SlotCanvas.phase != 0 ) SlotCanvas.tick();
                // Input is unlocked only in phase 1 and only when no key is waiting to be
                // processed.
                if( SlotCanvas.phase == 1 && !SlotCanvas.actionPending ) SlotCanvas.inputLocked = false;

                if( SlotCanvas.screenState != 0 )
                {
                    SlotCanvas.refreshScreen();
                    SlotCanvas.screenState = 0;
                }
            }

            // actionDelayMs sets the loop's pace and so how often ticks and redraws run.
            sleep( SlotCanvas.actionDelayMs );
        }
    }

    void showMenu()
    {
        List menu = new List( getAppProperty( "MIDlet-Name" ), List.IMPLICIT );

        for( int i = 0; i < MENU.length; i++ )
        {
            // Entry 3 shows the sound state, for example "Sound: on".
            menu.append( i == 3 ? soundLabel() : MENU[ i ], null );
        }

        menu.setCommandListener( this );
        display.setCurrent( menu );
    }

    private static String soundLabel()
    {
        return MENU[ 3 ] + ( soundOn ? ": on" : ": off" );
    }

    void closeCanvas()
    {
        showMenu();
    }

    public void commandAction(final Command command, final Displayable displayable)
    {
        onUserInput();
        // The listener is set on the List that showMenu builds, so displayable is that list and
        // entry follows MENU's order.
        List menu = (List) displayable;
        int entry = menu.getSelectedIndex();

        if( entry == 0 )
        {
            // Each Play builds a new SlotCanvas in the shared static field.
            slotCanvas = new SlotCanvas( this );
            // The wait screen shows until the game loop makes the board current.
            showWait();
            SlotCanvas.resetGame();
        }

        if( entry == 1 ) showPayouts();
        if( entry == 2 ) display.setCurrent( new MenuCanvas( this ) );

        if( entry == 3 )
        {
            soundOn = !soundOn;
            // The toggle is saved at once so it survives a restart; set relabels entry 3 in place,
            // and the menu stays current.
            persist();
            menu.set( 3, soundLabel(), null );
        }

        if( entry == 4 ) showForm( getAppProperty( "MIDlet-Name" ), getAppProperty( "MIDlet-Vendor" ) + " " + getAppProperty( "MIDlet-Version" ), true );

        if( entry == 5 )
        {
            // Cleanup runs first, as destroyApp is not called by the platform when notifyDestroyed
            // ends the MIDlet itself.
            destroyApp( true );
            notifyDestroyed();
        }
    }

    void showPayouts()
    {
        MainCanvas canvas = new MainCanvas( this );
        canvas.showPayouts();
        display.setCurrent( canvas );
    }

    void showForm(final String title, final String text, final boolean showPayLogo)
    {
        MainCanvas canvas = new MainCanvas( this );
        canvas.showForm( title, text, showPayLogo );
        display.setCurrent( canvas );
    }

    void showWait()
    {
        MainCanvas canvas = new MainCanvas( this );
        canvas.showWait();
        display.setCurrent( canvas );
    }

    void showAlert(final int type, final String title, final String text)
    {
        MainCanvas canvas = new MainCanvas( this );
        canvas.showMessage( title, text );
        display.setCurrent( canvas );
    }

    /**
     * The game cannot go on after an alert, since the same key would raise it again.
     */
    void closeMessage()
    {
        SlotCanvas.release();
        showMenu();
    }

    void onOptionSelected()
    {
        persist();
    }

    void onTimeout()
    {
        destroyApp( true );
        notifyDestroyed();
    }

    static void onUserInput()
    {
        lastInput = System.currentTimeMillis();
    }

    void playSound(final int sound)
    {
        if( soundOn )
        {
            // The running sound is stopped first, so a new one never plays over it.
            SoundPlayer.stopPlayer();
            new SoundPlayer( this, sound ).start();
        }
    }

    static void stopSound()
    {
        SoundPlayer.stopPlayer();
    }

    static boolean isCollectKey(final int key, final int action)
    {
        // action is ignored: only the raw key code is compared, so a key saved by load works
        // directly.
        return key == firstKeys[ 0 ];
    }

    static boolean isGambleKey(final int key, final int action)
    {
        return key == secondKeys[ 0 ];
    }

    static void sleep(final long ms)
    {
        try
        {
            // An interrupt just ends the sleep early.
            Thread.sleep( ms );
        }
        catch( InterruptedException e )
        {
        }
    }

    void persist()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            // Record layout: two ints, two booleans, two ints and two UTF strings; load reads the
            // same fields in the same order, so a change to one must go into both.
            out.writeInt( firstKeys[ 0 ] );
            out.writeInt( secondKeys[ 0 ] );
            out.writeBoolean( soundOn );
            out.writeBoolean( lastOptionSelected );
            out.writeInt( ownMultiplier );
            out.writeInt( ownLastMultiplier );
            out.writeUTF( serverUrl );
            out.writeUTF( stateString );
            byte[] data = bytes.toByteArray();

            RecordStore store = RecordStore.openRecordStore( STORE, true );
            // The store holds one record: the first addRecord in an empty store gets id 1, which
            // later saves overwrite; any failure drops the save without notice.
            if( store.getNumRecords() == 0 ) store.addRecord( data, 0, data.length );
            else store.setRecord( 1, data, 0, data.length );
            store.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    void load()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( STORE, true );

            if( store.getNumRecords() > 0 )
            {
                // Fields are assigned as they are read, so a record that ends early throws midway
                // and leaves the later fields with their current values.
                DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( 1 ) ) );
                firstKeys[ 0 ] = in.readInt();
                secondKeys[ 0 ] = in.readInt();
                soundOn = in.readBoolean();
                lastOptionSelected = in.readBoolean();
                ownMultiplier = in.readInt();
                ownLastMultiplier = in.readInt();
                serverUrl = in.readUTF();
                stateString = in.readUTF();
            }

            store.closeRecordStore();
        }
        catch( Exception e )
        {
        }
    }

    static String getText(final String id)
    {
        return id;
    }

    static String localize(final String text)
    {
        return text;
    }

    /**
     * The largest system font at most height pixels high, else the small one.
     */
    static Font makeFont(final int height)
    {
        for( int i = 0; i < FONT_SIZES.length; i++ )
        {
            // With height 20 and font heights of 22, 18 and 14, the medium font is returned.
            Font font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[ i ] );
            if( font.getHeight() <= height ) return font;
        }

        return Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL );
    }

    /**
     * Breaks text at spaces into lines, a null after the last, with the largest font whose lines
     * fit height and whose lines and prompt fit width; the small font when none does.
     */
    Font fitText(final String text, final String prompt, final int width, final int height, final String[] lines)
    {
        // Each pass tries one size, largest first, and wraps words greedily; the loop breaks on
        // the first size that fits, else it ends with the small font and its lines.
        Font font = null;

        for( int size = 0; size < FONT_SIZES.length; size++ )
        {
            font = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, FONT_SIZES[ size ] );
            // A prompt wider than the box rejects the size even when the text fits.
            boolean fits = prompt == null || font.stringWidth( prompt ) <= width;
            int count = 0;
            String line = "";
            int start = 0;

            while( start < text.length() )
            {
                int end = text.indexOf( ' ', start );
                if( end < 0 ) end = text.length();
                String word = text.substring( start, end );
                start = end + 1;
                // A single word wider than the box cannot be broken, so this size fails.
                if( font.stringWidth( word ) > width ) fits = false;

                if( line.length() == 0 || font.stringWidth( line + " " + word ) <= width )
                {
                    line = line.length() == 0 ? word : line + " " + word;
                }
                else if( count < lines.length - 2 )
                {
                    lines[ count++ ] = line;
                    line = word;
                }
                else
                {
                    // Out of slots: the word is left out of line and the size is rejected.
                    fits = false;
                }
            }

            if( line.length() > 0 ) lines[ count++ ] = line;
            lines[ count ] = null;
            // Each line takes its font height plus one pixel: 5 lines of a 15-pixel font need 80
            // pixels.
            if( fits && count * ( font.getHeight() + 1 ) <= height ) break;
        }

        return font;
    }

    /**
     * The key of the protocol's cipher: the MD5 digest of s.
     */
    static byte[] makeKey(final String s)
    {
        // getBytes uses the platform's default encoding, so keys match only where that encoding is
        // the same.
        byte[] data = s.getBytes();
        Md5 md5 = new Md5();
        md5.update( data, data.length );
        return md5.digest();
    }

    static String encrypt(final byte[] key, final String text)
    {
        byte[] data = xor( key, text.getBytes() );
        StringBuffer hex = new StringBuffer();

        for( int i = 0; i < data.length; i++ )
        {
            // Masking after the shift drops the sign extension: the byte 0xff gives -1 >> 4 = -1,
            // and -1 & 15 = 15, so "ff".
            hex.append( HEX.charAt( data[ i ] >> 4 & 15 ) ).append( HEX.charAt( data[ i ] & 15 ) );
        }

        return hex.toString();
    }

    static byte[] decode(final String hex)
    {
        // Two hex digits make one byte; an odd last character is ignored, and a non-hex pair makes
        // parseInt throw.
        byte[] data = new byte[ hex.length() / 2 ];

        for( int i = 0; i < data.length; i++ )
        {
            // Values 128 to 255 wrap into negative bytes, the same bits encrypt produced.
            data[ i ] = (byte) Integer.parseInt( hex.substring( 2 * i, 2 * i + 2 ), 16 );
        }

        return data;
    }

    static String decrypt(final byte[] key, final byte[] data)
    {
        return new String( xor( key, data ) );
    }

    private static byte[] xor(final byte[] key, final byte[] data)
    {
        byte[] out = new byte[ data.length ];

        for( int i = 0; i < data.length; i++ )
        {
            // The key repeats every key.length bytes, 16 for an MD5 key; XOR twice with the same
            // key gives the data back, so one routine serves both directions.
            out[ i ] = (byte) ( data[ i ] ^ key[ i % key.length ] );
        }

        return out;
    }
}
