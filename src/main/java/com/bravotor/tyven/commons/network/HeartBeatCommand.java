/*
 * Heartbeat request with no body: the codec writes only its header, and the command factory gives
 * each new one a fresh opaque.
 */
package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.command.kernel.HeartBeatRequestCommand;

/**
 * Sent by gecko on an idle connection and answered by gecko's server.
 */
public class HeartBeatCommand extends AbstractRequestCommand implements
		HeartBeatRequestCommand {

	private static final long serialVersionUID = 1L;

	public HeartBeatCommand(int opaque) {
		super(opaque);
	}
}
