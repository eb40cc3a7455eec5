/*
 * Lets a pooled connection be handed back through release().
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.rdb.exception.RDBRuntimeException;

public abstract interface IPooledConnection
{
  public abstract void release()
    throws RDBRuntimeException;
}
