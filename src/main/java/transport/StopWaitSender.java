package transport;

/**
 * A stop-and-wait sender with an alternating sequence bit.  Each packet
 * is one header byte holding the sequence bit, then the data; the header
 * byte alone marks the end of the stream.  A packet is sent again on
 * every timeout until the receiver ACKs it with its header byte.
 *
 * @see StopWaitReceiver
 */
public class StopWaitSender extends Sender {
	/** milliseconds to wait for an ACK before a packet is sent again */
	public static final long TIMEOUT = 20;

	/* The outstanding packet: the sequence bit, then the data. */
	private byte packet[] = new byte[MAX_PACKET_SIZE];

	/* Length of the outstanding packet, 1 for the end of the stream. */
	private int packet_length;

	/* Sequence bit of the outstanding packet. */
	private byte seq = 0;

	/* The timeout of the outstanding packet.  One that has been replaced
	 * may still run once, as the timer calls it after leaving its list.
	 */
	private TimeoutAction resend;

	/**
	 * Sends at most MAX_PACKET_SIZE - 1 bytes and blocks further sends
	 * until they are ACKed.
	 */
	protected int reliableSend(byte data[], int offset, int length) {
		int n = Math.min(length, MAX_PACKET_SIZE - 1);

		packet[0] = seq;
		System.arraycopy(data, offset, packet, 1, n);
		packet_length = n + 1;
		resend = new TimeoutAction() {
			public void timeoutAction() {
				if (resend == this) {
					unreliableSend(packet, 0, packet_length);
					setTimeout(TIMEOUT, this);
				}
			}
		};
		unreliableSend(packet, 0, packet_length);
		setTimeout(TIMEOUT, resend);
		blockSender();
		return n;
	}

	/**
	 * Takes the ACK of the outstanding packet; any other ACK is ignored.
	 */
	protected void unreliableReceive(byte data[], int offset, int length) {
		if (data[offset] != seq)
			return;
		cancelTimeout(resend);
		resend = null;
		seq ^= 1;
		resumeSender();
		if (packet_length == 1)
			allowDisconnect();
	}

	/**
	 * Sends the end of the stream once the last data is ACKed;
	 * disconnect() then waits for its ACK.
	 */
	public void close() {
		blockDisconnect();
		try {
			send(packet, 0, 0);
		} catch (InterruptedException e) {
			System.err.println("StopWaitSender.close: interrupted before the end of the stream was sent.");
		}
	}
}
