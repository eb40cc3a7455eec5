/*
 * Looks up login credentials for a host in a plain-text file, by default ".kttk" in the user's
 * home directory, which setKttkFile can replace before getEntry runs. getEntry scans the file line
 * by line and builds a KTTKEntry from the first matching line. Both a read failure and a host with
 * no entry surface as the unchecked KTTKException.
 */
package com.pelbetor.seattle.util.security;

import com.pelbetor.seattle.util.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class KTTK {
    private File mKTTKFile;
    
    private static String DEFAULT_KTTK_FILENAME = ".kttk";
    
    public KTTK () {
        String  path    = System.getProperty("user.home");
        mKTTKFile = new File(path, DEFAULT_KTTK_FILENAME);

    }
    /**
     * Lines starting with "#" are skipped; each other line is split on whitespace, and the first
     * one whose first field equals hostname and that has at least three fields wins, e.g. "build01
     * deploy pw" gives login "deploy" and password "pw", and any extra fields are ignored.
     */
    public KTTKEntry    getEntry (String hostname) throws KTTKException {
    	KTTKEntry    result  = null;
        
        try {
			BufferedReader      inr = null;
			
			try {
			    inr = new BufferedReader(new FileReader(getKttkFile()));
			    
			    String      line = null;
			    
			    while ((line = inr.readLine()) != null) {
			        if (!line.startsWith("#")) {
			            String[]            items    = line.split("\\s+");

			        	// A line with leading whitespace splits into an empty first field, so it
			        	// cannot match a non-empty hostname.
			        	if ((items.length >= 3) && items[0].equals(hostname)) {
			        	    result = new KTTKEntry();
			        	    result.setLogin(items[1]);
			        	    result.setPassword(items[2]);
			        	    
			            	break;
			            }
			        }
			    }

			} finally {
			    if (null != inr) {
			        inr.close();
			    }
			}
		} catch (IOException exc) {
	        throw new KTTKException("Problem reading the KTTK file!", exc);
		}
		
        
		if (null == result) {
	        throw new KTTKException("No .kttk entry for " + StringUtil.singleQuote(hostname) 
	                + " found in " + StringUtil.singleQuote(getKttkFile().getPath()) + ".");
	        
		}

		return result;
	}

    /**
     * @param pKTTKFile the mKTTKFile to set
     */
    public KTTK setKttkFile(File pKTTKFile) {
        mKTTKFile = pKTTKFile;
        
        return this;
    }
    
    /**
     * @return the mKTTKFile
     */
    public File getKttkFile() {
        return mKTTKFile;
    }

}
