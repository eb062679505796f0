/*
 * Drives a serial port through the gnu.io library as a SioBase. connect looks up the port named by
 * mHost, opens it, applies mPort as the baud rate, takes its streams and starts a polling thread
 * that hands received bytes to the listeners. Every step reports progress or failure through
 * raiseStatus, so callers watch status events rather than catching exceptions. disConnect stops
 * that thread and closes the streams and the port, and send writes straight to the output stream
 * from the last successful connect. Each constructor also makes the new instance the static
 * connection returned by SioBase.getADSio.
 */
package com.ad.comm.com;

import com.ad.comm.ByteEventArg;
import com.ad.comm.SioBase;
import com.ad.comm.StatusEventArg;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SioCom extends SioBase {

	/**
	 * Defaults to port COM1 at 9600 baud; mObject is set to this because the one-argument
	 * raiseStatus passes mObject to listeners as the sender.
	 */
	public SioCom() {
		mHost = "COM1";
		mPort = 9600;
		this.mObject = this;
		SioBase.mADSio=this;
	}

	/**
	 * The port value is kept in mPort and later used as the baud rate, not as a network port.
	 */
	public SioCom(String host, int port) {
		mHost = host;
		mPort = port;
		this.mObject = this;
		SioBase.mADSio=this;
	}

	// region Fields 字段
	private OutputStream mOutStream;

	private InputStream mInStream;

	private CommPortIdentifier mSerialPortFinder;

	private SerialPort mSerialPort;

//#endregion

//#region Methods 方法 私有方法		

	private class RecvRunnable implements Runnable {

		/**
		 * Polls the stream it was given instead of blocking in read, so a single flag checked on
		 * each pass is enough to end the loop.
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
						// The buffer is sized to whatever is waiting on each pass: 12 queued bytes
						// give one 12-byte array and one received event, and reading only what
						// available reports keeps read from blocking.
						buffer = new byte[inputstream.available()];
						this.inputstream.read(buffer, 0, buffer.length);
						raiseDataReceived(SioCom.this, new ByteEventArg(buffer));
					}

					// A 10 ms pause between polls bounds how late data is seen and keeps the loop
					// from spinning.
					Thread.sleep(10);
				} catch (IOException e) {
					// stopListener clears running before closing the stream, so an exception
					// caused by that close ends the thread without a status event; any other
					// failure is reported once and also ends it.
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
							"RecvRunnable IOException: " + e.getMessage()));
					break;
				}
			}
		}

		/**
		 * Only clears the flag; the loop notices it on its next pass, about one poll interval
		 * later.
		 */
		public void stop() {
			running = false;
		}
	}
//#endregion
	
//#region Public Method 公共方法 基础方法
	private RecvRunnable mRecvRunnable = null;

	/// <summary>
	/// 串口连接<br/>
	/// 需要在设置了远程主机名称
	/// {@linkplain com.ad.comm.SioBase#mHost mHost}、
	/// 远程主机设备的端口号
	/// {@linkplain com.ad.comm.SioBase#mPort mPort}后
	/// 方可尝试连接远端设备
	/// </summary>
	/// <returns>连接结果。true：成功。false：失败。</returns>
	@Override
	public boolean connect() {
		// Cleared first so isConnected and available report false while the attempt runs and after
		// it fails.
		mIsConnected = false;
		this.raiseStatus(new StatusEventArg(1));
		try {
			mSerialPortFinder = CommPortIdentifier
					.getPortIdentifier(this.mHost);
		} catch (NoSuchPortException e) {
			this.raiseStatus(new StatusEventArg(4,
					"com have not read-write permission."+e.getMessage()));
			return false;
		}
		// A port that is already owned fails at once, without a status event.
		if (mSerialPortFinder.isCurrentlyOwned()) {
			return false;
		}
		try {
			// Opens under a fixed owner name and waits up to 2000 ms for the port.
			mSerialPort = (SerialPort) mSerialPortFinder.open(
					"Serial_Communication", 2000);
		} catch (PortInUseException e) {
			this.raiseStatus(new StatusEventArg(4,
					"comport open error."+e.getMessage()));
			return false;
		}
		try {
			// mPort is the baud rate here: with the defaults this gives 9600 baud, 8 data bits, 1
			// stop bit and no parity.
			mSerialPort.setSerialPortParams(this.mPort, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
		} catch (UnsupportedCommOperationException e) {
			this.raiseStatus(new StatusEventArg(3,
					"com connect fail,please settings."+e.getMessage()));
			// The port is already open at this point, so it is closed before returning false to
			// leave it free for another attempt.
			mSerialPort.close();
			return false;
		}
		try {
			mInStream = mSerialPort.getInputStream();
			mOutStream = mSerialPort.getOutputStream();
		} catch (IOException e) {
			this.raiseStatus(new StatusEventArg(3,
					"com connect fail."+e.getMessage()));
			mSerialPort.close();
			return false;
		}
		// The listener must start after both streams are set, because the thread captures
		// mInStream when it is created.
		this.startListener();
		mIsConnected = true;
		this.raiseStatus(new StatusEventArg(0, this.mHost));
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
		mHost = host;
		mPort = port;
		return this.connect();
	}

	/// <summary>
	/// 串口端口断开
	/// </summary>
	@Override
	public void disConnect() {
		// Cleared before the streams close so available stops reading mInStream.
		mIsConnected = false;
		this.stopListener();
		if (mSerialPort != null) {
			mSerialPort.close();
			this.raiseStatus(new StatusEventArg(10));
		} else {
			this.raiseStatus(new StatusEventArg(14,
					"mSerialPort is null."));
		}
	}

	/// <summary>
	/// 数据发送
	/// </summary>
	/// <param name="iData">待发送的二进制数组</param>
	/// <returns>发送是否成功。true=成功。false=失败</returns>
	@Override
	public boolean send(byte[] iData) {
		// Returns false without an event when no connect has supplied a stream; a write failure is
		// reported and also gives false.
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
			// The connection flag guard makes a call before connect or after disConnect return 0
			// without touching the stream.
			if(isConnected()){
				availableSize=mInStream.available();
			}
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
		// Each call creates a new thread and replaces the stored runnable, so only the latest one
		// can be stopped through stopListener.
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
			e.printStackTrace();
			this.raiseStatus(new StatusEventArg(14,
					"stopListener IOException: " + e.getMessage()));
		}
	}
//#endregion
}
