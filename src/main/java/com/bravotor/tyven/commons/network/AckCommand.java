/*
 * Answer to a request, paired with it through the opaque it copies; the codec writes only the
 * status ordinal and the error text, so those two and the opaque are all that cross the wire.
 */
package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.command.AbstractResponseCommand;
import com.taobao.gecko.core.command.ResponseStatus;
import com.taobao.gecko.core.command.kernel.BooleanAckCommand;

/**
 * The answer to a request: the server's to an event, and gecko's own (heartbeats, lost
 * connections, timeouts).
 */
public class AckCommand extends AbstractResponseCommand implements
		BooleanAckCommand {

	private static final long serialVersionUID = 1L;

	private String errorMsg;

	public AckCommand(ResponseStatus status, String errorMsg, Integer opaque) {
		this.responseStatus = status;
		this.errorMsg = errorMsg;
		this.opaque = opaque;
	}

	public boolean isSuccess() {
		// Only NO_ERROR counts as success; any other status, such as TIMEOUT or ERROR_COMM, makes
		// this false.
		return this.responseStatus == ResponseStatus.NO_ERROR;
	}

	@Override
	public String getErrorMsg() {
		return this.errorMsg;
	}

	@Override
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
}
