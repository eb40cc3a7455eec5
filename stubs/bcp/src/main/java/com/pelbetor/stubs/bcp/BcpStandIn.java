// Stand-in for Sybase's bcp, a host program that can't be had here. It copies a character-mode
// file in, as BCPLoader runs it:
//   bcp db..table in file -S server -U user -P password [-b batch] [-T textsize] [-t sep] [-r sep] -c
// -t and -r take \t, \n and \r for tab, newline and return (defaults: tab and newline); an empty
// field loads as NULL. The server is looked up in $SYBASE/interfaces (SYBASE defaults to this
// stand-in's directory). Rows go into the database stand-in through JDBC, committed every -b rows.
// Like bcp it reports on stdout, errors on stderr, and exits 0 when every row was copied, else 1.
package com.pelbetor.stubs.bcp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BcpStandIn
{
    public static void main(String[] args)
    {
        try
        {
            System.exit(copyIn(args));
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage());
            System.exit(1);
        }
    }

    private static int copyIn(String[] args) throws Exception
    {
        if (args.length < 3 || !args[1].equals("in"))
            throw new IllegalArgumentException("usage: bcp db..table in file -S server -U user -P password -c");
        Map<String, String> opts = new HashMap<>();
        for (int i = 3; i < args.length; i++)
            if (args[i].startsWith("-") && args[i].length() == 2 && !args[i].equals("-c"))
                opts.put(args[i], i + 1 < args.length ? args[++i] : "");
        // db..table or db.owner.table
        String[] name = args[0].split("\\.", -1);
        String db = name[0];
        String table = name[name.length - 1];
        String fieldSep = unescape(opts.getOrDefault("-t", "\\t"));
        String rowSep = unescape(opts.getOrDefault("-r", "\\n"));
        int batch = Integer.parseInt(opts.getOrDefault("-b", "1000"));

        String text = Files.readString(Paths.get(args[2]));
        String[] rows = text.isEmpty() ? new String[0] : text.split(Pattern.quote(rowSep));
        System.out.println("Starting copy...");
        int copied = 0;
        try (Connection conn = DriverManager.getConnection(url(opts.get("-S"), db), opts.get("-U"), opts.get("-P")))
        {
            conn.setAutoCommit(false);
            PreparedStatement insert = null;
            for (String row : rows)
            {
                String[] fields = row.split(Pattern.quote(fieldSep), -1);
                if (insert == null)
                    insert = conn.prepareStatement("INSERT INTO " + table + " VALUES ("
                            + String.join(", ", Collections.nCopies(fields.length, "?")) + ")");
                for (int i = 0; i < fields.length; i++)
                    insert.setString(i + 1, fields[i].isEmpty() ? null : fields[i]);
                try
                {
                    insert.executeUpdate();
                }
                catch (SQLException e)
                {
                    conn.rollback();
                    System.err.println("Server Message: " + e.getMessage());
                    System.err.println("bcp copy in failed");
                    return 1;
                }
                if (++copied % batch == 0)
                {
                    conn.commit();
                    System.out.println("Batch successfully bulk-copied to SQL Server.");
                }
            }
            conn.commit();
        }
        System.out.println();
        System.out.println(copied + " rows copied.");
        return 0;
    }

    /** The server's query entry in the interfaces file gives the host and port. */
    private static String url(String server, String db) throws Exception
    {
        String home = System.getenv("SYBASE") != null ? System.getenv("SYBASE")
                : Paths.get(BcpStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent().getParent().toString();
        String interfaces = Files.readString(Paths.get(home, "interfaces"));
        Matcher m = Pattern.compile("(?m)^" + Pattern.quote(server) + "\\s*\\n(?:\\s+\\S.*\\n)*?\\s+query\\s+tcp\\s+\\S+\\s+(\\S+)\\s+(\\d+)")
                .matcher(interfaces);
        if (!m.find())
            throw new IllegalArgumentException("Server name not found in interface file: " + server);
        return "jdbc:sybase:Tds:" + m.group(1) + ":" + m.group(2) + "/" + db;
    }

    private static String unescape(String sep)
    {
        return sep.replace("\\t", "\t").replace("\\n", "\n").replace("\\r", "\r");
    }
}
