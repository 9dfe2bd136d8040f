/*
 * Base of the event, watch and heartbeat requests: it holds the opaque id that the answering
 * AckCommand copies, so each answer can be paired with its request.
 */
package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.command.CommandHeader;
import com.taobao.gecko.core.command.RequestCommand;

/**
 * A request whose header is itself.
 */
public abstract class AbstractRequestCommand implements RequestCommand {

	private static final long serialVersionUID = 1L;

	protected final Integer opaque;

	protected AbstractRequestCommand(int opaque) {
		this.opaque = opaque;
	}

	@Override
	public Integer getOpaque() {
		return this.opaque;
	}

	@Override
	public CommandHeader getRequestHeader() {
		return this;
	}
}
