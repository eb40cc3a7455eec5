/*
 * Maps each named Sybase database option to the bit it occupies in one of the two status columns
 * of master..sysdatabases. An option is read by masking that column and changed through
 * sp_dboption. The fixed set of instances is built once, in declaration order, when the class
 * loads. isSet only reads the catalog row for the connection's current database; set switches the
 * connection to master for the call, switches back, then checkpoints.
 */
package com.pelbetor.seattle.rdb.sybase;

import com.pelbetor.seattle.rdb.SQLUtil;
import com.pelbetor.seattle.util.StringUtil;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Class that facilitates working with database-level options.  Supports setting
 * and getting the options.  Also allows getting a String name (for use in SQL
 * statements) for each option. */

public class SybaseDBOption extends com.pelbetor.seattle.util.Enum
{
  /**
   * Option name in the form sp_dboption takes; set passes it quoted as the second argument.
   */
  private String mName;
  /**
   * Mask tested against the status value; isSet needs every bit of it present.
   */
  private int    mBit;
  /**
   * Either status or status2; isSet both selects this column and reads it back by this name.
   */
  private String mStatusColumn;

  /**
   * Each construction takes the next sIndex value, so the fourteen constants below get indexes 0
   * to 13 in the order they are declared.
   */
  private SybaseDBOption(String name, int bit, String statusColumn)
  { super(sIndex++);
    mName         = name;
    mBit          = bit;
    mStatusColumn = statusColumn;
  }

  public String getName()
  { return mName; }

  private static int sIndex = 0;

  /**
   * The same mask can appear under both columns, as 0x04 does for SELECT_INTO_BULKCOPY and
   * AUTO_IDENTITY, so only the mask and column together identify an option.
   */
  public static SybaseDBOption SELECT_INTO_BULKCOPY         = new SybaseDBOption("select into/bulkcopy",        0x04,  "status");
  public static SybaseDBOption TRUNC_LOG_ON_CHECKPOINT      = new SybaseDBOption("trunc log on chkpt",          0x08,  "status");
  public static SybaseDBOption NO_CHECKPOINT_ON_RECOVERY    = new SybaseDBOption("no chkpt on recovery",        0x10,  "status");
  public static SybaseDBOption FOR_LOAD                     = new SybaseDBOption("for load",                    0x20,  "status");
  public static SybaseDBOption DATABASE_SUSPECT             = new SybaseDBOption("database suspect",            0x100, "status");
  public static SybaseDBOption DDL_IN_TRAN                  = new SybaseDBOption("ddl in tran",                 0x200, "status");
  public static SybaseDBOption READ_ONLY                    = new SybaseDBOption("read only",                   0x400, "status");
  public static SybaseDBOption DBO_USE_ONLY                 = new SybaseDBOption("dbo use only",                0x800, "status");
  public static SybaseDBOption SINGLE_USER                  = new SybaseDBOption("single user",                 0x1000, "status");
  public static SybaseDBOption ALLOW_NULLS_BY_DEFAULT       = new SybaseDBOption("allow nulls by default",      0x2000, "status");
  public static SybaseDBOption ABORT_TRAN_ON_LOG_FULL       = new SybaseDBOption("abort tran on log full",      0x01,  "status2");
  public static SybaseDBOption NO_FREE_SPACE_ACCTG          = new SybaseDBOption("no free space acctg",         0x02,  "status2");
  public static SybaseDBOption AUTO_IDENTITY                = new SybaseDBOption("auto identity",               0x04,  "status2");
  public static SybaseDBOption IDENTITY_IN_NONUNIQUE_INDEX  = new SybaseDBOption("identity in nonunique index", 0x08,  "status2");

  /**
   * Indicates whether the specified DBOption is enabled in the target
   * database. */

  public boolean isSet(ImnxSybConnection connection) throws SQLException
  { boolean result = false;

    StringBuffer buf = new StringBuffer();
    buf.append("SELECT ").append(mStatusColumn).append("\n");
    buf.append("FROM   master..sysdatabases\n");
    buf.append("WHERE  name = '").append(connection.currentDatabase()).append("'\n");

    ResultSet rs = null;

    try
    { rs = SQLUtil.executeQuery(connection, buf.toString());
      // With no row for the current database the result stays false. Example: status 0x0C with
      // mask 0x08 gives 0x08, which equals the mask, so the option counts as set.
      if ( rs.next() )
      { int status = rs.getInt(mStatusColumn);
        result = ( (status & mBit) == mBit );
      }
    }
    finally
    { SQLUtil.closeResources(rs); }

    return result;
  }

  public void set(ImnxSybConnection connection, boolean value) throws SQLException
  { String cdb  = connection.currentDatabase();
    CallableStatement cs = null;
    try
    { connection.useDatabase("master");

      StringBuffer buf = new StringBuffer();
      buf.append("{call sp_dboption(").append( StringUtil.singleQuote(cdb) );
      buf.append(",").append( StringUtil.singleQuote(mName) );
      // The boolean becomes the text true or false, quoted like the other arguments.
      buf.append(",").append( StringUtil.singleQuote(String.valueOf(value)) );
      buf.append(")}");

      cs = connection.prepareCall( buf.toString() );
      cs.execute();
    }
    finally
    { try
      { connection.useDatabase(cdb); }
      finally
      { SQLUtil.closeResources(cs); }
    }

    // Reached only when the call and the switch back both succeed, so the checkpoint runs with the
    // connection back in the original database, where Sybase needs it for the option change to
    // take effect.
    connection.checkpointDatabase();
  }
}
