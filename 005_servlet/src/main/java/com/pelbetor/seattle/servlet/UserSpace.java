package com.pelbetor.seattle.servlet;

import com.pelbetor.seattle.util.PelbetorUser;

import java.io.File;

/**
 * Locates user-specific scratch space.
 *
 */
public class UserSpace {
  private static File sRootDir;

  private static final String UNIX_DIR_ROOT = "/bioinfo/scratch/web/users";
  private static final String WINDOZE_DIR_ROOT = 
                          "\\\\fileserver.example\\Scratch$\\bioinfo\\web\\users";
  
  /**
   * Sets the parent directory of all user-specific space.
   * @param dir user-space root 
   */
  public static void setUserDirRoot(final File dir) {
    sRootDir = dir;
  }
  
  /**
   * Returns the directory containing files for the specified {@link PelbetorUser}.
   * To configure a different user-space root, call {@link #setUserDirRoot(File)}.
   * @param user authenticated user
   * @return the directory containing the user's files
   * @see #getUserDir(String)
   */
  public static File getUserDir(final PelbetorUser user) {
    return getUserDir(user.getUID());
  }
  
  /**
   * Returns the directory where all files for the specified user are contained.
   * If the directory doesn't already exist, it's created.
   * @param user the user's ID
   * @return the directory containing the user's files
   */
  public static File getUserDir(final String user) {
    if (null == sRootDir) {
      String osName = System.getProperty("os.name");
      sRootDir = 
          new File(osName.startsWith("Windows") ? WINDOZE_DIR_ROOT : UNIX_DIR_ROOT);
    }
    File retval = new File(sRootDir, user);
    if (!retval.exists()) {
      retval.mkdirs();
    }
    return retval;
  }
}
