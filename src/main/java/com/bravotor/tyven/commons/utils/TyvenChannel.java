/*
 * Immutable value whose equality and hash cover both fields, so it works as a map or set key;
 * either field may be null.
 */
package com.bravotor.tyven.commons.utils;

import java.util.Objects;

/**
 * A channel id within a namespace.
 */
public class TyvenChannel {

	private final String channelId;

	private final String namespace;

	public TyvenChannel(String channelId, String namespace) {
		this.channelId = channelId;
		this.namespace = namespace;
	}

	public String getChannelId() {
		return this.channelId;
	}

	public String getNamespace() {
		return this.namespace;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof TyvenChannel)) {
			return false;
		}
		TyvenChannel other = (TyvenChannel) obj;
		// Objects.equals treats two nulls as equal, so channels with the same id and both
		// namespaces null match.
		return Objects.equals(this.channelId, other.channelId)
				&& Objects.equals(this.namespace, other.namespace);
	}

	@Override
	public int hashCode() {
		return Objects.hash(this.channelId, this.namespace);
	}

	@Override
	public String toString() {
		return "channel:" + this.channelId + ",namespace:" + this.namespace;
	}
}
