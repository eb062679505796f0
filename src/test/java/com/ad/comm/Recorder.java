/*
 * Records every status event and queues each received chunk with its sender, so a test thread can
 * block until a link has delivered a given byte sequence. The lists and the queue are concurrent
 * collections because events may be raised on a thread other than the test's.
 */
package com.ad.comm;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/// <summary>
/// 测试用监听：记下状态与收到的数据
/// </summary>
public class Recorder implements OnCommListener {
	public final List<Integer> mStatus = new CopyOnWriteArrayList<Integer>();
	public final List<String> mMessages = new CopyOnWriteArrayList<String>();
	private final BlockingQueue<Object[]> mReceived = new LinkedBlockingQueue<Object[]>();

	/// <summary>
	/// 设为 link 的通信监听
	/// </summary>
	public static Recorder on(SioBase link) {
		Recorder recorder = new Recorder();
		link.setOnCommListener(recorder);
		return recorder;
	}

	public void onStatus(Object sender, StatusEventArg event) {
		mStatus.add(event.getStatus());
		mMessages.add(event.getMessage());
	}

	public void onReceived(Object sender, ByteEventArg event) {
		// Sender and bytes are kept as a pair so expect can check who raised each chunk.
		mReceived.add(new Object[] { sender, event.getBytes() });
	}

	/// <summary>
	/// 等到收齐 bytes，每次事件的发送方都须是 sender
	/// </summary>
	public void expect(Object sender, byte[] bytes) throws InterruptedException {
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		// Chunks may arrive split, for example 5,6,7 as [5] then [6,7], which takes two polls.
		// Each poll waits at most 5 seconds. If the last chunk overshoots the expected length, the
		// final array comparison fails.
		while (got.size() < bytes.length) {
			Object[] event = mReceived.poll(5, TimeUnit.SECONDS);
			assertNotNull("received " + got.size() + " of " + bytes.length + " bytes", event);
			// Sender identity is checked per chunk, not equality.
			assertSame(sender, event[0]);
			byte[] part = (byte[]) event[1];
			got.write(part, 0, part.length);
		}
		assertArrayEquals(bytes, got.toByteArray());
	}
}
