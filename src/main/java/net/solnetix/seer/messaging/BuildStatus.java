package net.solnetix.seer.messaging;

/**
 * Reports that a group build or teardown has ended.
 */
public class BuildStatus implements Messenger.MessageObject {
	public final String group;
	public final boolean ok;

	public BuildStatus(String group, boolean ok) {
		this.group = group;
		this.ok = ok;
	}

	@Override
	public String toString() {
		return "group "+group+": build or teardown "+(ok ? "done" : "failed");
	}
}
