package net.solnetix.seer.messaging;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.logging.Logger;

/**
 * The link to the neighbor over one TCP socket. Messages go both ways with Java serialization, and
 * this thread hands each message it reads to the Messenger.
 */
public class ClientConnection extends Thread {
	private static final Logger log = Logger.getLogger(ClientConnection.class.getCanonicalName());

	private final Socket socket;
	private final Messenger messenger;
	private final ObjectOutputStream out;

	public ClientConnection(Socket socket, Messenger messenger) throws IOException {
		super("ClientConnection");
		setDaemon(true);
		this.socket = socket;
		this.messenger = messenger;
		// The stream header goes out now, so the neighbor's reader can start.
		out = new ObjectOutputStream(socket.getOutputStream());
		out.flush();
	}

	public synchronized void send(SEERMessage msg) throws IOException {
		out.writeObject(msg);
		// Without a reset, a resent message would go out as a back-reference to its first state.
		out.reset();
		out.flush();
	}

	@Override
	public void run() {
		try {
			ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
			while(true) {
				messenger.messageArrived((SEERMessage)in.readObject());
			}
		} catch(IOException | ClassNotFoundException e) {
			log.info("Connection to the neighbor closed: "+e);
		}
	}

	public void close() throws IOException {
		socket.close();
	}
}
