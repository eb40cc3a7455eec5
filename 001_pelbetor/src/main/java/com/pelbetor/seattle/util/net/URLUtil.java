package com.pelbetor.seattle.util.net;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Class with utility methods related to URLs.
 */
public class URLUtil
{
    /** Decodes UTF-8 percent-encoding, with '+' as a space. */
    public static String decode(String s)
    {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
