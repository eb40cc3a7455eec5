// Stand-in for Oracle's sqlldr (SQL*Loader), a host program that can't be had here. It takes the
// KEY=VALUE arguments SQLLoader builds (USERID, CONTROL, DATA, LOG, BAD), reads the plain control
// files below, loads the data file's rows into the database stand-in through JDBC, writes the
// summary lines a real sqlldr log ends with, and exits as sqlldr does: 0 all rows loaded, 2 some
// rows rejected (they go to the BAD file), 1 the load could not run.
//
// Control file: LOAD DATA [INFILE 'file'] [INSERT|APPEND|REPLACE|TRUNCATE] INTO TABLE name
// [FIELDS TERMINATED BY 'c'|X'hh' [OPTIONALLY ENCLOSED BY 'c']] [TRAILING NULLCOLS] (col, ...)
// A column name may be followed by a type (ignored: the engine converts the text). The connect
// identifier after '@' is looked up in $TNS_ADMIN or $ORACLE_HOME/network/admin/tnsnames.ora.
package com.pelbetor.stubs.sqlldr;

import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SqlldrStandIn
{
    public static void main(String[] args) throws Exception
    {
        Map<String, String> opts = new HashMap<>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            if (eq > 0)
                opts.put(arg.substring(0, eq).toUpperCase(), arg.substring(eq + 1));
            else if (!opts.containsKey("USERID"))
                opts.put("USERID", arg);
        }
        Path control = Paths.get(opts.get("CONTROL"));
        Path log = Paths.get(opts.getOrDefault("LOG", control.toString().replaceAll("\\.ctl$", "") + ".log"));
        int rc;
        try (PrintWriter out = new PrintWriter(Files.newBufferedWriter(log)))
        {
            out.println("SQL*Loader stand-in: control file " + control);
            try
            {
                rc = load(opts, control, out);
            }
            catch (Exception e)
            {
                // Every failure is reported under the one code SQL*Loader-500, whereas the real
                // sqlldr reports a distinct message number for each kind of error.
                out.println("SQL*Loader-500: " + e.getMessage());
                System.err.println("SQL*Loader-500: " + e.getMessage());
                rc = 1;
            }
        }
        System.exit(rc);
    }

    private static int load(Map<String, String> opts, Path control, PrintWriter out) throws Exception
    {
        String ctl = Files.readString(control);
        String table = find(ctl, "INTO\\s+TABLE\\s+([\\w.$#\"]+)", null);
        if (table == null)
            throw new IllegalArgumentException("no INTO TABLE in " + control);
        String mode = find(ctl, "\\b(INSERT|APPEND|REPLACE|TRUNCATE)\\b(?=\\s+INTO\\s+TABLE)", "INSERT").toUpperCase();
        String sep = unquote(find(ctl, "TERMINATED\\s+BY\\s+(X?'[^']*'|\"[^\"]*\")", "','"));
        String encl = find(ctl, "ENCLOSED\\s+BY\\s+(X?'[^']*'|\"[^\"]*\")", null);
        String columnList = find(ctl, "\\(([^()]*(\\([^()]*\\)[^()]*)*)\\)\\s*$", "");
        List<String> columns = new ArrayList<>();
        for (String spec : columnList.split(","))
            if (!spec.isBlank())
                columns.add(spec.trim().split("\\s+")[0]);
        Path data = opts.containsKey("DATA") ? Paths.get(opts.get("DATA"))
                : control.resolveSibling(unquote(find(ctl, "INFILE\\s+('[^']*'|\"[^\"]*\"|\\S+)", "''")));
        Path bad = opts.containsKey("BAD") ? Paths.get(opts.get("BAD")) : control.resolveSibling(data.getFileName() + ".bad");

        int loaded = 0;
        int rejected = 0;
        int allNull = 0;
        List<String> badLines = new ArrayList<>();
        try (Connection conn = connect(opts.get("USERID")))
        {
            conn.setAutoCommit(false);
            try (Statement stmt = conn.createStatement())
            {
                if (mode.equals("REPLACE"))
                    stmt.executeUpdate("DELETE FROM " + table);
                else if (mode.equals("TRUNCATE"))
                    stmt.executeUpdate("TRUNCATE TABLE " + table);
                else if (mode.equals("INSERT") && stmt.executeQuery("SELECT 1 FROM " + table).next())
                    throw new IllegalStateException("cannot load into non-empty table " + table + " in INSERT mode");
            }
            String marks = String.join(", ", java.util.Collections.nCopies(columns.size(), "?"));
            String sql = "INSERT INTO " + table + " (" + String.join(", ", columns) + ") VALUES (" + marks + ")";
            try (PreparedStatement insert = conn.prepareStatement(sql))
            {
                for (String line : Files.readAllLines(data))
                {
                    List<String> fields = split(line, sep, encl == null ? null : unquote(encl));
                    if (fields.stream().allMatch(String::isEmpty))
                    {
                        allNull++;
                        continue;
                    }
                    try
                    {
                        for (int i = 0; i < columns.size(); i++)
                        {
                            // A record with fewer fields than columns gets nulls for the remaining
                            // columns whether or not TRAILING NULLCOLS is given, whereas the real
                            // sqlldr rejects such a record when TRAILING NULLCOLS is absent.
                            String value = i < fields.size() ? fields.get(i) : "";
                            insert.setString(i + 1, value.isEmpty() ? null : value);
                        }
                        insert.executeUpdate();
                        loaded++;
                    }
                    catch (SQLException e)
                    {
                        // Rejected records never stop the load here, unlike the real sqlldr, which
                        // stops once the ERRORS limit (50 by default) is passed.
                        out.println("Record " + (loaded + rejected + allNull + 1) + ": Rejected - Error on table " + table + ".");
                        out.println(e.getMessage());
                        badLines.add(line);
                        rejected++;
                    }
                }
            }
            // All rows are committed together at the end, whereas the real sqlldr commits at
            // intervals during a conventional-path load.
            conn.commit();
        }
        if (!badLines.isEmpty())
            Files.write(bad, badLines);
        out.println();
        out.println("Table " + table + ":");
        out.println("  " + loaded + " Rows successfully loaded.");
        out.println("  " + rejected + " Rows not loaded due to data errors.");
        // This count is always zero because WHEN clauses are not read here, while the real sqlldr
        // filters records by them.
        out.println("  0 Rows not loaded because all WHEN clauses were failed.");
        out.println("  " + allNull + " Rows not loaded because all fields were null.");
        return rejected == 0 ? 0 : 2;
    }

    /** USERID is user/password@alias, or "/" with the alias taken from ORACLE_SID. */
    private static Connection connect(String userid) throws Exception
    {
        String user = "";
        String pass = "";
        String alias = System.getenv("ORACLE_SID");
        if (userid != null && !userid.equals("/"))
        {
            int at = userid.lastIndexOf('@');
            if (at >= 0)
            {
                alias = userid.substring(at + 1);
                userid = userid.substring(0, at);
            }
            int slash = userid.indexOf('/');
            user = slash >= 0 ? userid.substring(0, slash) : userid;
            pass = slash >= 0 ? userid.substring(slash + 1) : "";
        }
        String admin = System.getenv("TNS_ADMIN") != null ? System.getenv("TNS_ADMIN")
                : System.getenv("ORACLE_HOME") + "/network/admin";
        String tns = Files.readString(Paths.get(admin, "tnsnames.ora"));
        Matcher m = Pattern.compile("(?im)^\\s*" + Pattern.quote(alias) + "\\s*=([^=]*=(?:[^\\n]|\\n\\s)*)").matcher(tns);
        if (!m.find())
            throw new IllegalArgumentException("ORA-12154: could not resolve the connect identifier " + alias);
        String entry = m.group(1);
        String host = find(entry, "HOST\\s*=\\s*([^)\\s]+)", "localhost");
        String port = find(entry, "PORT\\s*=\\s*(\\d+)", "1521");
        String sid = find(entry, "\\bSID\\s*=\\s*([^)\\s]+)", null);
        String url = "jdbc:oracle:thin:@" + host + ":" + port
                + (sid != null ? ":" + sid : "/" + find(entry, "SERVICE_NAME\\s*=\\s*([^)\\s]+)", alias));
        return DriverManager.getConnection(url, user, pass);
    }

    /** Splits one record on the terminator; a field wholly inside the enclosure keeps its terminators. */
    private static List<String> split(String line, String sep, String encl)
    {
        List<String> fields = new ArrayList<>();
        int pos = 0;
        while (pos <= line.length())
        {
            if (encl != null && !encl.isEmpty() && line.startsWith(encl, pos))
            {
                int close = line.indexOf(encl, pos + encl.length());
                if (close >= 0)
                {
                    fields.add(line.substring(pos + encl.length(), close));
                    int next = line.indexOf(sep, close + encl.length());
                    pos = next < 0 ? line.length() + 1 : next + sep.length();
                    continue;
                }
            }
            int next = line.indexOf(sep, pos);
            fields.add(line.substring(pos, next < 0 ? line.length() : next).trim());
            pos = next < 0 ? line.length() + 1 : next + sep.length();
        }
        return fields;
    }

    private static String find(String text, String regex, String dflt)
    {
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(text);
        return m.find() ? m.group(1) : dflt;
    }

    /** 'x' and "x" give x; X'09' gives the characters of the hex bytes. */
    private static String unquote(String s)
    {
        if (s.toUpperCase().startsWith("X'"))
        {
            String hex = s.substring(2, s.length() - 1);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i + 1 < hex.length(); i += 2)
                sb.append((char) Integer.parseInt(hex.substring(i, i + 2), 16));
            return sb.toString();
        }
        return s.length() >= 2 && (s.charAt(0) == '\'' || s.charAt(0) == '"') ? s.substring(1, s.length() - 1) : s;
    }
}
