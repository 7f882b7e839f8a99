package transport;

/**
 * The receiver of the stop-and-wait protocol of StopWaitSender.  Every
 * packet is ACKed with its header byte; only the one with the expected
 * sequence bit is delivered, so a repeat is never delivered twice.
 *
 * @see StopWaitSender
 */
public class StopWaitReceiver extends Receiver {
	/** milliseconds to stay connected after the end of the stream, to ACK it again if that ACK is lost */
	public static final long LINGER = 2000;

	/* Sequence bit of the next packet to deliver. */
	private byte expected = 0;

	/* The ACK: the header byte of the packet it answers. */
	private byte ack[] = new byte[1];

	protected void unreliableReceive(byte data[], int offset, int length) {
		ack[0] = data[offset];
		unreliableSend(ack, 0, 1);
		if (data[offset] != expected)
			return;
		expected ^= 1;
		if (length == 1) {
			blockDisconnect();
			setTimeout(LINGER, new TimeoutAction() {
				public void timeoutAction() {
					allowDisconnect();
				}
			});
			deliver(data, offset, END_OF_STREAM);
		} else
			deliver(data, offset + 1, length - 1);
	}
}
