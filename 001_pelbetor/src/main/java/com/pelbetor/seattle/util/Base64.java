package com.pelbetor.seattle.util;

/**
 * Base64 without line breaks, so that the result can go into a cookie.
 */
public class Base64
{
    public static char[] encode(byte[] data)
    {
        return java.util.Base64.getEncoder().encodeToString(data).toCharArray();
    }

    public static byte[] decode(char[] data)
    {
        return java.util.Base64.getDecoder().decode(new String(data));
    }
}
