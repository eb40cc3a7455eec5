package com.pelbetor.seattle.rdb;

/**
 * The kind of account that connections are made under.
 */
public enum ConnectionMode {

    /**
     * Connect as the schema owner
     */
    SCHEMA_OWNER,

    /**
     * Connect as an application
     */
    APP,

    /* Connect as an application for read access only */
    READONLY;
}
