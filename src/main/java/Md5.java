/**
 * The MD5 message digest of RFC 1321 over a DigestContext. digest() finishes a copy of the
 * context, so more input may follow it.
 */
public final class Md5
{
    private static final int[] SHIFTS = { 7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21 };
    // T[i] of the RFC: the integer part of 4294967296 * abs(sin(i + 1)).
    private static final int[] SINES = new int[ 64 ];

    static
    {
        for( int i = 0; i < SINES.length; i++ )
        {
            // Casting through long keeps the low 32 bits of values at or above 2^31, which a
            // direct cast to int would clamp to Integer.MAX_VALUE; the int cast then reads those
            // 32 bits as a signed word.
            SINES[ i ] = (int) (long) ( Math.abs( Math.sin( i + 1 ) ) * 4294967296.0 );
        }
    }

    private final DigestContext context;

    public Md5()
    {
        this( new DigestContext() );
    }

    private Md5(final DigestContext context)
    {
        this.context = context;
    }

    public final void update(final byte[] input, final int length)
    {
        // Bytes already waiting in the buffer are the byte count modulo 64. After 70 bytes,
        // count[0] is 560, 560 >>> 3 is 70, and 70 & 0x3f is 6.
        int index = context.count[ 0 ] >>> 3 & 0x3f;
        // The low word is added as unsigned in a long so its carry reaches count[1]. A low word of
        // 0xFFFFFFF8 plus 8 bits gives 2^32, so the low word becomes 0 and the high word gains 1.
        long bits = ( context.count[ 0 ] & 0xffffffffL ) + ( (long) length << 3 );
        context.count[ 0 ] = (int) bits;
        context.count[ 1 ] += (int) ( bits >>> 32 );

        for( int i = 0; i < length; i++ )
        {
            context.buffer[ index++ ] = input[ i ];

            // Each filled 64-byte block is compressed at once and the buffer refilled from the
            // start. Leftover bytes wait for the next update or digest.
            if( index == 64 )
            {
                transform( context.state, context.buffer );
                index = 0;
            }
        }
    }

    public final byte[] digest()
    {
        Md5 copy = new Md5( new DigestContext( context ) );
        byte[] bits = new byte[ 8 ];
        // The length is read from this context before padding, because updating the copy raises
        // the copy's count.
        encode( context.count[ 0 ], bits, 0 );
        encode( context.count[ 1 ], bits, 4 );

        // Pads with 0x80 and zeros to 56 bytes modulo 64, then appends the bit count.
        int index = context.count[ 0 ] >>> 3 & 0x3f;
        // At index 50 the padding is 6 bytes, reaching 56. At index 56 or 60 it is 64 or 60 bytes,
        // reaching 120, which is 56 modulo 64. The 8 length bytes then end a block exactly, so
        // transform runs on it.
        byte[] padding = new byte[ index < 56 ? 56 - index : 120 - index ];
        padding[ 0 ] = (byte) 0x80;
        copy.update( padding, padding.length );
        copy.update( bits, bits.length );

        byte[] out = new byte[ 16 ];
        for( int i = 0; i < 4; i++ )
        {
            encode( copy.context.state[ i ], out, 4 * i );
        }

        return out;
    }

    private static void encode(final int value, final byte[] out, final int offset)
    {
        for( int i = 0; i < 4; i++ )
        {
            // Little-endian, so the lowest byte goes first.
            out[ offset + i ] = (byte) ( value >>> 8 * i );
        }
    }

    private static void transform(final int[] state, final byte[] block)
    {
        int[] x = new int[ 16 ];
        for( int i = 0; i < 16; i++ )
        {
            // The top byte needs no mask, because shifting it left by 24 drops its sign-extension
            // bits.
            x[ i ] = block[ 4 * i ] & 0xff | ( block[ 4 * i + 1 ] & 0xff ) << 8 | ( block[ 4 * i + 2 ] & 0xff ) << 16 | block[ 4 * i + 3 ] << 24;
        }

        int a = state[ 0 ];
        int b = state[ 1 ];
        int c = state[ 2 ];
        int d = state[ 3 ];

        // The four rounds of sixteen steps, each with its function F, G, H or I and its word order.
        for( int i = 0; i < 64; i++ )
        {
            int f;
            int k;

            if( i < 16 )
            {
                f = b & c | ~b & d;
                k = i;
            }
            else if( i < 32 )
            {
                f = b & d | c & ~d;
                // For example, i = 16 reads word 1 and i = 17 reads word 6.
                k = ( 5 * i + 1 ) % 16;
            }
            else if( i < 48 )
            {
                f = b ^ c ^ d;
                k = ( 3 * i + 5 ) % 16;
            }
            else
            {
                f = c ^ ( b | ~d );
                k = 7 * i % 16;
            }

            int sum = a + f + SINES[ i ] + x[ k ];
            // Each round cycles through its own four shifts. At i = 21 this is round 1 with 21 % 4
            // = 1, so SHIFTS[5], which is 9.
            int s = SHIFTS[ i / 16 * 4 + i % 4 ];
            // The registers rotate: d, c and b move into a, d and c, and only b takes the new
            // value.
            a = d;
            d = c;
            c = b;
            // This is a left rotation by s, and s is always between 4 and 23.
            b += sum << s | sum >>> 32 - s;
        }

        // Adding the block's result to the previous state chains the blocks together.
        state[ 0 ] += a;
        state[ 1 ] += b;
        state[ 2 ] += c;
        state[ 3 ] += d;
    }
}
