/*
 * Tests DSA signing with keys from DSAKeyGenerator: first by running its main in a child JVM that
 * writes DSAKey.private and DSAKey.public into a temporary folder, then with key pairs generated
 * in-process. A signature must verify only for the same data, with its bytes unaltered, under the
 * matching public key, and missing keys must raise errors.
 */
package com.pelbetor.seattle.security;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class DSASignatureTest {

  @Rule
  public TemporaryFolder mDir = new TemporaryFolder();

  @Test
  public void programWritesAKeyPairThatSignsAndVerifies() throws Exception {
    // The generator runs with the temporary folder as its working directory, where the test
    // expects the two key files; its output goes to this process's console.
    Process program = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                                         "-cp", System.getProperty("java.class.path"), DSAKeyGenerator.class.getName())
      .directory(mDir.getRoot()).inheritIO().start();
    assertTrue(program.waitFor(60, TimeUnit.SECONDS));
    assertEquals(0, program.exitValue());

    File privateKey = new File(mDir.getRoot(), "DSAKey.private");
    File publicKey = new File(mDir.getRoot(), "DSAKey.public");
    byte[] blob = "jdoe|1001".getBytes(StandardCharsets.UTF_8);
    byte[] signature = DSASignature.sign(blob, privateKey);
    assertTrue(DSASignature.verify(blob, signature, publicKey));
    assertFalse(DSASignature.verify("jdoe|1002".getBytes(StandardCharsets.UTF_8), signature, publicKey));
    // Flipping the lowest bit of the last byte must make verification fail.
    signature[signature.length - 1] ^= 1;
    assertFalse(DSASignature.verify(blob, signature, publicKey));
  }

  @Test
  public void otherKeysAndMissingKeysAreRefused() {
    DSAKeyGenerator generator = new DSAKeyGenerator();
    KeyPair mine = generator.generateKeyPair();
    byte[] blob = {1, 2, 3};
    byte[] signature = new DSASignature().setPrivateKey(mine.getPrivate()).sign(blob);
    // A public key from a second generated pair must not verify the first pair's signature.
    assertFalse(new DSASignature().setPublicKey(generator.generateKeyPair().getPublic()).verify(blob, signature));
    try {
      DSASignature.verify(blob, signature, new File(mDir.getRoot(), "none.public"));
      fail();
    }
    catch (AWASecurityException expected) {
    }
    try {
      // A DSASignature with no private key set throws when asked to sign.
      new DSASignature().sign(blob);
      fail();
    }
    catch (RuntimeException expected) {
    }
  }
}
