/*
 * Runs two real Messengers end to end through typed commands and direct calls, checking delivery,
 * duplicate dropping, acks, group membership, group builds and node lookup. Each node handles
 * input on its own connection thread, so tests call roundTrip to wait until earlier traffic has
 * been handled before asserting anything that depends on it. receive blocks, and the class timeout
 * bounds every wait.
 */
package net.solnetix.seer.messaging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import net.solnetix.seer.messaging.processors.GroupRouter;

/**
 * Two nodes, A and B, joined over a loopback socket.
 */
@Timeout(30)
class MessengerTest {
	Messenger a, b;

	@BeforeEach
	void connect() throws Exception {
		// Port 0 takes any free port; B connects before accept, so its connection waits in the
		// backlog of one.
		try(ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			b = new Messenger("B", new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			a = new Messenger("A", server.accept());
		}
	}

	@AfterEach
	void close() throws Exception {
		a.close();
		b.close();
	}

	static String text(Messenger.MessageObject msg) {
		return new String(((SEERMessage)msg).getData());
	}

	/**
	 * Returns once each node has handled all that the other sent before.
	 */
	void roundTrip() throws Exception {
		a.command("send B sync");
		assertEquals("sync", text(b.receive()));
		b.command("send A sync");
		assertEquals("sync", text(a.receive()));
	}

	@Test
	void messageToNodeAndGroupArrivesOnce() throws Exception {
		a.command("join g");
		a.command("send B hello");
		assertEquals("hello", text(b.receive()));
		SEERMessage once = new SEERMessage(null, "B", null, null, (byte)0, "once".getBytes());
		// The same object goes out twice, the second time straight to the socket with the id the
		// first send gave it; B must drop the repeat, so "after" is the next thing it hands over.
		a.send(once);
		a.sendDirect(once);
		a.command("send B after");
		assertEquals("once", text(b.receive()));
		assertEquals("after", text(b.receive()));
		b.command("send @g to the group");
		assertEquals("to the group", text(a.receive()));
	}

	@Test
	void ackedDeliveryEndsInAckWithDestinationsRestored() throws Exception {
		b.command("join g");
		roundTrip();
		// B is both the node and a member of g, so the ack must cover both; the status still shows
		// both destinations, though acks strip them on the way.
		SEERMessage msg = new SEERMessage(null, "B", "g", null, (byte)0, "both".getBytes());
		a.send(msg, new DeliveryRequest(1));
		assertEquals("both", text(b.receive()));
		MessageStatus status = (MessageStatus)a.receive();
		assertTrue(status.ok);
		assertEquals("Ack", status.text);
		assertEquals(Set.of("B"), status.msg.getDestNodes());
		assertEquals(Set.of("g"), status.msg.getDestGroups());
		// An ack from this node to itself shares the source and id of the message it answers.
		a.command("ack A self");
		status = (MessageStatus)a.receive();
		assertEquals("Ack", status.text);
		assertEquals("self", text(a.receive()));
	}

	@Test
	void joinAndLeaveReachNeighborRouting() throws Exception {
		a.command("join g");
		roundTrip();
		b.command("send @g in");
		assertEquals("in", text(a.receive()));
		a.command("leave g");
		roundTrip();
		// Both messages travel over one TCP stream in order, so getting "after" first shows that
		// "out" was not delivered to A.
		b.command("send @g out");
		b.command("send A after");
		assertEquals("after", text(a.receive()));
	}

	@Test
	void mismatchedGroupListIsResent() throws Exception {
		a.command("join g");
		// B ends up with [g, x], which does not match the count and checksum of [x, y].
		a.send(new SEERMessage(null, null, GroupRouter.NEIGHBORNODES, GroupRouter.DOCK, (byte)5,
			yaml.dump(GroupRouter.GroupAdd(new String[] { "x", "y" }, new String[] { "x" }))));
		// Two round trips give B time to spot the mismatch and the list time to be resent before
		// the group messages below.
		roundTrip();
		roundTrip();
		// "wrong" must not reach A, since A never joined x; "right" must be the first thing A
		// gets.
		b.command("send @x wrong");
		b.command("send @g right");
		assertEquals("right", text(a.receive()));
	}

	@Test
	void buildAndTeardownEndInBuildStatus() throws Exception {
		a.command("build h A,B");
		assertEquals("h", ((BuildStatus)a.receive()).group);
		a.command("teardown h A,B");
		assertEquals("h", ((BuildStatus)a.receive()).group);
	}

	@Test
	void nodeRequestForTheOtherNodeIsAnswered() throws Exception {
		List<String> answers = new CopyOnWriteArrayList<String>();
		Handler handler = new Handler() {
			@Override
			public void publish(LogRecord record) {
				// The Messenger logger is shared by both nodes in this JVM, so only lines about
				// messages from B that contain "response" count.
				if(record.getMessage().contains("from B") && record.getMessage().contains("response"))
					answers.add(record.getMessage());
			}
			@Override
			public void flush() {
			}
			@Override
			public void close() {
			}
		};
		Logger log = Logger.getLogger(Messenger.class.getCanonicalName());
		// This round trip runs before logging is raised, so earlier traffic is not counted; the
		// one after the finds waits for any answer to arrive.
		roundTrip();
		log.setLevel(Level.FINE);
		log.addHandler(handler);
		try {
			a.command("find C");
			a.command("find B");
			roundTrip();
		} finally {
			log.removeHandler(handler);
			// A null level makes the logger inherit its parent's level again.
			log.setLevel(null);
		}
		// "find C" names no connected node and gets no answer, so only B's reply is counted.
		assertEquals(1, answers.size());
	}
}
