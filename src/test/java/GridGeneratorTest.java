/*
 * Drives GridGenerator, which draws a grid on its own: each test starts a draw with some reels
 * held, waits on a monitor and reads the grid when running is false. The tests check that held
 * reels stay and free reels get symbols '1' to '8', that three held sevens raise level, and,
 * through reflection on the private baseScore, that a score that can't be reached stays owed.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GridGeneratorTest
{
    /**
     * A grid of columns (reels) given top to bottom, as grid[reel][row].
     */
    static char[][] grid(final String reel0, final String reel1, final String reel2)
    {
        return new char[][] { reel0.toCharArray(), reel1.toCharArray(), reel2.toCharArray() };
    }

    static char[][] generate(final GridGenerator generator, final boolean[] held) throws InterruptedException
    {
        Object done = new Object();
        // generate is called while done's lock is held, so any notify on done waits until wait
        // releases the lock and cannot be missed.
        synchronized( done )
        {
            generator.generate( held, done );
            // The wait ends after ten seconds at most; an unfinished draw then fails the running
            // check.
            done.wait( 10000 );
        }
        assertTrue( !generator.running );
        return generator.getGrid();
    }

    @Test
    public void keptReelsStayAndTheOthersGetSymbols() throws InterruptedException
    {
        // Only reel 1 is held; reels 0 and 2 are drawn again.
        char[][] drawn = generate( new GridGenerator( grid( "123", "456", "218" ), 0 ), new boolean[] { false, true, false } );

        assertEquals( "456", new String( drawn[ 1 ] ) );
        for( int reel = 0; reel < 3; reel += 2 )
        {
            for( int row = 0; row < 3; row++ )
            {
                assertTrue( drawn[ reel ][ row ] >= '1' && drawn[ reel ][ row ] <= '8' );
            }
        }
    }

    @Test
    public void threeKeptSevensForceTheDrawAndRaiseTheLevel() throws InterruptedException
    {
        GridGenerator generator = new GridGenerator( grid( "777", "123", "456" ), 0 );
        char[][] drawn = generate( generator, new boolean[] { true, false, false } );

        assertEquals( "777", new String( drawn[ 0 ] ) );
        assertEquals( 1, generator.level );
    }

    @Test
    public void theShortfallIsCarriedToTheNextTarget() throws Exception
    {
        // No grid pays a million: every candidate falls short, and the shortfall stays owed.
        GridGenerator generator = new GridGenerator( grid( "123", "456", "218" ), 0 );
        // The field is named by string, so renaming baseScore in GridGenerator breaks this test at
        // run time.
        Field carry = GridGenerator.class.getDeclaredField( "baseScore" );
        carry.setAccessible( true );
        carry.setInt( generator, 1000000 );
        generate( generator, new boolean[] { false, false, false } );

        // The grid pays at most 5 lines of 1000; the draw adds at most 5 lines of all tiers.
        int owed = carry.getInt( generator );
        assertTrue( owed >= 1000000 - 5 * 1000 );
        assertTrue( owed <= 1000000 + 5 * 1492 );
    }
}
