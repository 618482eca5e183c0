/*
 * Answers ack requests on the incoming path and passes every message on unchanged. For each
 * message that wants an ack, it sends back an ack that names this node if this node was a
 * destination, plus the destination groups this node is currently in. Group membership comes from
 * groupChange notifications.
 */
package net.solnetix.seer.messaging.processors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.solnetix.seer.messaging.MessagingException;
import net.solnetix.seer.messaging.SEERMessage;

public class AckReply extends ChainedProcessor {
	// Current groups that we are a member of
	Map<String, Set<String>> activeGroups = new HashMap<String,Set<String>>();

	@Override
	protected SEERMessage[] incomingMessage(SEERMessage msg) {
		if (msg.wantsAck()) {
			// See if we match a node
			String node = "";
			if(msg.getDestNodes().contains(nodename)) {
				// If this node is not a destination, node stays the empty string.
				node = nodename;
			}
			List<String> groups = new ArrayList<String>();
			for(String s : msg.getDestGroups()) {
				if(activeGroups.containsKey(s)) {
					groups.add(s);
				}
			}
			// send routes the ack through the whole outgoing chain from firstProcessor.
			send(msg.createAck(node, groups.toArray(new String[0])));
		}
		return new SEERMessage[] { msg };

	}

	@Override
	public void groupChange(String group, String flag, boolean add) throws MessagingException {
		if(add) {
			Set<String> groupFlags = activeGroups.get(group);
			if(groupFlags == null) {
				groupFlags = new HashSet<String>();
				activeGroups.put(group, groupFlags);
			}
			groupFlags.add(flag);
		} else {
			Set<String> groupFlags = activeGroups.get(group);
			if(groupFlags != null) {
				groupFlags.remove(flag);
				// Example: a group with flags "builder" and "user" stays joined after "builder" is
				// removed, and is dropped only when "user" goes too.
				if(groupFlags.size() == 0) {
					activeGroups.remove(group);
				}
			}
		}
	}
}
