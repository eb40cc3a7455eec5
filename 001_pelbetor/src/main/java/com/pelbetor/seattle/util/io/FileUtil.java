package com.pelbetor.seattle.util.io;

import com.pelbetor.seattle.exception.RuntimeIOException;
import com.pelbetor.seattle.util.ExecCmd;
import com.pelbetor.seattle.util.StringUtil;
import com.pelbetor.seattle.util.net.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.zip.GZIPInputStream;

/**
 * Utilities for reading and writing files.
 */
public class FileUtil
{
    /**
     * A single instance exists so the static code can create the non-static inner comparator
     * class.
     */
    private static FileUtil sInstance = new FileUtil();
    /**
     * The comparator holds no state, so this one instance is shared by every sort.
     */
    private static AlphaFileComparator ALPHA_FILE_COMPARATOR = sInstance.new AlphaFileComparator();

    /**
     * Tests to see if a given file contains non-ASCII characters. It does
     * this by testing the ASCII content of the first 500 charactes in the file
     * and compares with the number of non-ASCII or control characters. If
     * less than 80% of the characters sampled are printable text or control
     * characters, then the file is considered to be binary.
     * @param file File to test.
     * @return boolean True if the file is binary, otherwise false.
     * @throws IOException Thrown if the file can't be found, can't be read or
     * its path is badly formatted.
     */
    public static boolean isBinary(final File file) throws IOException
    {
        // An empty file leaves countBin at 0, so 0/0 gives NaN; NaN < 0.80 is false, so an empty
        // file reports as not binary.
        boolean isFileBinary = false;

        if (!file.exists())
        {
            throw new IOException("The file " + StringUtil.singleQuote(file.getPath()) +
                                  " doesn't exist!");
        }

        FileReader reader = null;
        try
        {
            reader = new FileReader(file);
            int count = 0;
            int countAscii = 0;
            int countBin = 0;
            // The sample is counted in characters decoded with the platform default charset, not
            // raw bytes, and stops after 500 of them.
            while ((count = reader.read()) != -1 && countBin < 500)
            {
                countBin++;
                // Printable ASCII (32 to 126) plus tab (9), LF (10) and CR (13) count as text.
                // Other control characters do not.
                if ((count >= 32 && count <= 126) || count == 9 || count == 10 || count == 13)
                {
                    countAscii++;
                }
            }

            float ascii = countAscii;
            // For example, 400 text characters out of 500 gives 0.80, which is not binary. 399
            // gives 0.798, which is binary.
            float percentAscii = (ascii / countBin);

            if (percentAscii < 0.80)
            {
                isFileBinary = true;
            }
        }
        finally
        {
            if (null != reader)
            {
                reader.close();
            }
        }
        return isFileBinary;
    }

    /**
     * Reads a Windows file path and split it into a parent/child combination. This
     * method provides functionality that makes the fact that the application
     * is running on a Unix box invisible to the user
     * @param path Windows file path.
     * @return File Object representing the parent/child values in the path.
     */
    public static File createFileFromWindowsPath(final String path)
    {
        // Only backslashes act as separators here. Forward slashes stay inside the file name.
        String workingPath = path;
        String directory = null;
        String shortFileName = null;
        if (null != workingPath)
        {
            // if the path ends with a separator, then remove it
            int separator = workingPath.lastIndexOf("\\");
            // Only one trailing backslash is removed. For example, "C:\data\" becomes "C:\data",
            // which splits into directory "C:" and name "data".
            if (separator >= 0 && separator == (path.length() - 1))
            {
                workingPath = workingPath.substring(0, workingPath.length() - 1);
            }

            // now separate out the directory and filename
            separator = workingPath.lastIndexOf("\\");
            if (separator >= 0)
            {
                directory = workingPath.substring(0, separator);
                shortFileName = workingPath.substring(separator + 1);
            }
            else
            {
                // With no backslash, the whole path becomes the child with a null parent, so File
                // resolves it against the working directory.
                shortFileName = workingPath;
            }
        }
        // A null path leaves the child null, and the File constructor then throws
        // NullPointerException.
        return new File(directory, shortFileName);
    }

    /**
     * Determines whether a file can be found/accessed.
     * @param file File object to check.
     * @throws IOException Thrown if the file can't be found.
     */
    public static void verify(final File file) throws IOException
    {
        if (!file.exists())
        {
            throw new IOException("The file '" + file + "' doesn't exist!");
        }
    }

    /**
     * Determines whether a file can be read.
     * @param file File object to checl.
     * @throws IOException Thrown if we don't have permissions to read the specified file.
     */
    public static void verifyReadability(final File file) throws IOException
    {
        FileUtil.verify(file);
        if (!file.canRead())
        {
            throw new IOException("No read permissions for file '" + file + "'!");
        }
    }

    /**
     * Determines whether a file can be written to.
     * @param file Filed object to check.
     * @throws IOException Thrown if we don't have permissions to write to the file.
     */
    public static void verifyWritability(final File file) throws IOException
    {
        FileUtil.verify(file);
        if (!file.canWrite())
        {
            throw new IOException("No write permissions for file '" + file + "'!");
        }
    }

    /**
     * Determines whether an executable file exists.
     * @param exec A reference to the executable.
     * @throws IOException Thrown if the specified file doesn't exist.
     */
    public static void verifyExecutable(final File exec) throws IOException
    {
        // Only existence is checked. Execute permission is not tested.
        if (!exec.exists())
        {
            throw new IOException("The executable '" + exec + "' doesn't exist!");
        }
    }

    /**
     * Creates a directory to hold temp files. This method will keep trying to
     * create a directory if the creation fails.
     * @param tmpDirRoot File object pointer to the tmp directory root.
     * @param nameHint Name hint to help identify the directory name.
     * @return Filename of the newly created tmp directory.
     * @throws IOException Thrown if a temp directory cannot be created after
     * five attempts.
     */
    public static File initializeTempDir(final String tmpDirRoot, final String nameHint)
    throws IOException
    {
        return initializeTempDir(new File(tmpDirRoot), nameHint);
    }

    /**
     * Creates a directory to hold temp files. This method will keep trying to
     * create a directory if the creation fails.
     * @param tmpDirRoot File object pointer to the tmp directory root.
     * @param nameHint Name hint to help identify the directory name.
     * @return File object of the newly created tmp directory.
     * @throws IOException Thrown if a temp directory cannot be created after
     * five attempts.
     */
    public static File initializeTempDir(final File tmpDirRoot, final String nameHint)
    throws IOException
    {
        // Check the root dir
        if (!tmpDirRoot.exists() && !tmpDirRoot.mkdirs())
        {
            throw new IOException("The temporary directory root '" +
                                  tmpDirRoot + "' does not exist " +
                                  "and could not be created!");
        }

        // Names combine the current milliseconds with a random number from 0 to 9999, so
        // concurrent callers are unlikely to pick the same name.
        Random ran = new Random(System.currentTimeMillis());
        File theDir = null;
        boolean dirCreated = false;
        int attempts = 0;
        while (!dirCreated)
        {
            // Keeps drawing names until one does not exist yet. This inner loop has no attempt
            // limit.
            while (null == theDir)
            {
                String directoryName = nameHint + "_" + System.currentTimeMillis() +
                                       "_" + ran.nextInt(10000);
                theDir = new File(tmpDirRoot, directoryName);
                if (theDir.exists())
                {
                    theDir = null;
                }
            }
            // mkdirs returns false if another process created the same directory first, which
            // counts as a failed attempt.
            dirCreated = theDir.mkdirs();

            if (!dirCreated)
            {
                attempts++;
                // A retry follows each of the first four failures, so mkdirs runs at most five
                // times before this throws.
                if (attempts > 4)
                {
                    throw new IOException("The temporary directory '" + theDir.getPath()
                                          + "' could not be created.");
                }
                // Cleared so that a fresh name is drawn on the next pass.
                theDir = null;
                try
                {
                    // Sleep for about half a second before retrying
                    Thread.sleep(500 + ran.nextInt(100));
                }
                catch (InterruptedException e)
                {
                    // keep the interrupt status and stop retrying
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while creating a temporary directory in '"
                                                     + tmpDirRoot + "'.");
                }
            }
        }

        return theDir;
    }

    /**
     * Deletes a directory and its contents.
     * @param dirName File object pointer to the directory to be deleted.
     * @throws IOException Thrown if the directory or files within the directory
     * cannot be deleted.
     */
    public static void deleteDirRecursive(final File dirName) throws IOException
    {
        // Can we delete this dirname?
        if (!dirName.exists())
        {
            throw new IOException(sq(dirName) + " doesn't exist.");
        }
        if (!dirName.isDirectory())
        {
            throw new IOException(sq(dirName) + " isn't a directory.");
        }

        // Delete each file in the directory
        File[] myTempFiles = dirName.listFiles();
        if (myTempFiles == null)
        {
            throw new IOException(sq(dirName) + " couldn't be listed.");
        }
        for (int i = 0; i < myTempFiles.length; i++)
        {
            final File aTempFile = myTempFiles[i];

            // If it's a directory, then delete it recursively
            if (aTempFile.isDirectory() && !Files.isSymbolicLink(aTempFile.toPath()))
            {
                // Subdirectories are emptied and removed first, because File.delete only removes a
                // directory once it is empty.
                deleteDirRecursive(aTempFile);
            }
            else if (!aTempFile.delete())
            {
                // If we can't delete the file, then bomb
                throw new IOException(sq(aTempFile) + " couldn't be deleted.");
            }
        }

        // delete the directory itself
        if (!dirName.delete())
        {
            // The count in this message covers every listed entry, subdirectories included.
            throw new IOException(sq(dirName) + " couldn't be deleted.  " +
                                  myTempFiles.length + " files in the directory " +
                                  "were removed.");
        }
    }

    /**
     * Deletes a directory and its contents by calling rm -R on it.
     * @param dirName Name of the directory that needs to be removed.
     * @throws IOException Thrown if the directory cannot be deleted.
     */
    public static void deleteDirWithRm(final File dirName) throws IOException
    {
        // Delete the directory using the rm command
        final ExecCmd rm = new ExecCmd("rm -R " + StringUtil.doubleQuote(dirName.getPath()));
        // Any non-zero exit status from the command counts as failure, and its stderr text goes
        // into the message.
        if (rm.run() != 0)
        {
            throw new IOException("Couldn't delete " + StringUtil.doubleQuote(dirName.getPath()) +
                                  ": " + rm.getSTDERR());
        }
    }

    /**
     * Creates a PrintStream for the specified file.
     * @param file File object to create the PrintStream for.
     * @return PrintStream object pointing to the specified file.
     * @throws FileNotFoundException Thrown if the specified file cannot be
     * found.
     */
    public static PrintStream createPrintStream(final File file) throws FileNotFoundException
    {
        // Opening truncates an existing file. The caller owns the returned stream and must close
        // it.
        return new PrintStream(new FileOutputStream(file));
    }

    /**
     * Writes the given String to the file represented by the given File.
     * @param file File to write to.
     * @param write String to write to the file.
     * @throws IOException Thrown if the file can't be found or written to.
     */
    public static void writeToFile(final File file, final String write) throws IOException
    {
        // Checks write access, and creates missing parent directories, before the file is
        // truncated.
        fileWritePreflight(file);

        PrintStream ps = null;
        try
        {
            FileOutputStream fos = new FileOutputStream(file);
            ps = new PrintStream(fos);
            // Characters are encoded with the platform default charset.
            ps.print(write);
            if (ps.checkError())
            {
                throw new IOException("Could not write to " + sq(file) + ".");
            }
        }
        finally
        {
            if (ps != null)
            {
                ps.close();
            }
        }
    }

    /**
     * Writes the given String to the file as UTF-8.
     * @param file File to write to.
     * @param write String to write.
     * @throws IOException Thrown if the file cannot be found or written to.
     */
    public static void writeAsUTF8ToFile(final File file, final String write) throws IOException
    {
        fileWritePreflight(file);

        DataOutputStream dos = null;
        try
        {
            dos = new DataOutputStream(new FileOutputStream(file));
            // writeUTF writes a two-byte length followed by modified UTF-8, so the file is not
            // plain UTF-8 text and is read back with readFileAsUTF8. A string whose encoded form
            // exceeds 65535 bytes throws UTFDataFormatException.
            dos.writeUTF(write);
        }
        finally
        {
            if (dos != null)
            {
                dos.close();
            }
        }
    }

    /**
     * Reads the given file into a String.
     * @param file Handle to the file that needs to be read.
     * @return String representing the contents of the file.
     * @throws IOException Thrown if the specified file cannot be found or read.
     */
    public static String readFileAsUTF8(final File file) throws IOException
    {
        String fileContents = null;

        DataInputStream input = null;
        try
        {
            input = new DataInputStream(new FileInputStream(file));
            // Reads exactly one length-prefixed string, and any bytes after it are ignored. A file
            // not written by writeUTF can fail here with EOFException or UTFDataFormatException.
            fileContents = input.readUTF();
        }
        finally
        {
            if (input != null)
            {
                input.close();
            }
        }

        return fileContents;
    }

    /**
     * Writes the given InputStream to the given file.
     * @param writeFile File the InputStream is written to.
     * @param is InputStream to read.
     * @throws IOException Thrown if the file cannot be found or written to.
     */
    public static void writeToFile(final File writeFile, final InputStream is) throws IOException
    {
        writeToFile(writeFile, is, false);
    }

    /**
     * Writes the given CharacterStream to the given file.
     * @param writeFile File the CharacterStream is written to.
     * @param reader CharacterStream to read.
     * @throws IOException Thrown if the file cannot be found or written to.
     * @see #appendToFile(File file, Reader reader)
     */
    public static void writeToFile(final File writeFile, final Reader reader) throws IOException
    {
        writeToFile(writeFile, reader, false);
    }

    /**
     * Appends the given CharacterStream to the end of the given file.
     * @param writeFile File the CharacterStream is written to.
     * @param reader CharacterStream to read.
     * @throws IOException Thrown if the file cannot be found in or written to.
     * @see #writeToFile(File file, Reader reader)
     */
    public static void appendToFile(final File writeFile, final Reader reader) throws IOException
    {
        writeToFile(writeFile, reader, true);
    }

    /**
     * Appends the given String to the end of the given file.
     * @param writeFile File the String is written to.
     * @param strToWrite String to be appended.
     * @throws IOException Thrown if the file cannot be found in or written to.
     * @see #writeToFile(File file, Reader reader)
     */
    public static void appendToFile(final File writeFile, final String strToWrite)
    throws IOException
    {
        // A null string does nothing. An empty string still runs the preflight and creates the
        // file if it is missing.
        if (null != strToWrite)
        {
            appendToFile(writeFile, new StringReader(strToWrite));
        }
    }

    /**
     * Appends a InputStream to a file.
     * @param writeFile File to write to.
     * @param is InputStream to write from.
     * @throws IOException Thrown if the file cannot be found or written to.
     */
    public static void appendToFile(final File writeFile, final InputStream is)
    throws IOException
    {
        writeToFile(writeFile, is, true);
    }

    /**
     * Writes the given CharacterStream to the given file.
     * @param writeFile File the CharacterStream is written to.
     * @param reader CharacterStream to read.
     * @param append Flag to indicate whether to append or not.
     * @throws IOException Thrown if the file cannot be found in or written to.
     */
    private static void writeToFile(final File writeFile,
                                    final Reader reader,
                                    final boolean append)
    throws IOException
    {
        // A null reader does nothing, so no file is created or truncated.
        if (null != reader)
        {
            fileWritePreflight(writeFile);

            Writer writer = null;
            try
            {
                FileOutputStream fos = new FileOutputStream(writeFile, append);
                // Characters are encoded with the platform default charset.
                writer = new BufferedWriter(new OutputStreamWriter(fos));

                char[] buf = new char[8192];
                int len = 0;
                while ((len = reader.read(buf)) >= 0)
                {
                    writer.write(buf, 0, len);
                }
            }
            finally
            {
                if (null != writer)
                {
                    // Closing the writer flushes the buffered characters. The caller's reader is
                    // closed too, so this method takes ownership of it.
                    writer.close();
                }
                reader.close();
            }
        }
    }

    /**
     * Writes the given InputStream to the given file.
     * @param writeFile File the InputStream is written to.
     * @param is InputStream to read.
     * @param append Flag to indicate whether to append or not.
     * @throws IOException Thrown if the file cannot be found in or written to.
     */
    private static void writeToFile(final File writeFile,
                                    final InputStream is,
                                    final boolean append)
    throws IOException
    {
        if (null != is)
        {
            fileWritePreflight(writeFile);

            FileOutputStream strm = null;
            BufferedInputStream inStream = null;
            // An already buffered stream is used as is, to avoid a second layer of buffering.
            if (!(is instanceof BufferedInputStream))
            {
                inStream = new BufferedInputStream(is);
            }
            else
            {
                inStream = (BufferedInputStream)is;
            }

            try
            {
                strm = new FileOutputStream(writeFile, append);

                byte[] buf = new byte[8192];
                int len = 0;
                while ((len = inStream.read(buf)) >= 0)
                {
                    strm.write(buf, 0, len);
                }
            }
            finally
            {
                if (strm != null)
                {
                    strm.close();
                }

                // Closing the wrapper also closes the caller's stream, so callers must not reuse
                // it.
                inStream.close();
            }
        }
    }

    /**
     * Prepends the given String to the beginning of the given file..
     * @param file File the String is prepended to.
     * @param toPrepend String to be prepended.
     * @throws IOException Thrown if the file cannot be read from or written to.
     */
    public static void prependToFile(final File file, final String toPrepend) throws IOException
    {
        // The string is converted to bytes with the platform default charset.
        if (StringUtil.isSet(toPrepend))
        {
            prependToFile(file, toPrepend.getBytes());
        }
    }

    /**
     * Prepends the given byte[] to the beginning of the given file.
     * @param file File the byte[] is prepended to.
     * @param toPrepend byte[] to be prepended.
     * @throws IOException Thrown if the file cannot be read from or written to.
     */
    public static void prependToFile(final File file, final byte[] toPrepend) throws IOException
    {
        if (null != toPrepend)
        {
            fileWritePreflight(file);

            RandomAccessFile raFile = null;
            try
            {
                raFile = new RandomAccessFile(file, "rw");
                long length = raFile.length();
                byte[] buffer = new byte[8192];
                // Starts with the last buffer-length slice of the file. Files shorter than one
                // buffer start at 0.
                long idx = length - buffer.length;
                if (idx < 0)
                {
                    idx = 0;
                }
                int bytesRead = 0;
                int totalBytesRead = 0;
                int chunkLength = buffer.length;

                // Chunks move from the end of the file toward the start, each shifted forward by
                // toPrepend.length. Every write therefore lands only on bytes that have already
                // been copied.
                raFile.seek(idx);
                while ((bytesRead = raFile.read(buffer, 0, chunkLength)) != -1)
                {
                    raFile.seek(idx + toPrepend.length + totalBytesRead);
                    raFile.write(buffer, 0, bytesRead);
                    totalBytesRead += bytesRead;
                    // For example, a 20000-byte file is moved as slices 11808-19999, then
                    // 3616-11807, then 0-3615. The last slice uses chunkLength 3616, and the loop
                    // ends once idx is 0.
                    if (totalBytesRead == chunkLength)
                    {
                        if (idx != 0)
                        {
                            idx = idx - buffer.length;
                            totalBytesRead = 0;
                            if (idx < 0)
                            {
                                // the first chunk only covers the bytes before the previous chunk
                                chunkLength = (int) (idx + buffer.length);
                                idx = 0;
                            }
                            raFile.seek(idx);
                        }
                        else
                        {
                            break;
                        }
                    }
                }
                // After the shift, the gap at the start is filled with the new bytes. For an empty
                // file only the new bytes are written.
                raFile.seek(0);
                raFile.write(toPrepend);
            }
            finally
            {
                if (raFile != null)
                {
                    raFile.close();
                }
            }
        }
    }

    /**
     * Reads the given file into a String.
     * @param file Handle to the file that needs to be read.
     * @return String representing the contents of the file.
     * @throws RuntimeException Thrown if the specified file cannot be found or read.
     */
    public static String readFile(final File file) throws RuntimeIOException
    {
        FileInputStream input = null;
        String result = null;
        try
        {
            try
            {
                input = new FileInputStream(file);
                result = StreamUtil.readInputStream(input);
            }
            finally
            {
                if (input != null)
                {
                    input.close();
                }
            }
        }
        catch (IOException e)
        {
            // Open, read and close failures all surface as an unchecked RuntimeIOException wrapping
            // the IOException.
            throw new RuntimeIOException(e);
        }

        return result;
    }

    /**
     * Reads the given file into the given OutputStream.
     * @param file File to read from.
     * @param out OutputStream to write to.
     * @throws RuntimeIOException If the specified file cannot be found or read.
     */
    public static void readFileToStream(final File file, final OutputStream out)
    {
        InputStream stream = null;

        final int MAX_BUFFER_SIZE = 32768;
        byte[] buffer = new byte[MAX_BUFFER_SIZE];
        int bytesRead;

        try
        {
            stream = new BufferedInputStream(new FileInputStream(file));

            while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) 
            {
                // The caller owns out, which is neither flushed nor closed here.
                out.write(buffer, 0, bytesRead);
            } 
        }
        catch (IOException e)
        {
            // Open and read failures become unchecked.
            throw new RuntimeIOException(e);
        }
        finally
        {
            if (null != stream)
            {
                try
                {
                     // A close failure is ignored, because by then all the data has already been
                     // written to out.
                     stream.close();
                 }
                 catch (IOException ignore)
                 {
                     // ignore
                 }
             }
        }
    }

    /**
     * Copies a file to a given destination file. If the given file does not
     * exist or if the destination file cannot be written to, an IOException
     * is thrown.
     * @param copyFile File to copy.
     * @param destFile File that is copied to.
     * @throws IOException Thrown if any problems copying/writing the file.
     */
    public static void copy(final File copyFile, final File destFile)
    throws IOException
    {
        if (!copyFile.exists())
        {
            throw new IOException("The file to copy, '" + copyFile
                                  + "', doesn't exist!");
        }

        BufferedInputStream inStream = null;
        BufferedOutputStream outStream = null;
        try
        {
            inStream = new BufferedInputStream(new FileInputStream(copyFile));
            // The destination is created or truncated, but its parent directories are not created.
            // copyFile and destFile must be different files, since opening the output empties the
            // target before any byte is read.
            outStream =
            new BufferedOutputStream(new FileOutputStream(destFile));

            byte[] buf = new byte[65536];
            int len = 0;

            while ((len = inStream.read(buf, 0, buf.length)) != -1)
            {
                outStream.write(buf, 0, len);
            }
        }
        finally
        {
            if (inStream != null)
            {
                inStream.close();
            }
            // Closing the buffered output flushes its last partial buffer to disk.
            if (outStream != null)
            {
                outStream.close();
            }
        }
    }

    /**
     * Creates a new file with the given name. If this file already exists
     * then this method will delete and recreate it.
     *
     * @param fileName filename of the file to overwrite
     * @return overwritten file
     * @throws IOException thrown if the file cannot be overwritten (permssions, etc.)
     */
    public static File overwriteFile(final String fileName) throws IOException
    {
        return overwriteFile(new File(fileName));
    }

    /**
     * Creates a new file with the given name. If this file already exists
     * then this method will delete and recreate it.
     *
     * @param file File to be overwitten
     * @return The overwritten file
     * @throws IOException thrown if the file cannot be overwritten (permssions, etc.)
     */
    public static File overwriteFile(final File file) throws IOException
    {
        // Any existing content is discarded and a zero-length file is left in its place.
        if (file.exists())
        {
            if (!file.delete())
            {
                // Not removable (e.g. a read-only directory): it is emptied in place, which throws
                // if the file itself cannot be written.
                new FileOutputStream(file).close();
            }
        }

        // Throws IOException if the parent directory does not exist.
        file.createNewFile();
        return file;
    }

    /**
     *
     * @param file Input file to read as an InputStream.
     * @return InputStream referencing a given file. The input stream is decompressed
     * if the file ends in '.gz' (gzip) or '.Z' (unix compress).
     * @throws IOException Thrown if there's any problem reading or uncompressing the file.
     */
    public static InputStream getFileInputStream(final File file) throws IOException
    {
        if (!file.exists())
        {
            throw new FileNotFoundException("The file '" + file
                                            + "' doesn't exist.");
        }
        if (file.isDirectory())
        {
            throw new IOException("'" + file.getName()
                                  + "' is a directory!");
        }
        if (!file.canRead())
        {
            throw new IOException("No permission to read "
                                  + file.getName());
        }

        // create an input stream for the file
        InputStream stream = null;
        stream = new FileInputStream(file);

        // if the file is compressed, create a decompression stream for it. Both read the header
        // here, so content of another kind fails at this point with an IOException, and the file
        // is closed.
        try
        {
            if (file.getName().endsWith(".gz"))
            {
                // The suffix match is case-sensitive, so ".GZ" is not decompressed.
                stream = new GZIPInputStream(stream);
            }
            else
            {
                if (file.getName().endsWith(".Z"))
                {
                    stream = new UncompressInputStream(stream);
                }
            }
        }
        catch (IOException e)
        {
            stream.close();
            throw e;
        }

        // Buffers about 1 MB (1,024,000 bytes) of decompressed data. The caller must close the
        // returned stream, which also closes the file.
        return new BufferedInputStream(stream, 1024000);  // buffer the uncompression
    }

    /**
     * Uncompresses the given file and deletes the compressed version. The only
     * accepted compression formats are unix compress and gzip. The names of the
     * given file must end in either *.Z or *.gz.
     *
     * @param file Input file to be uncompressed.
     * @return File reference to the newly uncompressed file.
     * @throws IOException Thrown if any problems uncompressing the given file.
     */
    public static File uncompressFile(final File file) throws IOException
    {
        // Verify that the file ends with either '.Z' or '.gz'
        String fullFileName = file.getName();
        // Matching is case-sensitive. A name with no dot makes lastIndexOf return -1, so substring
        // throws StringIndexOutOfBoundsException.
        String ext = fullFileName.substring(fullFileName.lastIndexOf("."));
        File uncompfile = null;
        if (StringUtil.isSet(ext)
            && (ext.equals(".gz") || ext.equals(".Z")))
        {
            // Uncompress the file
            uncompfile = new File(StringUtil.removeSuffix(file.getPath(), ext));
            // An existing file at the uncompressed path is overwritten. writeToFile closes the
            // stream it is given, so the compressed file is closed before it is deleted.
            writeToFile(uncompfile,
                        FileUtil.getFileInputStream(file));
            file.delete();
        }
        else
        {
            // An unsupported extension throws an unchecked RuntimeException, not IOException.
            throw new RuntimeException("The file " + StringUtil.singleQuote(file.getPath()) +
                                       "does not have a name ending in one of the supported compression formats ('.gz' or '.Z').");
        }

        return uncompfile;
    }

    /**
     * Returns a {@link File} object to a resource within the jar/classpath.
     * The path is resolved against the FileUtil class.
     *
     * @param resourceName The name of the resource file.
     * @return A {@link File} object that references the resource name.
     * @throws MissingResourceException if the resource can't be located or
     * doesn't exist.
     */
    public static File getFileFromResource(final String resourceName) throws MissingResourceException
    {
        // Class.getResource resolves names without a leading "/" against this class's package, so
        // callers normally pass an absolute "/..." name.
        return getFileFromResource(FileUtil.class, resourceName);
    }

    /**
     * Returns a {@link File} object to a resource within the jar/classpath.
     * The path is relative to the package containing the given class object.
     *
     * @param classObject The class to use for the resource path mapping.
     * @param resourceName The name of the resource file.
     *
     * @return A {@link File} object that references the resource name.
     * @throws MissingResourceException if the resource can't be located or
     * doesn't exist.
     * @throws NullPointerException if the resource name is null.
     */
    public static File getFileFromResource(final Class<?> classObject, final String resourceName) throws MissingResourceException
    {
        if (resourceName == null)
        {
            throw new NullPointerException("Parameter resource is null");
        }

        URL resourceURL = classObject.getResource(resourceName);
        if (resourceURL == null)
        {
            throw new MissingResourceException("Could not locate resource '" + resourceName + "' in class '" +
                                                classObject.getName() + "'");
        }

        // Percent-escapes such as "%20" are decoded. A resource inside a jar yields a path that
        // does not exist on disk, so only resources stored as plain files pass the exists check.
        File file = new File(URLUtil.decode(resourceURL.getFile()));
        if (!file.exists())
        {
            throw new MissingResourceException("Given resource '" + file + "' does not exist.");
        }

        return file;
    }

    /**
     * List all the files contained in a given directory in standard alphabetical order.
     * @param directory Directory for which to list the composite files.
     * @return List of composite files.
     * @throws IOException Thrown if the file is not a directory or if there
     * are problems reading the files in the directory.
     */
    public static List<File> listFilesAlphabetical(final File directory)
        throws IOException
    {
        if (!directory.isDirectory())
        {
            throw new IOException(directory.getPath() + " is not a directory!");
        }

        List<File> list = new ArrayList<File>();
        // Lists only direct children, and directories are included alongside files.
        File[] files = directory.listFiles();
        if (files == null)
        {
            throw new IOException(directory.getPath() + " couldn't be listed!");
        }
        for (File file : files)
        {
            list.add(file);
        }
        // Comparison is by name only, ignoring case. Names differing only in case compare equal
        // and keep their listing order, because Collections.sort is stable.
        Collections.sort(list, ALPHA_FILE_COMPARATOR);

        return list;
    }

    /**
     * Comparator used for sorting files based on their name.
     */
    private class AlphaFileComparator implements Comparator<File>
    {
        /**
         * Compares two file objects by name, ignoring case.
         * @param file File object to compare against.
         * @param file2 Second File object to compare.
         * @return Negative, zero or positive if the first name sorts before,
         * equal to or after the second name.
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(final File file,
                           final File file2)
        {
            return file.getName().compareToIgnoreCase(file2.getName());
        }
    }

    /**
     * Makes sure that the given file is in a state that allows it to be
     * written to. If the file exists, then verify that write permissions
     * for the file. If the file doesn't already exist, then verify that
     * write permissions exist for the directory that contains the file
     * and try to create the directory in case it doesn't already exist.
     *
     * This method will thrown an IOException if any problems exist that
     * prevent the file from being written to.
     *
     * @param file File object to check for write ability.
     * @throws IOException Thrown if the file is null or the caller is unable
     * to write to the given file.
     */
    public static void fileWritePreflight(final File file)
    throws IOException
    {
        if (null == file)
        {
            throw new IOException("The file cannot be null!");
        }

        // first see if the file exists and check for write access
        if (file.exists())
        {
            if (!file.canWrite())
            {
                throw new IOException("No write permission for " +
                                      StringUtil.singleQuote(file.getPath()) + "!");
            }
        }
        else
        {
            // if the file doesn't exist, then make sure that we can
            // write to parent directory
            File parentDir = file.getParentFile();
            // A bare file name has no parent, so the current working directory is checked instead.
            if (null == parentDir)
            {
                parentDir = new File(".");
            }
            if (parentDir.exists())
            {
                if (!parentDir.canWrite())
                {
                    throw new IOException("No write permission for the directory " +
                                          StringUtil.singleQuote(parentDir.getPath()) +
                                          "!");
                }
            }
            else
            {
                // Missing parent directories are created as a side effect, even if the caller
                // later fails to write the file.
                if (!parentDir.mkdirs())
                {
                    throw new IOException("Could not create directory " +
                                          StringUtil.singleQuote(file.getParentFile().getPath()) +
                                          "!");
                }
            }
        }
    }

    /**
     * Wraps a {@link File} with single quotes. Absolute path is used.
     * @param file File to wrap with quotes.
     * @return String containing absolute path with quotes.
     */
    private static String sq(final File file)
    {
        // The absolute path is used so that messages show where a relative path actually resolved.
        return (StringUtil.singleQuote(file.getAbsolutePath()));
    }
}
