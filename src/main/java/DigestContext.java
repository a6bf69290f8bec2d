/**
 * Holds the working state of a digest that works on 64-byte blocks: four state words seeded with
 * fixed initial constants, a two-word counter starting at zero and a block buffer. The copy
 * constructor copies all three arrays element by element into the new instance's own arrays.
 */
final class DigestContext {
    int[] state;
    int[] count;
    byte[] buffer = new byte[64];

    public DigestContext()
    {
        count = new int[2];
        state = new int[4];

        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;
        count[1] = count[0] = 0;
    }

    public DigestContext(final DigestContext src)
    {
        this();

        for( int i = 0; i < buffer.length; i++ )
        {
            buffer[ i ] = src.buffer[ i ];
        }

        for( int i = 0; i < state.length; i++ )
        {
            state[ i ] = src.state[ i ];
        }

        for( int i = 0; i < count.length; i++ )
        {
            count[ i ] = src.count[ i ];
        }
    }
}
