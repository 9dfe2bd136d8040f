/*
 * Defines the public client API and builds clients from a comma-separated server list.
 * ClientBuilder fills in defaults and constructs DefaultTyvenClient, whose constructor stores the
 * cluster, listener and timeout, creates the thread-safe watch list and then calls start, so
 * building a client also connects it. The String and byte[] fireEvent overloads all pass to the
 * abstract timed fireEvent, using 5000 ms when no timeout is given.
 */
package com.bravotor.tyven.client;

import com.taobao.gecko.core.util.StringUtils;
import com.bravotor.tyven.commons.exception.TyvenClientException;
import com.bravotor.tyven.commons.exception.TyvenStartupException;
import com.bravotor.tyven.commons.message.ErrorCode;
import com.bravotor.tyven.commons.message.TyvenErrors;
import com.bravotor.tyven.commons.utils.Cluster;
import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class TyvenClient {

	private static final Log log = LogFactory.getLog(TyvenClient.class);

	protected final long connectTimeoutInMills;

	protected final TyvenEventListener eventListener;

	protected final Cluster cluster;

	/**
	 * Every channel ever watched. A CopyOnWriteArrayList lets the reconnect handler read it while
	 * watch adds to it from other threads.
	 */
	protected final List<TyvenChannel> watchedChannels;

	/**
	 * Serves as the default fireEvent timeout, and as the connect timeout when the builder gets
	 * none or one of zero or less.
	 */
	protected static final long DEFAULT_OP_TIMEOUT = 5000L;

	static {
		// A failure in log setup is only warned about, so loading the class never fails because of
		// it.
		try {
			ClientLoggerInit.initLog();
		} catch (Throwable t) {
			log.warn("Tyven init log failed", t);
		}
	}

	static public class ClientBuilder {
		String servers;
		TyvenEventListener eventListener;
		/**
		 * -1 marks the timeout as unset; build replaces any value of zero or less with
		 * DEFAULT_OP_TIMEOUT.
		 */
		long connectTimeoutInMills = -1l;

		/**
		 * Private, so it is reached only through TyvenClient.of.
		 */
		private ClientBuilder ofServers(String servers) {
			this.servers = servers;
			return this;
		}

		public ClientBuilder with(TyvenEventListener listener) {
			this.eventListener = listener;
			return this;
		}

		public ClientBuilder withTimeout(long connectTimeoutInMills) {
			this.connectTimeoutInMills = connectTimeoutInMills;
			return this;
		}

		/**
		 * Blocks while the new client connects, for up to about three times the connect timeout,
		 * because the constructor runs start. For example " a:1 , b:2 " yields the hosts a:1 and
		 * b:2.
		 */
		public TyvenClient build() {
			if (StringUtils.isBlank(servers)) {
				throw new TyvenStartupException(TyvenErrors.message(
						ErrorCode.Error_006, "build with empty server list"));
			}
			// Split on commas, dropping blanks around them.
			String[] servers = this.servers.trim().split("\\s*,\\s*");
			// Falls back to a listener that ignores events, so clients built here always have a
			// non-null eventListener.
			this.eventListener = this.eventListener != null ? eventListener
					: new TyvenEventListener() {

						@Override
						public void onEvent(String channelId, String namespace,
								byte[] message) {

						}
					};
			this.connectTimeoutInMills = connectTimeoutInMills > 0 ? connectTimeoutInMills
					: DEFAULT_OP_TIMEOUT;
			return new DefaultTyvenClient(new Cluster().replaceAll(servers),
					this.eventListener, this.connectTimeoutInMills);
		}
	}

	/**
	 * start is called as the last step, so the fields set above are ready for it. It runs before
	 * any field initializer of the subclass.
	 */
	protected TyvenClient(final Cluster cluster,
			final TyvenEventListener eventListener,
			final long connectTimeoutInMills) throws TyvenStartupException {
		this.cluster = cluster;
		this.eventListener = eventListener;
		this.connectTimeoutInMills = connectTimeoutInMills;
		this.watchedChannels = new CopyOnWriteArrayList<TyvenChannel>();
		this.start();
	}

	public static ClientBuilder of(String servers) {
		return new ClientBuilder().ofServers(servers);
	}

	/**
	 * 启动Tyven Client
	 * 
	 * @throws TyvenStartupException
	 *             连接到Tyven 出现异常将抛出
	 * 
	 */
	protected abstract void start() throws TyvenStartupException;

	/**
	 * 关闭Tyven Client
	 */
	public abstract void shutdown();

	/**
	 * 尝试连接到指定的集群
	 */
	public abstract void changeCluster(Cluster cluster);

	/**
	 * 添加tyven监听
	 * 
	 * @throws TyvenClientException
	 *             添加异常时候抛出
	 */
	public abstract void watch(String channelId, String namespace)
			throws TyvenClientException;

	/**
	 * 通知到watch这些channel(channel, namespace)的客户端队列
	 * 
	 * @param message
	 *            用byte[]做包装
	 * @throws TyvenClientException
	 *             发送事件失败时抛出
	 */
	public FireEventResult fireEvent(final String channel,
			final String namespace, final String message)
			throws TyvenClientException {
		// Encodes with the platform default charset; a null message is passed on as null bytes.
		byte[] bytes = message != null ? message.getBytes() : null;
		return fireEvent(channel, namespace, bytes, DEFAULT_OP_TIMEOUT,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * 通知到watch这些channel(channel, namespace)的客户端队列
	 * 
	 * @param message
	 *            用byte[]做包装
	 * @throws TyvenClientException
	 *             发送事件失败时抛出
	 */
	public FireEventResult fireEvent(final String channel,
			final String namespace, final String message, long timeoutInMills)
			throws TyvenClientException {
		// Same encoding as the overload above, but with the caller's timeout in milliseconds.
		byte[] bytes = message != null ? message.getBytes() : null;
		return fireEvent(channel, namespace, bytes, timeoutInMills,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * 通知到watch这些channel(channel, namespace)的客户端队列
	 * 
	 * @throws TyvenClientException
	 *             发送事件失败时抛出
	 */
	public FireEventResult fireEvent(final String channel,
			final String namespace, final byte[] message)
			throws TyvenClientException {
		return fireEvent(channel, namespace, message, DEFAULT_OP_TIMEOUT,
				TimeUnit.MILLISECONDS);
	}

	/**
	 * fire 信息并且阻塞到server返回结果或者超时
	 * 
	 * <pre>
	 * 向tyven服务器发送事件并且阻塞到server返回结果 
	 * 如下情况会导致异常： 
	 * 1. 超时 
	 * 2. client和server出现通讯问题 
	 * </pre>
	 * 
	 * @throws TyvenClientException
	 */
	protected abstract FireEventResult fireEvent(String channelId,
			String namespace, byte[] message, long timeout, TimeUnit timeUnit)
			throws TyvenClientException;

	/**
	 * Returns the live Cluster. connectTo reads its hosts on each attempt, so changes such as
	 * those made by changeCluster reach later reconnects.
	 */
	public Cluster getCluster() {
		return this.cluster;
	}
}
