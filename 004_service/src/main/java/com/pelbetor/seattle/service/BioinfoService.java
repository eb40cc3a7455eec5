package com.pelbetor.seattle.service;

/**
 * The services that are looked up by name through the ServiceStation. toString() is the name that
 * goes on the wire and is used as the application name.
 */
public enum BioinfoService
{
    SEQ_FINDER,
    SITEMINDER_USER_DETECT,
    SITEMINDER_LOGOFF,
    SITEMINDER_AUTH_BOUNCE,
    SITEMINDER_SERVICE_USER_DETECT,
    SITEMINDER_SERVICE_LOGOFF,
    SITEMINDER_SERVICE_AUTH_BOUNCE,
    CORPORATE_LDAP,
    CORPORATE_LDAPS,
    APP_USAGE
}
