/*
 * Sends one GET per request on a new thread and returns at once. run stores its connection in
 * Midlet.connection and arms GameTimer, so a stalled request can be closed through cancel; whether
 * it succeeds or fails it then resets the timer, closes the connection and passes the body, or
 * null, to SlotCanvas.showMessage.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * The connection to the game's server: each request runs on a thread of its own and hands the
 * reply's body, or null on any failure, to SlotCanvas.showMessage.
 */
public final class ServerConnection extends Thread
{
    // A request still unanswered after this long is cancelled by GameTimer.
    static final long REQUEST_TIMEOUT_MS = 10000L;
    private final String url;

    private ServerConnection(final String url)
    {
        this.url = url;
    }

    /**
     * Sends query to the server; method 1, the only one the game uses, is an HTTP GET.
     */
    public static void send(final int method, final String query)
    {
        new ServerConnection( Midlet.serverUrl + "?" + query ).start();
    }

    public final void run()
    {
        String body = null;

        try
        {
            HttpConnection request = (HttpConnection) Connector.open( url );
            // Stored before the timer is armed, so a timeout that calls cancel finds this
            // connection.
            Midlet.connection = request;
            GameTimer.arm( REQUEST_TIMEOUT_MS );
            InputStream is = request.openInputStream();
            StringBuffer text = new StringBuffer();
            int c;

            while( ( c = is.read() ) != -1 )
            {
                // Each byte becomes the char of the same value, 0 to 255; multi-byte characters
                // are not decoded.
                text.append( (char) c );
            }

            is.close();
            body = text.toString();
        }
        catch( Exception e )
        {
        }

        // Runs after success and failure alike, so the timer is always cleared and the reply
        // always delivered.
        GameTimer.reset();
        cancel();
        SlotCanvas.showMessage( body );
    }

    /**
     * Closes the request in flight, if any.
     */
    public static void cancel()
    {
        try
        {
            if( Midlet.connection != null ) Midlet.connection.close();
        }
        catch( Exception e )
        {
        }

        // Cleared even when close throws, so the next cancel does not retry a dead connection.
        Midlet.connection = null;
    }
}
