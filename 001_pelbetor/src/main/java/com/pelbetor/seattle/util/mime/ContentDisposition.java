package com.pelbetor.seattle.util.mime;

/**
 * The name and filename of a part's Content-Disposition header.
 */
public class ContentDisposition {
  private String mName;
  private String mFilename;

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    mName = name;
  }

  public String getFilename() {
    return mFilename;
  }

  public void setFilename(String filename) {
    mFilename = filename;
  }
}
