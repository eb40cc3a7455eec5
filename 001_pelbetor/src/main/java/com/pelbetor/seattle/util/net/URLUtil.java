package com.pelbetor.seattle.util.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URLUtil
{
    /** Decodes UTF-8 percent-encoding, with '+' as a space. */
    public static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
