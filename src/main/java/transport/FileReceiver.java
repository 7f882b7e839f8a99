package transport;

import java.io.FileOutputStream;
import java.net.InetAddress;

/**
 * The receiver main() class that receives a file over a connection
 * using one of the available receiver protocols.
 *
 * The receiver end writes all incoming data to a file.
 *
 * @see Receiver
 * @see FileSender
 */
public class FileReceiver {

    /**
     * The main() routine for creating a standalone program that
     * uses a file receiver combined with one of the available receiver
     * protocols.
     */
    static public void main( String argv[] ) throws Exception {
        // A sixth argument sets the loss rate as a whole-number percentage; with five arguments no
        // packets are dropped on purpose.
        int error;

        switch ( argv.length ) {
        case 5:
            error = 0;
            break;
        case 6:
            error = Integer.parseInt(argv[5]);
            break;
        default:
            System.err.println("Usage: FileReceiver <ReceiverClass> <local port> <destination host> <destination port> <filename> [error%]");
            return;
        }

        String receiver = argv[0];

        int local_port = Integer.parseInt(argv[1]);
        String dst_host = argv[2];
        int dst_port = Integer.parseInt(argv[3]);

        String filename = argv[4];

        // Create an instance of "receiver" and connect it up.
        Class c = ClassLoader.getSystemClassLoader().loadClass(receiver);
        // The named class needs a public no-argument constructor and must extend Receiver, or this
        // cast throws ClassCastException.
        Receiver r = (Receiver)c.newInstance();

        r.setErrorPercentage(error);
        r.connect(local_port, InetAddress.getByName(dst_host), dst_port);

        // Create a buffer to read in data.
        byte b[] = new byte[Transport.MAX_PACKET_SIZE];
        int size;

        // Keep receiving.
        FileOutputStream fos = new FileOutputStream(filename);

        // The loop ends when receive returns END_OF_STREAM (-1). It never returns zero, because it
        // sleeps while no data is waiting.
        while ( (size = r.receive(b, 0, Transport.MAX_PACKET_SIZE)) > 0 )
            fos.write(b, 0, size);

        fos.close();
        fos = null;

        // The file is closed first because disconnect may block until the protocol allows it.
        r.disconnect();
    }
}
