/*
 * Holds the working data of an MD5 computation: a 64-byte pending-input buffer, a two-int count
 * and a four-int state. The no-argument constructor starts a fresh state. The copy constructor
 * clones another state element by element.
 */
package kd.taxc.tcvvt.common.util;

/**
 * 
 *         MD5 state and a buffer for holding pending bytes.
 */

class MD5State {
    protected byte[] buffer;
    protected int[]  count;
    protected int[]  state;

    public MD5State(MD5State from) {
        // Calling this() first allocates new arrays, so the loops below copy values and the copy
        // never shares arrays with from.
        this();

        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = from.buffer[i];
        }

        for (int i = 0; i < state.length; i++) {
            state[i] = from.state[i];
        }

        for (int i = 0; i < count.length; i++) {
            count[i] = from.count[i];
        }
    }

    public MD5State() {
        buffer = new byte[64];

        count = new int[2];

        state = new int[4];

        /* Load magic initialization constants */
        state[0] = 0x67452301;
        state[1] = 0xefcdab89;
        state[2] = 0x98badcfe;
        state[3] = 0x10325476;

        count[0] = count[1] = 0;
    }
}
