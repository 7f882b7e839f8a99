package transport;

/**
 * The base class from which Receivers are derived.  Subclasses
 * implement "unreliableReceive" and pass data to the application
 * through "deliver".
 * <p>
 * "unreliableReceive" and timeout actions are both called while holding
 * the lock on this object, so they never run at the same time.
 *
 * @see Transport
 */
public abstract class Receiver extends Transport {
	/* Flag set when writing into the shared rcv_buffer is allowed. */
	private boolean writing_allowed = true;

	/* The buffer into which delivery writes data. */
	private byte rcv_buffer[] = new byte[Transport.MAX_PACKET_SIZE];

	/* Offset at which receive() should copy out new data. */
	private int rcv_offset;

	/* Length of valid data in the rcv_buffer[], available to receive(). */
	private int rcv_length;

	/**
	 * Called by an application to receive a message.  If there is no data
	 * waiting when this function is called, it sleeps until a message
	 * does arrive.  Every "received" message <b>must</b> come from a
	 * call to the "deliver" method.  Do not return some data waiting
	 * around in a queue!
	 *
	 * @param data is an array of bytes into which data is to be copied
	 * from a recently arriving packet.
	 *
	 * @param offset is the index in data into which the first byte of
	 * arriving data should be copied.
	 *
	 * @param limit is the maximum number of bytes to copy into data.
	 *
	 * @return number of bytes copied into data starting at offset,
	 * or END_OF_STREAM if there is no more data coming.
	 */
	public final synchronized int receive(byte data[], int offset, int limit)
			throws InterruptedException {
		/* Wait for data to come in! */
		while (rcv_length == 0)
			wait();

		// A negative length is END_OF_STREAM. It is never cleared, so every later call returns it
		// again.
		if (rcv_length < 0) { // END_OF_STREAM
			return rcv_length;
		} else if (rcv_length > limit) {
			// The packet is bigger than the caller's space: copy "limit" bytes and keep the rest
			// for the next call. For example, 700 bytes with limit 500 returns 500 and leaves 200
			// at rcv_offset 500.
			int i;

			for (i = 0; i < limit; i++)
				data[offset + i] = rcv_buffer[rcv_offset + i];
			rcv_offset += limit;
			rcv_length -= limit;
			notify();
			return limit;
		} else {
			int len = rcv_length;

			// The copy runs backwards and counts rcv_length down to 0, which marks the buffer
			// empty for deliver.
			do
				data[offset + --rcv_length] = rcv_buffer[rcv_offset
						+ rcv_length];
			while (rcv_length > 0);

			notify();
			return len;
		}
	}

	/**
	 * This function is to be used by subclasses to deliver data to the
	 * application.
	 */
	protected final void deliver(byte data[], int offset, int length) {
		// Zero is the "empty" marker in rcv_length, so a zero-length delivery would leave receive
		// asleep.
		if (length == 0) {
			System.err
					.println("Receiver: error: deliver was called with zero length.");
			return;
		}

		synchronized (this) {
			try {
				// This runs inside unreliableReceive, so the listener blocks here until the
				// application has drained the previous packet. wait releases the lock so receive
				// can run.
				while (rcv_length != 0)
					wait();

				// length must be at most MAX_PACKET_SIZE, the buffer size. Passing END_OF_STREAM
				// copies nothing and marks the end of the stream.
				for (int i = 0; i < length; i++)
					rcv_buffer[i] = data[i + offset];

				rcv_offset = 0;
				rcv_length = length;
				notify();
			} catch (InterruptedException e) {
				System.err
						.println("Receiver.deliver: warning: interrupted while delivering to application.  Some data might be lost.");
			}
		}
	}
}
