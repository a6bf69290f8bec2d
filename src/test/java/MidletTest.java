/*
 * Runs the MIDlet through the Phone harness with the offline JAD; midlet and splash come from the
 * one start in @BeforeClass and are shared by all tests. The tests cover the splash and its hidden
 * key pair, the menu entries and their return key, the key setup screen with its refusal of digits
 * and its save, and fitText's wrapping. Tests that change static state, such as the keys or sound,
 * put it back or reload it, because later tests read the same statics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MidletTest
{
    static Midlet midlet;
    static MainCanvas splash;

    @BeforeClass
    public static void start()
    {
        midlet = Phone.start( "jad/offline.jad" );
        splash = (MainCanvas) Phone.current();
    }

    @Test
    public void startShowsSplashThenAKeyTheMenu()
    {
        assertTrue( splash.splashVisible );
        // Any key on a ready splash leads to the menu, whose six entries match MENU.
        splash.keyPressed( '1' );
        Phone.await( () -> Phone.current() instanceof List );
        assertEquals( 6, ( (List) Phone.current() ).size() );
    }

    @Test
    public void splashKeyPairSetsItsOption()
    {
        MainCanvas canvas = new MainCanvas( midlet );
        canvas.showSplash();
        canvas.markSplashReady();
        Midlet.display.setCurrent( canvas );

        // The third set's key only arms the step; the fourth set's key then sets the option.
        canvas.keyPressed( 's' );
        assertTrue( canvas.keyStep2Done && !Midlet.firstOptionEnabled );
        canvas.keyPressed( 't' );
        Phone.await( () -> Phone.current() instanceof List );
        assertTrue( Midlet.firstOptionEnabled );
    }

    @Test
    public void menuEntriesOpenAndAKeyReturns()
    {
        midlet.showMenu();
        // Entry 1 is Payouts and entry 4 Info; key '5' closes each and brings the menu back.
        Phone.select( 1 );
        Phone.await( () -> Phone.current() instanceof MainCanvas );
        ( (MainCanvas) Phone.current() ).keyPressed( '5' );

        Phone.select( 4 );
        Phone.await( () -> Phone.current() instanceof MainCanvas );
        ( (MainCanvas) Phone.current() ).keyPressed( '5' );

        boolean sound = Midlet.soundOn;
        Phone.select( 3 );
        assertEquals( !sound, Midlet.soundOn );
        // Reloading from the record store shows the toggle was saved, not only changed in memory.
        midlet.load();
        assertEquals( !sound, Midlet.soundOn );
        Phone.select( 3 );
        assertEquals( sound, Midlet.soundOn );
    }

    @Test
    public void keySetupRefusesADigitThenSavesTwoKeys()
    {
        midlet.showMenu();
        Phone.select( 2 );
        Phone.await( () -> Phone.current() instanceof MenuCanvas );
        MenuCanvas keys = (MenuCanvas) Phone.current();

        // A digit is refused: a message appears and the step stays at 1.
        keys.keyPressed( '5' );
        assertNotNull( MenuCanvas.msg0 );
        assertEquals( 1, MenuCanvas.stage );
        keys.keyPressed( 'a' );
        assertNull( MenuCanvas.msg0 );
        keys.keyPressed( 'b' );
        Phone.await( () -> Phone.current() instanceof List );

        // A touch leaves the key setup, and its blink thread with it.
        Phone.select( 2 );
        Phone.await( () -> Phone.current() instanceof MenuCanvas );
        ( (MenuCanvas) Phone.current() ).pointerPressed( 0, 0 );
        assertFalse( MenuCanvas.running );
        Phone.await( () -> Phone.current() instanceof List );

        // The in-memory keys go back to the soft keys, so only a saved record can give 'a' and 'b'
        // after load.
        Midlet.firstKeys[ 0 ] = -6;
        Midlet.secondKeys[ 0 ] = -7;
        midlet.load();
        assertEquals( 'a', Midlet.firstKeys[ 0 ] );
        assertEquals( 'b', Midlet.secondKeys[ 0 ] );
    }

    @Test
    public void fitTextBreaksALongTextToFitItsBox()
    {
        String text = "a long text of many words that cannot stand on one line of a small phone screen at all";
        String[] lines = new String[ 20 ];
        // A 100 by 120 box with a prompt; twenty slots leave room for every line and the closing
        // null.
        Font font = midlet.fitText( text, "prompt", 100, 120, lines );

        int count = 0;
        StringBuffer joined = new StringBuffer();
        for( ; lines[ count ] != null; count++ )
        {
            assertTrue( font.stringWidth( lines[ count ] ) <= 100 );
            joined.append( count == 0 ? "" : " " ).append( lines[ count ] );
        }

        assertTrue( count > 1 );
        assertTrue( count * ( font.getHeight() + 1 ) <= 120 );
        // Joining the lines again gives the whole text, so no word was dropped.
        assertEquals( text, joined.toString() );
    }
}
