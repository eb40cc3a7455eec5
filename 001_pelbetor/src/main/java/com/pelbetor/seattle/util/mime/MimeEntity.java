/*
 * Holds one part of a multipart message: its content type, its disposition and its body. The body
 * goes to an in-memory buffer until setFile is called, and to that file afterwards, so lines added
 * before setFile stay in memory.
 */
package com.pelbetor.seattle.util.mime;

import com.pelbetor.seattle.util.io.FileUtil;

import java.io.File;
import java.io.IOException;

public class MimeEntity {
  private String mContentType;
  private ContentDisposition mContentDisposition;
  private StringBuffer mContent = new StringBuffer();
  private File mFile;

  /**
   * Any existing file at this path is deleted and recreated empty, so its earlier contents are
   * lost.
   */
  public void setFile(File file) throws IOException {
    mFile = file;
    if (mFile.exists()) {
      mFile.delete();
    }
    mFile.createNewFile();
  }

  public File getFile() {
    return mFile;
  }

  public void setContentType(String contentType) {
    this.mContentType = contentType;
  }

  public void setContentDisposition(ContentDisposition contentDisposition) {
    this.mContentDisposition = contentDisposition;
  }

  public ContentDisposition getContentDisposition() {
    return mContentDisposition;
  }

  public void addContentLine(String content) throws IOException {
    if (mFile != null) {
      // A newline goes in only when the file already has data, so the first line starts the file
      // without one.
      FileUtil.appendToFile(mFile, (mFile.length() > 0 ? "\n" : "") + content);
    } else {
      if (mContent.length() > 0) {
        mContent.append("\n");
      }

      mContent.append(content);
    }
  }

  public void setContent(String content) throws IOException {
    if (mFile != null) {
      FileUtil.writeToFile(mFile, content);
    } else {
      mContent = new StringBuffer();
      // Clearing the buffer first means the new content replaces what was there and gets no
      // leading newline.
      addContentLine(content);
    }
  }

  /**
   * Returns only the in-memory buffer, so text written to a file is not included.
   */
  public String getContent() {
    return mContent.toString();
  }
}
