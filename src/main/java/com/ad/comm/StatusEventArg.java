package com.ad.comm;

/// <summary>
/// 状态事件参数<br/>
/// 0：已连接。1：连接中。2/3/4：连接失败。10：已断开。13/14：断开失败。24：发送失败。34：接收失败。
/// </summary>
public class StatusEventArg {
	/// <summary>
	/// 状态码
	/// </summary>
	private int mStatus;

	/// <summary>
	/// 状态信息
	/// </summary>
	private String mMessage;

	public StatusEventArg(int status) {
		this(status, "");
	}

	public StatusEventArg(int status, String message) {
		mStatus = status;
		mMessage = message;
	}

	/// <summary>
	/// 获取状态码
	/// </summary>
	public int getStatus() {
		return mStatus;
	}

	/// <summary>
	/// 获取状态信息
	/// </summary>
	public String getMessage() {
		return mMessage;
	}
}
