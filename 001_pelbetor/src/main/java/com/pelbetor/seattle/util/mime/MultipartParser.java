package com.pelbetor.seattle.util.mime;

import com.pelbetor.seattle.util.io.BoundedInputStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a multipart body into MimeEntity parts at "--boundary" lines; parts with a filename are
 * streamed to files when a directory is set.
 */
public class MultipartParser {
  private MyBufferedInputStreamReader mMimeStream;
  private String mContentType;
  private String mBoundary;
  private List<MimeEntity> mEntities;
  private File mFileDirectory;
  private boolean mEOM = false;
  /**
   * Line ending last seen by readLine; it forms part of the delimiter that ends a streamed file
   * part.
   */
  private String mReturnString = "\n";

  private static String CONTENT_TYPE = "content-type:";
  private static String CONTENT_DISPOSITION = "content-disposition:";

  public MultipartParser(InputStream is) {
    mMimeStream = new MyBufferedInputStreamReader(is);
  }

  public MultipartParser(InputStream is, String boundary) {
    this(is);
    mBoundary = boundary;
  }

  public void setDirectoryForFiles(File directory) {
    mFileDirectory = directory;
  }

  public List<MimeEntity> parse() throws IOException {
    mEntities = new ArrayList<MimeEntity>();
    String line = null;

    // if there is no defined boundary then look for one...
    if (null == mBoundary) {
      // find the content type header
      do {
        line = mMimeStream.readLine();
      } while (null != line && !line.toLowerCase().startsWith(CONTENT_TYPE));

      if (null == line) {
        // throw exception: No content type found
        throw new MimeParseException("No Content-type detected!");
      }

      parseDocumentContentType(line);
    }

    // skip to first boundary
    do {
      // Anything before the first "--boundary" line is discarded.
      line = mMimeStream.readLine();
    } while (null != line && !line.equals("--" + mBoundary));

    if (null == line) {
      // throw exception: No initial boundary case
      throw new MimeParseException("No initial boundary detected!");
    }

    MimeEntity entity = null;

    // read all entities from the input stream one by one...
    while (null != (entity = readNextEntity())) {
      mEntities.add(entity);
    }

    return mEntities;
  }

  private MimeEntity readNextEntity() throws IOException {
    // Set once the closing "--boundary--" line or the end of input is seen, which ends the parse
    // loop.
    if (mEOM) {
      // we've already looped to the last...now is when we return null!
      return null;
    }

    MimeEntity entity = new MimeEntity();
    extractEntityHeader(entity);

    // Streams to disk only when both a directory and a filename are present; otherwise content is
    // collected line by line.
    if (mFileDirectory != null && entity.getContentDisposition() != null &&
        entity.getContentDisposition().getFilename() != null) {
      writeEntityContentToFile(entity);
    } else {
      extractEntityContent(entity);
    }

    return entity;
  }

  private void extractEntityHeader(MimeEntity entity) throws IOException {
    String line = null;

    // read header lines...
    while (null != (line = mMimeStream.readLine()) && line.length() > 0) {
      if (line.toLowerCase().startsWith(CONTENT_TYPE)) {
        entity.setContentType(extractContentType(line));
      } else if (line.toLowerCase().startsWith(CONTENT_DISPOSITION)) {
        entity.setContentDisposition(extractContentDisposition(line));
      }
    }

    if (null == line) {
      throw new MimeParseException("Unexpected end of input in entity header!");
    }
  }

  private void writeEntityContentToFile(MimeEntity entity) throws IOException {
    // A header block whose CR ended the buffer leaves its LF unread; it is not part of the file.
    if (mMimeStream.mPotentialHangingReturn) {
      mMimeStream.mPotentialHangingReturn = false;
      mMimeStream.mark(1);
      if ('\n' != mMimeStream.read()) {
        mMimeStream.reset();
      }
    }
    // The bound is the last line ending plus "--boundary", e.g. "\r\n--xyz" for CRLF input and
    // boundary xyz.
    InputStream is = new BoundedInputStream(mMimeStream, mReturnString +
        "--" + mBoundary);

    String filename = entity.getContentDisposition().getFilename();
    // A blank filename falls back to a fixed name inside the directory.
    if (0 == filename.trim().length()) {
      filename = "tempFile";
    }

    File output = resolveFile(filename);
    // The path becomes the part's content before the file is attached, so it stays in memory.
    entity.setContent(output.getPath());
    entity.setFile(output);

    OutputStream os = null;

    try {
      os = new FileOutputStream(output);

      byte[] buffer = new byte[32768];
      int read = -1;
      while ((read = is.read(buffer, 0, buffer.length)) != -1) {
        os.write(buffer, 0, read);
      }
    } finally {
      if (os != null)
        os.close();
    }

    // Reads the rest of the delimiter line; "--" there means this was the closing "--boundary--".
    String lineAfter = mMimeStream.readLine();
    if (null == lineAfter || lineAfter.equals("--")) {
      mEOM = true;
    }
  }

  private File resolveFile(String filename) throws IOException {
    // Rejects names whose canonical path leaves the directory, such as "../x". The trailing
    // separator keeps a sibling like "/up/loads2" from matching the base "/up/loads".
    File file = new File(mFileDirectory, filename);
    String base = mFileDirectory.getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base += File.separator;
    }
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new MimeParseException("Invalid filename: " + filename);
    }
    return file;
  }

  private void extractEntityContent(MimeEntity entity) throws IOException {
    String entityContent = "";
    String line = "";
    // read content lines... up until boundary/EOF
    while (null != (line = mMimeStream.readLine()) &&
        !line.equals("--" + mBoundary) &&
        !line.equals("--" + mBoundary + "--")) {
      entity.addContentLine(line);
    }

    // Reaching end of input without the closing delimiter also ends the message.
    if (null == line || line.equals("--" + mBoundary + "--")) {
      mEOM = true;
    }
  }

  private void parseDocumentContentType(String string) {
    // Splits on =, quotes, semicolons and spaces, so Content-Type: multipart/form-data;
    // boundary="abc" yields Content-Type:, multipart/form-data, boundary, abc. The boundary is
    // found only as the first parameter.
    StringTokenizer tokenizer = new StringTokenizer(string, "=\"'; ");

    // first token is content-type:
    tokenizer.nextToken();

    // next is content type ("multipart/mixed" for example)
    mContentType = tokenizer.nextToken();

    String token = tokenizer.nextToken();
    if (null != token && token.equalsIgnoreCase("boundary")) {
      mBoundary = tokenizer.nextToken();
    }

    if (null == mBoundary) {
      // throw exception: No boundary definition case
      throw new MimeParseException("No boundary definition found!");
    }
  }

  public String extractContentType(String string) {
    // the content type is the second whitespace-separated token
    StringTokenizer tokenizer;
    String returnString = null;
    tokenizer = new StringTokenizer(string);
    tokenizer.nextToken();
    returnString = tokenizer.nextToken();

    return returnString;
  }

  public ContentDisposition extractContentDisposition(String string) {
    ContentDisposition disposition = new ContentDisposition();

    // name=...
    Pattern pattern = Pattern.compile("\\Wname=\"?(.+?)\"?(:?;.+|)$",
        Pattern.CASE_INSENSITIVE);
    Matcher matcher = pattern.matcher(string);
    if (matcher.find()) {
      disposition.setName(matcher.group(1));
    }

    // filename=...
    pattern = Pattern.compile("\\Wfilename=\"(.+)\"", Pattern.CASE_INSENSITIVE);
    matcher = pattern.matcher(string);
    if (matcher.find()) {
      String filename = matcher.group(1);

      // Windows paths like C:\dir\a.txt keep only a.txt, and absolute Unix paths keep their last
      // segment. Relative paths stay as given and are checked later by resolveFile.
      if (Pattern.compile("^\\w\\:\\\\", Pattern.CASE_INSENSITIVE).matcher(filename).find()) {
        filename = filename.substring(filename.lastIndexOf("\\") + 1);
      } else if (filename.startsWith("/")) {
        filename = filename.substring(filename.lastIndexOf("/") + 1);
      }

      disposition.setFilename(filename);
    }

    return disposition;
  }

  /**
   * Line reader over raw bytes; each byte becomes one char, so multi-byte text is not decoded.
   */
  private class MyBufferedInputStreamReader extends BufferedInputStream {
    private boolean mPotentialHangingReturn = false;

    public MyBufferedInputStreamReader(InputStream is) {
      super(is);
    }

    public String readLine() throws IOException {
      int currentChar = -1;
      StringBuffer buffer = new StringBuffer();

      // read in until newline is encountered
      while (-1 != (currentChar = read())) {
        if (currentChar == '\n' || currentChar == '\r') {
          // A CR that ended the buffer could not be checked for a following LF, so that LF is
          // dropped here if it is the first character of the next call.
          if (mPotentialHangingReturn && buffer.length() == 0 && '\n' == currentChar) {
            // this is the stray LF of a CRLF split from the previous line...
            // ignore it
            mPotentialHangingReturn = false;
            continue;
          }

          // detect CRLF vs LF for the rest of the input stream...
          if ('\r' == currentChar) {
            // check if the next character is an LF
            if (pos < count) {
              // Peeks at the buffered byte through pos and buf without consuming it, so a lone CR
              // does not swallow the next line's first byte.
              if ('\n' == buf[pos]) {
                // consume the \n as well...
                mReturnString = "\r\n";
                read();
              } else {
                mReturnString = "\r";
              }
            } else {
              mPotentialHangingReturn = true;
            }
          }

          // break from loop...we've found the end of the line!
          break;
        }

        // a regular character follows, so no LF can still be pending
        mPotentialHangingReturn = false;

        buffer.append((char) currentChar);
      }

      // A final line with no terminator is still returned; null comes only at EOF with nothing
      // read.
      if (-1 == currentChar && 0 == buffer.length()) {
        // return null if nothing was read and EOF was found
        return null;
      }

      return buffer.toString();
    }
  }
}
