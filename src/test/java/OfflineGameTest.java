/*
 * Plays the offline game through the Phone harness, each test starting from a stateString in the
 * form credit#plays#stage#bets#reels#resumed#last#. Phone.press sends keys, Phone.spin plays a
 * round and Phone.collect returns to the menu, so the next test's play starts from the menu. The
 * tests check a spin's charge, payout and saved state, the bet cycle and its credit limit, a hold
 * round from a saved state, the collect keys, the key help shown by a tap, and the end of plays.
 */
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class OfflineGameTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start( "jad/offline.jad" );
    }

    /**
     * Plays from the given saved state.
     */
    static void play(final String state)
    {
        Midlet.stateString = state;
        Phone.play();
    }

    @Test
    public void spinChargesTheBetsPaysTheLinesAndSavesTheState()
    {
        // A credit of 10000 and 50 plays, with every bet 0.
        play( "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        Phone.press( '1' );
        int credit = SlotCanvas.credit;
        Phone.spin();
        // A bonus spin opens a hold round instead; its spin is the one charged.
        if( SlotCanvas.restored ) Phone.spin();

        int[] reels = SlotCanvas.reelSymbols;
        // The spin costs 50 and pays lastMultiplier times the middle row's line win, the middle
        // row being reelSymbols 3 to 5.
        assertEquals( credit - 50 + SlotCanvas.lastMultiplier * Phone.lineWin( 50, reels[ 3 ], reels[ 4 ], reels[ 5 ] ), SlotCanvas.credit );
        // One of the 50 plays is used.
        assertEquals( 49, SlotCanvas.gambleLeft );

        String saved = Midlet.stateString;
        assertTrue( saved.startsWith( SlotCanvas.credit + "#49#" ) );
        Midlet.stateString = "";
        // Loading after clearing stateString brings back exactly the saved state.
        Phone.midlet.load();
        assertEquals( saved, Midlet.stateString );
        Phone.collect( '0' );
    }

    @Test
    public void betsCycleAndAreRefusedPastTheCredit()
    {
        play( "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        // Key '2' steps bets[1] through 50, 100 and 200, then back to 0.
        int[] cycle = { 50, 100, 200, 0 };
        for( int i = 0; i < cycle.length; i++ )
        {
            Phone.press( '2' );
            assertEquals( cycle[ i ], SlotCanvas.bets[ 1 ] );
        }
        Phone.collect( '0' );

        // With 120 in credit, 200 is refused and the cycle goes from 100 straight to 0.
        play( "120#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        Phone.press( '2' );
        Phone.press( '2' );
        assertEquals( 100, SlotCanvas.bets[ 1 ] );
        Phone.press( '2' );
        assertEquals( 0, SlotCanvas.bets[ 1 ] );
        Phone.collect( '0' );
    }

    @Test
    public void holdRoundKeepsTheHeldReels()
    {
        // A saved state in a hold round: the reels go back to the generator, and the top row pays.
        play( "10000#50#0#0;50;0;0;0;#1;1;1;4;5;6;2;3;4;#1#0#" );
        assertTrue( SlotCanvas.restored );
        Phone.press( '7' );
        Phone.press( '8' );
        Phone.press( '9' );
        assertArrayEquals( new boolean[] { true, true, true }, SlotCanvas.hold );
        Phone.spin();

        assertArrayEquals( new int[] { 1, 1, 1, 4, 5, 6, 2, 3, 4 }, SlotCanvas.reelSymbols );
        assertFalse( SlotCanvas.restored );
        // 10150: the spin costs 50, and the top row of three 1s pays 200.
        assertEquals( 10000 - 50 + 4 * 50, SlotCanvas.credit );
        // The hold round's spin uses no play, so 50 are left.
        assertEquals( 50, SlotCanvas.gambleLeft );
        Phone.collect( '0' );
    }

    @Test
    public void collectKeysReturnToTheMenu()
    {
        play( "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        Phone.collect( '0' );
        play( "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        // The saved collect key works as well as '0'.
        Phone.collect( Midlet.firstKeys[ 0 ] );
    }

    @Test
    public void tapBesideTheButtonsShowsTheKeyHelp()
    {
        play( "10000#50#0#0;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        // (10, 20) falls beside the buttons, which opens the key help in phase 8; key '5' closes
        // it.
        Midlet.slotCanvas.pointerPressed( 10, 20 );
        Phone.await( () -> SlotCanvas.phase == 8 );
        Midlet.slotCanvas.keyPressed( '5' );
        Phone.await( Phone::takesInput );
        Phone.collect( '0' );
    }

    @Test
    public void noPlaysLeftGivesTheMessageAndNoSpin()
    {
        // One play left and a bet of 50 in bets[0], so this spin uses the last play.
        play( "10000#1#0#50;0;0;0;0;#1;2;3;4;5;6;1;2;3;#0#0#" );
        Phone.spin();
        if( SlotCanvas.restored ) Phone.spin();
        assertEquals( 0, SlotCanvas.gambleLeft );

        // The last play just went: the game alerts, and the alert leads back to the menu.
        Midlet.slotCanvas.keyPressed( '6' );
        Phone.await( () -> Phone.current() instanceof MainCanvas && ( (MainCanvas) Phone.current() ).isMessageShown() );
        ( (MainCanvas) Phone.current() ).keyPressed( '5' );
        Phone.await( () -> Phone.current() instanceof List );

        // Started again with no plays saved: the message, and the reels stay.
        play( Midlet.stateString );
        int credit = SlotCanvas.credit;
        int[] reels = (int[]) SlotCanvas.reelSymbols.clone();
        Midlet.slotCanvas.keyPressed( '6' );
        Phone.await( () -> SlotCanvas.phase == 7 );
        Phone.await( () -> SlotCanvas.phase == 1 && !SlotCanvas.inputLocked );
        assertEquals( credit, SlotCanvas.credit );
        assertArrayEquals( reels, SlotCanvas.reelSymbols );
        Phone.collect( '0' );
    }
}
