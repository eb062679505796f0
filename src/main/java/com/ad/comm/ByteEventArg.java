package com.ad.comm;

/// <summary>
/// 数据接收事件参数
/// </summary>
public class ByteEventArg {
	/// <summary>
	/// 接收到的数据
	/// </summary>
	private byte[] mBytes;

	public ByteEventArg(byte[] bytes) {
		mBytes = bytes;
	}

	/// <summary>
	/// 获取接收到的数据
	/// </summary>
	public byte[] getBytes() {
		return mBytes;
	}
}
