package com.pelbetor.seattle.util.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * FlowMeter Reader. Wraps another reader to allow keeping track of how
 * many characters have gone through the reader stream.
 */
public class FlowMeterReader extends FilterReader
{
    private long mFlowSize = 0L;

    // Buffer the read() calls
    private char[] mBuffer = new char[2048];
    /**
     * mCurrentChar is the next index to return, and mBufferLimit is the number of valid characters
     * in mBuffer.
     */
    private int mCurrentChar = 0;
    private int mBufferLimit = 0;
    private boolean mEOF = false;
    private StringBuilder mLineBuffer = new StringBuilder();

    /**
     * Constructor.
     * @param in Reader to wrap.
     */
    public FlowMeterReader(final Reader in)
    {
        super(in);
    }

    /**
     * Constructor.
     * @param in Reader to wrap.
     * @param inputBufferSize Size of the input buffer to use.
     */
    public FlowMeterReader(final Reader in, final int inputBufferSize)
    {
        super(in);
        // inputBufferSize must be at least 1 for refills to make progress.
        mBuffer = new char[inputBufferSize];
    }

    /**
     * Gets the number of chracters read by this reader.
     * @return long Number of characters read by this reader.
     */
    public long getFlowSize()
    {
        return mFlowSize;
    }

    /**
     * Resets the reader counters. From now on, only characters read after this
     * method is called are counted.
     */
    public void reset()
    {
        // Unlike Reader.reset, this does not reposition the stream. Buffered characters and the
        // wrapped reader are untouched.
        mFlowSize = 0L;
    }

    /**
     * reset clears the counter instead of rewinding, so marks are not supported.
     * @return false
     */
    public boolean markSupported()
    {
        return false;
    }

    /**
     * Skips characters, consuming buffered characters first.
     * @param n Number of characters to skip.
     * @return Number of characters actually skipped.
     * @throws IOException Thrown if any problems reading from the underlying
     * stream.
     * @see java.io.Reader#skip(long)
     */
    public long skip(final long n) throws IOException
    {
        long skipped = 0L;
        while (skipped < n && nextChar() != -1)
        {
            skipped++;
        }
        return skipped;
    }

    /**
     * Read single character.
     * @return Character read.
     * @throws IOException Thrown if any problems reading from the underlying
     * stream.
     * @see java.io.Reader#read()
     */
    public int read() throws IOException
    {
        int nextChar = -1;
        if (in != null)
        {
            nextChar = nextChar();
            if (nextChar != -1)
            {
                mFlowSize++;
            }
        }

        return nextChar;
    }

    /**
     * Reads characters from the underlying input streams and places it into
     * the specified buffer.
     * @param cbuf Buffer to place characters into.
     * @param off Start position in the buffer to start writing characters.
     * @param len Maximum number of characters to read.
     * @return Number of characters read or -1 if no characters were read.
     * @throws IOException Thrown if anyproblems reading from the underlying
     * stream.
     * @see java.io.Reader#read(char[], int, int)
     */
    public int read(final char[] cbuf, final int off, final int len) throws IOException
    {
        if (len == 0)
        {
            return 0;
        }
        int bytesRead = 0;
        int currentPos = off;
        int nextChar = 0;
        // Copies from the internal buffer one character at a time, refilling as needed. A single
        // call can therefore span several refills.
        do 
        {
            nextChar = nextChar();
            if (nextChar != -1)
            {
                cbuf[currentPos++] = (char) nextChar;
                bytesRead++;
            } 
        }
        while ((nextChar > 0) && (bytesRead < len));

        // -1 is returned only when the end comes before any character is copied. A partial read
        // returns its count, and the next call returns -1.
        if (nextChar == -1 && bytesRead == 0)
        {
            bytesRead = -1;
        }

        if (bytesRead != -1)
        {
            mFlowSize += bytesRead;
        }

        return bytesRead;
    }

    /**
     * Reads a line of text. A line is considered to be terminated by any one
     * of a line feed ('\n'), a carriage return ('\r'), or a carriage return
     * followed immediately by a linefeed.
     * @return A String containing the line's content, or null if the end of
     * the stream has been reached.
     * @throws IOException If an I/O error occurs.
     * @see java.io.BufferedReader#readLine()
     */
    public String readLine()
    throws IOException
    {
        mLineBuffer.setLength(0);
        boolean doneReading = false;
        int numBytesRead = 0;
        int nextChar = 0;

        // Read the whole line, eol are: \n, \r\n and \r.
        while (!doneReading)
        {
            nextChar = nextChar();
            switch (nextChar)
            {
                case -1:
                    doneReading = true;
                    break;
                case '\n':
                    // Line terminators count toward the flow size but are not returned. "a\r\nb"
                    // yields "a" with 3 counted, then "b" with 1 counted.
                    numBytesRead++;
                    doneReading = true;
                    break;
                case '\r':
                    numBytesRead++;
                    // peek refills the buffer if needed, so a "\r\n" pair split across two refills
                    // is still treated as one line end.
                    if (peek() == '\n')
                    {
                        nextChar(); // eat the unix eol char
                        numBytesRead++;
                    }
                    doneReading = true;
                    break;
                default:
                    mLineBuffer.append((char) nextChar);
                    numBytesRead++;
                    break;
            }
        }

        // A blank line such as "\n" returns "" with 1 counted. Only an end with nothing read
        // returns null.
        if (nextChar == -1 && numBytesRead == 0)
        {
            numBytesRead = -1;
        }

        if (numBytesRead != -1)
        {
            mFlowSize += numBytesRead;
        }

        return (numBytesRead == -1 ? null : mLineBuffer.toString());
    }

    /**
     * Peeks at the next character to read but doesn't read it.
     * @return Next character to read.
     * @throws IOException Thrown if any problems reading from the underlying
     * stream.
     */
    private int peek() throws IOException
    {
        // if there isn't anything else to read in the buffer, the refill it
        // and make sure that we check again for a char to read
        if (mCurrentChar >= mBufferLimit)
        {
            fillBuffer();
        }

        // Does not advance mCurrentChar, so the same character is returned again by nextChar.
        return mEOF ? -1 : mBuffer[mCurrentChar];
    }

    /**
     * Returns the next character to be read but increments the index so that
     * this same character isn't read again.
     * @return Next character to read from underlying stream.
     * @throws IOException Thrown if there are any proems reading from
     * the stream.
     */
    private int nextChar() throws IOException
    {
        // if there isn't anything else to read in the buffer, the refill it
        // and make sure that we check again for a char to read
        if (mCurrentChar >= mBufferLimit)
        {
            fillBuffer();
        }

        return mEOF ? -1 : mBuffer[mCurrentChar++];
    }

    /**
     * Reads the underlying stream and places the data into an internal
     * buffer that will more efficiently parse the bytes being read.
     * @throws IOException Thrown if any problems reading from the stream.
     */
    private void fillBuffer()
    throws IOException
    {
        // fill the buffer with characters from the stream
        mBufferLimit = in.read(mBuffer, 0, mBuffer.length);
        // At the end, mBufferLimit is -1, so every later call reads the wrapped reader again and
        // gets -1.
        if (mBufferLimit == -1)
        {
            mEOF = true;
        }
        mCurrentChar = 0; // move read position to first byte in buffer
    }
}
