package com.pelbetor.seattle.service.servicestation;

import com.pelbetor.seattle.exception.InvalidOptionException;
import com.pelbetor.seattle.exception.ProgrammingException;
import com.pelbetor.seattle.util.Debug;
import com.pelbetor.seattle.util.LogFile;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.ThreadUtil;
import com.pelbetor.seattle.util.TimeSpan;
import com.pelbetor.seattle.util.io.FileUtil;
import com.pelbetor.seattle.util.net.AmgnSocketServer;
import com.pelbetor.seattle.xml.XMLTag;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * <p>
 * Web service providing service registration and URL lookup. Registration consists of registering
 * services with the service by type. For example: &lt;Register SERVICE="myservicetype"
 * URL="http://192.168.21.27:8080/myservicetype/DoMyServiceType.do" /&gt;
 * </p>
 * <p>
 * The service can then be queried by any entity. To retreive a URL, the query consists of 
 * &lt;ServiceStationRequest&gt;
 * &lt;GetURL&gt;&lt;Service NAME="myservicetype" /&gt;&lt;/GetURL&gt; &lt;/ServiceStationRequest&gt;
 * </p>
 */
public class ServiceStation
{
    private int mPort = ServiceStationConnection.getDefaultPort();
    private volatile boolean mRunning;
    private final Object mRunLock = new Object();
    private boolean mVerboseFlag = false;
    private List<String> mEmailList;
    private File mXMLFile;
    private AmgnSocketServer mSocketServer;

    private static Debug debug = Debug.getInstance();
    /**
     * Passed to the socket server as the size of its responder pool.
     */
    private static int NUM_DISPATCH_THREADS = 2;
    /**
     * Five minutes, in milliseconds, reported by getDefaultRegistrationFrequency().
     */
    private static final long DEFAULT_REGISTRATION_FREQUENCY = 5 * TimeSpan.MINUTE.getMilliseconds();
    
    private static ServiceStation sInstance;
    
    /**
     * Protected constructor so as to prevent one from instantiating this with the 
     * default constructor, forcing the use of {@link #getInstance()}
     */
    protected ServiceStation()
    {
    }
    
    /**
     * Return the sole instance of the ServiceStation.
     * @return The sole ServiceStation instance
     */
    public static ServiceStation getInstance()
    {
        // Created on the first call. Every later call returns the same object.
        if (null == sInstance)
        {
            sInstance = new ServiceStation();
        }
        
        return sInstance;
    }
    
    /**
     * Start the ServiceStation servicew with the given invocation parameters.
     * @param args The command-line arguments.
     */
    public static void main(String[] args)
    {
        getInstance().start(args);
    }

    /**
     * The list of email addresses which have been associated with this service,
     * and are to be contacted in the event of certain problems.
     * @return The list of email addresses supplied on the command line.
     */
    public List<String> getEmailList()
    {
        return mEmailList;
    }

    /**
     * @return true if the verbose flag is on.
     */
    public boolean verbose()
    {
        return mVerboseFlag;
    }

    /**
     * @return The default registration frequency of the ServiceStation in milliseconds.
     */
    public long getDefaultRegistrationFrequency()
    {
        return DEFAULT_REGISTRATION_FREQUENCY;
    }
    
    /**
     * Set the listen port to use. Must be called before calling {@link #start()}.
     * @param listenPort the port to listen on
     * @return this ServiceStation
     */
    public ServiceStation setPort(int listenPort)
    {
        // mRunning turns true in run() only after the command line is parsed, so a -port option
        // still passes this check.
        if (mRunning)
        {
            throw new ProgrammingException("setPort() cannot be called after " +
                    "the ServiceStation has been started!");
        }
        else
        {
            mPort = listenPort;
        }
        
        return this;
    }
    
    /**
     * Sets the name of the file to use to bootstrap the ServiceStation.
     * NOTE: This is for debugging purposes only. Should NOT be used in production.
     * @param xmlFile the bootstrap XML file
     * @return this ServiceStation
     */
    public ServiceStation setBootstrapXmlFile(final File xmlFile)
    {
        // null is ignored and keeps any file set earlier. The file must exist now, unlike a
        // -bootstrap path from the command line.
        if (xmlFile != null)
        {
            if (mRunning)
            {
                throw new ProgrammingException("setBootstrapXmlFile() cannot " +
                        "be called after the ServiceStation has been started!");
            }
            else if (!xmlFile.exists())
            {
                throw new ProgrammingException("The bootstrap XML file " +
                        StringUtil.singleQuote(xmlFile.getPath()) + " doesn't exist!");
            }
            else 
            {
                mXMLFile = xmlFile;
            }
        }
        
        return this;
    }
    
    /**
     * Start the ServiceStation on the configured port, without command-line parameters.
     */
    public void start()
    {
        // processCommandLine() returns at once on null, so the port and bootstrap file come only
        // from the setters.
        start(null);
    }
    
    /**
     * Start the ServiceStation service with the specified command-line parameters.
     */
    public void start(String[] args)
    {
        try
        {
            run(args);
        }
        catch (Exception e)
        {
            e.printStackTrace();

            // Recipients come from -email. The list is still null when that option was not given.
            LogFile log = new LogFile();
            log.setErrorEmailRecipients(mEmailList);
            log.setErrorEmailSubjectLine("ServiceStation exiting with an exception!");
            log.addException(e);
        }
    }
    
    public void shutdown()
    {
        // run() checks this flag when its year-long wait returns. The notify below wakes it.
        mRunning = false;
        synchronized (mRunLock)
        {
            mRunLock.notifyAll();
        }
        
        if (mSocketServer != null)
        {
            mSocketServer.shutdown();
        }
    }

    private void run(String[] argv)
    {
        processCommandLine(argv);
        
        // Set after parsing so setPort() accepts -port, and before the bootstrap load and socket
        // start.
        mRunning = true;

        if (mXMLFile != null)
        {
            // Bootstrap registrations are loaded before the listener starts, so the first clients
            // already see them.
            loadBootstrapFile();
        }
    
        establishServerSocket();
        
        while (mRunning)
        {
            // The main thread only parks here. The socket server's responder threads handle the
            // requests.
            synchronized (mRunLock)
            {
                if (mRunning)
                {
                    try
                    {
                        mRunLock.wait(TimeSpan.YEAR.getMilliseconds());
                    }
                    catch (InterruptedException e)
                    {
                        // Keep waiting until shutdown() clears mRunning.
                    }
                }
            }
        }
        
        shutdown();
    }
    
    private void establishServerSocket()
    {
        // Create the socket server
        mSocketServer = new AmgnSocketServer(mPort, new RequestHandlerFactory());
        mSocketServer.setUseCompression(false);
        mSocketServer.setResponderPoolSize(NUM_DISPATCH_THREADS);
        
        try
        {
            mSocketServer.start();
        }
        catch (Throwable e)
        {
            // Any Throwable from start() becomes a ServiceStationException, which start(String[])
            // prints and logs.
            throw new ServiceStationException("Couldn't establish listener on port " + mPort);
        }

        verboseMsg("ServiceStation at your service on port " + mPort + "!");
    }
    
    private static void usage()
    {
        System.out.println("USAGE FOR ServiceStation:");
        System.out.println("\n COMMAND-LINE OPTIONS:");
        System.out.println("  -h (or -help)                  : display this usage statement");
        System.out.println("  -v (or -verbose)               : verbose mode");
        System.out.println("  -d (or -debug)                 : debug mode");
        System.out.println("  -port                          : port to listen on [" + 
                ServiceStationConnection.getDefaultPort() + "]");
        System.out.println("  -email <foo@bar.com>           : comma-separated email addresses to");
        System.out.println("                                   contact in the event of an emergency.");
        System.out.println("  -bootstrap  <xml file>         : bootstrap with the specified xml file");
        System.out.println("\n");
    }

    private void processCommandLine(String[] args)
    {
        int argPos = 0;
        
        if (null == args)
        {
            return;
        }

        while (argPos < args.length)
        {
            // Empty arguments are skipped. This also keeps charAt(0) below from failing on them.
            if (args[argPos].length() == 0)
            {
                argPos++;
                continue;
            }
            
            if (args[argPos].charAt(0) != '-')
            {
                throw new InvalidOptionException("Invalid command-line parameter: " + args[argPos]);
            }
            else if (args[argPos].equals("-h") ||
                     args[argPos].equals("-help"))
            {
                usage();
                System.exit(0);
            }
            else if (args[argPos].equals("-d") ||
                     args[argPos].equals("-debug"))
            {
                debug.enable();
            }
            else if (args[argPos].equals("-v") ||
                     args[argPos].equals("-verbose"))
            {
                mVerboseFlag = true;
            }
            else if (args[argPos].equals("-port"))
            {
                // Consumes the next argument. A missing or non-numeric value throws, and start()
                // reports it.
                setPort(Integer.parseInt(args[++argPos]));
            }
            else if (args[argPos].equals("-email"))
            {
                // Make sure there's a comma-separated list of email addresses next
                if (argPos + 1 >= args.length ||
                    args[argPos + 1].charAt(0) == '-')
                {
                    throw new InvalidOptionException("'-email' requires one or more comma-separated addresses");
                }
                else
                {
                    mEmailList = new ArrayList<String>();
                    // StringTokenizer skips empty tokens, so "a,,b" yields two addresses. A
                    // repeated -email replaces the earlier list.
                    StringTokenizer st = new StringTokenizer(args[++argPos], ",");
                    
                    while (st.hasMoreTokens())
                    {
                        mEmailList.add(st.nextToken());
                    }
                }
            }
            else if (args[argPos].equals("-bootstrap"))
            {
                // Make sure an xml file name follows
                if (argPos + 1 >= args.length ||
                    args[argPos + 1].charAt(0) == '-')
                {
                    throw new InvalidOptionException("'-bootstrap' requires the name of an xml file");
                }
                else
                {
                    // Existence is not checked here. loadBootstrapFile() warns and carries on if
                    // the file is absent.
                    mXMLFile = new File(args[++argPos]);
                }
            }

            // Moves past the option. Options with a value have already advanced past it with
            // ++argPos.
            argPos++;
        }
    }
    
    private void loadBootstrapFile()
    {
        if (!mXMLFile.exists())
        {
            System.out.println("The bootstrap file '" + mXMLFile + "' doesn't exist. " +
            "Proceeding without it.");
        }
        else
        {
            try
            {
                // getBytes() below uses the platform default charset to turn this text back into
                // bytes for the parser.
                String bootstrapXml = FileUtil.readFile(mXMLFile);
                
                // Assume conformance to ServiceStation DTD
                RequestHandler.registration(
                        new XMLTag(new ByteArrayInputStream(bootstrapXml.getBytes())), 1);
            }
            catch (Throwable e)
            {
                // A bad bootstrap file is not fatal. Startup goes on with no preloaded
                // registrations.
                e.printStackTrace();
                System.out.println("Proceeding with startup.");
            }
        }
    }
    
    private void verboseMsg(String msg)
    {
        if (mVerboseFlag)
        {
            System.out.println(msg);
        }
    }
}
