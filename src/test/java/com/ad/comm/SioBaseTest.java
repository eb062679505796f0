/*
 * Exercises SioBase through SioNetClient objects that never reach a peer: listener fan-out on
 * failed connect and disconnect, the static hex helpers, and the shared newest-link reference.
 */
package com.ad.comm;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Test;

import com.ad.comm.net.SioNetClient;

/// <summary>
/// SioBase 的事件、16进制方法与静态连接，经由一个未连接的 SioNetClient
/// </summary>
public class SioBaseTest {
	@Test
	public void statusReachesSetAndAddedListenersNotRemovedOnes() throws Exception {
		// The free port is found and then closed again, so the later connect is refused.
		int port;
		try (ServerSocket server = new ServerSocket(0)) {
			port = server.getLocalPort();
		}
		SioNetClient link = new SioNetClient();
		Recorder set = new Recorder(), added = new Recorder(), other = new Recorder(), removed = new Recorder();
		link.setOnCommListener(set);
		link.addOnCommListener(added);
		link.addOnCommListener(removed);
		link.addOnCommListener(other);
		link.removeOnCommListener(removed);
		assertFalse(link.connect("127.0.0.1", port));
		link.disConnect();
		for (Recorder r : new Recorder[] { set, added, other }) {
			// Connecting (1), connect failed (3), then disconnect failed (14), because nothing was
			// connected.
			assertEquals(Arrays.asList(1, 3, 14), r.mStatus);
		}
		assertTrue(removed.mStatus.isEmpty());
	}

	@Test
	public void hexHelpers() {
		assertArrayEquals(new byte[] { 1, 42, -1 }, SioBase.HexStringToByteArray("01 2a FF"));
		// Offset 1 with count 3 takes 42, -1 and 11, giving uppercase "2AFF0B" with no separators.
		assertEquals("2AFF0B", SioBase.ByteArrayToHexString(new byte[] { 1, 42, -1, 11, 7 }, 1, 3));
		assertFalse(new SioNetClient().sendHexStr("01 02"));
	}

	/**
	 * Constructing a link makes it the shared one. After setADSio(null), getADSio throws, which
	 * the expected exception accepts.
	 */
	@Test(expected = NullPointerException.class)
	public void sharedConnectionIsTheNewestLinkUntilCleared() throws Exception {
		SioNetClient link = new SioNetClient();
		assertSame(link, SioBase.getADSio());
		SioBase.setADSio(null);
		SioBase.getADSio();
	}
}
