package com.ad.comm;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// 通信基础类<br/>
/// </summary>
public abstract class SioBase {
	// region Properties 属性 公共属性

	/// <summary>
	/// 设置或获取当前对象
	/// </summary>
	protected Object mObject;

	/// <summary>
	/// 获取当前对象
	/// </summary>
	public Object getObject() {
		return mObject;
	}
	
	/// <summary>
	/// 用于静态连接引用
	/// </summary>
	protected static SioBase mADSio = null;

	/// <summary>
	/// 获取静态连接引用
	/// </summary>
	public static SioBase getADSio() throws Exception {
		// Throws until some instance has been registered. The SioCom constructors and the
		// no-argument SioNetClient constructor register themselves, so the most recently
		// constructed one is returned.
		if (mADSio == null) {
			throw new NullPointerException("mADSio is Null!");
		}
		return SioBase.mADSio;
	}

	/// <summary>
	/// 设置静态连接引用
	/// </summary>
	public static void setADSio(SioBase sio) throws Exception {
		SioBase.mADSio = sio;
	}

	/// <summary>
	/// 远程主机名称<br/>
	/// IP地址、域名或主机名
	/// </summary>
	protected String mHost;

	/// <summary>
	/// 远程主机名称<br/>
	/// IP地址、域名或主机名
	/// </summary>
	public String getHost() {
		return mHost;
	}

	/// <summary>
	/// 通信的远端端口号
	/// </summary>
	protected Integer mPort;

	/// <summary>
	/// 通信的远端端口号
	/// </summary>
	public Integer getPort() {
		return mPort;
	}

	/// <summary>
	/// 是否成功连接远端
	/// </summary>
	protected boolean mIsConnected = false;

	/// <summary>
	/// 是否成功连接远端
	/// </summary>
	public boolean isConnected() {
		return mIsConnected;
	}

	/// <summary>
	/// 通信协议类型
	/// </summary>
	protected byte mCommType=1;
	/// <summary>
	/// 通信协议类型
	/// </summary>
	public int getCommType() {
		return mCommType;
	}
//#endregion
	
//#region Events 事件 通信事件
	protected List<OnCommListener> mOnCommListeners;
	/// <summary>
	/// 通信监听接口
	/// </summary>
	protected OnCommListener mOnCommListener = null;
	/// <summary>
	/// 设置通信监听接口
	/// </summary>
	public void setOnCommListener(OnCommListener event)
	{
		this.mOnCommListener=event;
	}
	/// <summary>
	/// 添加通信监听接口
	/// </summary>
	public void addOnCommListener(OnCommListener event)
	{
		// The list is created on the first add. Duplicates are kept, so a listener added twice is
		// notified twice, and each remove takes out one occurrence.
		if(mOnCommListeners==null)
		{
			mOnCommListeners=new ArrayList<OnCommListener>();
		}
		mOnCommListeners.add(event);
	}
	/// <summary>
	/// 移除通信监听接口
	/// </summary>
	public void removeOnCommListener(OnCommListener event)
	{
		if(mOnCommListeners==null)
		{
			return;
		}
		mOnCommListeners.remove(event);
	}
	
	/// <summary>
	/// 触发状态事件
	/// </summary>
	protected void raiseStatus(StatusEventArg event) {
		// Status events report mObject as the sender, while raiseDataReceived(ByteEventArg)
		// reports this.
		this.raiseStatus(this.mObject, event);
	}
	
	/// <summary>
	/// 触发状态事件
	/// </summary>
	protected void raiseStatus(Object obj, StatusEventArg event) {
		// The single listener from setOnCommListener is notified first, then the added listeners
		// in the order they were added.
		if (mOnCommListener != null) {
			mOnCommListener.onStatus(obj,event);
		}
		if (mOnCommListeners != null) {
			if (mOnCommListeners.size() > 0) {
				for (OnCommListener iListener : mOnCommListeners) {
					iListener.onStatus(obj,event);
				}
			}
		}
	}
	
	/// <summary>
	/// 触发数据接收事件
	/// </summary>
	protected void raiseDataReceived(ByteEventArg event) {
		this.raiseDataReceived(this, event);
	}
	
	/// <summary>
	/// 触发数据接收事件
	/// </summary>
	protected void raiseDataReceived(Object obj, ByteEventArg event) {
		if (mOnCommListener!=null) {
			mOnCommListener.onReceived(obj,event);
		}
		if (mOnCommListeners != null) {
			if (mOnCommListeners.size() > 0) {
				for (OnCommListener iListener : mOnCommListeners) {
					iListener.onReceived(obj,event);
				}
			}
		}
	}
//#endregion

//#region Public Method 公共方法 基础方法	
	/// <summary>
	/// 连接<br/>
	/// 需要在设置了远程主机名称
	/// {@linkplain com.ad.comm.SioBase#mHost mHost}、
	/// 远程主机设备的端口号
	/// {@linkplain com.ad.comm.SioBase#mPort mPort}后
	/// 方可尝试连接远端设备
	/// </summary>
	/// <returns>连接结果。true：成功。false：失败。</returns>
	public abstract boolean connect();

	/// <summary>
	/// 重载连接方法<br/>
	/// 基于传入的参数设置远程主机名称{@linkplain com.ad.comm.SioBase#mHost mHost}、
	/// 远程主机设备的端口号{@linkplain com.ad.comm.SioBase#mPort mPort}
	/// 后尝试连接远端设备
	/// </summary>
	/// <param name="host">远程主机名称</param>
	/// <param name="port">通信端口号</param>
	/// <returns>连接结果。true：成功。false：失败。</returns>
	public abstract boolean connect(String host, int port);

	/// <summary>
	/// 连接断开
	/// </summary>
	public abstract void disConnect();

	/// <summary>
	/// 数据发送
	/// </summary>
	/// <param name="iData">待发送的二进制数组</param>
	/// <returns>发送是否成功。true=成功。false=失败</returns>
	public abstract boolean send(byte[] iData);

	/// <summary>
	/// 数据发送
	/// </summary>
	/// <param name="iData">待发送的16进制字符串</param>
	/// <returns>发送是否成功。true=成功。false=失败</returns>
	public boolean sendHexStr(String iData) {
		// A malformed string throws from the parse instead of returning false.
		byte[] bytSend = HexStringToByteArray(iData);
		return this.send(bytSend);
	}

	
	/**
	 * Byte数组转16进制字符串
	 * @param bts  数据源数据
	 * @param offset 要截取时的起始位置。
	 * @param count 要截取的长度。
	 * @return 16进制字符串
	 */
	public static String ByteArrayToHexString(byte[] bts, int offset, int count) {
		String ret = "";
		// Reads bts[offset] through bts[offset + count - 1]. Each byte becomes two uppercase
		// digits, so {0x0A, (byte) 0xFF} gives "0AFF".
		for (int i = offset; i < offset + count; i++) {
			String hex = Integer.toHexString(bts[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

	/**
	 * 16进制字符串转Byte数组，忽略空格
	 * @param hex 16进制字符串
	 * @return Byte数组
	 */
	public static byte[] HexStringToByteArray(String hex) {
		// Only spaces are removed. The length is halved with integer division, so a trailing odd
		// digit is dropped: "0A FF 1" gives {0x0A, (byte) 0xFF}. A pair that is not hex throws
		// NumberFormatException.
		hex = hex.replace(" ", "");
		byte[] bts = new byte[hex.length() / 2];
		for (int i = 0; i < bts.length; i++) {
			bts[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2),
					16);
		}
		return bts;
	}
	
	/**
	 *获取远端数据数量<br/>
	 *获取输入流对象中，所接收到的数据量。
	 * @return 远端数据数量
	 */
	public abstract int available();

	/// <summary>
	/// 开始监听
	/// </summary>
	public abstract void startListener();

	/// <summary>
	/// 停止监听
	/// </summary>
	public abstract void stopListener();
//#endregion
}
