package net.solnetix.seer.messaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.logging.Logger;

import net.solnetix.seer.messaging.processors.AckReply;
import net.solnetix.seer.messaging.processors.AckRequirement;
import net.solnetix.seer.messaging.processors.ChainedProcessor;
import net.solnetix.seer.messaging.processors.GroupRouter;
import net.solnetix.seer.messaging.processors.NameAndID;
import net.solnetix.seer.messaging.processors.NodeRouter;
import net.solnetix.seer.messaging.processors.Router;

/**
 * A messaging node. It sits at the end of the processor chain, sends what leaves the chain to the
 * neighbor or back up the chain, and queues what comes up the chain for its user. The processors
 * are not thread-safe, so the user's calls, the connection and the push timer go through here one
 * at a time.
 */
public class Messenger extends ChainedProcessor implements ChainedProcessor.LastElement {
	private static final Logger log = Logger.getLogger(Messenger.class.getCanonicalName());
	private static final String USAGE = "Commands: send DEST TEXT, ack DEST TEXT (DEST is a node or @group),"
		+" join GROUP, leave GROUP, build GROUP NODE,NODE, teardown GROUP NODE,NODE, find NODE";

	/**
	 * What the Messenger hands its user: messages and status reports.
	 */
	public interface MessageObject {
	}

	private final List<ChainedProcessor> chain = Arrays.asList(new NameAndID(), new AckRequirement(),
		new AckReply(), new GroupRouter(), new NodeRouter(), this);
	private final BlockingQueue<MessageObject> received = new LinkedBlockingQueue<MessageObject>();
	private final Timer timer = new Timer("push", true);

	/**
	 * Joins the chain to the neighbor at the other end of the socket and announces this node.
	 */
	public Messenger(String name, Socket socket) throws IOException {
		ClientConnection connection = new ClientConnection(socket, this);
		HashMap<ChainedProcessor, Long> pushes = new HashMap<ChainedProcessor, Long>();
		synchronized(this) {
			for(int ii=0; ii<chain.size(); ++ii) {
				ChainedProcessor next = ii+1 < chain.size() ? chain.get(ii+1) : null;
				chain.get(ii).configure(chain.get(0), next, this, pushes, connection);
			}
			for(ChainedProcessor p : chain) {
				p.newConnection(name);
			}
		}
		connection.start();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				pushDue();
			}
		}, 100, 100);
	}

	/**
	 * Pushes each processor whose requested time has come.
	 */
	synchronized void pushDue() {
		long now = System.currentTimeMillis();
		for(ChainedProcessor p : chain) {
			Long when = pushRequests.get(p);
			if(when != null && when <= now) {
				pushRequests.remove(p);
				p.push();
			}
		}
	}

	/**
	 * Called by the connection with each message from the neighbor.
	 */
	public synchronized void messageArrived(SEERMessage msg) {
		log.fine("Received "+msg);
		firstProcessor.processIncomingMessages(new SEERMessage[] { msg });
	}

	@Override
	public synchronized void send(SEERMessage msg, DeliveryRequest ... args) {
		super.send(msg, args);
	}

	@Override
	public synchronized void groupChange(String group, String flag, boolean add) throws MessagingException {
		for(ChainedProcessor p : chain) {
			if(p != this)
				p.groupChange(group, flag, add);
		}
	}

	@Override
	public synchronized void groupBuild(String group, Collection<String> nodes, boolean add) throws MessagingException {
		for(ChainedProcessor p : chain) {
			if(p != this)
				p.groupBuild(group, nodes, add);
		}
	}

	@Override
	protected boolean outgoingMessage(SEERMessage msg, DeliveryRequest ... args) {
		int route = 0;
		for(ChainedProcessor p : chain) {
			if(p instanceof Router)
				route |= ((Router)p).routeMessage(msg);
		}
		// Sent before the local copy goes up the chain, where acks strip its destinations.
		if((route & 6) != 0)
			sendDirect(msg);
		if((route & 1) != 0)
			firstProcessor.processIncomingMessages(new SEERMessage[] { msg });
		return true;
	}

	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		received.add(msg);
		return new SEERMessage[] {};
	}

	@Override
	public void sendDirect(SEERMessage msg) {
		try {
			clientConnection.send(msg);
		} catch(IOException e) {
			log.warning("Could not send "+msg+": "+e);
		}
	}

	@Override
	public void statusMessage(MessageObject status) {
		received.add(status);
	}

	/**
	 * Waits for the next message or status report.
	 */
	public MessageObject receive() throws InterruptedException {
		return received.take();
	}

	public void close() throws IOException {
		timer.cancel();
		clientConnection.close();
	}

	/**
	 * Carries out one typed command.
	 */
	void command(String line) throws MessagingException {
		String[] words = line.trim().split("\\s+", 3);
		switch(words[0]) {
		case "send":
		case "ack":
			boolean group = words[1].startsWith("@");
			SEERMessage msg = new SEERMessage(null, group ? null : words[1], group ? words[1].substring(1) : null,
				null, (byte)0, words[2].getBytes());
			if(words[0].equals("ack"))
				send(msg, new DeliveryRequest(1));
			else
				send(msg);
			break;
		case "join":
		case "leave":
			groupChange(words[1], "user", words[0].equals("join"));
			break;
		case "build":
		case "teardown":
			groupBuild(words[1], Arrays.asList(words[2].split(",")), words[0].equals("build"));
			break;
		case "find":
			send(new SEERMessage(null, null, GroupRouter.ALLNODES, NodeRouter.DOCK, (byte)5,
				yaml.dump(NodeRouter.NodeRequest(words[1]))));
			break;
		default:
			throw new IllegalArgumentException(words[0]);
		}
	}

	/**
	 * NAME PORT waits on PORT for the neighbor; NAME HOST PORT connects to it. Then prints what
	 * arrives and carries out the commands typed on standard input.
	 */
	public static void main(String[] args) throws IOException {
		Socket socket;
		if(args.length == 2) {
			try(ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
				System.out.println("Waiting for the neighbor on port "+args[1]);
				socket = server.accept();
			}
		} else if(args.length == 3) {
			socket = new Socket(args[1], Integer.parseInt(args[2]));
		} else {
			System.out.println("Usage: Messenger NAME PORT, or Messenger NAME HOST PORT");
			return;
		}
		Messenger messenger = new Messenger(args[0], socket);
		System.out.println("Connected as "+args[0]+". "+USAGE);
		Thread printer = new Thread(() -> {
			try {
				while(true) {
					System.out.println(messenger.receive());
				}
			} catch(InterruptedException e) {
				// The program is ending
			}
		});
		printer.setDaemon(true);
		printer.start();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null; line = in.readLine()) {
			try {
				messenger.command(line);
			} catch(IllegalArgumentException | IndexOutOfBoundsException e) {
				System.out.println(USAGE);
			} catch(MessagingException e) {
				System.out.println("Failed: "+e);
			}
		}
		messenger.close();
	}
}
