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
    static Midlet start(final String jad)
    {
        Headless.main( new String[] { "--rms", "memory", "--appclassloader", "system", "Midlet", "--propertiesjad", jad } );
        await( () -> Midlet.display != null && current() instanceof MainCanvas && ( (MainCanvas) current() ).splashReady );
        return (Midlet) MIDletBridge.getCurrentMIDlet();
    }

    static Displayable current()
    {
        return Midlet.display.getCurrent();
    }

    static void await(final BooleanSupplier condition)
    {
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
    static void select(final Midlet midlet, final int entry)
    {
        await( () -> current() instanceof List );
        List menu = (List) current();
        menu.setSelectedIndex( entry, true );
        midlet.commandAction( List.SELECT_COMMAND, menu );
    }
}
