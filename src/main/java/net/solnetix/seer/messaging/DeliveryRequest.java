package net.solnetix.seer.messaging;

/**
 * Asks the processor chain for a kind of delivery. Type 1 asks for acknowledged delivery.
 */
public class DeliveryRequest {
	public int type;

	public DeliveryRequest(int type) {
		this.type = type;
	}
}
