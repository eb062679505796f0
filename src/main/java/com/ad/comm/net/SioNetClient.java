/*
 * Implements SioBase over a TCP socket. connect builds an address from mHost and mPort, connects
 * with a two-second timeout, takes the socket streams and starts a thread that polls the input
 * stream and raises received-data events. It can also wrap a socket that is already connected, and
 * in that case it starts listening at once. Status changes and errors go out through raiseStatus
 * rather than exceptions. disConnect stops the thread, closes both streams and then closes the
 * socket.
 */
package com.ad.comm.net;

import com.ad.comm.ByteEventArg;
import com.ad.comm.SioBase;
import com.ad.comm.StatusEventArg;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public class SioNetClient extends SioBase {

	/**
	 * Creates an unconnected socket and sets a default host and port; this instance becomes the
	 * static connection returned by SioBase.getADSio.
	 */
	public SioNetClient() {
		mHost = "192.168.2.116";
		mPort = 49152;
		this.client = new Socket();
		this.mCommType=1;
		this.mObject = this;
		SioBase.mADSio=this;
	}

	/**
	 * Takes the host, port and connected state from the given socket and starts listening
	 * immediately; unlike the no-argument constructor, it leaves the static connection unchanged.
	 */
	public SioNetClient(Socket socket) {
		this.client = socket;
		this.mCommType=1;
		this.mHost = this.client.getInetAddress().getHostAddress();
		this.mPort = this.client.getPort();
		this.mIsConnected = this.client.isConnected();
		this.mSocketAddress=new InetSocketAddress(this.mHost, this.mPort);
		this.mObject = this;
		try {
			this.mOutStream = this.client.getOutputStream();
			this.mInStream = this.client.getInputStream();
		} catch (IOException e) {
			// A stream failure is only reported; the constructor still goes on to start the
			// listener.
			this.raiseStatus(new StatusEventArg(4,
					" ADNetClient IOException: " + e.getMessage()));
		}
		this.startListener();
	}
	
	/// <summary>
	/// IP地址和端口的套接字
	/// </summary>
	private InetSocketAddress mSocketAddress;

	/// <summary>
	/// IP地址和端口的套接字
	/// </summary>
	public InetSocketAddress getSocketAddress() {
		return mSocketAddress;
	}	
	
	private Socket client;

	private OutputStream mOutStream;

	private InputStream mInStream;
	

	private class RecvRunnable implements Runnable {

		/**
		 * Same polling design as the serial receiver: there is no blocking read, so clearing
		 * running ends the loop.
		 */
		public RecvRunnable(InputStream inStream) {
			this.inputstream = inStream;
		}

		public boolean running = true;
		public InputStream inputstream = null;

		@Override
		public void run() {
			byte[] buffer = new byte[1];
			while (running) {
				try {

					if (this.inputstream.available() > 0) {
						// If 8 bytes are waiting, one 8-byte array is read and delivered with this
						// client as the sender, so a handler can tell which connection the data
						// came from.
						buffer = new byte[inputstream.available()];
						this.inputstream.read(buffer, 0, buffer.length);
						raiseDataReceived(SioNetClient.this, new ByteEventArg(buffer));
					}

					Thread.sleep(10);
				} catch (IOException e) {
					// stopListener clears running before it closes the stream, so the resulting
					// exception ends the thread quietly instead of raising a status event.
					if (!running) {
						break;
					}
					raiseStatus(new StatusEventArg(34,
							"RecvRunnable IOException: " + e.getMessage()));
					break;
				} catch (InterruptedException e) {
					if (!running) {
						break;
					}
					raiseStatus(new StatusEventArg(34,
							"RecvRunnable InterruptedException: " + e.getMessage()));
					break;
				}
			}
		}

		public void stop() {
			running = false;
		}
	}

	
	private RecvRunnable mRecvRunnable = null;

    /// <summary>
    /// Socket连接<br/>
    /// 需要在设置了远程主机名称{@linkplain com.ad.comm.SioBase#mHost mHost}、
    /// 远程主机设备的端口号{@linkplain com.ad.comm.SioBase#mPort mPort}后
    /// 方可尝试连接远端设备
    /// </summary>
    /// <returns>连接结果。true：成功。false：失败。</returns>
	@Override
	public boolean connect() {
		mIsConnected = false;
		try {
			// A closed java.net.Socket cannot be connected again, and a failed attempt leaves
			// client null, so a fresh socket is created in either case.
			if (this.client == null || this.client.isClosed()) {
				this.client = new Socket();
			}
			// The address is rebuilt on every attempt so values set by connect(host, port) take
			// effect; an unresolvable name then makes client.connect throw UnknownHostException.
			this.mSocketAddress=new InetSocketAddress(this.mHost, this.mPort);
			this.raiseStatus(new StatusEventArg(1));
			// Waits at most 2000 ms for the connection before throwing.
			client.connect(this.mSocketAddress, 2000);
			this.mOutStream = client.getOutputStream();
			this.mInStream = client.getInputStream();
		} catch (UnknownHostException e) {
			this.raiseStatus(new StatusEventArg(2,
					"connect IllegalArgumentException: " + e.getMessage()));
			// Dropping the failed socket forces the next connect to create a new one.
			this.client = null;
			return false;
		} catch (IOException e) {
			this.raiseStatus(new StatusEventArg(3,
					"connect IOException: " + e.getMessage()));
			this.client = null;
			return false;
		}
		// The listener starts only after both streams are assigned, because it captures mInStream
		// when it is built.
		this.startListener();
		mIsConnected = true;
		// The success event carries the text form of the connected address.
		this.raiseStatus(new StatusEventArg(0, this.mSocketAddress.toString()));
		return true;
	}

    /// <summary>
    /// 重载连接方法<br/>
    /// 基于传入的参数设置远程主机名称{@linkplain com.ad.comm.SioBase#mHost mHost}、
    /// 远程主机设备的端口号{@linkplain com.ad.comm.SioBase#mPort mPort}
    /// 后尝试连接远端设备
    /// </summary>
    /// <param name="host">远程主机名称</param>
    /// <param name="port">通信端口号</param>
    /// <returns>连接结果。true：成功。false：失败。</returns>	
	@Override
	public boolean connect(String host, int port) {
		this.mHost = host;
		this.mPort = port;
		return this.connect();
	}

	/// <summary>
	/// Socket连接断开
	/// </summary>
	@Override
	public void disConnect() {
		mIsConnected = false;
		// Stopping the listener closes both streams before the socket itself is closed.
		this.stopListener();
		if (this.client != null) {
			try {
				this.client.close();
				this.raiseStatus(new StatusEventArg(10));
			} catch (IOException e) {
				raiseStatus(new StatusEventArg(
						13,
						"disConnect IOException: " + e.getMessage()));
			}
		} else {
			this.raiseStatus(new StatusEventArg(14,
					"client is null."));
		}
	}

	/// <summary>
	/// 数据发送
	/// </summary>
	/// <param name="iData">待发送的二进制数组</param>
	/// <returns>发送是否成功。true=成功。false=失败</returns>
	@Override
	public boolean send(byte[] iData) {
		// Returns false without an event when no stream exists yet; a write failure is reported
		// and also gives false.
		if (this.mOutStream != null) {
			try {
				this.mOutStream.write(iData, 0, iData.length);
				return true;
			} catch (IOException e) {
				this.raiseStatus(new StatusEventArg(24,
						"send IOException: " + e.getMessage()));
			}
		}
		return false;
	}

	/**
	 *获取远端数据数量<br/>
	 *获取输入流对象中，所接收到的数据量。
	 * @return 远端数据数量
	 */
	@Override
	public int available(){
		int availableSize=0;
		try {
			// The flag guard makes a call before connect or after disConnect return 0 without
			// reading the stream.
			if(isConnected()){
			availableSize=mInStream.available();}
		} catch (IOException e) {
			this.raiseStatus(new StatusEventArg(34,
					"available IOException: " + e.getMessage()));
		}
		return availableSize;
	}
	
	/// <summary>
	/// 开始监听
	/// </summary>
	@Override
	public void startListener() {
		// Each call starts a new thread and replaces the stored runnable, so only the latest one
		// can be stopped by stopListener.
		mRecvRunnable = new RecvRunnable(mInStream);
		Thread t = new Thread(mRecvRunnable);
		t.start();
	}

	/// <summary>
	/// 停止监听
	/// </summary>
	@Override
	public void stopListener() {
		// If no listener was ever started there are no streams to close, so nothing is done.
		if (mRecvRunnable == null) {
			return;
		}
		mRecvRunnable.stop();
		try {
			this.mInStream.close();
			this.mOutStream.close();
		} catch (IOException e) {
			this.raiseStatus(new StatusEventArg(14,
					"stopListener IOException: " + e.getMessage()));
		}
	}
}
