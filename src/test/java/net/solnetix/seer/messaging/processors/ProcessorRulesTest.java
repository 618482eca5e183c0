/*
 * Checks two processor rules without a socket: the id set forgets entries once they fall out of
 * its oldest generation, and an acked message whose ack covers only part of its destinations is
 * resent and then reported as failed.
 */
package net.solnetix.seer.messaging.processors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import net.solnetix.seer.messaging.DeliveryRequest;
import net.solnetix.seer.messaging.MessageStatus;
import net.solnetix.seer.messaging.Messenger;
import net.solnetix.seer.messaging.SEERMessage;

class ProcessorRulesTest {
	@Test
	void rotatingSetForgetsOldestGeneration() {
		// With these arguments, 1 and 2 fill one generation and 1 is refused again; 3 and 4 fill
		// the next and 3 is refused; after that 1 is accepted again.
		BoundRotatingSet ids = new BoundRotatingSet(2, 2);
		assertTrue(ids.add(1));
		assertTrue(ids.add(2));
		assertFalse(ids.add(1));
		assertTrue(ids.add(3));
		assertTrue(ids.add(4));
		assertFalse(ids.add(3));
		assertTrue(ids.add(1));
	}

	@Test
	void unansweredAckIsResentThenReportedFailed() {
		List<SEERMessage> resent = new ArrayList<SEERMessage>();
		List<Messenger.MessageObject> statuses = new ArrayList<Messenger.MessageObject>();
		AckRequirement acks = new AckRequirement();
		// AckRequirement is its own first processor and has no next one; the LastElement records
		// resends and statuses, and the connection is null.
		acks.configure(acks, null, new ChainedProcessor.LastElement() {
			@Override
			public void sendDirect(SEERMessage msg) {
				resent.add(msg);
			}
			@Override
			public void statusMessage(Messenger.MessageObject status) {
				statuses.add(status);
			}
		}, new HashMap<ChainedProcessor, Long>(), null);
		SEERMessage msg = new SEERMessage(null, "B", "g", null, (byte)0, "x".getBytes());
		acks.send(msg, new DeliveryRequest(1));
		// An ack for the node alone leaves the group outstanding.
		SEERMessage partial = msg.createAck("B", new String[0]);
		acks.processIncomingMessages(new SEERMessage[] { partial });
		for(int ii=0; ii<5; ++ii) {
			// Setting nextsend to 0 makes each stored message due, so every push acts; five pushes
			// give four resends and then one failure.
			for(AckRequirement.Store store : acks.inflight.values())
				store.nextsend = 0;
			acks.push();
		}
		assertEquals(4, resent.size());
		MessageStatus status = (MessageStatus)statuses.get(0);
		assertFalse(status.ok);
		// The failure report shows the message's full original destinations.
		assertEquals(Set.of("B"), status.msg.getDestNodes());
		assertEquals(Set.of("g"), status.msg.getDestGroups());
	}
}
