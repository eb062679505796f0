// 替身（stand-in）：javax.usb 的提供者（UsbServices），代替 USB 主机与导弹发射器硬件。
// 根集线器上挂三台发射器：一台版本1（04D8:003F），两台版本2（04D8:033F）。每台有一个 HID 接口
// （类 3，编号 0），中断端点 IN 0x81 与 OUT 0x01，最大包长 64。发射器记下每个 OUT 报告，并据其内容
// 在 IN 管道应答：版本1 以 82 n 数据... 答 81 n 数据...，其他不答；版本2 原样答回 n 数据...。
// IN 管道的读请求（asyncSubmit）像真设备一样挂着，直到有应答，或被 abortAllSubmissions、close 中止。
// 只应答 SioUsb、SioUsb2 调用的成员；由 stubs/javax.usb.properties 指定，不进主 jar。
package launcher;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

import javax.usb.UsbAbortException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbIrp;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.event.UsbServicesListener;
import javax.usb.util.DefaultUsbIrp;

public class LauncherServices implements UsbServices {
	/// <summary>
	/// 根集线器上的发射器：版本1，版本2 两台
	/// </summary>
	public static final List<Launcher> LAUNCHERS = Arrays.asList(new Launcher((short) 0x003F, (byte) 1, (short) 0x0100),
			new Launcher((short) 0x033F, (byte) 2, (short) 0x1000), new Launcher((short) 0x033F, (byte) 3, (short) 0x1010));

	private static final UsbHub ROOT_HUB = make(UsbHub.class, "root hub", values("isUsbHub", true,
			"getAttachedUsbDevices", Arrays.asList(LAUNCHERS.get(0).mDevice, LAUNCHERS.get(1).mDevice, LAUNCHERS.get(2).mDevice)));

	public UsbHub getRootUsbHub() {
		return ROOT_HUB;
	}

	/**
	 * Listeners are ignored here, so no attach or detach event is ever raised, unlike a real
	 * provider, which notifies them of device changes.
	 */
	public void addUsbServicesListener(UsbServicesListener listener) {
	}

	public void removeUsbServicesListener(UsbServicesListener listener) {
	}

	public String getApiVersion() {
		return "1.0.2";
	}

	public String getImpVersion() {
		return "stand-in";
	}

	public String getImpDescription() {
		return "USB missile launcher stand-in";
	}

	/// <summary>
	/// 造一个 javax.usb 对象：toString、hashCode、equals 在此作答，其余按方法名交给 answer
	/// </summary>
	@SuppressWarnings("unchecked")
	static <T> T make(Class<T> type, String text, BiFunction<String, Object[], Object> answer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			switch (method.getName()) {
			case "toString":
				return text;
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			default:
				return answer.apply(method.getName(), args);
			}
		});
	}

	/// <summary>
	/// 按方法名给出固定值：名、值、名、值...
	/// </summary>
	static BiFunction<String, Object[], Object> values(Object... pairs) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put((String) pairs[i], pairs[i + 1]);
		}
		return (name, args) -> map.get(name);
	}

	/// <summary>
	/// 一台发射器
	/// </summary>
	public static class Launcher {
		/// <summary>
		/// 收到的 OUT 报告
		/// </summary>
		public final List<byte[]> mReports = new CopyOnWriteArrayList<byte[]>();
		/// <summary>
		/// 等 IN 管道送出的应答
		/// </summary>
		private final Queue<byte[]> mAnswers = new ConcurrentLinkedQueue<byte[]>();
		/// <summary>
		/// IN 管道上等应答的读请求
		/// </summary>
		public final Queue<UsbIrp> mPendingReads = new ConcurrentLinkedQueue<UsbIrp>();
		private final Pipe mIn;
		private final boolean mVersion1;
		private boolean mClaimed;
		public final UsbDevice mDevice;

		Launcher(short productId, byte serial, short bcd) {
			mVersion1 = productId == 0x003F;
			String name = String.format("launcher 04d8:%04x serial %d", productId, serial);
			UsbEndpointDescriptor endpointDesc = make(UsbEndpointDescriptor.class, "64 bytes", values("wMaxPacketSize", (short) 64));
			Pipe in = mIn = new Pipe(name, true, endpointDesc), out = new Pipe(name, false, endpointDesc);
			UsbInterfaceDescriptor ifaceDesc = make(UsbInterfaceDescriptor.class, "HID", values("bInterfaceClass", (byte) 3,
					"bInterfaceNumber", (byte) 0, "bInterfaceSubClass", (byte) 0, "bInterfaceProtocol", (byte) 0, "bNumEndpoints", (byte) 2));
			UsbInterface iface = make(UsbInterface.class, name + " HID", (method, args) -> {
				switch (method) {
				case "isClaimed":
					return mClaimed;
				// Claim and release only set a flag. Claiming twice or releasing an unclaimed
				// interface succeeds here, whereas javax.usb throws UsbClaimException or
				// UsbNotClaimedException.
				case "claim":
				case "release":
					mClaimed = method.equals("claim");
					return null;
				case "getUsbInterfaceDescriptor":
					return ifaceDesc;
				case "getUsbEndpoints":
					return Arrays.asList(in.mEndpoint, out.mEndpoint);
				}
				return null;
			});
			UsbConfiguration config = make(UsbConfiguration.class, name + " config", values("getUsbInterfaces", Arrays.asList(iface)));
			UsbDeviceDescriptor desc = make(UsbDeviceDescriptor.class, name, values("idVendor", (short) 0x04D8,
					"idProduct", productId, "iSerialNumber", serial, "bcdDevice", bcd));
			mDevice = make(UsbDevice.class, name, values("isUsbHub", false, "getUsbDeviceDescriptor", desc,
					"getActiveUsbConfiguration", config, "isConfigured", true));
		}

		/// <summary>
		/// 发射器对一个 OUT 报告的应答，无应答时为 null
		/// </summary>
		private byte[] answer(byte[] report) {
			if (!mVersion1) {
				return Arrays.copyOf(report, 1 + (report[0] & 0xFF));
			}
			if ((report[0] & 0xFF) != 0x81) {
				return null;
			}
			byte[] answer = Arrays.copyOf(report, 2 + (report[1] & 0xFF));
			answer[0] = (byte) 0x82;
			return answer;
		}

		/// <summary>
		/// 把等着的应答依次填入等着的读请求，通知 IN 管道的监听后完成该请求
		/// </summary>
		private synchronized void deliver() {
			while (!mAnswers.isEmpty() && !mPendingReads.isEmpty()) {
				byte[] answer = mAnswers.poll();
				UsbIrp irp = mPendingReads.poll();
				System.arraycopy(answer, 0, irp.getData(), 0, answer.length);
				irp.setActualLength(answer.length);
				UsbPipeDataEvent event = new UsbPipeDataEvent(mIn.mPipe, irp);
				for (UsbPipeListener listener : mIn.mListeners) {
					listener.dataEventOccurred(event);
				}
				irp.complete();
			}
		}

		/// <summary>
		/// 中断端点及其管道：OUT 收下报告并备好应答，IN 送出等着的应答
		/// </summary>
		private class Pipe {
			private boolean mOpen;
			private final List<UsbPipeListener> mListeners = new CopyOnWriteArrayList<UsbPipeListener>();
			final UsbPipe mPipe;
			final UsbEndpoint mEndpoint;

			Pipe(String name, boolean in, UsbEndpointDescriptor desc) {
				mPipe = make(UsbPipe.class, name + (in ? " IN 0x81" : " OUT 0x01"), this::answerPipe);
				mEndpoint = make(UsbEndpoint.class, name + (in ? " IN 0x81" : " OUT 0x01"), values("getType", UsbConst.ENDPOINT_TYPE_INTERRUPT,
						"getDirection", in ? UsbConst.ENDPOINT_DIRECTION_IN : UsbConst.ENDPOINT_DIRECTION_OUT,
						"getUsbPipe", mPipe, "getUsbEndpointDescriptor", desc));
			}

			private Object answerPipe(String method, Object[] args) {
				switch (method) {
				case "open":
					mOpen = true;
					return null;
				case "close":
				case "abortAllSubmissions":
					mOpen = mOpen && method.equals("abortAllSubmissions");
					for (UsbIrp irp; (irp = mPendingReads.poll()) != null;) {
						irp.setUsbException(new UsbAbortException());
						irp.complete();
					}
					return null;
				case "isOpen":
					return mOpen;
				// isActive is always true, whatever configuration is active.
				case "isActive":
					return true;
				case "getUsbEndpoint":
					return mEndpoint;
				case "addUsbPipeListener":
					mListeners.add((UsbPipeListener) args[0]);
					return null;
				case "removeUsbPipeListener":
					mListeners.remove(args[0]);
					return null;
				// Submissions are accepted on a pipe that was never opened, unlike javax.usb,
				// which throws UsbNotOpenException. Only asyncSubmit checks mOpen here.
				case "syncSubmit":
					byte[] report = (byte[]) args[0];
					mReports.add(report.clone());
					byte[] answer = answer(report);
					if (answer != null) {
						mAnswers.add(answer);
						deliver();
					}
					return report.length;
				case "asyncSubmit":
					if (!mOpen) {
						throw new UsbNotOpenException();
					}
					// A fresh irp wraps the caller's buffer, and deliver fills it directly.
					UsbIrp irp = new DefaultUsbIrp((byte[]) args[0]);
					mPendingReads.add(irp);
					deliver();
					return irp;
				}
				return null;
			}
		}
	}
}
