/*
 * Signs byte arrays with a DSA private key and checks signatures with a DSA public key, using
 * SHA1withDSA. Keys are set through fluent setters, either as key objects or as files holding
 * PKCS#8 private or X.509 public encodings. sign and verify then use the stored key. The static
 * sign and verify overloads do both steps on a throwaway instance for one-off use, and failures in
 * loading keys or in the signature engine surface as AWASecurityException.
 */
package com.pelbetor.seattle.security;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class DSASignature
{
	private PrivateKey mPrivateKey;
	private PublicKey mPublicKey;
	
	public DSASignature setPrivateKey(PrivateKey privateKey)
	{
		mPrivateKey = privateKey;
		return this;
	}
	
	public DSASignature setPrivateKey(File keyFile)
	{
		try
		{
			// Checked up front so that a missing file is reported with its path; that exception is
			// then wrapped like any other load failure.
			if(!keyFile.exists())
				throw new FileNotFoundException("The DSA private key file '" + keyFile + "' doesn't exist!");
			
			// readFile returns the whole file. An empty or non-PKCS#8 file makes generatePrivate
			// throw, and that ends up wrapped in AWASecurityException.
			PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(readFile(keyFile));
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			setPrivateKey(keyFactory.generatePrivate(privateKeySpec));
			
		} catch (Exception e) {
			
			throw new AWASecurityException(e);
		}
		
		return this;
	}
	
	public DSASignature setPublicKey(PublicKey publicKey)
	{
		mPublicKey = publicKey;
		return this;
	}
	
	public DSASignature setPublicKey(File keyFile)
	{
		try
		{
			if(!keyFile.exists())
				throw new FileNotFoundException("The DSA public key file '" + keyFile + "' doesn't exist!");
			
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(readFile(keyFile));
			KeyFactory keyFactory = KeyFactory.getInstance("DSA");
			setPublicKey(keyFactory.generatePublic(publicKeySpec));
		
		} catch (Exception e) {
			
			throw new AWASecurityException(e);
		}
		
		return this;
	}
	
	public byte[] sign(byte[] blob) throws AWASecurityException
	{
		// This check sits outside the try, so a missing key throws a plain RuntimeException rather
		// than AWASecurityException.
		if(null == mPrivateKey)
			throw new RuntimeException("No DSA private key has been specified!");

		try
		{
		    // A new Signature engine per call keeps the instance free of signing state, so one
		    // DSASignature can sign several blobs in turn.
		    Signature sigEngine = Signature.getInstance("SHA1withDSA");
		    sigEngine.initSign(mPrivateKey);
		    sigEngine.update(blob);
		    return sigEngine.sign();

		} catch (Exception e) {

			throw new AWASecurityException(e);
		}
	}
	
	public static byte[] sign(byte[] blob, File keyFile) throws AWASecurityException
	{
		return new DSASignature().setPrivateKey(keyFile).sign(blob);
	}
	
	public boolean verify(byte[] blob, byte[] signature)
	{
		if(null == mPublicKey)
			throw new RuntimeException("No DSA public key has been specified!");
		
		int offset = 0;

		try 
		{
			Signature sigEngine = Signature.getInstance("SHA1withDSA");
		    sigEngine.initVerify(mPublicKey);
		    sigEngine.update(blob);
		     
			// Returns false for a well-formed signature that does not match. Signature bytes that
			// cannot be parsed may make the engine throw, and that exception is wrapped.
			return sigEngine.verify(signature);

		} catch (Exception e) {

			throw new AWASecurityException(e);
		}
	}
	
	public static boolean verify(byte[] blob, byte[] signature, File keyFile) throws AWASecurityException
	{
		return new DSASignature().setPublicKey(keyFile).verify(blob, signature);
	}
	
	private byte[] readFile(File file) throws Exception
	{
		FileInputStream fin = new FileInputStream(file);
		
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try
		{
			byte[] buffer = new byte[2048];
			int bytesRead = 0;
			// Reads in 2048-byte chunks until read returns -1 at end of file; for example, a
			// 5000-byte file takes reads of 2048, 2048 and 904 bytes.
			while((bytesRead = fin.read(buffer, 0, buffer.length)) > 0)
				bout.write(buffer, 0, bytesRead);
		} finally {
			fin.close();
		}

		byte[] contents = bout.toByteArray();
		bout.close();
		
		return contents;
	}	
}
