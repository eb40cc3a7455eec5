package com.pelbetor.seattle.rdb.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubstTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A file is read, its tokens replaced everywhere, and the result written to a new path. */
  @Test
  public void substitutesTokensAndWrites() throws Exception {
    File in = tmp.newFile("in.txt");
    Files.writeString(in.toPath(), "<day>/<month>/<year>, <day>");
    Subst subst = new Subst(in.getPath());
    subst.replace("<day>", "29");
    subst.replace("<month>", "1");
    subst.replace("<year>", "1964");
    String out = new File(tmp.getRoot(), "a/b/out.txt").getPath();
    subst.write(out);
    assertEquals("29/1/1964, 29", Files.readString(new File(out).toPath()));
  }

  /** A replacement that holds the token is not matched again, and a second replace works on the result. */
  @Test
  public void replacementIsNotRescanned() throws Exception {
    File in = tmp.newFile("in.txt");
    Files.writeString(in.toPath(), "a-a");
    Subst subst = new Subst(in.getPath());
    subst.replace("a", "aa");
    assertEquals("aa-aa", subst.getCode());
    subst.replace("aa", "b");
    assertEquals("b-b", subst.getCode());
  }

  /** An existing target is kept unless overwriting is asked for. */
  @Test
  public void existingTargetNeedsOverwrite() throws Exception {
    File in = tmp.newFile("in.txt");
    Files.writeString(in.toPath(), "new");
    File target = tmp.newFile("target.txt");
    Files.writeString(target.toPath(), "old");
    Subst subst = new Subst(in.getPath());
    try {
      subst.write(target.getPath());
      fail("wrote over an existing file");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("-ovr"));
    }
    assertEquals("old", Files.readString(target.toPath()));
    subst.write(target.getPath(), true);
    assertEquals("new", Files.readString(target.toPath()));
  }
}
