/*
 * Tests SioNetClient both as an outgoing client against a loopback ServerSocket and as a wrapper
 * around a socket the server accepted. Bytes go out through send and come back through the
 * listener.
 */
package com.ad.comm.net;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Test;

import com.ad.comm.ByteEventArg;
import com.ad.comm.Recorder;
import com.ad.comm.SioBase;

/// <summary>
/// SioNetClient 作为客户端，以及包装服务端接受的连接
/// </summary>
public class SioNetClientTest {
	@Test(timeout = 20000)
	public void clientSendsReceivesAndReconnects() throws Exception {
		// Port 0 picks a free port. The backlog of 1 holds the client connection until accept is
		// called.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			SioNetClient client = new SioNetClient();
			Recorder recorder = Recorder.on(client);
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
			assertEquals(Arrays.asList(1, 0), recorder.mStatus);
			try (Socket peer = server.accept()) {
				assertTrue(client.send(new byte[] { 1, 2, 3 }));
				byte[] got = new byte[3];
				new DataInputStream(peer.getInputStream()).readFully(got);
				assertArrayEquals(new byte[] { 1, 2, 3 }, got);
				peer.getOutputStream().write(new byte[] { 4, 5 });
				recorder.expect(client, new byte[] { 4, 5 });
			}
			// After the peer socket closes, disConnect still reports 10.
			client.disConnect();
			assertEquals(Arrays.asList(1, 0, 10), recorder.mStatus);
			// The same object must connect again after disConnect.
			assertTrue(client.connect("127.0.0.1", server.getLocalPort()));
			// The second connection is accepted only to be closed, so the server can close
			// cleanly.
			server.accept().close();
			client.disConnect();
		}
	}

	@Test(timeout = 20000)
	public void acceptedSocketEchoesThroughItsSender() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
				Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
			SioNetClient accepted = new SioNetClient(server.accept());
			// Echoes through the sender argument, which must be the link that received the bytes.
			accepted.setOnCommListener(new Recorder() {
				public void onReceived(Object sender, ByteEventArg event) {
					((SioBase) sender).send(event.getBytes());
				}
			});
			client.getOutputStream().write(new byte[] { 7, 8, 9 });
			byte[] got = new byte[3];
			new DataInputStream(client.getInputStream()).readFully(got);
			assertArrayEquals(new byte[] { 7, 8, 9 }, got);
			// Disconnecting the accepted link before the try block closes the client socket.
			accepted.disConnect();
		}
	}
}
