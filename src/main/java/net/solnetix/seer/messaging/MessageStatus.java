/*
 * Carries a finished delivery to the user's queue: the outcome flag, a reason text such as "Ack",
 * and the message it concerns.
 */
package net.solnetix.seer.messaging;

/**
 * Reports how the delivery of a message ended.
 */
public class MessageStatus implements Messenger.MessageObject {
	public final boolean ok;
	public final String text;
	public final SEERMessage msg;

	public MessageStatus(boolean ok, String text, SEERMessage msg) {
		this.ok = ok;
		this.text = text;
		this.msg = msg;
	}

	@Override
	public String toString() {
		return (ok ? "ok: " : "failed: ")+text+": "+msg;
	}
}
