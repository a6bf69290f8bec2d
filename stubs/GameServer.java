/*
 * A plain stand-in for the game's server, not the server itself. It answers the MIDlet's sync and
 * spin requests over HTTP on a loopback port given on its command line, keeps each user's serial,
 * credit, plays, stage and jackpot in memory, draws the reels with the game's own GridGenerator
 * and speaks the game's cipher through Midlet's makeKey, encrypt and decrypt.
 * Start: java GameServer PORT
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class GameServer implements HttpHandler
{
    // The line multipliers of symbols 1 to 8, as SlotCanvas.lineWin pays them.
    private static final int[] PAYS = { 0, 4, 6, 10, 20, 50, 100, 300, 1000 };
    // The cells of the lines that bets 0 to 4 play.
    private static final int[][] LINES = { { 3, 4, 5 }, { 0, 1, 2 }, { 6, 7, 8 }, { 0, 4, 8 }, { 6, 4, 2 } };
    private static final int START_JACKPOT = 5000;

    private final Map<String, Player> players = new HashMap<String, Player>();
    private final Random random = new Random();

    private static final class Player
    {
        String version;
        int serial;
        int credit = 10000;
        int plays = 50;
        int stage;
        int jackpot = START_JACKPOT;
        boolean jackpotPaid;
        int[] bets = new int[ 5 ];
        int[] reels = { 1, 2, 3, 4, 5, 6, 1, 2, 3 };
        GridGenerator board;
    }

    public static HttpServer start(final int port) throws IOException
    {
        HttpServer server = HttpServer.create( new InetSocketAddress( InetAddress.getLoopbackAddress(), port ), 0 );
        server.createContext( "/", new GameServer() );
        server.start();
        return server;
    }

    public static void main(final String[] args) throws IOException
    {
        start( Integer.parseInt( args[ 0 ] ) );
        System.out.println( "stand-in game server on 127.0.0.1:" + args[ 0 ] );
    }

    public void handle(final HttpExchange exchange) throws IOException
    {
        String reply;

        try
        {
            reply = answer( exchange.getRequestURI().getRawQuery() );
        }
        catch( Exception e )
        {
            reply = "|1|" + e + "||||0|";
        }

        byte[] body = reply.getBytes();
        exchange.sendResponseHeaders( 200, body.length );
        OutputStream out = exchange.getResponseBody();
        out.write( body );
        out.close();
    }

    private synchronized String answer(final String query) throws InterruptedException
    {
        Map<String, String> fields = new HashMap<String, String>();

        for( String field : query.split( "&" ) )
        {
            int equals = field.indexOf( '=' );
            fields.put( field.substring( 0, equals ), field.substring( equals + 1 ) );
        }

        String user = Midlet.decrypt( Midlet.makeKey( "username" ), Midlet.decode( fields.get( "username" ) ) );
        Player player = players.get( user );
        String opcode = fields.get( "opcode" );

        if( opcode.equals( "8" ) )
        {
            if( player == null )
            {
                player = new Player();
                players.put( user, player );
            }

            player.version = fields.get( "version" );
            player.serial = 1 + random.nextInt( 99999 );
            player.board = null;
            return reply( player, Midlet.keyPrefix );
        }

        // A spin must come with the hash of the serial of the user's last sync.
        String key = Midlet.keyPrefix + ( player == null ? "" : Integer.toString( player.serial ) );
        if( player == null || !fields.get( "hash" ).equals( Midlet.encrypt( Midlet.makeKey( key ), Midlet.keyPrefix + user.toUpperCase() ) ) )
        {
            return "|10|The game was started elsewhere: start it again.||||0|";
        }

        // The bets follow the version with no name of their own.
        String bets = Midlet.decrypt( Midlet.makeKey( key ), Midlet.decode( fields.get( "version" ).substring( player.version.length() ) ) );
        String holds = Midlet.decrypt( Midlet.makeKey( key ), Midlet.decode( fields.get( "holds" ) ) );
        spin( player, bets, holds, opcode.equals( "2" ) );
        player.serial++;
        return reply( player, Midlet.keyPrefix + player.serial );
    }

    private void spin(final Player player, final String bets, final String holds, final boolean jackpotGame) throws InterruptedException
    {
        if( player.jackpotPaid ) player.jackpot = START_JACKPOT;
        player.jackpotPaid = false;
        int total = 0;
        String[] parts = bets.split( ";" );

        for( int i = 0; i < 5; i++ )
        {
            player.bets[ i ] = Integer.parseInt( parts[ i ] );
            total += player.bets[ i ];
        }

        boolean[] held = new boolean[ 3 ];
        char[][] grid = new char[ 3 ][ 3 ];

        for( int i = 0; i < 9; i++ )
        {
            held[ i % 3 ] = holds.charAt( i % 3 ) == '1';
            grid[ i % 3 ][ i / 3 ] = (char) ( '0' + player.reels[ i ] );
        }

        if( player.board == null ) player.board = new GridGenerator( grid, player.stage );
        Object done = new Object();

        synchronized( done )
        {
            player.board.generate( held, done );
            done.wait();
        }

        char[][] drawn = player.board.getGrid();
        int win = 0;
        int sevens = 0;

        for( int i = 0; i < 9; i++ )
        {
            player.reels[ i ] = drawn[ i % 3 ][ i / 3 ] - '0';
            if( player.reels[ i ] == 7 ) sevens++;
        }

        for( int i = 0; i < 5; i++ )
        {
            int[] cells = LINES[ i ];
            int a = player.reels[ cells[ 0 ] ];
            int b = player.reels[ cells[ 1 ] ];
            int c = player.reels[ cells[ 2 ] ];

            if( player.bets[ i ] == 0 ) continue;
            if( a == 8 && b == 8 && c != 8 ) win += 2 * player.bets[ i ];
            if( a == b && b == c && ( a != 8 || !jackpotGame || player.bets[ i ] != 200 ) ) win += PAYS[ a ] * player.bets[ i ];

            if( a == 8 && b == 8 && c == 8 && jackpotGame && player.bets[ i ] == 200 )
            {
                win += 100 * player.jackpot;
                player.jackpotPaid = true;
            }
        }

        player.credit += ( player.stage == 3 ? 10 : 1 ) * win - total;
        if( player.plays > 0 ) player.plays--;
        if( jackpotGame ) player.jackpot += total / 1000;
        if( player.stage == 3 ) player.stage = 0;
        if( sevens > 2 ) player.stage++;
    }

    /**
     * ignored|code|message|serial|url|state|jackpot|, the serial and the state in the cipher of key.
     */
    private static String reply(final Player player, final String key)
    {
        StringBuffer state = new StringBuffer();
        state.append( player.credit ).append( '#' ).append( player.plays ).append( '#' ).append( player.stage ).append( '#' );
        for( int i = 0; i < 5; i++ ) state.append( player.bets[ i ] ).append( ';' );
        state.append( '#' );
        for( int i = 0; i < 9; i++ ) state.append( player.reels[ i ] ).append( ';' );
        state.append( "#0#0#" );

        byte[] cipher = Midlet.makeKey( key );
        return "|0||" + Midlet.encrypt( cipher, Integer.toString( player.serial ) ) + "||" + Midlet.encrypt( cipher, state.toString() ) + "|" + player.jackpot + "|";
    }
}
