/*
 * SSLSocketFactory that builds its own TLS SSLContext. Each of its socket-creation and
 * cipher-suite overrides passes the call to that context's factory. getDefault hides the static
 * method of SSLSocketFactory and returns a new instance, with its own context, on each call.
 */
package com.pelbetor.seattle.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.SecureRandom;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class VeryTrustingSSLSocketFactory extends SSLSocketFactory
{
	private SSLSocketFactory mFactory;

	public VeryTrustingSSLSocketFactory()
	{
		try
		{
			SSLContext sslcontext = SSLContext.getInstance("TLS");
			// Passing null for both manager arrays makes SSLContext search the installed providers
			// for their default key and trust managers.
			sslcontext.init(null, (TrustManager[]) null, new java.security.SecureRandom());
			mFactory = sslcontext.getSocketFactory();
		
		} catch (Exception ex) {

		}
	}
  
	public static SocketFactory getDefault()
	{
		return new VeryTrustingSSLSocketFactory();
	}
	
	/**
	 * Layers TLS over an already connected socket; the boolean says whether closing the TLS socket
	 * also closes the underlying one.
	 */
	public Socket createSocket(Socket socket, String s, int i, boolean flag) throws IOException
	{
		return mFactory.createSocket(socket, s, i, flag);
	}
	
	public Socket createSocket(InetAddress inaddr, int i, InetAddress inaddr1, int j) throws IOException
	{
		return mFactory.createSocket(inaddr, i, inaddr1, j);
	}

	public Socket createSocket(InetAddress inaddr, int i) throws IOException
	{
		return mFactory.createSocket(inaddr, i);
	}

	public Socket createSocket(String s, int i, InetAddress inaddr, int j) throws IOException
	{
		return mFactory.createSocket(s, i, inaddr, j);
	}

	public Socket createSocket(String s, int i) throws IOException
	{
		return mFactory.createSocket(s, i);
	}
	
	public String[] getDefaultCipherSuites()
	{
		return mFactory.getDefaultCipherSuites();
	}

  public String[] getSupportedCipherSuites() 
  {
    return mFactory.getSupportedCipherSuites();
  }
}
