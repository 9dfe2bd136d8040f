package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.util.StringUtils;

public final class RemotingUtils {

	private RemotingUtils() {
	}

	/**
	 * tyven://host:port for a host, null for a blank one.
	 */
	public static String getUrlFromHost(String host) {
		if (StringUtils.isBlank(host)) {
			return null;
		}
		return TyvenWireFormatType.SCHEME + "://" + host;
	}
}
