package net.solnetix.seer.messaging;

/**
 * Thrown when a group change or a group build cannot be done.
 */
public class MessagingException extends Exception {
	private static final long serialVersionUID = 1L;
}
