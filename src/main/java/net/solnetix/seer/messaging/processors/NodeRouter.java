/*
 * Routes node-addressed messages and handles control messages on the __NODES__ dock. routeMessage
 * sorts each destination node into this node or another node. On the dock, a request naming this
 * node is answered with a response sent to the all-nodes group, and other dock messages are
 * consumed. Each new connection also sends a response.
 */
package net.solnetix.seer.messaging.processors;

import java.util.HashMap;
import java.util.Map;

import net.solnetix.seer.messaging.SEERMessage;
import net.solnetix.seer.messaging.yaml;

public class NodeRouter extends Router {
	public final static String DOCK="__NODES__";

	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		// Messages not on the dock pass up unchanged.
		if(!msg.containsDestDock(DOCK))
			return new SEERMessage[] { msg };

		Map<String,Object> top = (Map<String,Object>)yaml.load(msg.getData());

		if(top.containsKey("request")) {
			String name = (String)top.get("request");
			log.fine("Got node route reuqest from connection for "+name+", we are "+nodename);
			// Only the named node answers a request.
			if(name.equals(nodename)) {
				send(new SEERMessage(null,null,GroupRouter.ALLNODES,DOCK,(byte)5,yaml.dump(NodeResponse())));
			}
		} else if(top.containsKey("response")) {
			// Responses need no further handling
			return new SEERMessage[] { };
		}
		// Every dock message stops here, whatever it contains.
		return new SEERMessage[] { };
	}

	// Result bits: 1 local, 2 remote
	@Override
	public int routeMessage(SEERMessage msg) {
		// Example: destinations [self, other] set bit 1, then bit 2, and return 3 early. An empty
		// destination list returns 0.
		int ret = 0;
		for(String node : msg.getDestNodes()) {
			if(node.equals(nodename)) {
				ret |= 1;				
			} else {
				ret |= 2;
			}
			if(ret == 3) return ret;
		}
		return ret;
	}

	public static Map<String,Object> NodeRequest(String name) {
		Map<String, Object> top = new HashMap<String, Object>();
		top.put("request",name);
		return top;
	}

	public static Map<String,Object> NodeResponse() {
		Map<String, Object> top = new HashMap<String, Object>();
		top.put("response",true);
		return top;
	}

	@Override
	public void newConnection(String name) {
		super.newConnection(name);
		// Sent on every new connection to the all-nodes group, using the new nodename set just
		// above.
		send(new SEERMessage(null,null,GroupRouter.ALLNODES,DOCK,(byte)5,yaml.dump(NodeResponse())));
	}
}
