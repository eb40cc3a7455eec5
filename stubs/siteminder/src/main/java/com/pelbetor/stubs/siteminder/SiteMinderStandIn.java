// Stand-in for the SiteMinder sign-in agent that guards the single sign-on pages (user detect,
// authentication bounce, logoff). A plain HTTP server on the JDK's com.sun.net.httpserver:
// - any page but /logoff is guarded: a known SMSESSION cookie signs the request in; otherwise a
//   right user and password (HTTP Basic, "DOMAIN\\user" or "user") signs it in and sets a new
//   SMSESSION cookie (HttpOnly); otherwise it answers 401 with a Basic challenge;
// - a signed-in request is answered with the user as sent in the sm-user header, and redirected
//   to the TARGET query parameter when there is one;
// - /logoff forgets the session, sets SMSESSION=LOGGEDOFF and redirects to TARGET if given.
package com.pelbetor.stubs.siteminder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SiteMinderStandIn
{
    private final Map<String, String> mPasswords = new ConcurrentHashMap<String, String>();
    private final Map<String, String> mSessions = new ConcurrentHashMap<String, String>();
    private final SecureRandom mRandom = new SecureRandom();
    private HttpServer mServer;

    /** Starts on the loopback address; port 0 takes a free port. */
    public SiteMinderStandIn(int port) throws IOException
    {
        mServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        mServer.createContext("/", this::guard);
        mServer.createContext("/logoff", this::logoff);
        mServer.start();
    }

    /** The user is the name without a domain. */
    public SiteMinderStandIn addUser(String user, String password)
    {
        mPasswords.put(user, password);
        return this;
    }

    public int getPort()
    {
        return mServer.getAddress().getPort();
    }

    public void stop()
    {
        mServer.stop(0);
    }

    private void guard(HttpExchange exchange) throws IOException
    {
        String login = mSessions.get(String.valueOf(getCookie(exchange, "SMSESSION")));
        if (login == null)
        {
            login = checkBasic(exchange.getRequestHeaders().getFirst("Authorization"));
            if (login == null)
            {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"SiteMinder\"");
                answer(exchange, 401, null);
                return;
            }
            byte[] bytes = new byte[24];
            mRandom.nextBytes(bytes);
            String session = Base64.getEncoder().encodeToString(bytes);
            mSessions.put(session, login);
            exchange.getResponseHeaders().add("Set-Cookie", "SMSESSION=" + session + "; Path=/; HttpOnly");
        }
        exchange.getResponseHeaders().add("sm-user", login);
        answer(exchange, 200, getTarget(exchange));
    }

    private void logoff(HttpExchange exchange) throws IOException
    {
        String session = getCookie(exchange, "SMSESSION");
        if (session != null)
        {
            mSessions.remove(session);
        }
        exchange.getResponseHeaders().add("Set-Cookie", "SMSESSION=LOGGEDOFF; Path=/");
        answer(exchange, 200, getTarget(exchange));
    }

    /** Gives the login as sent when its password is right, else null. */
    private String checkBasic(String authorization)
    {
        if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
        {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        if (colon < 0)
        {
            return null;
        }
        String login = pair.substring(0, colon);
        String password = mPasswords.get(login.substring(login.lastIndexOf('\\') + 1));
        return (password != null && password.equals(pair.substring(colon + 1))) ? login : null;
    }

    private static String getCookie(HttpExchange exchange, String name)
    {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of()))
        {
            for (String part : header.split(";"))
            {
                int eq = part.indexOf('=');
                if (eq > 0 && part.substring(0, eq).trim().equals(name))
                {
                    return part.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    private static String getTarget(HttpExchange exchange)
    {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null)
        {
            for (String param : query.split("&"))
            {
                if (param.startsWith("TARGET="))
                {
                    return URLDecoder.decode(param.substring(7), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    /** A target turns the answer into a redirect there. */
    private static void answer(HttpExchange exchange, int status, String target) throws IOException
    {
        if (target != null)
        {
            exchange.getResponseHeaders().add("Location", target);
            status = 302;
        }
        byte[] body = (status + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    /** Usage: SiteMinderStandIn [-port N] user=password ... */
    public static void main(String[] args) throws IOException
    {
        int port = 0;
        int i = 0;
        if (args.length > 1 && args[0].equals("-port"))
        {
            port = Integer.parseInt(args[1]);
            i = 2;
        }
        SiteMinderStandIn standIn = new SiteMinderStandIn(port);
        for (; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            standIn.addUser(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        System.out.println("SiteMinder stand-in at http://localhost:" + standIn.getPort()
                           + "/ (user detect: /userdetect, bounce: /login?TARGET=..., logoff: /logoff?TARGET=...)");
    }
}
