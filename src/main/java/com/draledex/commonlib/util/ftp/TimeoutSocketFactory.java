/*
 * Supplies sockets through the Commons Net SocketFactory interface, putting a read timeout on
 * every client socket and an accept timeout on every server socket. Both values are in
 * milliseconds, default to 100000 and 5000, and are fixed at construction.
 */
package com.draledex.commonlib.util.ftp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.commons.net.SocketFactory;

public class TimeoutSocketFactory implements SocketFactory
{
	private int READ_TIMEOUT;
	private int ACCEPT_TIMEOUT;
	
	public TimeoutSocketFactory() {
		this(100000,5000);
	}
	
	public TimeoutSocketFactory(int READ_TIMEOUT, int ACCEPT_TIMEOUT) {
		this.READ_TIMEOUT = READ_TIMEOUT;
		this.ACCEPT_TIMEOUT = ACCEPT_TIMEOUT;
	}
    public Socket createSocket(String host, int port)
        throws UnknownHostException, IOException
    {
        Socket result = new Socket(host, port);
        // The timeout is set after the constructor has already connected. It limits later blocking
        // reads, which then throw SocketTimeoutException, but not the connection attempt itself; a
        // value of 0 would mean no limit.
        result.setSoTimeout(READ_TIMEOUT);
        return result;
    }

    public Socket createSocket(InetAddress host, int port)
        throws IOException
    {
        Socket result = new Socket(host, port);
        result.setSoTimeout(READ_TIMEOUT);
        return result;
    }

    public Socket createSocket(String host, int port, InetAddress localAddr, int localPort)
        throws UnknownHostException, IOException
    {
        // Binds the local side to localAddr and localPort before connecting.
        Socket result = new Socket(host, port, localAddr, localPort);
        result.setSoTimeout(READ_TIMEOUT);
        return result;
    }

    public Socket createSocket(InetAddress host, int port, InetAddress localAddr, int localPort)
        throws IOException
    {
        Socket result = new Socket(host, port, localAddr, localPort);
        result.setSoTimeout(READ_TIMEOUT);
        return result;
    }

    public ServerSocket createServerSocket(int port)
        throws IOException
    {
        ServerSocket result = new ServerSocket(port);
        // Limits how long accept blocks before it throws SocketTimeoutException.
        result.setSoTimeout(ACCEPT_TIMEOUT);
        return result;
    }

    public ServerSocket createServerSocket(int port, int backlog)
        throws IOException
    {
        ServerSocket result = new ServerSocket(port, backlog);
        result.setSoTimeout(ACCEPT_TIMEOUT);
        return result;
    }

    public ServerSocket createServerSocket(int port, int backlog, InetAddress bindAddr)
        throws IOException
    {
    	
        ServerSocket result = new ServerSocket(port, backlog, bindAddr);
        result.setSoTimeout(ACCEPT_TIMEOUT);
        return result;
    }
}
