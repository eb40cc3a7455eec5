package com.pelbetor.seattle.util.io;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;

/**
 * File filter for retrieving files that end with the specified suffix.
 */
public class SuffixFileFilter implements FileFilter, FilenameFilter {

    /** The suffix value to match. */
    private String mSuffix;

    /**
     * Constructs a new file filter for files ending
     *  with the given suffix.
     * 
     * @param suffix The suffix for which to match files.
     */
    public SuffixFileFilter(String suffix) {
        mSuffix = suffix;
    }

    public boolean accept(File pathname) {
        // The test is a case-sensitive match on the last path element only. Directories pass too,
        // an empty suffix accepts everything, and a null suffix throws NullPointerException here.
        return pathname.getName().endsWith(mSuffix);
    }

    public boolean accept(File dir, String name) {
        // dir is ignored, so the result depends on the name alone.
        return name.endsWith(mSuffix);
    }

    /**
     * @return The name of this filter, which is the file extension that it 
     *          matches.
     */
    @Override
    public String toString() {
        return "Suffix = '" + mSuffix + "'";
    }
}
