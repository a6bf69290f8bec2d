/*
 * Builds a 3x3 grid of digit characters on a background thread, aiming its line score at a
 * randomly drawn target. generate clears the unheld reels and draws the target, then tries
 * candidate fills through fillCells and scorePattern. It keeps the closest one, carries the miss
 * into baseScore for the next call, rebuilds grid, clears running and notifies the caller's
 * monitor. getGrid throws while running is set. The helpers share the cursor field, so no loop
 * that calls them can count with it.
 */
import java.util.Random;

public final class GridGenerator
{
    public boolean running = false;
    private char[][] grid;
    private Random random = new Random();
    /**
     * Flat copy of the grid where cell i comes from grid[i % 3][i / 3], so i / 3 is the row and i
     * % 3 the reel.
     */
    private char[] cells = new char[ 9 ];
    public int level;
    public boolean bonus;
    /**
     * Carries the gap between the drawn target and the score actually produced into the next
     * target; it is negative after an overshoot.
     */
    private int baseScore;
    /**
     * Per-tier thresholds out of 100000, compared with <=: tier t adds scores[t] with a chance of
     * about (weights[t] + 1) / 100000, so tier 0 gives 2 points about 9.6% of the time.
     */
    private final int[] weights = new int[] { 9616, 4808, 3205, 1709, 128, 53, 26, 9, 2 };
    /**
     * scorePattern also indexes this by digit, so three 8s on a line score 1000 and three 7s score
     * 300.
     */
    private final int[] scores = new int[] { 2, 4, 6, 10, 20, 50, 100, 300, 1000 };
    /**
     * Cell triples scored as lines: the three rows and both diagonals of the flat array.
     */
    private final int[][] lines = new int[][] { { 0, 4, 8 }, { 0, 1, 2 }, { 3, 4, 5 }, { 6, 7, 8 }, { 6, 4, 2 } };
    private int cursor;
    private int subCursor;

    public GridGenerator(final char[][] grid, final int level)
    {
        for( cursor = 0; cursor < cells.length; cursor++ )
        {
            cells[ cursor ] = grid[ cursor % 3 ][ cursor / 3 ];
        }

        this.level = level;
        baseScore = 0;
    }

    public final void generate(final boolean[] heldReels, Object sync)
    {
        // A private monitor lets the thread call notify even when the caller passes none.
        if( sync == null ) sync = new Object();
        final Object monitor = sync;

        if( running )
        {
            throw new IllegalStateException( "Generator still running!" );
        }

        running = true;

        new Thread()
        {
            private final boolean[] locked = heldReels;
            private final Object lock = monitor;

            public final void run()
            {
                // Keeps level between 0 and 2 before this spin may raise it.
                level %= 3;

                // About a 10% chance of a bonus spin; holding any reel cancels it.
                bonus = Math.abs( random.nextInt() ) % 100000 < 10000;
                boolean anyHeld = false;

                for( cursor = 0; cursor < 9; cursor++ )
                {
                    // heldReels is indexed by i % 3, so each flag keeps three cells. Free cells
                    // become char 0 for fillCells to fill.
                    if( !locked[ cursor % 3 ] )
                    {
                        cells[ cursor ] = 0;
                    }
                    else
                    {
                        anyHeld = true;
                    }
                }

                if( anyHeld ) bonus = false;

                // About a 2.88% chance to force three sevens; a tier-7 hit below also forces them.
                boolean forceSevens = Math.abs( random.nextInt() ) % 100000 < 2880;
                int score = baseScore;

                // Draws the target: every tier is rolled once for each of the five lines, so each
                // tier can add its score up to five times on top of the carried baseScore.
                for( cursor = 0; cursor < lines.length; cursor++ )
                {
                    for( subCursor = 0; subCursor < weights.length; subCursor++ )
                    {
                        if( Math.abs( random.nextInt() ) % 100000 <= weights[ subCursor ] )
                        {
                            score += scores[ subCursor ];
                            if( subCursor == 7 ) forceSevens = true;
                        }
                    }
                }

                char[] best = new char[ 9 ];
                char[] bestOver = new char[ 9 ];
                char[] current = new char[ 9 ];
                // Above the target, the lowest overshoot goes to bestOver; below it, the highest
                // undershoot goes to best. The loop counts with subCursor because its helpers
                // reset cursor.
                int bestScore = Integer.MIN_VALUE;
                int bestOverScore = Integer.MAX_VALUE;

                // Look for the candidate grid whose score is closest to the target score
                for( subCursor = 0; subCursor < 30 / ( anyHeld ? 5 : 1 ); subCursor++ )
                {
                    // Makes up to 30 tries, or 6 when any reel is held, each starting from the
                    // same kept cells.
                    fillCells( forceSevens, current );
                    int candidateScore = scorePattern( current );
                    if( candidateScore > score )
                    {
                        if( candidateScore < bestOverScore )
                        {
                            bestOverScore = candidateScore;
                            copyCells( current, bestOver );
                        }
                    }
                    else if( candidateScore >= score )
                    {
                        // Only an exact match gets here, since higher scores took the first
                        // branch; it ends the search and clears any overshoot so that best is
                        // used.
                        bestScore = candidateScore;
                        bestOverScore = Integer.MAX_VALUE;
                        copyCells( current, best );
                        break;
                    }
                    else if( candidateScore > bestScore )
                    {
                        bestScore = candidateScore;
                        copyCells( current, best );
                    }
                }

                // No overshoot was kept, so best holds the exact hit or the highest undershoot and
                // the shortfall carries: a target of 14 with a best of 10 leaves baseScore 4, and
                // an exact hit leaves 0.
                if( bestOverScore == Integer.MAX_VALUE )
                {
                    cells = best;
                    baseScore = score - bestScore;
                }
                else if( bestScore == Integer.MIN_VALUE )
                {
                    // Every try overshot, so baseScore goes negative: a target of 10 with a score
                    // of 20 gives -10, which lowers the next target.
                    cells = bestOver;
                    baseScore = score - bestOverScore;
                }
                else
                {
                    // When both kinds were kept, the undershoot wins; on a bonus spin baseScore
                    // keeps its old value.
                    cells = best;
                    if( !bonus ) baseScore = score - bestScore;
                }

                // Three or more sevens anywhere in the grid raise the level unless this is a bonus
                // spin; reaching 3 then clears bonus.
                level += hasThreeSevens( cells ) && !bonus ? 1 : 0;
                if( level == 3 ) bonus = false;

                // A fresh array is built each spin, so a grid that getGrid returned earlier is not
                // rewritten.
                grid = new char[ 3 ][ 3 ];
                for( cursor = 0; cursor < cells.length; cursor++ )
                {
                    grid[ cursor % 3 ][ cursor / 3 ] = cells[ cursor ];
                }

                // Cleared before notifying so that a woken caller can call getGrid without the
                // exception.
                running = false;

                synchronized( lock )
                {
                    // Java requires holding the monitor when calling notify.
                    lock.notify();
                }
            }
        }.start();
    }

    private void copyCells(final char[] from, final char[] to)
    {
        for( cursor = 0; cursor < from.length; cursor++ )
        {
            to[ cursor ] = from[ cursor ];
        }
    }

    /**
     * Counts sevens in any cell, not only along the lines.
     */
    private boolean hasThreeSevens(final char[] cs)
    {
        int sevens = 0;

        for( cursor = 0; cursor < cs.length; cursor++ )
        {
            if( cs[ cursor ] == '7' ) sevens++;
        }

        return sevens >= 3;
    }

    /**
     * For each line of three equal digits, adds scores[digit], so three 3s add 10; a line that
     * opens with two 8s and has a different third cell adds scores[0], which is 2.
     */
    private int scorePattern(final char[] cs)
    {
        int score = 0;

        for( cursor = 0; cursor < lines.length; cursor++ )
        {
            int[] line = lines[ cursor ];
            char c = cs[ line[ 0 ] ];

            if( c == cs[ line[ 1 ] ] )
            {
                if( c == cs[ line[ 2 ] ] )
                {
                    score += scores[ Integer.parseInt( String.valueOf( c ) ) ];

                }
                else if( c == '8' )
                {
                    score += scores[ 0 ];
                }
            }
        }

        return score;
    }

    /**
     * Fills candidate from the kept cells, placing sevens first where allowed, and gives every
     * other free cell a digit from 1 to 8, never 7, that differs from the filled digits above and
     * below it.
     */
    private void fillCells(boolean forceSevens, final char[] candidate)
    {
        int sevens = 0;
        int free = 0;

        for( cursor = 0; cursor < cells.length; cursor++ )
        {
            char c = cells[ cursor ];
            if( c == '7' ) sevens++;
            if( c == 0 ) free++;
        }

        // Forcing needs at least 4 - sevens free cells, e.g. 3 when one seven is kept. Three kept
        // sevens always force, which keeps the modulus 3 - sevens above zero.
        if( free < 4 - sevens ) forceSevens = false;
        if( sevens >= 3 ) forceSevens = true;

        // Number of sevens still to be placed
        int sevensLeft = forceSevens ? sevens >= 3 ? 0 : 3 - sevens : Math.abs( random.nextInt() ) % ( 3 - sevens );
        // Positions 0 to 8, shuffled below so that free cells are filled in random order and the
        // neighbours already set vary from try to try.
        int[] indexes = new int[ candidate.length ];
        for( int index = 0; index < indexes.length; index++ )
        {
            indexes[ index ] = index;
        }

        for( int i = 0; i < indexes.length; i++ )
        {
            int j = i + Math.abs( random.nextInt() ) % ( indexes.length - i );
            int t = indexes[ i ];
            indexes[ i ] = indexes[ j ];
            indexes[ j ] = t;
        }

        // Free cells start as '0', so an unfilled neighbour parses as 0, just like a grid edge.
        for( int i = 0; i < candidate.length; i++ ) candidate[ i ] = cells[ i ] != 0 ? cells[ i ] : '0';

        for( cursor = 0; cursor < candidate.length; cursor++ )
        {
            int index = indexes[ cursor ];

            if( cells[ index ] == 0 )
            {
                // top and bot are the digits three cells before and after, in the same reel i % 3,
                // or 0 at the top and bottom edges.
                int top = index > 2
                    ? Integer.parseInt( String.valueOf( candidate[
                        index - 3
                    ] ) )
                    : 0;
                int bot = index < 6
                    ? Integer.parseInt( String.valueOf(
                        candidate[ index + 3 ]
                    ) )
                    : 0;

                int val = 0;

                // A seven goes only where no vertical neighbour is 7, so fewer than sevensLeft
                // sevens may be placed.
                if( sevensLeft > 0 && top != 7 && bot != 7 )
                {
                    val = 7;
                    sevensLeft--;
                }

                // Pick a value differing from the vertical neighbours and from 7
                if( val == 0 )
                {
                    // No neighbour: one of 7 values from 1 to 7, with 7 shifted to 8, which gives
                    // 1 to 6 or 8.
                    if( top == 0 && bot == 0 )
                    {
                        val = Math.abs( random.nextInt() ) % ( 9 - 2 ) + 1;
                        if( val >= 7 ) val++;
                    }
                    else if( top == 0 || bot == 0 || top == bot )
                    {
                        // One neighbour, or two equal ones: one of 6 values, shifted past the
                        // neighbour and then past 7.
                        if( top != 0 )
                        {
                            val = Math.abs( random.nextInt() ) % ( 9 - 3 ) + 1;
                            if( val >= top ) val++;
                        }
                        else
                        {
                            val = Math.abs( random.nextInt() ) % ( 9 - 3 ) + 1;
                            if( val >= bot ) val++;
                        }

                        if( val >= 7 ) val++;
                    }
                    else
                    {
                        // Two different neighbours: one of 5 values, shifted past the smaller
                        // neighbour first so the second shift cannot land on it, then past 7; for
                        // example, top 2 and bot 5 give 1, 3, 4, 6 or 8.
                        val = Math.abs( random.nextInt() ) % ( 9 - 4 ) + 1;

                        if( top > bot )
                        {
                            if( val >= bot ) val++;
                            if( val >= top ) val++;
                            if( val >= 7 ) val++;
                        }
                        else
                        {
                            if( val >= top ) val++;
                            if( val >= bot ) val++;
                            if( val >= 7 ) val++;
                        }
                    }
                }

                // val is a single digit, so its first character is that digit.
                candidate[ index ] = String.valueOf( val ).charAt( 0 );
            }
        }
    }

    public final char[][] getGrid()
    {
        // grid is also null until the first generate finishes.
        if( running )
        {
            throw new IllegalStateException( "Generator still running!" );
        }

        return grid;
    }
}
