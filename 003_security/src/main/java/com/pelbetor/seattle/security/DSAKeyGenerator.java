/*
 * Generates a 1024-bit DSA key pair and writes each key's encoded bytes to its own file. main
 * calls generateKeyFiles with the default prefix. That calls generateKeyPair and then writes
 * prefix.private followed by prefix.public. Any failure, from a missing algorithm to an I/O error,
 * is rethrown as a ProgrammingException.
 */
package com.pelbetor.seattle.security;

import com.pelbetor.seattle.exception.ProgrammingException;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;

public class DSAKeyGenerator
{
	/**
	 * The default names are DSAKey.private and DSAKey.public, resolved against the working
	 * directory.
	 */
	private static String DEFAULT_FILE_PREFIX = "DSAKey";
	
	public static void main(String[] args) throws Exception
	{
		DSAKeyGenerator keyGenerator = new DSAKeyGenerator();
		
		System.out.println("Generating key files...");
		keyGenerator.generateKeyFiles();
	}
	
	public KeyPair generateKeyPair()
	{
		KeyPairGenerator keyGen = null;
		try
		{
			keyGen = KeyPairGenerator.getInstance("DSA");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new ProgrammingException(e);
		}
		
		SecureRandom random = new SecureRandom();
		// Each pair draws on a fresh SecureRandom as its randomness source.
		keyGen.initialize(1024, random);
		
		return keyGen.generateKeyPair();
	}
	
	public void generateKeyFiles()
	{
		generateKeyFiles(DEFAULT_FILE_PREFIX);
	}
	
	public void generateKeyFiles(String filePrefix)
	{
		try
		{
			KeyPair keyPair = generateKeyPair();
			
			// getEncoded gives the private key in PKCS#8 form and the public key in X.509 form,
			// the formats DSASignature reads back.
			DSAPrivateKey privateKey = (DSAPrivateKey) keyPair.getPrivate();
			DSAPublicKey publicKey = (DSAPublicKey) keyPair.getPublic();
			
			FileOutputStream privateOut = new FileOutputStream(new File(filePrefix + ".private"));
			try
			{
				privateOut.write(privateKey.getEncoded());
			}
			finally
			{
				privateOut.close();
			}
			
			// The files are written in order, so a failure here leaves the private key file
			// already on disk.
			FileOutputStream publicOut = new FileOutputStream(new File(filePrefix + ".public"));
			try
			{
				publicOut.write(publicKey.getEncoded());
			}
			finally
			{
				publicOut.close();
			}
		
		} catch (Exception e) {
			
			throw new ProgrammingException(e);
		}
	}
}
