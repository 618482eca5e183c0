/*
 * Holds one message's source, id, destination sets, type, payload and two ack flags; the
 * processors read and change these sets in place as they route, strip or restore destinations, and
 * createAck builds the reply from the message's src, srcDock, id and type. The constructor leaves
 * src and id unset, so they stay null and 0 until setSrc and setId are called.
 */
package net.solnetix.seer.messaging;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A message between nodes. It is addressed to nodes, groups and docks, and travels to the neighbor
 * with Java serialization.
 */
public class SEERMessage implements Messenger.MessageObject, Serializable {
	private static final long serialVersionUID = 1L;

	private String src;
	private String srcDock;
	private int id;
	/**
	 * The sets start empty rather than null, so add, remove and contains work on a fresh message.
	 */
	private Set<String> destNodes = new HashSet<String>();
	private Set<String> destGroups = new HashSet<String>();
	private Set<String> destDocks = new HashSet<String>();
	private byte type;
	private byte[] data;
	private boolean wantAck;
	private boolean ack;

	/**
	 * A null node, group or dock means none.
	 */
	public SEERMessage(String srcDock, String node, String group, String dock, byte type, byte[] data) {
		this.srcDock = srcDock;
		if(node != null)
			destNodes.add(node);
		if(group != null)
			destGroups.add(group);
		if(dock != null)
			destDocks.add(dock);
		this.type = type;
		this.data = data;
	}

	/**
	 * The ack answering this message: addressed to its source node, with its id, and the data
	 * "node,group,group..." that AckRequirement splits.
	 */
	public SEERMessage createAck(String node, String[] groups) {
		// For node "B" and groups ["g"] the list becomes "B,g"; with no groups it is just "B".
		String list = node;
		for(String group : groups)
			list += ","+group;
		SEERMessage reply = new SEERMessage(null, src, null, srcDock, type, list.getBytes());
		// The reply keeps the id so the sender can match it to the message it answers; its own src
		// stays null.
		reply.id = id;
		reply.ack = true;
		return reply;
	}

	public String getSrc() {
		return src;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Returns the live set, so a caller's changes alter the message itself.
	 */
	public Set<String> getDestNodes() {
		return destNodes;
	}

	public Set<String> getDestGroups() {
		return destGroups;
	}

	public boolean containsDestDock(String dock) {
		return destDocks.contains(dock);
	}

	public void removeNode(String node) {
		destNodes.remove(node);
	}

	public void removeGroup(String group) {
		destGroups.remove(group);
	}

	public void setDestination(Set<String> groups, Set<String> nodes) {
		// Copies, so later removeNode or removeGroup calls do not touch the caller's sets.
		destGroups = new HashSet<String>(groups);
		destNodes = new HashSet<String>(nodes);
	}

	public byte[] getData() {
		return data;
	}

	public boolean wantsAck() {
		return wantAck;
	}

	public void setWantAck() {
		wantAck = true;
	}

	public void clearWantAck() {
		wantAck = false;
	}

	public boolean isAck() {
		return ack;
	}

	@Override
	public String toString() {
		// The payload is decoded with the platform's default charset.
		return (ack ? "ack " : "")+"#"+id+" from "+src+" to nodes "+destNodes+" groups "+destGroups
			+(destDocks.isEmpty() ? "" : " docks "+destDocks)+": "+(data == null ? "" : new String(data));
	}
}
