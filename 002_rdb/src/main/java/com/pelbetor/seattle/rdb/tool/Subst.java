package com.pelbetor.seattle.rdb.tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Abstraction of a file, which can globally replace values
 * within the file with other values. */

public class Subst
{
  private final char SLASH = System.getProperty("file.separator").charAt(0);

  StringBuffer code;
  String       origCode;

  /**
   * Constructor.  Reads the specified file into a buffer that can be read
   * and modified. */

  public Subst(String filename) throws FileNotFoundException, IOException
  { byte[] ba = null;

    FileInputStream fis = null;

    try
    { File file = new File(filename);
      // The whole file is read into one buffer sized by its length, so it must be smaller than
      // Integer.MAX_VALUE bytes. The bytes are decoded with the platform default charset.
      ba  = new byte[ (int)file.length() ];
      fis = new FileInputStream(file);
      int off = 0, n;
      while ( off < ba.length && (n = fis.read(ba, off, ba.length - off)) != -1 )
        off += n;
      origCode = new String(ba, 0, off);
      code     = new StringBuffer( origCode );
    }
    finally
    { if ( fis != null )
      { try
        { fis.close(); }
        catch (IOException e) { }
      }
    }
  }

  public String getCode()
  { return code.toString(); }

  /**
   * Replaces all occurrences of <match> with <replacement>. 
   * Can replace again on a single instance, for different replacements. */

  public void replace(String match, String replacement)
  { int i = 0;
    String codeStr = code.toString();
    // The search resumes after the inserted text, so a replacement that contains match is not
    // matched again. For example, replacing "a" with "aa" in "a" gives "aa". An empty match with
    // an empty replacement never advances, so match must not be empty.
    for ( int p = 0; (p = codeStr.indexOf(match, i)) != -1; i = p + replacement.length() )
    { code = code.replace(p, p + match.length(), replacement);
      codeStr = code.toString();
    }
  }

  /**
   * Writes the substed code to <filename> */

  public void write(String filename) throws FileNotFoundException, IOException
  { write(filename, false); }

  public void write(String filename, boolean doOverwrite) throws FileNotFoundException, IOException
  { FileOutputStream fos = null;

    try
    { // Create (recursively) the output directory, if it doesn't exist
      // Directories are created whenever the name holds a separator, absolute names too. If mkdirs
      // fails, the error surfaces when the file is opened.
      if ( filename.indexOf(SLASH) >= 0 )
      { String pathStr = filename.substring(0, filename.lastIndexOf(SLASH));
        File   path    = new File(pathStr);
        path.mkdirs();      // Creates all paths needed
      }

      // Only write file if doOverwrite or !exists
      File file = new File(filename);
      // An existing file is refused unless doOverwrite is set, but missing directories have
      // already been created by this point.
      if ( file.exists() & !doOverwrite )
        throw new IOException("Target file " + filename + " exists, and the overwrite flag was " +
                              "not specified!  If you wish to overwrite this file, rerun " +
                              "with the '-ovr' flag specified.");

      fos = new FileOutputStream(file);
      // The text is encoded with the platform default charset, matching how the constructor read
      // it.
      fos.write( code.toString().getBytes() );
    }
    finally
    { if ( fos != null )
      { try
        { fos.close(); }
        catch (IOException e) { }
      }
    }
  }

  /**
   * A fixed sample run that uses hard-coded input and output paths.
   */
  public static void main(String[] cmdLine)
  {
    try
    { Subst subst = new Subst("c:\\java\\rdbwrappertool\\test.txt");
      System.err.println(subst.getCode());
      subst.replace("<stories.month>","1");
      System.err.println(subst.getCode());
      subst.replace("<stories.year>","1964");
      System.err.println(subst.getCode());
      subst.replace("<stories.day>","29");
      System.err.println(subst.getCode());
      subst.write("c:\\java\\rdbwrappertool\\target.txt");
    }
    catch (Exception e)
    { e.printStackTrace(); }
  }
}
