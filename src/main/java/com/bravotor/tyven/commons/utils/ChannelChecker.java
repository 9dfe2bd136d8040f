/*
 * Guards channel arguments: a blank id or namespace throws IllegalArgumentException whose message
 * names both values as passed, so a caller can see which one was blank.
 */
package com.bravotor.tyven.commons.utils;

import com.taobao.gecko.core.util.StringUtils;

public final class ChannelChecker {

	private ChannelChecker() {
	}

	public static void assertChannel(String channelId, String namespace) {
		if (StringUtils.isBlank(channelId) || StringUtils.isBlank(namespace)) {
			throw new IllegalArgumentException(
					"Blank channel id or namespace. channel:" + channelId
							+ ",namespace:" + namespace);
		}
	}

	public static void assertChannel(TyvenChannel channel) {
		// A null channel throws NullPointerException here, not IllegalArgumentException.
		assertChannel(channel.getChannelId(), channel.getNamespace());
	}
}
