/*
 * Holds one event's channel id, namespace and payload, which the codec writes in that order and
 * any of which may be null.
 */
package com.bravotor.tyven.commons.network;

/**
 * An event on a channel: fired by a client, and sent by the server to each watcher.
 */
public class EventCommand extends AbstractRequestCommand {

	private static final long serialVersionUID = 1L;

	private final String channelId;

	private final String namespace;

	private final byte[] message;

	public EventCommand(String channelId, String namespace, byte[] message,
			int opaque) {
		super(opaque);
		this.channelId = channelId;
		this.namespace = namespace;
		// The array is stored as given, not copied, so changing it later changes what this command
		// encodes.
		this.message = message;
	}

	public String getChannelId() {
		return this.channelId;
	}

	public String getNamespace() {
		return this.namespace;
	}

	public byte[] getMessage() {
		return this.message;
	}

	@Override
	public String toString() {
		// Leaves the payload out, so logging a command never prints message bytes of any size.
		return "EventCommand[channel:" + this.channelId + ",namespace:"
				+ this.namespace + ",opaque:" + this.opaque + "]";
	}
}
