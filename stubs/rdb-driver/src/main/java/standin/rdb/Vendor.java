// Part of the database stand-in (see StandInDriver): the vendors it stands in for.
package standin.rdb;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

enum Vendor
{
  // The product names are those that the callers match a connection's metadata against.
  ORACLE("Oracle", "Oracle", new String[] {
      // H2 has no ALTER SESSION
      "(?is)^\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\S+?)\\s*$", "SET SCHEMA $1",
      // other session parameters are kept as session variables: H2 has none of them
      "(?is)^\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(\\w+)\\s*$", "SET @$1 = '$2'",
      // Oracle labels a sequence's CURRVAL in a select list so; H2 labels it by the whole expression
      "(?i)\\b([\\w.]+\\.CURRVAL)(?=\\s+FROM\\b)", "$1 CURRVAL",
      // H2's LENGTH gives a LOB's length in characters or bytes, as DBMS_LOB.GETLENGTH does
      "(?i)\\bDBMS_LOB\\.GETLENGTH\\s*\\(", "LENGTH(",
      // H2 takes no d or f after a number, as in 1.5d; quoted text is kept as it is
      "('[^']*+(?:''[^']*+)*+')|\\b(\\d+(?:\\.\\d*)?(?:[eE][-+]?\\d+)?)[dDfF]\\b", "$1$2"}),
  // Sybase keeps names as they are written
  SYBASE("Sybase", "MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE", new String[] {
      // kept as a session variable: H2 has no text size limit
      "(?is)^\\s*SET\\s+TEXTSIZE\\s+(\\d+)\\s*$", "SET @TEXTSIZE = $1",
      "(?i)@@identity\\b", "SCOPE_IDENTITY()",
      // H2 has no & operator
      "(?i)([\\w.]+)\\s*&\\s*(0x[0-9a-f]+|\\d+)\\b", "BITAND($1, $2)",
      // db..table, the owner left out, is the table of the database's schema
      "(\\w+)\\.\\.(\\w+)", "$1.$2",
      // a datetime written as Sybase reads one, e.g. 'May 10 2001 01:24:00PM'
      "'(\\w{3} \\d{2} \\d{4} \\d{2}:\\d{2}:\\d{2}[AP]M)'", "PARSEDATETIME('$1', 'MMM dd yyyy hh:mm:ssa', 'en')",
      // H2 has no load database nor online database (Dictionary)
      "(?is)^\\s*LOAD\\s+DATABASE\\s+(\\w+)\\s+FROM\\s+('(?:[^']|'')*')\\s*$", "CALL LOAD_DATABASE('$1', $2)",
      "(?is)^\\s*ONLINE\\s+DATABASE\\s+(\\w+)\\s*$", "CALL ONLINE_DATABASE('$1')"}),
  SQLSERVER("SQLServer", "MSSQLServer", new String[0]),
  FOURD("4D", "REGULAR", new String[0]);

  final String mProduct;
  final String mMode;
  private final Pattern[] mPatterns;
  private final String[] mReplacements;

  Vendor(String product, String mode, String[] rewrites)
  {
    mProduct = product;
    mMode = mode;
    mPatterns = new Pattern[rewrites.length / 2];
    mReplacements = new String[rewrites.length / 2];
    for (int i = 0; i < mPatterns.length; i++)
    {
      mPatterns[i] = Pattern.compile(rewrites[2 * i]);
      mReplacements[i] = rewrites[2 * i + 1];
    }
  }

  /**
   * An Oracle error carries its ORA- code in front of its message, as callers parse it; other
   * errors are as H2 gives them.
   */
  SQLException translate(SQLException e)
  {
    String code = this == ORACLE ? ORA_CODES.get(e.getErrorCode()) : null;
    return code == null ? e : new SQLException(code + e.getMessage(), e.getSQLState(), e.getErrorCode(), e);
  }

  private static final Map<Integer, String> ORA_CODES = new HashMap<Integer, String>();
  static
  {
    ORA_CODES.put(23505, "ORA-00001: unique constraint violated: ");
    ORA_CODES.put(42101, "ORA-00955: name is already used by an existing object: ");
    ORA_CODES.put(42102, "ORA-00942: table or view does not exist: ");
    ORA_CODES.put(42104, "ORA-00942: table or view does not exist: ");
    ORA_CODES.put(28000, "ORA-01017: invalid username/password; logon denied: ");
  }

  /** The statement in H2's words where the vendor's words have none in H2; otherwise as given. */
  String rewrite(String sql)
  {
    if (sql == null) return null;
    for (int i = 0; i < mPatterns.length; i++)
    {
      Matcher m = mPatterns[i].matcher(sql);
      if (m.find()) sql = m.replaceAll(mReplacements[i]);
    }
    // the outer join mark (+) as a join
    if (this == ORACLE && sql.contains("(+)")) sql = OuterJoin.rewrite(sql);
    if (this == SYBASE)
    {
      // hexadecimal literals as decimals where they are bit masks (H2 has no & for them, see
      // above); elsewhere H2 takes them as binary, as Sybase does
      if (sql.contains("BITAND("))
      {
        Matcher m = Pattern.compile("\\b0x([0-9A-Fa-f]+)\\b").matcher(sql);
        StringBuffer buf = new StringBuffer();
        while (m.find()) m.appendReplacement(buf, String.valueOf(Long.parseLong(m.group(1), 16)));
        sql = m.appendTail(buf).toString();
      }
      // "SELECT name = column, ..." as "SELECT column AS name, ..."
      Matcher select = Pattern.compile("(?is)^(\\s*SELECT\\s+)(.*?)(?=\\s+FROM\\b)").matcher(sql);
      if (select.find())
        sql = select.group(1) + select.group(2).replaceAll("(^|,\\s*)(\\w+)\\s*=\\s*([\\w.]+)(?=\\s*(,|$))",
                                                           "$1$3 AS $2") + sql.substring(select.end());
    }
    return sql;
  }
}
