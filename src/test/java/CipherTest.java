/*
 * Checks the cipher's parts: Md5 through makeKey against the standard test values, digest taken
 * midway with more input after it, and an encrypt, decode and decrypt round trip on a game state
 * string.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class CipherTest
{
    static String hex(final byte[] bytes)
    {
        StringBuffer s = new StringBuffer();
        // OR-ing 0x100 forces three hex digits and substring(1) keeps the last two, so 0x0a gives
        // "10a" and then "0a".
        for( int i = 0; i < bytes.length; i++ ) s.append( Integer.toHexString( 0x100 | bytes[ i ] & 0xff ).substring( 1 ) );
        return s.toString();
    }

    @Test
    public void md5GivesTheTestValuesOfRfc1321()
    {
        // The inputs of 62 and 80 bytes cross 56 bytes of a block, so their padding runs into a
        // second block.
        String[][] suite = {
            { "", "d41d8cd98f00b204e9800998ecf8427e" },
            { "a", "0cc175b9c0f1b6a831c399e269772661" },
            { "abc", "900150983cd24fb0d6963f7d28e17f72" },
            { "message digest", "f96b697d7cb7938d525a2f31aaf161d0" },
            { "abcdefghijklmnopqrstuvwxyz", "c3fcd3d76192e4007dfb496cca67e13b" },
            { "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789", "d174ab98d277d9f5a5611c2c9f419d9f" },
            { "12345678901234567890123456789012345678901234567890123456789012345678901234567890", "57edf4a22be3c955ac49da2e2107b67a" } };

        for( int i = 0; i < suite.length; i++ )
        {
            assertEquals( suite[ i ][ 1 ], hex( Midlet.makeKey( suite[ i ][ 0 ] ) ) );
        }
    }

    @Test
    public void aDigestIsFinishedOnACopySoInputMayFollow()
    {
        byte[] abc = "abc".getBytes();
        Md5 md5 = new Md5();
        // Only the first byte, "a", is fed, then "bc" follows after the first digest.
        md5.update( abc, 1 );
        assertEquals( "0cc175b9c0f1b6a831c399e269772661", hex( md5.digest() ) );
        md5.update( new byte[] { 'b', 'c' }, 2 );
        assertEquals( "900150983cd24fb0d6963f7d28e17f72", hex( md5.digest() ) );
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack()
    {
        byte[] key = Midlet.makeKey( Midlet.keyPrefix + 42 );
        String state = "10000#50#0#50;0;0;0;0;#1;2;3;4;5;6;7;8;1;#0#0#";
        String hex = Midlet.encrypt( key, state );

        // Each byte gives two hex digits; the text is ASCII, so it has one byte per character.
        assertEquals( 2 * state.length(), hex.length() );
        assertEquals( state, Midlet.decrypt( key, Midlet.decode( hex ) ) );
    }
}
