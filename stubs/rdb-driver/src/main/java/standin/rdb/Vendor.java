// Part of the database stand-in (see StandInDriver): the vendors it stands in for.
package standin.rdb;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

enum Vendor
{
  // The product names are those that the callers match a connection's metadata against.
  ORACLE("Oracle", "Oracle", new String[] {
      // H2 has no ALTER SESSION
      "(?is)^\\s*ALTER\\s+SESSION\\s+SET\\s+CURRENT_SCHEMA\\s*=\\s*(\\S+?)\\s*$", "SET SCHEMA $1",
      // other session parameters are kept as session variables: H2 has none of them
      "(?is)^\\s*ALTER\\s+SESSION\\s+SET\\s+(\\w+)\\s*=\\s*(\\w+)\\s*$", "SET @$1 = '$2'"}),
  SYBASE("Sybase", "MSSQLServer", new String[] {
      // kept as a session variable: H2 has no text size limit
      "(?is)^\\s*SET\\s+TEXTSIZE\\s+(\\d+)\\s*$", "SET @TEXTSIZE = $1",
      "(?i)@@identity\\b", "SCOPE_IDENTITY()",
      // H2 has no & operator
      "(?i)([\\w.]+)\\s*&\\s*(\\w+)", "BITAND($1, $2)"}),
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
    // hexadecimal literals as decimals
    if (this == SYBASE)
    {
      Matcher m = Pattern.compile("\\b0x([0-9A-Fa-f]+)\\b").matcher(sql);
      StringBuffer buf = new StringBuffer();
      while (m.find()) m.appendReplacement(buf, String.valueOf(Long.parseLong(m.group(1), 16)));
      sql = m.appendTail(buf).toString();
    }
    return sql;
  }
}
