package com.pelbetor.seattle.util.net;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Class with utility methods related to networks.
 */
public class NetUtil
{
    private static boolean sInitialized = false;

    /**
     * This JVM-wide security property makes successful lookups never cached, for every caller in
     * the process and not only this class.
     */
    public static void disableDNSCacheInJVM() {
        /* It is documented that this method will work as long as it is called before
         * any DNS lookups are performed...not sure if this will work in all cases. */
        java.security.Security.setProperty("networkaddress.cache.ttl" , "0");
    }

    /**
     * Returns the hostname for the local host.  Asks the operating system for the
     * hostname, which is usually the same as the name of the computer until
     * someone changes it.
     */
    public static String getLocalHostname() {
        // The empty string is returned only when both the name lookup and the address lookup fail.
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException uhe) {
            // If the hostname is not available, then try to return the host address.
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException uhe2) {
                // Ignore this exception.
            }
        }

        return hostname;
    }

    /**
     * Returns the fully-qualified hostname for the local host.
     */
    public static String getCanonicalLocalHostname() {
        String hostname = "";
        try {
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (UnknownHostException uhe) {
            // If the hostname is not available, then try to return the host address.
            try {
                hostname = InetAddress.getLocalHost().getHostAddress();
            } catch (UnknownHostException uhe2) {
                // Ignore this exception.
            }
        }

        return hostname;

    }

    /**
     * Determine whether this computer is on the corporate network.
     */
    public static boolean onPelbetorNetwork() {
        if (! sInitialized) {
            // With the cache off, a later call sees a network change instead of reusing an earlier
            // lookup result.
            disableDNSCacheInJVM();
        }

        boolean onPelbetorNetwork = true;
        /* Note that this method is based solely on the internal mail server's name
         * being resolvable by the corporate name servers...will need to change if
         * this changes!
         */

        try {
            // The resolved address is not used; only a failure to resolve counts as being off the
            // network.
            InetAddress.getByName("smtp.corp.example");
        } catch (UnknownHostException uhe) {
            onPelbetorNetwork = false;
        }

        return onPelbetorNetwork;

    }
}
