package net.solnetix.seer.messaging.processors;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.logging.Logger;

import net.solnetix.seer.messaging.DeliveryRequest;
import net.solnetix.seer.messaging.SEERMessage;

public class NameAndID extends ChainedProcessor {
	private static final Logger log = Logger.getLogger(NameAndID.class.getCanonicalName());

	Map<String, BoundRotatingSet> uniqueIds = new HashMap<String,BoundRotatingSet>();
	/**
	 * Starts in 1..Integer.MAX_VALUE. Incrementing past the maximum wraps negative.
	 */
	int counter = new Random().nextInt(Integer.MAX_VALUE)+1;

	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		// An ack keeps the id of the message it answers, so it skips the duplicate check.
		if(msg.isAck())
			return new SEERMessage[] { msg };
		// Ids are tracked per source, so the same id from two sources counts as distinct.
		BoundRotatingSet ids = uniqueIds.get(msg.getSrc());
		if(ids == null) {
			ids = new BoundRotatingSet();
			uniqueIds.put(msg.getSrc(), ids);
		}
		// Duplicates are swallowed here.
		if(ids.add(msg.getId()))
			return new SEERMessage[] { msg };
		else
			return new SEERMessage[] {};
	}

	@Override
	protected boolean outgoingMessage(SEERMessage msg, DeliveryRequest ... args) {
		log.finest("NameAndID attaching "+counter+" to message");
		// Every message through the chain but an ack gets a fresh id; an ack keeps the id that
		// AckRequirement matches it by. sendDirect resends bypass this, so retransmits keep their
		// id and receivers drop the extra copies.
		msg.setSrc(nodename);
		if(!msg.isAck())
			msg.setId(counter++);
		return true;
	}
}
