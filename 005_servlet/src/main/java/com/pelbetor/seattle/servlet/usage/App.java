/*
 * Holds one application name and orders names ignoring case, with null names after ordinary ones
 * and any "Total" entry, in any case, last. equals and hashCode follow that ordering, so Apps
 * whose names differ only by case are equal.
 */
package com.pelbetor.seattle.servlet.usage;

/**
 * Simple container for an application name so comboboxes
 * sort correctly.
 */
public class App
        implements Comparable<App>
  {
    private String mName;

    /**
     * Create an App object with the specified name.
     *
     * @param name  the app's name
     */
    public App(String name)
      {
        setName(name);
    }

    /** Set the application's name. */
    public void setName(final String str)
      {
        mName = str;
    }

    /** Get the application's name. */
    public String getName()
      {
        return mName;
    }

    @Override
    public String toString()
      {
        return getName();
    }

    @Override
    public boolean equals(Object in)
      {
        return 0 == compareTo((App) in);
    }

    @Override
    public int hashCode()
      {
        // Upper-casing matches the case-insensitive comparison, so equal Apps share a hash code.
        return null == mName ? 0 : mName.toUpperCase().hashCode();
    }

    @Override
    public int compareTo(App ap)
      {
        // Resulting order: ordinary names alphabetically ignoring case, then null names, then
        // "Total"; e.g. "beta", null, "TOTAL".
        int rv = 0;

        if (getName() != null)
          {
            if (null == ap)
              {
                rv = -1;
            }
            else if (getName().equalsIgnoreCase("Total") )
              {
                rv = "Total".equalsIgnoreCase(ap.getName() )
                     ? 0 
                     : 1;
            }
            else if (null == ap.getName() || ap.getName().equalsIgnoreCase("Total") )
              {
                rv = -1;
            }
            else
              {
                rv = getName().toUpperCase().compareTo(ap.getName().toUpperCase() );
            }
        }
        else if (null == ap || ap.getName() != null)
          {
            // A null name sorts after ordinary names but before "Total"; two null names compare as
            // 0.
            rv = null == ap || ap.getName().equalsIgnoreCase("Total") ? -1 : 1;
        }

        return rv;
    }
}
