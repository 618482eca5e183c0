/*
 * Tracks messages sent with a type-1 DeliveryRequest until every destination node and group has
 * acked them. outgoingMessage flags the message as wanting an ack, stores it in inflight by id,
 * and schedules a push. incomingMessage consumes acks, strips the acked destinations from the
 * stored message, and reports success once none remain. push resends overdue entries through
 * lastElement.sendDirect and reports failure once the timeout table runs out.
 */
package net.solnetix.seer.messaging.processors;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.solnetix.seer.messaging.DeliveryRequest;
import net.solnetix.seer.messaging.MessageStatus;
import net.solnetix.seer.messaging.SEERMessage;

public class AckRequirement extends ChainedProcessor {
	/**
	 * Number of milliseconds to wait for an ack before a resend
	 */
	private final static int[] TIMEOUT = new int[] { 500, 1000, 2000, 4000, 8000 };

	class Store {
		SEERMessage msg; 
		Set<String> nodes; 
		Set<String> groups;
		long nextsend;
		int timerindex;
		public Store(SEERMessage m, long t) { 
			msg=m; 
			// Copies of the original destinations; acks shrink the message's own lists, so these
			// restore them before a status is reported.
			nodes = new HashSet<String>(m.getDestNodes());
			groups = new HashSet<String>(m.getDestGroups());
			nextsend = t; 
			timerindex = 0;
		}
	}
	private static final Logger log = Logger.getLogger(AckRequirement.class.getCanonicalName());

	Map<Integer,Store> inflight = new HashMap<Integer, Store>();

	@Override
	public void push() {
		long now = System.currentTimeMillis();
		long earliest=Long.MAX_VALUE;
		for(Iterator<Store> iter=inflight.values().iterator(); iter.hasNext(); ) {
			Store store = iter.next();
			// Not yet due; the entry only bounds the next wake-up time.
			if(store.nextsend > now) {
				earliest = Math.min(earliest, store.nextsend);
				continue;
			}
			store.timerindex++;
			if(store.timerindex >= TIMEOUT.length) {
				log.info("Dropping packet after too many restransmits, ID:" + store.msg.getId());
				iter.remove();
				// Acks may already have removed some destinations, so the originals go back in
				// before the failure is reported.
				store.msg.setDestination(store.groups,store.nodes);
				lastElement.statusMessage(new MessageStatus(false,"Dropping packet after too many retransmits",store.msg));
				continue;
			}
			log.fine("Retransmit "+store.msg);
			lastElement.sendDirect(store.msg);
			store.nextsend += TIMEOUT[store.timerindex];
			earliest = Math.min(earliest, store.nextsend);
		}
		schedulePush(earliest);
	}

	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		if(msg.isAck() && msg.getData()!=null) {
			Store old = inflight.get(msg.getId());
			if(old != null) {
				if(log.isLoggable(Level.FINE)) {
					log.fine("Got ack for "+old.msg.getId()+": "+new String(msg.getData()));
				}
				// The first comma field is removed as a node and the rest as groups, so "n2,g1,g3"
				// clears node n2 and groups g1 and g3. An empty first field removes no node.
				String[] acks = new String(msg.getData()).split(",");
				for(int ii=0; ii<acks.length; ++ii) {
					if(ii==0) {
						old.msg.removeNode(acks[ii]);
					} else {
						old.msg.removeGroup(acks[ii]);
					}
				}
				if(old.msg.getDestNodes().size()==0 && old.msg.getDestGroups().size()==0) {
					log.fine("All acks present for "+old.msg.getId());
					inflight.remove(msg.getId());
					old.msg.setDestination(old.groups,old.nodes);
					lastElement.statusMessage(new MessageStatus(true,"Ack",old.msg));
				}
			} else {
				log.fine("Got ack for nothing, duplicate?");
			}
			// Acks end here and are never passed up the chain.
			return new SEERMessage[] {};
		}
		return new SEERMessage[] { msg };
	}

	@Override
	protected boolean outgoingMessage(SEERMessage msg, DeliveryRequest... args) {
		for(DeliveryRequest request : args) {
			// Request type 1 asks for acknowledged delivery
			if(request.type == 1) {
				msg.setWantAck();
				Store s = new Store(msg, System.currentTimeMillis()+TIMEOUT[0]);
				// A later message with the same id replaces the earlier entry.
				inflight.put(msg.getId(),s);
				schedulePush(s.nextsend);
				return true;
			}
		}
		// Without a type-1 request any want-ack flag is cleared, so receivers send no ack.
		msg.clearWantAck();
		return true;
	}
}
