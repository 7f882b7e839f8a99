package transport;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * The Transport class serves as the base class from which sender and receivers
 * are derived. Derivations from Transport must implement the
 * "unreliableReceive" method.
 * <p>
 * "unreliableReceive" is called while holding the lock on this object, as
 * are timeout actions, so derived classes can update their state there
 * without the two interfering.
 * 
 * @see Sender
 * @see Receiver
 */
public abstract class Transport implements Runnable {
	private DatagramSocket socket = null;
	private DatagramPacket rcv_packet = null;
	private DatagramPacket snd_packet = null;

	private static Random generator = new Random();
	
	/* Probability that any particular packet is lost: 0 <= x <= 1.0 */
	private double error = 0.0;

	/*
	 * This flag used to allow or block disconnect().
	 */
	private boolean disconnect_allowed = true;

	/**
	 * The timer thread starts when the object is built, before connect.
	 */
	private MyTimer timer = new MyTimer(this);

	private Thread listener;
	
	/** the maximum size transmitted over a connection */
	public static final int MAX_PACKET_SIZE = 1024;

	/** value of the length that denotes end of stream */
	public static final int END_OF_STREAM = -1;

	/**
	 * Opens the connection and starts listening on the network.
	 */
	public final synchronized void connect(int local_port, InetAddress host,
			int port) throws IllegalArgumentException, SocketException {
		// Binding to local_port and connecting the socket means only datagrams from host:port are
		// received.
		socket = new DatagramSocket(new InetSocketAddress(local_port));
		socket.connect(host, port);
		// Receive timeout of one minute.
		socket.setSoTimeout(60 * 1000);

		// Reconnecting reuses the existing packets and updates only the destination.
		if (snd_packet == null)
			snd_packet = new DatagramPacket(new byte[MAX_PACKET_SIZE],
					MAX_PACKET_SIZE, host, port);
		else {
			snd_packet.setAddress(host);
			snd_packet.setPort(port);
		}

		if (rcv_packet == null)
			rcv_packet = new DatagramPacket(new byte[MAX_PACKET_SIZE],
					MAX_PACKET_SIZE);

		// Only one listener thread is started per object, even if connect is called again.
		if (listener == null) {
			listener = new Thread(this);
			listener.setDaemon(true);
			listener.start();
		}
	}

	/**
	 * Update the disconnect_allowed flag and wakes us up so disconnect can
	 * possibly complete.
	 */
	protected final synchronized void allowDisconnect() {
		disconnect_allowed = true;
		notifyAll();
	}

	/**
	 * Prevent disconnection.
	 */
	protected final synchronized void blockDisconnect() {
		disconnect_allowed = false;
	}

	/**
	 * This waits until the protocol calls allowDisconnect.
	 */
	public final synchronized void disconnect() throws InterruptedException {
		while (disconnect_allowed != true)
			wait();
		// socket is set to null under this lock, so the listener's catch block sees null and exits
		// without an error message.
		if (socket != null) {
			socket.close();
			listener.interrupt();
			socket = null;
			listener = null;
			timer.stop();
		}
	}

	/**
	 * Receive an unreliable packet from the network.
	 * 
	 * @param data
	 *            is an array of bytes to receive a packet.
	 * @param offset
	 *            is the index of the first byte to store in the packet.
	 * @param length
	 *            is the number of bytes received in the packet.
	 */
	protected abstract void unreliableReceive(byte data[], int offset,
			int length);

	/**
	 * Send an unreliable packet over the network.
	 * 
	 * @param data
	 *            is an array of bytes to send.
	 * @param offset
	 *            is the index of the first byte to send.
	 * @param length
	 *            is the number of bytes to send.
	 */
	protected final void unreliableSend(byte data[], int offset, int length) {
		/* unreliableSend is very unreliable for testing purposes. */
		if (generator.nextDouble() >= error) {
			// Send failures are only printed, so the packet counts as lost, like a deliberate
			// drop.
			try {
				snd_packet.setData(data, offset, length);
				socket.send(snd_packet);
			} catch (Exception e) {
				System.err.println("unreliableSend: error sending packet: " + e);
			}
		}
	}

	/**
	 * Set a percentage of packets that will be lost.
	 */
	public final void setErrorPercentage(double error_percentage) {
		// For example, 10 becomes 0.1, and roughly 90% of packets go out because nextDouble() must
		// be at least 0.1.
		error = error_percentage / 100.0;
	}

	/**
	 * Start a timeout for a period of time. When the timeout has ended, the
	 * given action is run.
	 */
	public final synchronized void setTimeout(long msec, TimeoutAction todo) {
		timer.schedule(todo, msec);
	}

	/**
	 * remove a timeout action.
	 */
	public final synchronized void cancelTimeout(TimeoutAction a) {
		timer.cancel(a);
	}

	/**
	 * Listener loop that calls the unreliableReceive member
	 * function for each incoming packet.
	 */
	public final void run() {
		// As long as we still have a live connection to receive for
		while (socket != null) {
			try {
				socket.receive(rcv_packet);
				// Only we can get access to code in here:
				synchronized (this) {
					// The lock makes this exclusive with timeout actions and with synchronized
					// Sender and Receiver methods.
					unreliableReceive(rcv_packet.getData(), rcv_packet
							.getOffset(), rcv_packet.getLength());
				}
			} catch (SocketTimeoutException e) {
				// No packet for a minute: keep listening.
			} catch (IOException e) {
				// The lock waits for a disconnect in progress to finish, so a close caused by
				// disconnect is told apart from a real error.
				synchronized (this) {
					// We want to quietly exit if we disconnect silently.
					if (socket == null)
						break;
				}
				System.err
						.println("run: error receiving data from the network: "
								+ e);
				System.err.println("Terminating.");
				break;
			}
		}
	}
}
