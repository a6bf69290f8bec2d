/**
 * Runs a background loop, once a second, in two modes over shared static state. After arm, it
 * cancels the server connection once the armed milliseconds pass without a reset. While reset, it
 * calls midlet.onTimeout whenever the last input is older than Midlet.idleLimit. All fields are
 * static, so a new instance overwrites them for every caller.
 */
public final class GameTimer extends Thread
{
    private static ServerConnection connection;
    private static Midlet midlet;
    private static volatile boolean running;
    private static volatile boolean reset;
    private static volatile int timerState;
    private static long targetMs;
    private static long startMs;

    public GameTimer(final Midlet midlet, final ServerConnection connection)
    {
        this.midlet = midlet;
        this.connection = connection;

        running = true;
        reset = true;
        timerState = 0;
        targetMs = 0;
        startMs = 0;
    }

    public final void run()
    {
        while( running )
        {
            if( timerState > 0 ) checkTimeout();

            while( running )
            {
                Midlet.sleep( 1000 );
                // Leaves the inner loop while armed so that the outer loop checks the timeout;
                // while reset, the idle check runs each second instead.
                if( !reset ) break;
                checkIdle();
            }
        }
    }

    public static synchronized void arm(final long ms)
    {
        targetMs = ms;
        startMs = System.currentTimeMillis();
        timerState = 1;
        reset = false;
    }

    private static synchronized void checkTimeout()
    {
        if( timerState == 1 && System.currentTimeMillis() - startMs > targetMs )
        {
            timerState = 0;
            startMs = 0;
            if( !reset ) ServerConnection.cancel();
        }
    }

    public static synchronized void reset()
    {
        reset = true;
        timerState = 0;
        targetMs = 0;
        startMs = 0;
    }

    /**
     * The loop ends after its current one-second sleep.
     */
    public static void halt()
    {
        reset();
        running = false;
    }

    private static void checkIdle()
    {
        if( System.currentTimeMillis() - Midlet.lastInput > Midlet.idleLimit ) midlet.onTimeout();
    }
}
