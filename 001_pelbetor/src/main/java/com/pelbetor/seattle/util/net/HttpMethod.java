/*
 * Request methods; parsed request lines must match a constant name exactly.
 */
package com.pelbetor.seattle.util.net;

public enum HttpMethod {GET, HEAD, POST, TRACE, OPTIONS, PUT, DELETE, CONNECT}
