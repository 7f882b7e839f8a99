package transport;

/**
 * The abstract class from which sending objects are derived.
 * Subclasses must provide real implementations for each of the
 * abstract methods.  Calls to "synchronized" should
 * be used whenever shared state information is modified to avoid
 * race conditions.
 *
 * @see Transport
 */
public abstract class Sender extends Transport {
	/* Used by blockSender() and resumeSender() to sleep and wake the
	 * thread that is blocked in send().
	 */
	private boolean sending_allowed = true;

	/**
	 * Send a message.  Do not return until the message is reliably
	 * delivered.  In this case, reliably simply means "unreliably
	 * send the message until we get an ACK from the receiver."
	 *
	 * @param data is an array of bytes waiting to be sent.
	 *
	 * @param offset is the index of the first byte in "data" that send
	 * should transmit.
	 *
	 * @param length is the number of bytes to transmit
	 *
	 * @return the number of bytes actually sent.
	 *
	 * @see Transport#unreliableSend
	 */
	public final synchronized int send(byte data[], int offset, int length)
			throws InterruptedException {
		/* Sleep while sending is blocked; resumeSender() will
		 * notify the thread when it's time to proceed.
		 */
		while (sending_allowed != true)
			wait();

		// reliableSend runs while holding this object's lock, so it is serialized with
		// unreliableReceive and timeout actions. It may return less than length.
		return reliableSend(data, offset, length);
	}

	/*
	 * These are "helper" functions to assist derived classes.
	 */

	/**
	 * Sleep the Sender thread if it calls send()
	 */
	protected final synchronized void blockSender() {
		// No notify is needed: this only makes later send calls wait.
		sending_allowed = false;
	}

	/**
	 * Wake a sleeping sender thread that called send().
	 */
	protected final synchronized void resumeSender() {
		// notifyAll wakes every thread blocked in send, not just one.
		sending_allowed = true;
		notifyAll();
	}

	/**
	 * The methods to be overridden (implemented) by subclasses.  The send()
	 * method, above, is just an alias that obeys the method-level
	 * synchronization and calls this function, reliableSend().  All of
	 * the same documentation applies.
	 *
	 * @return the actual number of bytes sent.  
	 */
	protected abstract int reliableSend(byte data[], int offset, int length);

	/**
	 * This method signals to the receiver at the other end of the
	 * connection that there is no more data coming.  If appropriate,
	 * close() may resume a blocked thread.
	 */
	public abstract void close();
}
