/*
 * Plugs the tyven protocol into gecko: the scheme names it in URLs, the codec factory frames the
 * commands, and the command factory lets gecko build its own acks and heartbeats as tyven types,
 * so they pass through the same codec.
 */
package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.command.CommandFactory;
import com.taobao.gecko.core.command.CommandHeader;
import com.taobao.gecko.core.command.ResponseStatus;
import com.taobao.gecko.core.command.kernel.BooleanAckCommand;
import com.taobao.gecko.core.command.kernel.HeartBeatRequestCommand;
import com.taobao.gecko.core.core.CodecFactory;
import com.taobao.gecko.core.util.OpaqueGenerator;
import com.taobao.gecko.service.config.WireFormatType;

public class TyvenWireFormatType extends WireFormatType {

	public static final String SCHEME = "tyven";

	@Override
	public String getScheme() {
		return SCHEME;
	}

	@Override
	public String name() {
		return SCHEME;
	}

	@Override
	public CodecFactory newCodecFactory() {
		return new TyvenCodecFactory();
	}

	@Override
	public CommandFactory newCommandFactory() {
		return new CommandFactory() {

			/**
			 * Gecko answers heartbeats, lost connections and timeouts through this.
			 */
			@Override
			public BooleanAckCommand createBooleanAckCommand(
					CommandHeader request, ResponseStatus responseStatus,
					String errorMsg) {
				// Copying the request's opaque ties this answer to the request it is for.
				return new AckCommand(responseStatus, errorMsg,
						request.getOpaque());
			}

			@Override
			public HeartBeatRequestCommand createHeartBeatCommand() {
				// Each heartbeat takes a fresh opaque, so its answer is matched to it alone.
				return new HeartBeatCommand(OpaqueGenerator.getNextOpaque());
			}
		};
	}
}
