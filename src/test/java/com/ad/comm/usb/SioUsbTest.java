/*
 * Runs SioUsb and SioUsb2 against the three launchers on the stub root hub: index 0 answers only
 * prefixed reports, while indexes 1 and 2 echo length-prefixed data. Launchers are static and
 * shared between tests, so each test clears the report list first. Tests check connect handshakes,
 * outgoing framing, echoed data, and that reads are never stacked.
 */
package com.ad.comm.usb;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import javax.usb.UsbDevice;

import org.junit.Test;

import com.ad.comm.Recorder;
import com.ad.comm.SioBase;

import launcher.LauncherServices;
import launcher.LauncherServices.Launcher;

/// <summary>
/// SioUsb 与 SioUsb2 经 stubs/ 中的发射器替身
/// </summary>
public class SioUsbTest {
	/// <summary>
	/// 发射器收到的第 index 个报告的前 count 字节
	/// </summary>
	private static String report(Launcher launcher, int index, int count) {
		// Reports are compared only on their first count bytes.
		return SioBase.ByteArrayToHexString(launcher.mReports.get(index), 0, count);
	}

	@Test(timeout = 20000)
	public void version1SendsWithHeadAndHearsAnswers() throws Exception {
		Launcher launcher = LauncherServices.LAUNCHERS.get(0);
		launcher.mReports.clear();
		SioUsb usb = new SioUsb();
		Recorder recorder = Recorder.on(usb);
		// Connecting sends two reports that begin 80 55 AA.
		assertTrue(usb.connect("0811", 1));
		assertEquals(Arrays.asList(1, 0), recorder.mStatus);
		assertTrue(recorder.mMessages.get(1).contains("Version:1.00"));
		assertEquals(2, launcher.mReports.size());
		assertEquals("8055AA", report(launcher, 0, 3));
		assertEquals("8055AA", report(launcher, 1, 3));
		Thread.sleep(200);
		// After 200 ms at most one read request may wait on the IN pipe, so the reader submits a
		// new read only after the previous one completes.
		assertTrue("reads pile up", launcher.mPendingReads.size() <= 1);
		assertTrue(usb.send(new byte[] { 1, 2, 3 }));
		// Version 1 framing is 81, length, data. The launcher answers 82 03 01 02 03, and only the
		// data 1, 2, 3 reaches the listener.
		assertEquals("8103010203", report(launcher, 2, 5));
		recorder.expect(usb, new byte[] { 1, 2, 3 });
		usb.disConnect();
		assertEquals(Arrays.asList(1, 0, 10), recorder.mStatus);
	}

	@Test(timeout = 20000)
	public void version2SendsLengthFirst() throws Exception {
		Launcher launcher = LauncherServices.LAUNCHERS.get(1);
		launcher.mReports.clear();
		SioUsb usb = new SioUsb();
		Recorder recorder = Recorder.on(usb);
		assertTrue(usb.connect("0812", 1));
		assertTrue(usb.send(new byte[] { 1, 2, 3 }));
		// Version 2 framing is length then data. The launcher echoes it, and the listener again
		// receives only 1, 2, 3.
		assertEquals("03010203", report(launcher, 0, 4));
		recorder.expect(usb, new byte[] { 1, 2, 3 });
		usb.disConnect();
	}

	@Test
	public void unknownDeviceIsNotFound() {
		assertNull(new SioUsb().findDevice((short) 0x1234, (short) 0x5678));
	}

	@Test
	public void disConnectWithoutAConnection() {
		SioUsb usb = new SioUsb();
		Recorder recorder = Recorder.on(usb);
		usb.disConnect();
		// SioUsb reports 10 even when nothing was connected, unlike the 14 seen for network and
		// serial links.
		assertEquals(Arrays.asList(10), recorder.mStatus);
		SioUsb2 usb2 = new SioUsb2();
		Recorder recorder2 = Recorder.on(usb2);
		// A null device gives connecting (1) then failed (4).
		assertFalse(usb2.connect(null));
		usb2.disConnect();
		assertEquals(Arrays.asList(1, 4, 10), recorder2.mStatus);
	}

	@Test(timeout = 20000)
	public void sioUsb2TalksToTheChosenLauncher() throws Exception {
		Launcher first = LauncherServices.LAUNCHERS.get(1), second = LauncherServices.LAUNCHERS.get(2);
		List<UsbDevice> list = SioUsb2.findDeviceList();
		// Only the two version-2 launchers are listed, in hub order.
		assertEquals(Arrays.asList(first.mDevice, second.mDevice), list);
		first.mReports.clear();
		second.mReports.clear();
		SioUsb2 usb = new SioUsb2();
		Recorder recorder = Recorder.on(usb);
		assertTrue(usb.connect(list.get(1)));
		Thread.sleep(200);
		assertTrue("reads pile up", second.mPendingReads.size() <= 1);
		assertTrue(usb.send(new byte[] { 4, 5 }));
		assertEquals("020405", report(second, 0, 3));
		// Nothing may reach the launcher that was not chosen.
		assertTrue(first.mReports.isEmpty());
		recorder.expect(usb, new byte[] { 4, 5 });
		usb.disConnect();
		assertEquals(Arrays.asList(1, 0, 10), recorder.mStatus);
	}
}
