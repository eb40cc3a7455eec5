package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Centralized class for handling the temporary files used in processing. If your 
 *  processing requires the use of temporary files, this is the class you should
 *  use to track and clean them up.
 * 
 */
public class TempFileManager {

    private static final String NL = StringUtil.newLine;

    /** The temporary directory in which processing files will be stored. */
    private File mTempDir;

    /** Map of keys to the temporary files being stored. */
    private Map<String, File> mFileMap;

    /**
     * Creates a temporary processing directory context within the given 
     *  workDirectory.
     * 
     * @param workDirectory The overall 'work' (temp) directory used by all 
     *                      calculation units. Temporary internal files created 
     *                      during processing will be written to sub-directories 
     *                      of this directory.
     *
     * @param tempProcessingDirectoryName Directory name prefix for tracking 
     *                                    this context within the temp directory.
     * 
     * @exception RuntimeIOException if the directory could not be created.
     */
    public TempFileManager(
            String workDirectory, 
            String tempProcessingDirectoryName) 
    throws RuntimeIOException {

        // Both initializers are protected and run from the constructor, so an override executes
        // before the subclass's own fields are initialized.
        this.initTempDir(workDirectory, tempProcessingDirectoryName);
        this.initFileMap();
    }

    /**
     * Returns the location of the temp directory used by this manager to store
     *  the files that it manages.
     * 
     * @return the temp directory used by this manager. 
     */
    public File getTempDir() {
        return mTempDir;
    }

    /**
     * Returns an unmodifiable copy of the map of managed files. This map maps
     * 	file keys to their associated files.
     * 
     * @return An unmodifiable map containing the files managed by this manager.
     */
    public Map<String, File> getFileMap() {
        // The result is a read-only view rather than a snapshot: it reflects later adds and
        // removes, and any attempt to modify it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(mFileMap);
    }

    /**
     * Adds a temporary work file that can be used throughout processing. The
     *  file is created if it does not exist yet.
     *  
     * @param fileKey An arbitrary key specified to retrieve the file later.
     * @param fileName Name of the work file to use. Must only be the file
     *                 name, not a complete file path. The file path will be the
     *                 root temp directory of this manager.
     * 
     * @return The File object that is referenced by this temporary file.
     * 
     * @see {@link #getFile(String)} to get the File object later during processing.
     * 
     * @exception IllegalArgumentException If the given filename or key is empty.
     * @exception RuntimeIOException If the underlying file could not be created.
     */
    public File addFile(String fileKey, String fileName) {
        // Both arguments are validated before anything touches the disk, so a bad key leaves no
        // file behind.
        TempFileManager.checkKey(fileKey);
        if (!StringUtil.isSet(fileName)) {
            throw new IllegalArgumentException("Arg 'fileName' must be set");
        }

        // An existing file with this name is reused with its contents intact, not truncated.
        File tempWorkFileObj = this.createFile(fileName);

        // Adding an existing key replaces its mapping. The earlier file stays on disk until
        // removeAll deletes the whole directory, and two keys may map to the same file.
        mFileMap.put(fileKey, tempWorkFileObj);

        return tempWorkFileObj;
    }

    /**
     * Adds a file to this manager using the given key as the filename.
     * 
     * @param fileKey The key for the file to add, which uses the given key as the 
     *                filename. Note that this method should only be used if there 
     *                is an expectation that the filename will always match the key
     *                without failure.
     *                
     * @return The File object that is associated with the given key.
     * 
     * @exception IllegalArgumentException If the given key is empty.
     * @exception RuntimeIOException If the underlying file could not be created.
     */
    public File addFile(String fileKey) {
        // The key doubles as the file name, so it is subject to the same name rules as a file
        // name.
        return this.addFile(fileKey, fileKey);
    }

    /**
     * Gets the temp file with the given key.
     * 
     * @param fileKey The key associated with the File being retrieved.
     * 
     * @return The temp File associated with the key, or null if it does not exist.
     * 
     * @exception IllegalArgumentException If the given key is empty.
     * @see {@link #addFile(String, String)} to add temporary files to this manager.
     */
    public File getFile(String fileKey) {
        TempFileManager.checkKey(fileKey);
        return mFileMap.get(fileKey);
    }

    /**
     * Gets the absolute path for the file identified by fileKey.
     * 
     * @see File#getAbsolutePath()
     */
    public String getFileAbsolutePath(String fileKey) {
        // An unknown key makes getFile return null, so this call throws NullPointerException.
        return this.getFile(fileKey).getAbsolutePath();
    }

    /**
     * If the file associated with the given key exists, it is overwritten and
     * 	re-created as a blank file. If the key is not in use, nothing happens.
     * 
     * @param fileKey The key associated with the file to clear.
     * 
     * @return The File object that was cleared, or null if it did not exist.
     * 
     * @exception IllegalArgumentException If the given fileKey is empty.
     * @exception RuntimeIOException If the file could not be cleared.
     */
    public File clearFile(String fileKey) {
        TempFileManager.checkKey(fileKey);

        if (mFileMap.get(fileKey) == null) {
            return null;
        }

        File fileToClear = mFileMap.get(fileKey);

        // If the file was deleted outside the manager, it is not re-created, yet the File is still
        // returned.
        if (fileToClear.exists()) {
            TempFileManager.this.overwrite(fileToClear);
        }

        return fileToClear;
    }

    /**
     * Removes the file from this manager. If the file exists on the file system,
     *  it is deleted as well.
     * 
     * @param fileKey The key identifying the file to remove.
     * 
     * @exception IllegalArgumentException If the given fileKey is empty.
     */
    public void removeFile(String fileKey) {

        TempFileManager.checkKey(fileKey);

        if (mFileMap.get(fileKey) == null) {
            return;
        }

        // The mapping is removed whether or not the delete succeeds.
        mFileMap.get(fileKey).delete();

        mFileMap.remove(fileKey);
    }

    /**
     * Alias for {@link #removeAll()}.
     */
    public void cleanup() throws IOException {
        this.removeAll();
    }

    /**
     * Removes all of the temporary work files that this manager has created, as well as
     *  the directory that housed them.
     */
    public void removeAll() throws IOException {
        // The directory is deleted first; if that throws, the map keeps its entries.
        this.deleteTempProcessingArea();
        mFileMap.clear();
    }

    /**
     * Creates a new work file with the given fileName in the manager's
     * temp directory, if it does not exist yet.
     *
     * @param fileName The file name to be used for the file.
     *
     * @return A writable file for use by the Calculation Engine
     * 
     * @exception IllegalArgumentException If the given fileName is empty.
     * @exception RuntimeIOException If the file could not be created.
     */
    private File createFile(String fileName) {

        if (StringUtil.isSet(fileName) == false) {
            throw new IllegalArgumentException(
                    "Invalid fileName '" + fileName + "'.");
        }

        try {
            File file = new File(mTempDir, fileName);
            // createNewFile returns false when the file already exists, and that is accepted. The
            // checks below decide whether the path is usable.
            file.createNewFile();

            // These checks reject a name that already exists as a directory or as a read-only
            // file. The bare IOException is caught just below and rethrown with the directory and
            // the name.
            if ((file.exists() == false)
                    ||(file.isFile() == false)
                    ||(file.canWrite() == false)) {

                throw new IOException();
            }

            return file;

        } catch (IOException exception) {
            String tempProcessingAreaName = mTempDir.getAbsolutePath();
            throw new RuntimeIOException(
                    "Could not create processing file in temporary directory "
                    + sq(tempProcessingAreaName) + " with name " + sq(fileName) + ".", 
                    exception);
        }
    }

    /**
     * Simple check to validate that the given key is valid. Does not guarantee that 
     *  adding a file using the given key will succeed.
     * 
     * @exception IllegalArgumentException If the given key is not valid.
     */
    private static void checkKey(String key) {
        if (!StringUtil.isSet(key)) {
            throw new IllegalArgumentException("Arg 'key' cannot be empty.");
        }
    }

    /**
     * Simple shortcut to avoid the long name of the static utility method.
     * 
     * @return "'abc'" for "abc".
     */
    private String sq(String value) {
        return StringUtil.singleQuote(value);
    }

    /**
     * Deletes/overwrites the specified file if it already exists and re-creates
     * it as a completely empty file.
     *
     * @param file the File to be recreated
     *
     * @exception RuntimeIOException If the file could not be written.
     */
    private File overwrite(File file) {
        if (file.exists()) {
            // Deleting and re-creating the file leaves a zero-length file at the same path, so
            // File objects already handed out stay valid.
            file.delete();
        }

        try {
            file.createNewFile();
            return file;
        } catch (IOException exception) {
            throw new RuntimeIOException(exception);
        }
    }

    /**
     * Deletes the temporary processing directory.
     */
    private void deleteTempProcessingArea() {

        // A directory that is already missing is not an error, so removeAll may be called more
        // than once.
        if (mTempDir.exists()) {
            try {
                FileUtil.deleteDirRecursive(mTempDir);
            } catch (IOException exception) {

                String tempProcessingAreaName = mTempDir.getAbsolutePath();
                throw new RuntimeIOException(
                        "Difficulty deleting temp directory "
                        + StringUtil.singleQuote(tempProcessingAreaName)
                        + ".", exception);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helper Methods
    // -------------------------------------------------------------------------

    /**
     * Initializes an empty file map to hold temporary work files and their keys.
     */
    protected void initFileMap() {
        // HashMap is not synchronized, so a manager shared between threads needs external locking.
        mFileMap = new HashMap<String, File>();
    }

    /**
     * Creates a new, empty temporary work directory within the specifed work directory.
     * 
     * @param workDirectory The overall 'work' (temp) directory used by all calculation units.
     * 
     * @param tempProcessingDirectoryName The name of the directory to be created, which 
     *                                    stores processing files during execution.
     *                                    
     * @throws RuntimeIOException if the directory could not be created.
     */
    protected void initTempDir(
            String workDirectory,
            String tempProcessingDirectoryName) {

        // Create the temporary directory.
        try {
            // mTempDir is assigned before the checks below, which rely on it being non-null.
            mTempDir = FileUtil.initializeTempDir(workDirectory, tempProcessingDirectoryName);
        } catch (IOException exception) {
            throw new RuntimeIOException("Could not create temporary processing "
                    + "directory in base directory " + sq(workDirectory), exception);
        }

        // Ensure the directory settings.
        if ((mTempDir.exists() == false)
                ||(mTempDir.isDirectory() == false)
                ||(mTempDir.canWrite() == false)) {
            // This repeats the check after creation, requiring that the path exists, is a
            // directory and is writable. Otherwise later createFile calls would fail with a less
            // direct message.
            throw new RuntimeIOException("Could not create temporary processing directory in "
                    + "base directory " + sq(workDirectory) 
                    + " with prefix " + sq(tempProcessingDirectoryName) + "." + NL);
        }
    }
}
