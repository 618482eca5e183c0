package net.solnetix.seer.messaging.processors;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.solnetix.seer.messaging.ClientConnection;
import net.solnetix.seer.messaging.DeliveryRequest;
import net.solnetix.seer.messaging.MessagingException;
import net.solnetix.seer.messaging.Messenger;
import net.solnetix.seer.messaging.SEERMessage;

/**
 * The processor subsystems allow plugable adapting of functionality.  We call
 * the incoming path return or return/reply and the outgoing path transmit.
 */
public class ChainedProcessor {
	/**
	 * Implemented by whatever sits at the end of the chain.
	 */
	public interface LastElement {
		/**
		 * Send this packet directly, bypassing the processor chain.
		 * 
		 * @param msg The message to send
		 */
		void sendDirect(SEERMessage msg);
		/**
		 * Report a status message.
		 */
		void statusMessage(Messenger.MessageObject status);
	}
	protected String nodename;
	protected ChainedProcessor nextProcessor;
	protected ChainedProcessor firstProcessor;
	protected LastElement lastElement;
	/**
	 * Shared by all processors in a chain. It maps each processor to the earliest time it asked to
	 * be pushed.
	 */
	protected Map<ChainedProcessor, Long> pushRequests;
	protected ClientConnection clientConnection;

	/**
	 * Called when incoming message is available.
	 */
	public void processIncomingMessages(SEERMessage[] list) {
		// Every message passes through this stage before any goes on. Each returned array is
		// forwarded as its own batch, so one input can become none, one or many.
		List<SEERMessage[]> next = new ArrayList<SEERMessage[]>();
		for(SEERMessage m : list) {
			next.add(incomingMessage(m));
		}
		if(nextProcessor != null) {
			for(SEERMessage[] ilist : next) {
				nextProcessor.processIncomingMessages(ilist);
			}
		}
	}
	/**
	 * Handle outgoing messages.  The args are up to the user, but should try
	 * to deviate from the norm as little as possible.  Preferably there will
	 * be DeliveryRequests.  If outgoingMessage returns false, all further
	 * processing for the packet is cancelled.
	 */
	public void processOutgoingMessage(SEERMessage msg, DeliveryRequest ... args) {
		// A false return stops the message at this stage.
		if(outgoingMessage(msg, args)) {
			if(nextProcessor != null) {
				nextProcessor.processOutgoingMessage(msg, args);
			}
		}
	}

	public void newConnection(String name) {
		nodename = name;
	}

	/**
	 * This has to be done after the objects have been constructed but before
	 * anything is transmitted.  This allows the building of the heterogeneous
	 * graphs that the pipeline represents.
	 */
	public void configure(ChainedProcessor f, ChainedProcessor n, LastElement l, Map<ChainedProcessor, Long> m, ClientConnection c) {
		firstProcessor = f;
		nextProcessor = n;
		lastElement = l;
		pushRequests = m;
		clientConnection = c;
	}

	/**
	 * This allows partially behaved objects to work as if they can send,
	 * fundamentally through us.
	 */
	public void send(SEERMessage msg, DeliveryRequest ... args) {
		// Starts at the first processor, so the message passes every stage, this one included.
		// configure must have run first.
		firstProcessor.processOutgoingMessage(msg,args);
	}

	/**
	 * Long when is when according to System.currentTimeMillis()
	 */
	public void schedulePush(long when) {
		// Before configure, push requests are silently dropped.
		if(pushRequests == null)
			return;
		Long old = pushRequests.get(this);
		// Only the earliest pending time is kept; a later request never replaces an earlier one.
		if(old == null || when<old)
			pushRequests.put(this, when);
	}
	/**
	 * Group add/remove notifications.
	 */
	public void groupChange(String group, String flag, boolean add) throws MessagingException {
	}
	/**
	 * Request that a group be built (add true) or torn down (add false) on
	 * the given nodes.
	 */
	public void groupBuild(String group, Collection<String> nodes, boolean add) throws MessagingException {
	}
	/**
	 * Process incoming messages.  The return value holds the new messages to
	 * pass up the processor chain, or an empty list if processing is complete.
	 * 
	 * @param msg The message to process
	 * @return The set of messages to pass up the chain
	 */
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		// The base drops every incoming message. Subclasses must override this to pass messages
		// on.
		return new SEERMessage[] {};
	}
	/**
	 * An outgoing message.  Return values are handled in processOutgoingMessage
	 * and allow cancelling the packet.
	 */
	@SuppressWarnings("unused")
	protected boolean outgoingMessage(SEERMessage msg, DeliveryRequest ... args) {
		return true;
	}

	public void push() {
	}
}
