package com.pelbetor.seattle.service;

/**
 * The mode a service URL is registered under; it goes on the wire as name().
 */
public enum ServiceMode
{
    PRODUCTION,
    TEST
}
