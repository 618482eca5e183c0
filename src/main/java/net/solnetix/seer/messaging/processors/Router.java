package net.solnetix.seer.messaging.processors;

import java.util.logging.Logger;

import net.solnetix.seer.messaging.SEERMessage;

/**
 * A processor that also tells the Messenger where an outgoing message must go.
 */
public abstract class Router extends ChainedProcessor {
	protected static final Logger log = Logger.getLogger(Router.class.getCanonicalName());

	/**
	 * @param msg The outgoing message
	 * @return Result bits: 1 local, 2 remote, 4 neighbor
	 */
	public abstract int routeMessage(SEERMessage msg);
}
