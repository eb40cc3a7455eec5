package com.pelbetor.seattle.util;

/**
 * Wrapper class for StringBuilder that allows for automatic delimiting of appended strings.  Methods marked with the
 * keyword "delimited" will use the configured delimiter and append the specified object.  For example, say that I have
 * a semi-colon that I use as my delimeter value.  Then this:
 * <pre>
 * AmgnStringBuilder sb = new AmgnStringBuilder();
 * sb.setDelimeter(";").delimitedAppend(1).append(2).delimitedAppend(3);
 * System.out.println(sb);
 * </pre>
 * would yield the following result:
 * <code>12;3</code>
 * <p/>
 * Contains most all of the methods of {@link StringBuilder} and {@link StringBuffer}, with the exception of
 * {@link StringBuilder#append(StringBuilder)}.
 **/
public class AmgnStringBuilder implements CharSequence
{
    /**
     * All content lives in mBuilder; mDelimiter is written before each delimited append whenever
     * the builder already has content.
     */
    private StringBuilder mBuilder;
    private String        mDelimiter;

    /**
     * Platform line separator, for example "\n" on Unix-like systems and "\r\n" on Windows,
     * written by every appendln overload.
     */
    private static final String NL = System.getProperty("line.separator");

    /**
     * Default Constructor.
     **/
    public AmgnStringBuilder()
    {
        // Every constructor starts with ";" as the delimiter, so the class example gives the same
        // result with or without setDelimeter(";").
        mDelimiter = ";";
        mBuilder = new StringBuilder();
    }

    /**
     * Constructor for specifying the initial capacity of the string builder object.
     *
     * @param capacity the capacity
     **/
    public AmgnStringBuilder(int capacity)
    {
        mDelimiter = ";";
        mBuilder = new StringBuilder(capacity);
    }

    /**
     * Constructor for specifying the initial contents of the string builder object.
     *
     * @param str the string representation of the desired contents
     **/
    public AmgnStringBuilder(String str)
    {
        mDelimiter = ";";
        mBuilder = new StringBuilder(str);
    }

    /**
     * Constructor for specifying the initial contents of the string builder object.
     *
     * @param cs the string representation of the desired contents
     **/
    public AmgnStringBuilder(CharSequence cs)
    {
        mDelimiter = ";";
        mBuilder = new StringBuilder(cs);
    }

    /**
     * Constructor initializing this builder with the specified {@link StringBuilder} instance.
     *
     * @param sb the pre-built {@link StringBuilder} instance to be used as the backing builder for this class
     **/
    public AmgnStringBuilder(StringBuilder sb)
    {
        mDelimiter = ";";
        // The given builder is used directly, not copied: appends here show up in sb, and any
        // existing content in sb already counts as non-empty for delimit.
        mBuilder = sb;
    }

    /**
     * Appends the string representation of the {@code boolean} argument followed by a newline.
     *
     * @param b a {@code boolean}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(boolean b)
    {
        mBuilder.append(b);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Append the char followed by a newline.
     *
     * @param c a {@code char}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(char c)
    {
        mBuilder.append(c);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code char} array argument to this sequence
     * followed by a newline.
     *
     * @param str a {@code char} array
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(char[] str)
    {
        // A null array is skipped, so only the line separator is written.
        if(str != null)
        {
            mBuilder.append(str);
        }
        mBuilder.append(NL);
        return this;
    }

    /**
     * Append a subarray of the char array argument followed by a newline.
     *
     * @param str    a {@code char} array
     * @param offset the index of the first {@code char} to append
     * @param len    the number of {@code char}s to append
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(char[] str, int offset, int len)
    {
        // An out-of-range offset or len makes StringBuilder throw before the line separator is
        // written.
        if(str != null)
        {
            mBuilder.append(str, offset, len);
        }
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the specified character sequence to this {@code AmgnStringBuilder} followed by a newline.
     * <p/>
     * <p> The characters of the {@code CharSequence} argument are appended,
     * in order, increasing the length of this sequence by the length of the
     * argument.  If the argument is {@code null}, only the newline is appended.
     *
     * @param s the sequence to append
     *
     * @return a reference to this object
     **/
    public AmgnStringBuilder appendln(CharSequence s)
    {
        if(s != null)
        {
            mBuilder.append(s);
        }
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends a subsequence of the specified {@code CharSequence} to this
     * sequence followed by a newline.
     * <p/>
     * <p> Characters of the argument {@code s}, starting at
     * index {@code start}, are appended, in order, to the contents of
     * this sequence.
     * <p/>
     * <p> If {@code s} is {@code null}, then only the newline is appended.
     *
     * @param s     the sequence to append
     * @param start the starting index of the subsequence to be appended
     * @param end   the end index of the subsequence to be appended
     *
     * @return a reference to this object
     **/
    public AmgnStringBuilder appendln(CharSequence s, int start, int end)
    {
        if(s != null)
        {
            // end is exclusive: appendln("abcd", 1, 3) writes "bc" followed by the line separator.
            mBuilder.append(s, start, end);
        }
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code double} argument followed by a newline.
     * <p/>
     * <p> This method behaves as though the String
     * representation of the
     * {@code double} argument were concatenated with the newline.
     *
     * @param d a {@code double}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(double d)
    {
        mBuilder.append(d);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code float} argument followed by a newline.
     * <p/>
     * <p> This method behaves as though the String
     * representation of the
     * {@code float} argument were concatenated with the newline.
     *
     * @param f a {@code float}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(float f)
    {
        mBuilder.append(f);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code int} argument followed by a newline.
     * <p/>
     * <p> The argument is formatted exactly as if it were appended to a
     * {@code StringBuilder} by using the
     * {@link StringBuilder#append(int)} method.
     *
     * @param i an {@code int}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(int i)
    {
        mBuilder.append(i);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code long} argument followed by a newline.
     * <p/>
     * <p> The argument is converted to its string representation
     * then concatenated with the newline.
     *
     * @param lng a {@code long}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(long lng)
    {
        mBuilder.append(lng);
        mBuilder.append(NL);
        return this;
    }

    /**
     * Appends the string representation of the {@code Object} argument followed by a newline.
     * <p/>
     * <p> If the argument is {@code null}, only the newline is appended.
     *
     * @param obj an {@code Object}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder appendln(Object obj)
    {
        // A null obj writes only the line separator, where StringBuilder.append(Object) would
        // write "null".
        if(obj != null)
        {
            mBuilder.append(obj);
        }
        mBuilder.append(NL);
        return this;
    }

    /**
     * Returns the delimeter string that is currently configured for this builder instance.
     *
     * @return the delimeter
     **/
    public String getDelimeter()
    {
        return mDelimiter;
    }

    /**
     * Set the delimeter to use when "delimited" appends are used.
     *
     * @param delimiter the delimeter to use; if {@code null} is specified, then the delimeter is set to the empty
     *                  string instead
     *
     * @return A reference to this object (allows for chaining calls to append).
     **/
    public AmgnStringBuilder setDelimeter(String delimiter)
    {
        // A null delimiter becomes "", so delimited appends then behave like plain appends.
        if(null == delimiter)
        {
            mDelimiter = "";
        }
        else
        {
            mDelimiter = delimiter;
        }
        return this;
    }

    /**
     * Appends the string representation of the {@code boolean} argument, preceded by the defined delimiter
     * when this builder is not empty.
     *
     * @param b a {@code boolean}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(boolean b)
    {
        // delimit() runs before the value so the delimiter separates it from existing content; the
        // first value in an empty builder gets none.
        delimit();
        mBuilder.append(b);
        return this;
    }

    /**
     * Append the char.
     *
     * @param c a {@code char}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(char c)
    {
        delimit();
        mBuilder.append(c);
        return this;
    }

    /**
     * Appends the string representation of the {@code char} array argument to this sequence, preceded by the
     * defined delimiter when this builder is not empty.
     *
     * @param str a {@code char} array
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(char[] str)
    {
        // The delimiter is written even for a null array, so "a" followed by
        // delimitedAppend((char[]) null) gives "a;".
        delimit();
        if(str != null)
        {
            mBuilder.append(str);
        }
        return this;
    }

    /**
     * Append a subarray of the char array argument.
     *
     * @param str    a {@code char} array
     * @param offset the index of the first {@code char} to append
     * @param len    the number of {@code char}s to append
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(char[] str, int offset, int len)
    {
        delimit();
        if(str != null)
        {
            mBuilder.append(str, offset, len);
        }
        return this;
    }

    /**
     * Appends the specified character sequence to this {@code AmgnStringBuilder}.
     * <p/>
     * <p> The characters of the {@code CharSequence} argument are appended,
     * in order, after the defined delimiter when this builder is not empty.
     * If the argument is {@code null}, only the delimiter is appended.
     *
     * @param s the sequence to append
     *
     * @return a reference to this object
     **/
    public AmgnStringBuilder delimitedAppend(CharSequence s)
    {
        delimit();
        if(s != null)
        {
            mBuilder.append(s);
        }
        return this;
    }

    /**
     * Appends a subsequence of the specified {@code CharSequence} to this
     * sequence.
     * <p/>
     * <p> Characters of the argument {@code s}, starting at
     * index {@code start}, are appended, in order, to the contents of
     * this sequence after the defined delimiter.
     * <p/>
     * <p> If {@code s} is {@code null}, then only the delimiter is appended.
     *
     * @param s     the sequence to append
     * @param start the starting index of the subsequence to be appended
     * @param end   the end index of the subsequence to be appended
     *
     * @return a reference to this object
     **/
    public AmgnStringBuilder delimitedAppend(CharSequence s, int start, int end)
    {
        delimit();
        if(s != null)
        {
            mBuilder.append(s, start, end);
        }
        return this;
    }

    /**
     * Appends the string representation of the {@code double} argument, preceded by the defined delimiter
     * when this builder is not empty.
     *
     * @param d a {@code double}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(double d)
    {
        delimit();
        mBuilder.append(d);
        return this;
    }

    /**
     * Appends the string representation of the {@code float} argument, preceded by the defined delimiter
     * when this builder is not empty.
     *
     * @param f a {@code float}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(float f)
    {
        delimit();
        mBuilder.append(f);
        return this;
    }

    /**
     * Appends the string representation of the {@code int} argument, preceded by the defined delimiter
     * when this builder is not empty.
     *
     * @param i an {@code int}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(int i)
    {
        delimit();
        mBuilder.append(i);
        return this;
    }

    /**
     * Appends the string representation of the {@code long} argument, preceded by the defined delimiter
     * when this builder is not empty.
     *
     * @param lng a {@code long}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(long lng)
    {
        delimit();
        mBuilder.append(lng);
        return this;
    }

    /**
     * Appends the string representation of the {@code Object} argument, preceded by the defined delimiter
     * when this builder is not empty.  If the argument is {@code null}, only the delimiter is appended.
     *
     * @param obj an {@code Object}
     *
     * @return a reference to this object.
     **/
    public AmgnStringBuilder delimitedAppend(Object obj)
    {
        delimit();
        // The delimiter is still written for a null obj: "a" followed by delimitedAppend((Object)
        // null) gives "a;" with the default delimiter.
        if(obj != null)
        {
            mBuilder.append(obj);
        }
        return this;
    }

    /**
     * charAt, length and subSequence satisfy CharSequence, so one instance can be passed to the
     * CharSequence overloads of another.
     */
    public char charAt(int index)
    {
        return mBuilder.charAt(index);
    }

    public int length()
    {
        return mBuilder.length();
    }

    public AmgnStringBuilder subSequence(int start, int end)
    {
        // The new instance gets the default ";" delimiter rather than this builder's, and holds
        // its own copy of the characters.
        return new AmgnStringBuilder(mBuilder.subSequence(start, end));
    }


    @Override
    public String toString()
    {
        return mBuilder.toString();
    }

    public AmgnStringBuilder append(boolean b)
    {
        mBuilder.append(b);
        return this;
    }

    public AmgnStringBuilder append(char c)
    {
        mBuilder.append(c);
        return this;
    }

    public AmgnStringBuilder append(char[] str)
    {
        if(str != null)
        {
            mBuilder.append(str);
        }
        return this;
    }

    public AmgnStringBuilder append(char[] str, int offset, int len)
    {
        if(str != null)
        {
            mBuilder.append(str, offset, len);
        }
        return this;
    }

    public AmgnStringBuilder append(CharSequence s)
    {
        if(s != null)
        {
            mBuilder.append(s);
        }
        return this;
    }

    public AmgnStringBuilder append(CharSequence s, int start, int end)
    {
        if(s != null)
        {
            mBuilder.append(s, start, end);
        }
        return this;
    }

    public AmgnStringBuilder append(double d)
    {
        mBuilder.append(d);
        return this;
    }

    public AmgnStringBuilder append(float f)
    {
        mBuilder.append(f);
        return this;
    }

    public AmgnStringBuilder append(int i)
    {
        mBuilder.append(i);
        return this;
    }

    public AmgnStringBuilder append(long lng)
    {
        mBuilder.append(lng);
        return this;
    }

    public AmgnStringBuilder append(Object obj)
    {
        // A null obj appends nothing, whereas StringBuilder.append(Object) would append "null".
        if(obj != null)
        {
            mBuilder.append(obj);
        }
        return this;
    }

    public AmgnStringBuilder append(String str)
    {
        // A null str appends nothing, whereas StringBuilder.append(String) would append "null".
        if(str != null)
        {
            mBuilder.append(str);
        }
        return this;
    }

    public AmgnStringBuilder append(StringBuffer sb)
    {
        if(sb != null)
        {
            mBuilder.append(sb);
        }
        return this;
    }

    public AmgnStringBuilder appendCodePoint(int codePoint)
    {
        mBuilder.appendCodePoint(codePoint);
        return this;
    }

    public int capacity()
    {
        return mBuilder.capacity();
    }

    public int codePointAt(int index)
    {
        return mBuilder.codePointAt(index);
    }

    public int codePointBefore(int index)
    {
        return mBuilder.codePointBefore(index);
    }

    public int codePointCount(int beginIndex, int endIndex)
    {
        return mBuilder.codePointCount(beginIndex, endIndex);
    }

    public AmgnStringBuilder delete(int start, int end)
    {
        mBuilder.delete(start, end);
        return this;
    }

    public AmgnStringBuilder deleteCharAt(int index)
    {
        mBuilder.deleteCharAt(index);
        return this;
    }

    public void ensureCapacity(int minimumCapacity)
    {
        mBuilder.ensureCapacity(minimumCapacity);
    }

    public void getChars(int srcBegin, int srcEnd, char[] dst, int dstBegin)
    {
        mBuilder.getChars(srcBegin, srcEnd, dst, dstBegin);
    }

    public int indexOf(String str)
    {
        return mBuilder.indexOf(str);
    }

    public int indexOf(String str, int fromIndex)
    {
        return mBuilder.indexOf(str, fromIndex);
    }

    public AmgnStringBuilder insert(int index, boolean b)
    {
        mBuilder.insert(index, b);
        return this;
    }

    public AmgnStringBuilder insert(int index, char c)
    {
        mBuilder.insert(index, c);
        return this;
    }

    public AmgnStringBuilder insert(int index, char[] str)
    {
        // Unlike the append methods, the insert methods have no null check, so StringBuilder's own
        // handling of a null argument applies.
        mBuilder.insert(index, str);
        return this;
    }

    public AmgnStringBuilder insert(int index, char[] str, int offset, int len)
    {
        mBuilder.insert(index, str, offset, len);
        return this;
    }

    public AmgnStringBuilder insert(int index, CharSequence s)
    {
        mBuilder.insert(index, s);
        return this;
    }

    public AmgnStringBuilder insert(int index, CharSequence s, int start, int end)
    {
        mBuilder.insert(index, s, start, end);
        return this;
    }

    public AmgnStringBuilder insert(int index, double d)
    {
        mBuilder.insert(index, d);
        return this;
    }

    public AmgnStringBuilder insert(int index, float f)
    {
        mBuilder.insert(index, f);
        return this;
    }

    public AmgnStringBuilder insert(int index, int i)
    {
        mBuilder.insert(index, i);
        return this;
    }

    public AmgnStringBuilder insert(int index, long lng)
    {
        mBuilder.insert(index, lng);
        return this;
    }

    public AmgnStringBuilder append(int index, Object obj)
    {
        // Inserts obj at index rather than appending it; StringBuilder.insert writes a null obj as
        // "null".
        mBuilder.insert(index, obj);
        return this;
    }

    public AmgnStringBuilder insert(int index, String str)
    {
        mBuilder.insert(index, str);
        return this;
    }

    public int lastIndexOf(String str)
    {
        return mBuilder.lastIndexOf(str);
    }

    public int lastIndexOf(String str, int fromIndex)
    {
        return mBuilder.lastIndexOf(str, fromIndex);
    }

    public int offsetByCodePoints(int index, int codePointOffset)
    {
        return mBuilder.offsetByCodePoints(index, codePointOffset);
    }

    public AmgnStringBuilder replace(int start, int end, String str)
    {
        mBuilder.replace(start, end, str);
        return this;
    }

    public AmgnStringBuilder reverse()
    {
        mBuilder.reverse();
        return this;
    }

    public void setCharAt(int index, char ch)
    {
        mBuilder.setCharAt(index, ch);
    }

    public void setLength(int newLength)
    {
        // setLength(0) empties the builder, so the next delimited append again gets no leading
        // delimiter.
        mBuilder.setLength(newLength);
    }

    public String substring(int start)
    {
        return mBuilder.substring(start);
    }

    public String substring(int start, int end)
    {
        return mBuilder.substring(start, end);
    }

    public void trimToSize()
    {
        mBuilder.trimToSize();
    }

    /**
     * Private method to handle delimeter functionality.
     **/
    private void delimit()
    {
        // The test looks only at the total length, not at earlier delimited calls: append(1) then
        // delimitedAppend(2) gives "1;2", and the class example builds "1", "12", then "12;3".
        if(mBuilder.length() > 0)
        {
            mBuilder.append(mDelimiter);
        }
    }
}
