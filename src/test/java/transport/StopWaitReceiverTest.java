/*
 * Drives StopWaitReceiver by hand: a plain UDP socket sends raw packets with the header byte in
 * front and reads back the one-byte ACKs, while the test thread reads the delivered data through
 * receive.
 */
package transport;

import static org.junit.jupiter.api.Assertions.*;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * StopWaitReceiver with a plain socket playing the sender.
 */
@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class StopWaitReceiverTest {
	@Test
	void splitsLargePacketAndAcksButDropsRepeat() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		// The second socket is opened only to learn a free port, and it is closed before the
		// receiver binds that port.
		try (DatagramSocket peer = new DatagramSocket(0, loopback); DatagramSocket free = new DatagramSocket(0)) {
			int port = free.getLocalPort();
			free.close();
			StopWaitReceiver r = new StopWaitReceiver();
			r.connect(port, loopback, peer.getLocalPort());
			peer.connect(loopback, port);

			// Header byte 0 matches the expected sequence bit; the 700 data bytes count up from 1
			// and wrap when cast to byte.
			byte packet[] = new byte[701];
			for (int i = 1; i < packet.length; i++)
				packet[i] = (byte) i;
			// The buffer has room for two bytes, so an ACK longer than one byte would show up as
			// length 2.
			byte ack[] = new byte[2];
			DatagramPacket ack_packet = new DatagramPacket(ack, ack.length);

			peer.send(new DatagramPacket(packet, packet.length));
			peer.receive(ack_packet);
			assertEquals(1, ack_packet.getLength());
			assertEquals(0, ack[0]);

			byte data[] = new byte[1000];
			// One 700-byte delivery is split across reads of at most 500 bytes: 500 bytes, then
			// the remaining 200.
			assertEquals(500, r.receive(data, 0, 500));
			assertEquals(200, r.receive(data, 500, 500));
			assertArrayEquals(Arrays.copyOfRange(packet, 1, 701), Arrays.copyOf(data, 700));

			// The repeat is ACKed again; the next delivery is the packet after it.
			peer.send(new DatagramPacket(packet, packet.length));
			peer.receive(ack_packet);
			assertEquals(0, ack[0]);
			peer.send(new DatagramPacket(new byte[] { 1, 42 }, 2));
			peer.receive(ack_packet);
			assertEquals(1, ack[0]);
			assertEquals(1, r.receive(data, 0, 500));
			assertEquals(42, data[0]);
		}
	}
}
