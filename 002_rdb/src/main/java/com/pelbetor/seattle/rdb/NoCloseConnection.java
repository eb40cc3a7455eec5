/*
 * Wraps an existing Connection through the base class's wrapping constructor and makes close do
 * nothing, while release and the other delegating methods still work. The RDBSchema, tableExists
 * and indexExists methods forward to the wrapped object only when it is itself an
 * ImnxRDBConnection, and throw UnimplementedMethodException otherwise. isDead forwards in that
 * case and otherwise reports false.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.exception.UnimplementedMethodException;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A connection class to hand to the payload end of a pool so that the only 
 * way to free up a connection is to release it back to the pool.
 */
public class NoCloseConnection extends ImnxRDBConnection
{
    public NoCloseConnection(Connection connection)
    {
        super(connection);
    }
    
    /**
     * Unlike the base close, this neither closes mConn nor returns the object to a pool, and
     * mClosedByClient stays false.
     */
    @Override
    public void close() throws SQLException
    {
    }
    
    public void setSchema(RDBSchema schema) throws SQLException 
    {
        if( !(this.getConnectionWithoutChecking() instanceof ImnxRDBConnection) )
            throw new UnimplementedMethodException();
        
        ImnxRDBConnection imnxRDBCon = (ImnxRDBConnection) this.getConnectionWithoutChecking();
        
        imnxRDBCon.setSchema(schema);
    }

    public RDBSchema getSchema_2() throws SQLException 
    {
        RDBSchema schema = null;
        
        if( !(this.getConnectionWithoutChecking() instanceof ImnxRDBConnection) )
            throw new UnimplementedMethodException();
        
        ImnxRDBConnection imnxRDBCon = (ImnxRDBConnection) this.getConnectionWithoutChecking();
        
        schema = imnxRDBCon.getSchema_2();
        
        return schema;
    }

    @Override
    public boolean tableExists(String tableName) throws SQLException
    {        
        boolean tableExists=false;
        
        if( !(this.getConnectionWithoutChecking() instanceof ImnxRDBConnection) )
            throw new UnimplementedMethodException();
        
        ImnxRDBConnection imnxRDBCon = (ImnxRDBConnection) this.getConnectionWithoutChecking();
        
        tableExists = imnxRDBCon.tableExists(tableName);
        
        return tableExists;
    }

    @Override
    public boolean indexExists(String indexName) throws SQLException
    {
        boolean indexExists=false;
        
        if( !(this.getConnectionWithoutChecking() instanceof ImnxRDBConnection) )
            throw new UnimplementedMethodException();
        
        ImnxRDBConnection imnxRDBCon = (ImnxRDBConnection) this.getConnectionWithoutChecking();
        
        indexExists = imnxRDBCon.indexExists(indexName);
        
        return indexExists;
    }

    @Override
    public boolean isDead() throws SQLException
    {
        boolean dead=false;
        
        // With a plain driver connection this reports false, so the base checkConnection never
        // tries to reconnect. Since no credentials were stored, a true result from a wrapped
        // ImnxRDBConnection reopens nothing either, though it can still raise
        // PossibleTruncatedTransactionException when auto-commit was turned off.
        if( this.getConnectionWithoutChecking() instanceof ImnxRDBConnection )
        {
            ImnxRDBConnection imnxRDBCon = (ImnxRDBConnection) this.getConnectionWithoutChecking();        
            dead = imnxRDBCon.isDead();
        }
        
        return dead;
    }

}
