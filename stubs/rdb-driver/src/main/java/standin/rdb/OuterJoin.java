// Part of the database stand-in (see StandInDriver): Oracle's outer join mark "(+)", which H2 has
// none of. "FROM a x, b y WHERE x.c(+) = y.c AND ..." is put as
// "FROM b y LEFT OUTER JOIN a x ON x.c = y.c WHERE 1=1 AND ...": a mark on a column of one item of
// a plain FROM list, compared with a column of another item.
package standin.rdb;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OuterJoin
{
  private static final Pattern MARK = Pattern.compile("(\\w+)\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*(\\w+)\\.(\\w+)");
  private static final Pattern ALIAS = Pattern.compile("(\\w+)\\s*$");

  private OuterJoin()
  {
  }

  /** The statement with each mark it can put as a join put so; otherwise as given. */
  static String rewrite(String sql)
  {
    for (String last = null; !sql.equals(last); )
    {
      last = sql;
      Matcher m = MARK.matcher(sql);
      int from = find(sql, "FROM", 0);
      int where = from < 0 ? -1 : find(sql, "WHERE", from);
      if (!m.find() || where < 0 || m.start() < where) break;
      List<String> items = split(sql.substring(from + 4, where));
      String outer = item(items, m.group(1));
      String inner = item(items, m.group(3));
      if (outer == null || inner == null || outer == inner) break;
      items.remove(outer);
      // the table compared with comes last, next to the join
      items.remove(inner);
      items.add(inner);
      sql = sql.substring(0, from) + "FROM " + String.join(", ", items) + " LEFT OUTER JOIN " + outer.trim()
          + " ON " + m.group(1) + "." + m.group(2) + " = " + m.group(3) + "." + m.group(4) + "\n"
          + sql.substring(where, m.start()) + "1=1" + sql.substring(m.end());
    }
    return sql;
  }

  /** Where the keyword first stands outside parentheses and quotes from start on; -1 if nowhere. */
  private static int find(String sql, String keyword, int start)
  {
    int depth = 0;
    boolean quoted = false;
    boolean word = Character.isLetter(keyword.charAt(0));
    for (int i = start; i < sql.length(); i++)
    {
      char c = sql.charAt(i);
      if (c == '\'') quoted = !quoted;
      else if (!quoted && c == '(') depth++;
      else if (!quoted && c == ')') depth--;
      else if (!quoted && depth == 0 && sql.regionMatches(true, i, keyword, 0, keyword.length())
               && (!word || i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1)))
               && (!word || i + keyword.length() == sql.length() || !Character.isLetterOrDigit(sql.charAt(i + keyword.length()))))
        return i;
    }
    return -1;
  }

  /** The items of a FROM list, split at the commas outside parentheses. */
  private static List<String> split(String list)
  {
    List<String> items = new ArrayList<String>();
    for (int comma; (comma = find(list, ",", 0)) >= 0; list = list.substring(comma + 1))
      items.add(list.substring(0, comma).trim());
    items.add(list.trim());
    return items;
  }

  /** The item of the list named by the alias (or the table name) given. */
  private static String item(List<String> items, String alias)
  {
    for (String item : items)
    {
      Matcher m = ALIAS.matcher(item);
      if (m.find() && m.group(1).equalsIgnoreCase(alias)) return item;
    }
    return null;
  }
}
