/*
 * Full-screen screen that asks for two keys in turn and saves them as the first pair in Midlet's
 * key arrays. A thread started by the constructor flips blinkOn and repaints every 500 ms until
 * running is cleared. keyPressed moves from stage 1 to stage 2. On a valid second key it stores
 * both keys, clears slots 1 onward, persists and returns to the menu. A pointer press returns to
 * the menu without saving. All fields are static, so every instance shares them.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable
{
    public MenuCanvas(Midlet midlet)
    {
        setFullScreenMode( true );

        this.midlet = midlet;

        // Starts from the saved pair, so the prompts show the current keys.
        firstKey = Midlet.firstKeys[ 0 ];
        secondKey = Midlet.secondKeys[ 0 ];

        key = firstKey;
        stage = 1;

        running = true;
        busy = false;

        new Thread( this ).start();
    }

    public final void run()
    {
        while( running )
        {
            blinkOn = !blinkOn;
            repaint();
            Midlet.sleep( 500 );
        }
    }

    public final void paint(Graphics g)
    {
        Image image = null;

        try
        {
            // Loaded on every paint, because the font size and the layout below depend on its
            // height.
            image = Image.createImage( "/img/spin.png" );
        }
        catch( Exception exception )
        {
        }

        int cx = getWidth();
        int cy = getHeight();
        g.setColor( Midlet.BACKGROUND_COLOR );
        g.fillRect( 0, 0, getWidth(), getHeight() );
        g.setColor( 255, 255, 255 );
        // Sizes the font so that five text lines fit after taking 20 pixels and the image height
        // from the canvas height: a height of 320 with a 60-pixel image gives (320 - 20 - 60) / 5
        // - 1 = 47.
        Font font = Midlet.makeFont( ( cy - 2 * 10 - image.getHeight() ) / 5 - 1 );
        g.setFont( font );
        int x = 0;
        // Centres five text lines plus the image vertically, but never starts above y = 5.
        int y = ( cy - image.getHeight() - 5 * ( font.getHeight() + 1 ) ) / 2;
        if( y < 5 ) y = 5;
        String s0;
        String s1;

        if( stage == 1 )
        {
            s0 = "";
            s1 = "";
            int bx = 0;

            if( blinkOn )
            {
                s0 = Midlet.getText( "s18" );
                bx = x + ( cx - font.stringWidth( s0 ) ) / 2;
            }
            else
            {
                // In the off phase, s20 is drawn where s18 would start, so the line keeps its
                // place while it blinks.
                bx = x + ( cx - font.stringWidth( Midlet.getText( "s18" ) ) ) / 2;
                s1 = Midlet.getText( "s20" );
            }

            y += font.getHeight() + 1;
            g.drawString( s0 + s1, x + bx, y + 0, Graphics.TOP | Graphics.LEFT );
            // key is an int, so its key code number is appended to the prompt.
            s1 = Midlet.getText( "s21" ) + key;
            y += font.getHeight() + 1;
            g.drawString( s1, x + ( cx - font.stringWidth( s1 ) ) / 2, y + 0, Graphics.TOP | Graphics.LEFT );
            // Stage 1 draws the spin image in the bottom-right corner; stage 2 draws the quit
            // image in the bottom-left instead.
            g.drawImage( image, x + cx - image.getWidth(), 0 + cy - image.getHeight(), Graphics.TOP | Graphics.LEFT );
        }

        if( stage == 2 )
        {
            s0 = "";
            s1 = "";
            int bx = 0;
            if( blinkOn )
            {
                s0 = Midlet.getText( "s22" );
                bx = x + ( cx - font.stringWidth( s0 ) ) / 2;
            }
            else
            {
                bx = x + ( cx - font.stringWidth( Midlet.getText( "s22" ) ) ) / 2;
                s1 = Midlet.getText( "s20" );
            }

            y += font.getHeight() + 1;
            g.drawString( s0 + s1, x + bx, y + 0, Graphics.TOP | Graphics.LEFT );
            s1 = Midlet.getText( "s21" ) + key;
            y += font.getHeight() + 1;
            g.drawString( s1, x + ( cx - font.stringWidth( s1 ) ) / 2, y + 0, Graphics.TOP | Graphics.LEFT );

            try
            {
                Image image2 = Image.createImage( "/img/quit.png" );
                g.drawImage( image2, x, 0 + cy - image2.getHeight(), Graphics.TOP | Graphics.LEFT );
            }
            catch( Exception ex )
            {
            }
        }

        // Error text from the last rejected key, drawn in red below the prompts.
        if( msg0 != null )
        {
            g.setColor( 255, 0, 0 );
            y += font.getHeight() + 1;
            g.drawString( msg0, x + ( cx - font.stringWidth( msg0 ) ) / 2, y + 0, Graphics.TOP | Graphics.LEFT );
            y += font.getHeight() + 1;
            g.drawString( msg1, x + ( cx - font.stringWidth( msg1 ) ) / 2, y + 0, Graphics.TOP | Graphics.LEFT );
        }
    }

    public final void keyPressed(int keyCode)
    {
        // Presses that arrive while one is still being handled are dropped.
        if( busy ) return;
        busy = true;
        Midlet.onUserInput();
        // Any press clears the previous error message.
        msg0 = null;
        msg1 = null;
        // Digits, '#', '*', a repeated key or a lockout are rejected
        if( ( keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND || keyCode == KEY_STAR || stage == 2 && firstKey == keyCode ) || lockedOut )
        {
            msg0 = Midlet.getText( "s23" );
            msg1 = Midlet.getText( "s24" );
        }
        else
        {
            if( Midlet.soundOn ) midlet.playSound( 5 );
            key = keyCode;

            if( stage == 1 )
            {
                // The first key is kept, and the saved second key becomes the shown default.
                stage = 2;
                firstKey = key;
                key = secondKey;
                repaint();
                busy = false;
                return;
            }

            if( stage == 2 )
            {
                secondKey = key;

                if( firstKey != secondKey )
                {
                    Midlet.firstKeys[ 0 ] = firstKey;
                    Midlet.secondKeys[ 0 ] = secondKey;

                    // Slot 0 takes the new pair; every other slot's keys, stage and count go back
                    // to 0.
                    for( int i = 1; i < Midlet.firstKeys.length; i++ )
                    {
                        Midlet.firstKeys[ i ] = 0;
                        Midlet.stages[ i ] = 0;
                        Midlet.secondKeys[ i ] = 0;
                        Midlet.counts[ i ] = 0;
                    }

                    midlet.persist();
                }

                // Leaves full-screen mode before showing the menu; clearing running ends the blink
                // thread after its current sleep.
                setFullScreenMode( false );
                midlet.showMenu();
                running = false;
                busy = false;
                return;
            }
        }

        // Rejected keys end here with the stage unchanged, and the blink thread's next repaint
        // shows the error text.
        busy = false;
    }

    public final void pointerPressed(int x, int y)
    {
        Midlet.onUserInput();
        // Leaves without saving, whatever the stage.
        setFullScreenMode( false );
        midlet.showMenu();
        running = false;
    }

    static Midlet midlet;
    static int key;
    static int stage;
    static String msg0;
    static String msg1;
    static int firstKey;
    static int secondKey;
    static volatile boolean running;
    static boolean blinkOn;
    static boolean busy = false;
    /**
     * When set, every key is rejected with the error message.
     */
    static boolean lockedOut;
}
