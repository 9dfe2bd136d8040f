/*
 * Encoded as a channel count, then each channel's id and namespace in list order; the list is kept
 * as given, not copied.
 */
package com.bravotor.tyven.commons.network;

import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.util.List;

/**
 * Asks the server to send this connection the events of these channels.
 */
public class WatchChannelCommand extends AbstractRequestCommand {

	private static final long serialVersionUID = 1L;

	private final List<TyvenChannel> channels;

	public WatchChannelCommand(List<TyvenChannel> channels, int opaque) {
		super(opaque);
		this.channels = channels;
	}

	public List<TyvenChannel> getChannels() {
		return this.channels;
	}
}
