/*
 * Reads little-endian int, short and float values from a byte array at an offset. Each read joins
 * the bytes in big-endian order and then reverses them with the swap helpers; halfByteSwap is a
 * separate 16-bit half exchange.
 */
package com.pelbetor.seattle.util;

public class ByteUtil {
    public static int readLittleEndianInt(byte[] bytes, int offset) {
        // Bytes 44 33 22 11 are joined as 0x44332211, then byteSwap returns 0x11223344. Each mask
        // drops the sign bits a negative byte gains when widened to int. offset+3 must lie within
        // the array.
        return byteSwap( bytes[offset + 0 ] << 24 & 0xFF000000
                              | bytes[offset + 1 ] << 16 & 0x00FF0000
                              | bytes[offset + 2 ] << 8 & 0x0000FF00
                              | bytes[offset + 3 ] & 0x000000FF );
    }

    public static short readLittleEndianShort(byte[] bytes, int offset) {
        return byteSwapShort( (short)(bytes[offset + 0 ] << 8 & 0x0000FF00
                              | bytes[offset + 1 ] & 0x000000FF) );
    }

    public static float readLittleEndianFloat(byte[] bytes, int offset) {
        // The swapped int is read as IEEE 754 float bits.
        return Float.intBitsToFloat( byteSwap( bytes[offset + 0 ] << 24 & 0xFF000000
                              | bytes[offset + 1 ] << 16 & 0x00FF0000
                              | bytes[offset + 2 ] << 8 & 0x0000FF00
                              | bytes[offset + 3 ] & 0x000000FF ));
    }

    public static int byteSwap( int n ) {
        byte b[] = new byte[4];
        // The lowest byte lands in b[3] and the highest in b[0], so putting b[3] on top reverses
        // the order: 0x11223344 becomes 0x44332211.
        for ( int ii = 3; ii >= 0; --ii ) {
            b[ii] = (byte) n;
            n >>>= 8;
        }
        return b[3] << 24 & 0xFF000000
                | b[2] << 16 & 0x00FF0000
                | b[1] << 8 & 0x0000FF00
                | b[0] & 0x000000FF;
    }

    public static short byteSwapShort( short s ) {
        byte b[] = new byte[4];
        int n = s;

        // Only the two low bytes are kept, dropping the sign extension from int n = s: 0x1122
        // becomes 0x2211.
        for ( int ii = 3; ii >= 2; --ii ) {
            b[ii] = (byte) n;
            n >>>= 8;
        }
        return (short)(b[3] << 8 & 0x0000FF00
                | b[2] & 0x000000FF);
    }

    public static int halfByteSwap( int n ) {
        byte b[] = new byte[4];
        for ( int ii = 3; ii >= 0; --ii ) {
            b[ii] = (byte) n;
            n >>>= 8;
        }
        // Swaps the 16-bit halves but keeps byte order inside each: 0x11223344 becomes 0x33441122.
        return b[2] << 24 & 0xFF000000
                | b[3] << 16 & 0x00FF0000
                | b[0] << 8 & 0x0000FF00
                | b[1] & 0x000000FF;
    }
}
