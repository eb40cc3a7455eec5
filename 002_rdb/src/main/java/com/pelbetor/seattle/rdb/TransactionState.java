/*
 * Starts a transaction on a JDBC connection only when it was in auto-commit mode, and commits,
 * rolls back or restores auto-commit only in that case. Callers construct it before their work,
 * then commit or roll back, then reset; when auto-commit was already off, every call does nothing
 * and the existing transaction is left alone.
 */
package com.pelbetor.seattle.rdb;

import com.pelbetor.seattle.util.Debug;

import java.sql.Connection;
import java.sql.SQLException;

class TransactionState
{
    private boolean mInitialAutoCommitState = false;
    private Connection mConn = null;
    
    private static Debug debug = Debug.getInstance();
    
    public TransactionState(Connection conn) throws SQLException
    {
        if(null == conn)
        {
            throw new SQLException("The Connection cannot be null!");
        }
        
        mConn = conn;

        mInitialAutoCommitState = mConn.getAutoCommit();

        // Turning auto-commit off here is what puts this object in control of the transaction.
        if(mInitialAutoCommitState)
        {
            debug.msg("Beginning transaction");
            
            mConn.setAutoCommit(false);
        }
    }

    public void commitIfInControl() throws SQLException
    {
        if(inControl())
        {
            debug.msg("Committing transaction");
            
            mConn.commit();
        }
    }

    public void rollbackIfInControl() throws SQLException
    {
        if(inControl())
        {
            debug.msg("Rolling back transaction");
            
            mConn.rollback();
        }
    }

    public boolean inControl()
    {
        // True only when this object switched auto-commit off itself.
        return(mInitialAutoCommitState);
    }

    public void resetIfInControl() throws SQLException
    {
        if(inControl())
        {
            debug.msg("Returning to auto-commit mode");
            
            // Call this only after commit or rollback: JDBC commits any open transaction when
            // auto-commit is turned back on, so resetting before a rollback would commit the work.
            mConn.setAutoCommit(true);
        }
    }
}
