/*
 * Drives the MIDlet through online games from start to finish against a local HTTP game server.
 * The class-wide setup starts the server and boots the emulated phone once, so every test shares
 * one server, one phone and the static Midlet and SlotCanvas state. Each test sets the game kind,
 * user and server URL before it plays. Each test ends back at the menu List, by collecting or
 * closing the message, so the next test starts from there.
 */
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;

import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class OnlineGameTest
{
    static HttpServer server;
    static String url;

    @BeforeClass
    public static void start() throws Exception
    {
        // Port 0 lets the system pick a free port, and the next line reads the real one back from
        // the server's address.
        server = GameServer.start( 0 );
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/slot";
        Phone.start( "jad/online.jad" );
    }

    @AfterClass
    public static void stop()
    {
        server.stop( 0 );
    }

    /**
     * Plays a game of the kind as a user of its own, against the stand-in.
     */
    static void play(final int kind, final String user)
    {
        // These static fields outlive each test on the shared Midlet, so every play sets all three
        // before starting the game.
        Midlet.gameType = kind;
        Midlet.username = user;
        Midlet.serverUrl = url;
        Phone.play();
    }

    /**
     * Presses 5 on the message canvas, then waits for the menu List to show again, which is where
     * the next test's play expects to begin.
     */
    static void closeAlert()
    {
        ( (MainCanvas) Phone.current() ).keyPressed( '5' );
        Phone.await( () -> Phone.current() instanceof List );
    }

    @Test
    public void kind2SyncsAndSpinsAgainstTheServer()
    {
        // A new user gets credit 10000 and 50 plays, the values the server gives a fresh player.
        play( 2, "second" );
        assertEquals( 10000, SlotCanvas.credit );
        assertEquals( 50, SlotCanvas.gambleLeft );

        Phone.press( '1' );
        Phone.spin();
        int[] reels = SlotCanvas.reelSymbols;
        // The stake of 50 is scored on cells 3 to 5 only. For example, three 2s with multiplier 1
        // give 10000 - 50 + 6 * 50 = 10250.
        assertEquals( 10000 - 50 + SlotCanvas.lastMultiplier * Phone.lineWin( 50, reels[ 3 ], reels[ 4 ], reels[ 5 ] ), SlotCanvas.credit );
        assertEquals( 49, SlotCanvas.gambleLeft );
        Phone.collect( '0' );
    }

    @Test
    public void kind3ShowsTheJackpotOfTheReply()
    {
        play( 3, "third" );
        // The server replies with a jackpot of 5000, and the game shows it scaled by 100.
        assertEquals( 5000 * 100, SlotCanvas.jackpotValue );
        Phone.collect( '0' );
    }

    @Test
    public void aReplyWithCode10ShowsItsMessage() throws Exception
    {
        play( 2, "twice" );
        // The same user starts the game on another phone: the first one's serial is stale.
        new URL( url + "?opcode=8&version=1.0.0&username=" + Midlet.encrypt( Midlet.makeKey( "username" ), "twice" ) ).openStream().close();
        // From here the phone's hash no longer matches the server's serial, so every spin is
        // answered with code 10.
        Phone.press( '1' );

        // Key 6 can be refused, as in Phone.spin, so it is pressed again until the message
        // appears. Each pass waits for either the message or a settled game.
        do
        {
            Midlet.slotCanvas.keyPressed( '6' );
            Phone.await( () -> Phone.alertShown() || Phone.takesInput() );
        }
        while( !Phone.alertShown() );

        // Reading text by reflection checks that the reply's message is shown word for word.
        Field text = MainCanvas.class.getDeclaredField( "text" );
        text.setAccessible( true );
        assertEquals( "The game was started elsewhere: start it again.", text.get( Phone.current() ) );
        closeAlert();
    }

    @Test
    public void aServerThatNeverAnswersIsCancelledAtTheTimeout() throws Exception
    {
        // The socket listens but never accepts or answers, so the request can only end at the
        // client's timeout.
        try( ServerSocket silent = new ServerSocket( 0 ) )
        {
            // The fields are set by hand instead of calling play, because play waits for a game
            // screen that never comes here.
            Midlet.gameType = 2;
            Midlet.serverUrl = "http://127.0.0.1:" + silent.getLocalPort() + "/slot";
            long start = System.currentTimeMillis();
            Phone.midlet.showMenu();
            Phone.select( 0 );

            Phone.await( Phone::alertShown );
            // The elapsed time is counted from before the menu choice, so it covers the whole
            // request.
            assertTrue( System.currentTimeMillis() - start >= ServerConnection.REQUEST_TIMEOUT_MS );
            assertNull( Midlet.connection );
            closeAlert();
        }
    }
}
