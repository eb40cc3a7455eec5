package com.pelbetor.seattle.util.javascript;

/**
 * Escaping of JSON string content, and conversion of unquoted JSON literals.
 */
public class JSONUtil
{
    public static String escapeString(String s)
    {
        StringBuilder buf = new StringBuilder(s.length() + 8);
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            switch (ch)
            {
                case '"':  buf.append("\\\""); break;
                case '\\': buf.append("\\\\"); break;
                case '\b': buf.append("\\b"); break;
                case '\f': buf.append("\\f"); break;
                case '\n': buf.append("\\n"); break;
                case '\r': buf.append("\\r"); break;
                case '\t': buf.append("\\t"); break;
                default:
                    if (ch < 0x20)
                    {
                        buf.append(String.format("\\u%04x", (int) ch));
                    }
                    else
                    {
                        buf.append(ch);
                    }
            }
        }
        return buf.toString();
    }

    /**
     * Whether the character at index i is escaped, that is, an odd number of backslashes runs up
     * to it: the quote in a\" is escaped, the one in a\\" is not.
     */
    public static boolean isEscaped(String s, int i)
    {
        int backslashes = 0;
        while (i - backslashes > 0 && s.charAt(i - backslashes - 1) == '\\')
        {
            backslashes++;
        }
        return backslashes % 2 == 1;
    }

    public static String unescapeString(String s)
    {
        StringBuilder buf = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char ch = s.charAt(i);
            if (ch != '\\' || i == s.length() - 1)
            {
                buf.append(ch);
                continue;
            }
            char next = s.charAt(++i);
            switch (next)
            {
                case 'b': buf.append('\b'); break;
                case 'f': buf.append('\f'); break;
                case 'n': buf.append('\n'); break;
                case 'r': buf.append('\r'); break;
                case 't': buf.append('\t'); break;
                case 'u':
                    buf.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                    i += 4;
                    break;
                default:  buf.append(next);
            }
        }
        return buf.toString();
    }

    /**
     * An unquoted literal becomes a Boolean, an Integer, Long or Double, or null; anything else
     * stays a String.
     */
    public static Object convertStringValueToObject(String s)
    {
        if (s.equals("true") || s.equals("false"))
        {
            return Boolean.valueOf(s);
        }
        if (s.equals("null"))
        {
            return null;
        }
        try
        {
            long value = Long.parseLong(s);
            return (value == (int) value ? (Object) (int) value : (Object) value);
        }
        catch (NumberFormatException e)
        {
            // Not a whole number.
        }
        try
        {
            return Double.valueOf(s);
        }
        catch (NumberFormatException e)
        {
            return s;
        }
    }
}
