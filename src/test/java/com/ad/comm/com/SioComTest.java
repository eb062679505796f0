/*
 * Drives SioCom over a pseudo-terminal pair made by socat: SioCom opens end A while the test reads
 * and writes end B as plain files. The pair is created once per class and destroyed afterwards.
 * Each test checks the exact status sequence for success, a missing port and a bad baud rate.
 */
package com.ad.comm.com;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.ad.comm.Recorder;

/// <summary>
/// SioCom 经 socat 建立的一对伪终端 A、B：SioCom 打开 A，测试读写 B
/// </summary>
public class SioComTest {
	private static Process sSocat;
	private static File sA, sB;

	@BeforeClass
	public static void startPtyPair() throws Exception {
		File dir = Files.createTempDirectory("pty").toFile();
		sA = new File(dir, "A");
		sB = new File(dir, "B");
		// Raw mode with echo off makes B carry exactly the bytes written to A, and the reverse.
		sSocat = new ProcessBuilder("socat", "-d", "-d", "pty,raw,echo=0,link=" + sA, "pty,raw,echo=0,link=" + sB)
				.redirectErrorStream(true).redirectOutput(new File(dir, "socat.log")).start();
		// Waits at most 100 × 50 ms = 5 seconds for socat to create both links.
		for (int i = 0; i < 100 && !(sA.exists() && sB.exists()); i++) {
			Thread.sleep(50);
		}
		assertTrue("socat made no pty pair", sA.exists() && sB.exists());
		// RXTX 只列出 /dev/ttyS* 等，故指定串口
		System.setProperty("gnu.io.rxtx.SerialPorts", sA.getPath());
	}

	@AfterClass
	public static void stopPtyPair() {
		sSocat.destroy();
	}

	@Test(timeout = 20000)
	public void sendsReceivesAndDisconnects() throws Exception {
		SioCom com = new SioCom(sA.getPath(), 9600);
		Recorder recorder = Recorder.on(com);
		assertTrue(com.connect());
		// Connecting (1), then connected (0).
		assertEquals(Arrays.asList(1, 0), recorder.mStatus);
		try (DataInputStream in = new DataInputStream(new FileInputStream(sB));
				FileOutputStream out = new FileOutputStream(sB)) {
			assertTrue(com.sendHexStr("01 02 AB"));
			byte[] got = new byte[3];
			// readFully blocks until all three bytes have crossed the pair.
			in.readFully(got);
			assertArrayEquals(new byte[] { 1, 2, (byte) 0xAB }, got);
			out.write(new byte[] { 5, 6, 7 });
			recorder.expect(com, new byte[] { 5, 6, 7 });
		}
		com.disConnect();
		assertEquals(Arrays.asList(1, 0, 10), recorder.mStatus);
	}

	@Test
	public void missingPortFailsWithStatus4() {
		// The path names a file that does not exist in the temporary directory.
		SioCom com = new SioCom(new File(sA.getParentFile(), "none").getPath(), 9600);
		Recorder recorder = Recorder.on(com);
		assertFalse(com.connect());
		com.disConnect();
		// Connect failure is reported as 4. Disconnecting an unopened port adds 14.
		assertEquals(Arrays.asList(1, 4, 14), recorder.mStatus);
	}

	@Test(timeout = 20000)
	public void unsupportedBaudRateLeavesThePortFree() {
		// A failed connect with 12345 baud must release A, otherwise the following connect on the
		// same path could not open it.
		SioCom com = new SioCom(sA.getPath(), 12345);
		Recorder recorder = Recorder.on(com);
		assertFalse(com.connect());
		assertTrue(com.connect(sA.getPath(), 9600));
		com.disConnect();
		// The first attempt gives 1 then 3, the second 1 then 0, and disconnecting gives 10.
		assertEquals(Arrays.asList(1, 3, 1, 0, 10), recorder.mStatus);
	}
}
