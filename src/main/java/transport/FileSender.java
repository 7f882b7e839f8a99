package transport;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;

/**
 * The sender main() class that sends a file over a connection
 * using one of the available sender protocols.
 * 
 * The sender sends the named file to the receiver.
 *
 * @see FileReceiver
 */
public class FileSender {

    /**
     * The main() routine for creating a standalone program that
     * uses a file reader combined with one of the available sender
     * protocols.
     */
	static public void main( String argv[] ) throws Exception {
		// A sixth argument sets the loss rate as a whole-number percentage; with five arguments it
		// is 0.
		int error;

		switch( argv.length ) {
		case 5:
			error = 0; break;
		case 6:
			error = Integer.parseInt(argv[5]); break;
		default:
			System.err.println("Usage: FileSender <SenderClass> <local port> <destination host> <destination port> <filename> [error%]");
			return;
		}
		
		String sender = argv[0];

		int local_port = Integer.parseInt(argv[1]);
		String dst_host = argv[2];
		int dst_port = Integer.parseInt(argv[3]);

		String filename = argv[4];

		// Create an instance of "sender" and connect.
		Class c = ClassLoader.getSystemClassLoader().loadClass(sender);
		Sender s = (Sender)c.newInstance();

		s.setErrorPercentage(error);
		s.connect(local_port, InetAddress.getByName(dst_host), dst_port);

		// Send the file.
		FileInputStream fis;
		File ifile = new File(filename);

		try {
			fis = new FileInputStream(ifile);

			int n;		// Number of bytes read.

			// The buffer is larger than MAX_PACKET_SIZE (1024), so one read can need several send
			// calls.
			byte b[] = new byte[4000]; // File buffer.

		/* Read and send the whole file. */
			while( (n = fis.read(b)) != -1 ) {
				int start = 0;
				// send may report fewer bytes than asked for, so the rest is resent from the
				// advanced offset until the chunk is done.
				while ( n > 0 ) {
					int sent = s.send(b, start, n);
					n -= sent;
					start += sent;
				}
			}

		/* Close the file. */
			fis.close();

		} 
		catch (Exception e) {
			// Errors are only printed, so close and disconnect below still run and the receiver
			// still sees end of stream.
			e.printStackTrace();
		}

		s.close();
		s.disconnect();
	}
}
