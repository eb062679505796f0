package com.ad.comm;

/// <summary>
/// 通信监听接口<br/>
/// 由调用方实现，接收连接状态与数据接收事件
/// </summary>
public interface OnCommListener {
	/// <summary>
	/// 状态事件
	/// </summary>
	void onStatus(Object sender, StatusEventArg event);

	/// <summary>
	/// 数据接收事件
	/// </summary>
	void onReceived(Object sender, ByteEventArg event);
}
