/*
 * Receives each event the client gets for a channel and namespace, as raw bytes.
 */
package com.bravotor.tyven.client;

public interface TyvenEventListener {

	/**
	 * Event 事件回调，返回原始的byte数组，由业务方自定义处理如何序列化
	 */
	void onEvent(String channelId, String namespace, byte[] message);
}
