/*
 * Gives the tests blocking steps on top of the emulated phone. Each helper sends a key or a
 * command straight to the current screen, then polls static fields of Midlet and SlotCanvas
 * through await until the game settles. Start must run once before the others, because it fills
 * midlet and waits for the splash.
 */
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in this JVM with MicroEmulator's Headless and works it as the phone would.
 */
final class Phone
{
    // The line multipliers of symbols 1 to 8 in the payout table.
    private static final int[] PAYS = { 0, 4, 6, 10, 20, 50, 100, 300, 1000 };
    static Midlet midlet;

    static Midlet start(final String jad)
    {
        // An in-memory record store keeps nothing between runs. Loading the MIDlet with the system
        // class loader lets the test read the same static Midlet and SlotCanvas fields.
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet", "--propertiesjad", jad } );
        await( () -> Midlet.display != null && current() instanceof MainCanvas && ( (MainCanvas) current() ).splashReady );
        // This is read only after the wait, once the MIDlet is running.
        midlet = (Midlet) MIDletBridge.getCurrentMIDlet();
        return midlet;
    }

    static Displayable current()
    {
        return Midlet.display.getCurrent();
    }

    static void await(final BooleanSupplier condition)
    {
        // Polls every 20 ms for up to 30 seconds. fail throws, which ends the loop with a test
        // failure.
        long end = System.currentTimeMillis() + 30000;

        while( !condition.getAsBoolean() )
        {
            if( System.currentTimeMillis() > end ) fail( "timed out" );
            Midlet.sleep( 20 );
        }
    }

    /**
     * Selects an entry of the main menu, which must be showing.
     */
    static void select(final int entry)
    {
        await( () -> current() instanceof List );
        List menu = (List) current();
        menu.setSelectedIndex( entry, true );
        // Setting the selection alone triggers nothing, so the SELECT_COMMAND a list selection
        // would send is passed on by hand.
        midlet.commandAction( List.SELECT_COMMAND, menu );
    }

    static boolean alertShown()
    {
        return current() instanceof MainCanvas && ( (MainCanvas) current() ).isMessageShown();
    }

    static boolean takesInput()
    {
        // The game takes input in phase 1 only when no action is pending and input is not locked.
        return SlotCanvas.phase == 1 && !SlotCanvas.actionPending && !SlotCanvas.inputLocked;
    }

    /**
     * Plays from the menu, past the key help.
     */
    static void play()
    {
        midlet.showMenu();
        select( 0 );
        // Phase 8 on the SlotCanvas is the key help, and key 5 leaves it.
        await( () -> SlotCanvas.phase == 8 && current() instanceof SlotCanvas );
        Midlet.slotCanvas.keyPressed( '5' );
        await( Phone::takesInput );
    }

    /**
     * Presses a key and waits until the game takes input again.
     */
    static void press(final int key)
    {
        Midlet.slotCanvas.keyPressed( key );
        await( Phone::takesInput );
    }

    /**
     * Spins, pressing 6 again when the game refuses the spin.
     */
    static void spin()
    {
        do
        {
            // canGamble is set only after a spin has been accepted, so a refused press repeats the
            // loop.
            press( '6' );
        }
        while( !SlotCanvas.canGamble );
    }

    static void collect(final int key)
    {
        Midlet.slotCanvas.keyPressed( key );
        // Waits for both ready and the menu List, so the next play starts from the menu.
        await( () -> SlotCanvas.ready && current() instanceof List );
    }

    static int lineWin(final int bet, final int a, final int b, final int c)
    {
        // Mirrors the server's scoring of one line. Two 8s followed by another symbol pay 2 * bet,
        // for example 100 for a bet of 50. Three alike pay PAYS[a] * bet, for example 10 * 50 =
        // 500 for three 3s.
        if( a == 8 && b == 8 && c != 8 ) return 2 * bet;
        return a == b && b == c ? PAYS[ a ] * bet : 0;
    }
}
