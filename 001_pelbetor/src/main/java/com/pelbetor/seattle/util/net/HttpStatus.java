/*
 * Models HTTP status codes as a fixed set of constants, each of which registers itself in a static
 * code-to-instance map as it is built, so valueOf can turn a numeric code back into the shared
 * constant. A code with no constant gives null from the one-argument lookup, and from the
 * two-argument lookup an unregistered instance that carries the caller's message.
 */
package com.pelbetor.seattle.util.net;

import java.util.HashMap;
import java.util.Map;

public class HttpStatus
{
    /**
     * Must stay declared above the constants, because static initializers run in textual order and
     * each constant's constructor writes into this map. The capacity of 10 covers the nine
     * constants.
     */
    private static Map<Integer, HttpStatus> sCodeMap = new HashMap<Integer, HttpStatus>(10);

    public static final HttpStatus CODE_200_OK                      = new HttpStatus(200, "OK");
    public static final HttpStatus CODE_301_MOVED_PREMANENTLY       = new HttpStatus(301, "Moved Permanently");
    public static final HttpStatus CODE_302_FOUND                   = new HttpStatus(302, "Found");
    public static final HttpStatus CODE_304_NOT_MODIFIED            = new HttpStatus(304, "Not Modified");
    public static final HttpStatus CODE_307_TEMPORARY_REDIRECT      = new HttpStatus(307, "Temporary Redirect");
    public static final HttpStatus CODE_401_UNAUTHORIZED            = new HttpStatus(401, "Unauthorized");
    public static final HttpStatus CODE_403_FORBIDDEN               = new HttpStatus(403, "Forbidden");
    public static final HttpStatus CODE_404_NOT_FOUND               = new HttpStatus(404, "Not Found");
    public static final HttpStatus CODE_500_INTERNAL_SERVER_ERROR   = new HttpStatus(500, "Internal Server Error");


    private int    mCode;
    private String mMsg;

    private HttpStatus(int code, String msg) {
        this(code, msg, true);
    }

    /**
     * @param register false for a status read with a code that has no constant, which is not put
     * into sCodeMap.
     */
    private HttpStatus(int code, String msg, boolean register) {
        mCode = code;
        mMsg = msg;
        if (register)
            sCodeMap.put(mCode, this);
    }

    public static HttpStatus valueOf(Integer code) {
        return sCodeMap.get(code);
    }

    /**
     * Returns the constant for the code, or, for a code that has no constant, a status with the
     * supplied message.
     */
    public static HttpStatus valueOf(int code, String msg) {
        HttpStatus status = sCodeMap.get(code);
        // Each call with an unknown code builds a new instance, so comparing by identity with the
        // constants works only for registered codes.
        return (status != null) ? status : new HttpStatus(code, msg, false);
    }

    public int getCode() {
        return mCode;
    }

    public String getMessage() {
        return mMsg;
    }

    public String toString() {
        return mCode + " " + mMsg;
    }
}
