/*
 * Copies a file end to end through FileReceiver and FileSender over loopback UDP with the
 * stop-and-wait classes, then checks the copy byte for byte. Each test writes its input into a
 * fresh temporary directory. transfer starts the receiver on its own thread, waits, runs the
 * sender on the test thread and joins the receiver, so a test checks the output only after both
 * sides have returned.
 */
package transport;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * FileReceiver and FileSender with the stop-and-wait protocol on loopback.
 */
@Timeout(value = 30, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class FileTransferTest {
	@TempDir
	File dir;

	/**
	 * Runs FileReceiver in a thread, then FileSender after delay ms, and waits for both.
	 */
	void transfer(File in, File out, String error, long delay) throws Exception {
		int receiver_port, sender_port;
		// Binding to port 0 lets the system pick two free ports; both sockets close at the end of
		// the block so that the receiver and sender can bind those ports themselves.
		try (DatagramSocket a = new DatagramSocket(0); DatagramSocket b = new DatagramSocket(0)) {
			receiver_port = a.getLocalPort();
			sender_port = b.getLocalPort();
		}
		// A one-element array lets the lambda hand back an exception; joining the thread makes
		// that write visible before the check.
		Exception failure[] = new Exception[1];
		Thread receiver = new Thread(() -> {
			try {
				FileReceiver.main(new String[] { "transport.StopWaitReceiver", "" + receiver_port,
						"localhost", "" + sender_port, out.getPath(), error });
			} catch (Exception e) {
				failure[0] = e;
			}
		});
		receiver.start();
		// The receiver must be listening before the first packet is sent.
		Thread.sleep(delay);
		FileSender.main(new String[] { "transport.StopWaitSender", "" + sender_port,
				"localhost", "" + receiver_port, in.getPath(), error });
		receiver.join();
		assertNull(failure[0]);
	}

	@Test
	void copiesFileDespiteLoss() throws Exception {
		byte data[] = new byte[10000];
		new Random(1).nextBytes(data);
		File in = new File(dir, "original.bin"), out = new File(dir, "copy.bin");
		Files.write(in.toPath(), data);

		transfer(in, out, "20", 500);

		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	@Timeout(value = 90, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
	void receiverStillListensAfterAMinuteWithoutPackets() throws Exception {
		byte data[] = new byte[2000];
		new Random(2).nextBytes(data);
		File in = new File(dir, "original.bin"), out = new File(dir, "copy.bin");
		Files.write(in.toPath(), data);

		// With a 61-second delay the receiver sits idle for over a minute before the first packet,
		// which is why this test carries its own 90-second timeout.
		transfer(in, out, "0", 61 * 1000);

		assertArrayEquals(data, Files.readAllBytes(out.toPath()));
	}

	@Test
	void missingInputFileEndsBothWithEmptyFile() throws Exception {
		File out = new File(dir, "copy.bin");

		transfer(new File(dir, "missing.bin"), out, "0", 500);

		assertTrue(out.exists());
		assertEquals(0, out.length());
	}
}
