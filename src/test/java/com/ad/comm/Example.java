/*
 * Registers a printing listener before connecting, so the connecting status and the connected or
 * failed status are both printed, then connects to args[1] and args[2], sends args[3] as hex, and
 * disconnects after one second.
 */
package com.ad.comm;

import com.ad.comm.com.SioCom;
import com.ad.comm.net.SioNetClient;
import com.ad.comm.usb.SioUsb;
import com.ad.comm.usb.SioUsb2;

/// <summary>
/// 示例：连接一条链路，发送16进制数据，约一秒内打印收到的数据，然后断开<br/>
/// 参数：com|net|usb|usb2 HOST PORT HEX
/// </summary>
public class Example {
	public static void main(String[] args) throws Exception {
		// Any first argument other than com, net or usb, a typo included, selects SioUsb2.
		SioBase link = args[0].equals("com") ? new SioCom() : args[0].equals("net") ? new SioNetClient()
				: args[0].equals("usb") ? new SioUsb() : new SioUsb2();
		link.addOnCommListener(new OnCommListener() {
			public void onStatus(Object sender, StatusEventArg event) {
				System.out.println("status " + event.getStatus() + " " + event.getMessage());
			}

			public void onReceived(Object sender, ByteEventArg event) {
				byte[] bytes = event.getBytes();
				System.out.println("received from " + sender.getClass().getSimpleName() + ": "
						+ SioBase.ByteArrayToHexString(bytes, 0, bytes.length));
			}
		});
		// The device count is printed only for SioUsb2 and only before connecting.
		if (link instanceof SioUsb2) {
			System.out.println("launchers found: " + SioUsb2.findDeviceList().size());
		}
		if (!link.connect(args[1], Integer.parseInt(args[2]))) {
			System.out.println("connect failed");
			return;
		}
		System.out.println("sent: " + link.sendHexStr(args[3]));
		// The sleep gives received events time to arrive before disConnect ends the link.
		Thread.sleep(1000);
		link.disConnect();
	}
}
