/*
 * Keeps a client connected to one server picked at random from a cluster, and sends watch and
 * event commands over that connection. start builds the remoting client, registers a handler that
 * passes incoming events to the listener on a pool of 100 threads, and then connects. connectTo is
 * the one synchronized path that picks a server and sets oldConnectedServerUrl, which watch and
 * fireEvent then use as their target. When a connection closes, ReconnectionListener starts a
 * background connectTo with no deadline, and when a connection is ready it resends every channel
 * kept in watchedChannels. shutdown sets a flag that ends these retry loops and stops further
 * reconnects.
 */
package com.bravotor.tyven.client;

import com.taobao.gecko.core.util.OpaqueGenerator;
import com.taobao.gecko.core.util.StringUtils;
import com.taobao.gecko.service.Connection;
import com.taobao.gecko.service.ConnectionLifeCycleListener;
import com.taobao.gecko.service.RemotingClient;
import com.taobao.gecko.service.RemotingFactory;
import com.taobao.gecko.service.RequestProcessor;
import com.taobao.gecko.service.config.ClientConfig;
import com.taobao.gecko.service.exception.NotifyRemotingException;
import com.bravotor.tyven.commons.exception.TyvenClientException;
import com.bravotor.tyven.commons.exception.TyvenClientTimeoutException;
import com.bravotor.tyven.commons.exception.TyvenStartupException;
import com.bravotor.tyven.commons.message.ErrorCode;
import com.bravotor.tyven.commons.message.TyvenErrors;
import com.bravotor.tyven.commons.network.AckCommand;
import com.bravotor.tyven.commons.network.EventCommand;
import com.bravotor.tyven.commons.network.RemotingUtils;
import com.bravotor.tyven.commons.network.TyvenWireFormatType;
import com.bravotor.tyven.commons.network.WatchChannelCommand;
import com.bravotor.tyven.commons.utils.ChannelChecker;
import com.bravotor.tyven.commons.utils.Cluster;
import com.bravotor.tyven.commons.utils.NamedThreadFactory;
import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DefaultTyvenClient extends TyvenClient {

	private static final Log log = LogFactory
			.getLog(DefaultTyvenClient.class);

	protected RemotingClient remotingClient;

	/**
	 * Address of the server in use: null before the first connect and after a close that succeeds.
	 * Only connectTo sets it, and each watch and fireEvent sends to it as the group.
	 */
	protected volatile String oldConnectedServerUrl;

	/**
	 * Runs listener callbacks for incoming events on a fixed 100 threads, so a slow listener holds
	 * one thread for each event in flight.
	 */
	ThreadPoolExecutor listenerExecutor = (ThreadPoolExecutor) Executors
			.newFixedThreadPool(100,
					new NamedThreadFactory("TyvenEventListener"));

	DefaultTyvenClient(final Cluster cluster,
			final TyvenEventListener eventListener,
			final long connectTimeoutInMills) {
		super(cluster, eventListener, connectTimeoutInMills);
	}

	@Override
	protected void start() {
		initRemotingClient(this.connectTimeoutInMills);

		if (this.cluster.isEmpty()) {
			throw new TyvenStartupException(TyvenErrors.message(
					ErrorCode.Error_006, "No server connecting to"));
		}

		try {
			this.connectTo(this.cluster, this.connectTimeoutInMills * 3);
			if (log.isInfoEnabled()) {
				log.info("Start tyvenclient successfully !");
			}
		} catch (TyvenClientTimeoutException e) {
			log.warn(
					TyvenErrors.message(ErrorCode.Error_006,
							"Connect to server failed on start"), e);
			this.asyncConnect();
		}
	}

	private volatile boolean isShutdown = false;

	@Override
	public void shutdown() {
		try {
			isShutdown = true;
			this.closeConnection();
			this.remotingClient.stop();
			this.listenerExecutor.shutdown();
		} catch (final Exception e) {
			log.warn(e.getMessage(), e);
		}
	}

	@Override
	public void changeCluster(Cluster cluster) {
		// The client's own cluster takes the given hosts, so the background reconnect reaches them.
		this.cluster.replaceAll(cluster.getHosts().toArray(new String[0]));
		try {
			this.connectTo(this.cluster, this.connectTimeoutInMills * 3);
		} catch (TyvenClientTimeoutException e) {
			log.warn(
					TyvenErrors.message(ErrorCode.Error_006,
							"Connect to server failed on start"), e);
			this.asyncConnect();
		}
	}

	@Override
	public void watch(String channelId, String namespace)
			throws TyvenClientException {
		List<TyvenChannel> list = new ArrayList<TyvenChannel>();
		list.add(new TyvenChannel(channelId, namespace));
		watch(list);
	}

	/**
	 * The channels are recorded before sending, so if the send below fails, ReconnectionListener
	 * still sends them on the next ready connection. The list is not deduplicated: watching the
	 * same channel twice keeps two entries.
	 */
	private void watch(List<TyvenChannel> list) throws TyvenClientException {
		if (list == null || list.isEmpty()) {
			log.warn("Empty watch channel list");
			return;
		}

		checkParams(list);

		this.watchedChannels.addAll(list);

		try {
			this.remotingClient.sendToGroup(this.oldConnectedServerUrl,
					new WatchChannelCommand(list, OpaqueGenerator
							.getNextOpaque()));
		} catch (Exception e) {
			throw new TyvenClientException(TyvenErrors.message(
					ErrorCode.Error_007, list.toString()), e);
		}
	}

	@Override
	protected FireEventResult fireEvent(String channelId, String namespace,
			byte[] message, long timeout, TimeUnit timeUnit)
			throws TyvenClientException {
		ChannelChecker.assertChannel(channelId, namespace);

		try {
			final AckCommand response = (AckCommand) this.remotingClient
					.invokeToGroup(this.oldConnectedServerUrl,
							new EventCommand(channelId, namespace, message,
									OpaqueGenerator.getNextOpaque()), timeout,
							timeUnit);
			return new FireEventResult(response.isSuccess(),
					response.getErrorMsg());
		} catch (NotifyRemotingException e) {
			throw new TyvenClientException(TyvenErrors.message(
					ErrorCode.Error_009, "channel:" + channelId + ",namespace:"
							+ namespace + ",message:" + message), e);
		} catch (InterruptedException e) {
			// The interrupt flag is restored before wrapping, so callers can still see it.
			Thread.currentThread().interrupt();
			throw new TyvenClientException(
					TyvenErrors.message(ErrorCode.Error_009,
							"Interrupted when Fire event. channel:" + channelId
									+ ",namespace:" + namespace + ",message:"
									+ message), e);
		} catch (TimeoutException e) {
			throw new TyvenClientTimeoutException(TyvenErrors.message(
					ErrorCode.Error_009, "Fire event timeout in "
							+ TimeUnit.MILLISECONDS.convert(timeout, timeUnit)
							+ " mills. channel:" + channelId + ",namespace:"
							+ namespace + ",message:" + message), e);
		} catch (Throwable e) {
			throw new TyvenClientException(TyvenErrors.message(
					ErrorCode.Error_009, "Unexpected errror. channel:"
							+ channelId + ",namespace:" + namespace
							+ ",message:" + message), e);
		}
	}

	private void checkParams(List<TyvenChannel> list) {
		for (TyvenChannel channel : list) {
			ChannelChecker.assertChannel(channel);
		}
	}

	/**
	 * Synchronized so that start, changeCluster and the background reconnect threads never connect
	 * at the same time. A caller that waits here returns at once if an earlier caller has
	 * connected. Each attempt picks a host at random, so the same failing host can be tried
	 * several times in a row.
	 */
	private synchronized void connectTo(final Cluster cluster,
			final long timeout) throws TyvenClientTimeoutException {

		if (this.oldConnectedServerUrl != null
				&& this.remotingClient.isConnected(this.oldConnectedServerUrl)) {
			log.info(this.oldConnectedServerUrl + "连接已经存在");
			return;
		}

		this.closeConnection();

		final long start = System.currentTimeMillis();
		// Stops after shutdown, which also stops the background reconnect.
		while (!this.isShutdown) {
			String targetServerUrl = RemotingUtils.getUrlFromHost(this
					.getTargetHost(cluster.getHosts().toArray(new String[0])));
			// Blank when the host list is empty; the hosts are read again after the pause.
			if (StringUtils.isBlank(targetServerUrl)) {
				log.error("我去,空地址！ 想害死我啊?!");
			} else {
				try {
					log.info("Connecting to " + targetServerUrl);
					this.remotingClient.connect(targetServerUrl);
					// The address is recorded only after the connection reports ready, so the
					// field never names a connection that is still being set up.
					this.remotingClient.awaitReadyInterrupt(targetServerUrl);
					this.oldConnectedServerUrl = targetServerUrl;
					log.info("Connected to " + targetServerUrl);
					return;
				} catch (final NotifyRemotingException e) {
					log.warn(TyvenErrors.message(ErrorCode.Error_006,
							"Connecting to " + targetServerUrl + " failed"
									+ e.getMessage()));
					try {
						// Releases the failed attempt's connection before the next try; any error
						// from this close is ignored.
						this.remotingClient.close(targetServerUrl, false);
					} catch (final NotifyRemotingException e1) {

					}
				} catch (final InterruptedException e) {
					// The pause below then ends the loop.
					Thread.currentThread().interrupt();
				}
			}
			// A timeout of zero or less means retry forever. The deadline is checked only after an
			// attempt, so the total time can exceed it by one connect and one pause.
			if (timeout > 0 && System.currentTimeMillis() - start > timeout) {
				throw new TyvenClientTimeoutException(TyvenErrors.message(
						ErrorCode.Error_006,
						"connect to server timeout in" + timeout + "Millis"));
			}
			try {
				// Pauses between attempts, so that hosts that are down are not retried at once.
				Thread.sleep(1000);
			} catch (final InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new TyvenClientTimeoutException(TyvenErrors.message(
						ErrorCode.Error_006, "Interrupted when connecting"), e);
			}
		}
	}

	/**
	 * The address is cleared only when the close succeeds; if the close fails, it stays set.
	 */
	private void closeConnection() {
		if (!StringUtils.isBlank(this.oldConnectedServerUrl)) {
			try {
				if (log.isInfoEnabled()) {
					log.info("Closing " + this.oldConnectedServerUrl);
				}
				this.remotingClient.close(this.oldConnectedServerUrl, false);
				this.oldConnectedServerUrl = null;
			} catch (final NotifyRemotingException e) {
				log.error(
						TyvenErrors.message(ErrorCode.Error_006,
								"close old connection error "
										+ this.oldConnectedServerUrl), e);
			}
		}
	}

	/**
	 * Picks uniformly among the hosts, for example an index from 0 to 2 when there are three,
	 * using a new SecureRandom on each call.
	 */
	private String getTargetHost(final String[] hosts) {
		if (hosts == null || hosts.length == 0) {
			return null;
		}
		final Random rand = new SecureRandom();
		final int targetIndex = rand.nextInt(hosts.length);
		return hosts[targetIndex];
	}

	/**
	 * Sets the project wire format, the connect timeout and a 10000 ms heal interval.
	 * ReconnectionListener is added before start, so the first connection also gets the watch list
	 * once it is ready. A failed start becomes a TyvenStartupException.
	 */
	private void initRemotingClient(final long connectTimeoutInMills) {
		final ClientConfig clientConfig = new ClientConfig();
		clientConfig.setWireFormatType(new TyvenWireFormatType());
		clientConfig.setConnectTimeout(connectTimeoutInMills);
		clientConfig.setHealConnectionInterval(10000);
		this.remotingClient = RemotingFactory.newRemotingClient(clientConfig);

		this.remotingClient.registerProcessor(EventCommand.class,
				new RequestProcessor<EventCommand>() {
					@Override
					public ThreadPoolExecutor getExecutor() {
						// The field is read on each call. start runs from the superclass
						// constructor before this field's initializer, so the field holds the pool
						// only once construction has finished.
						return DefaultTyvenClient.this.listenerExecutor;
					}

					@Override
					public void handleRequest(final EventCommand request,
							final Connection conn) {
						if (DefaultTyvenClient.this.eventListener != null) {
							// Everything the listener throws is caught and logged, so one failing
							// callback does not stop later events from being handled.
							try {
								DefaultTyvenClient.this.eventListener.onEvent(
										request.getChannelId(),
										request.getNamespace(),
										request.getMessage());
							} catch (final Throwable t) {
								log.error(
										TyvenErrors.message(ErrorCode.Error_010,
												"Unexpected error on eventListener,"
														+ request), t);
							}
						}
					}
				});
		remotingClient.addConnectionLifeCycleListener(new ReconnectionListener());

		try {
			remotingClient.start();
		} catch (final NotifyRemotingException e) {
			throw new TyvenStartupException(TyvenErrors.message(
					ErrorCode.Error_006, e.getMessage()), e);
		}
	}

	/**
	 * Each call starts a new thread. Overlapping calls wait on the lock in connectTo, and once a
	 * connection exists the later ones return at once.
	 */
	private void asyncConnect() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// A timeout of -1 means no deadline, so only an interrupt could raise this
					// exception here.
					connectTo(cluster, -1);
				} catch (TyvenClientTimeoutException e) {
					// will not happens
				}

			}
		}).start();
	}

	/**
	 * Keeps the link alive: a closed connection starts a background reconnect unless the client is
	 * shut down, and a ready connection gets the full watch list again.
	 */
	private class ReconnectionListener implements ConnectionLifeCycleListener {
		@Override
		public void onConnectionCreated(Connection conn) {
		}

		@Override
		public void onConnectionClosed(Connection conn) {
			if (log.isDebugEnabled()) {
				log.debug("onConnectionClosed...........................................");
			}

			if (isShutdown) {
				return;
			}

			// 异步连接到tyven
			asyncConnect();
		}

		@Override
		public void onConnectionReady(Connection conn) {
			if (conn.isConnected()) {
				if (log.isDebugEnabled()) {
					log.debug("onConnectionReady...........................................");
				}
				try {
					// The whole watchedChannels list goes in one command, so the server learns
					// every watch again after a reconnect. A failed send is logged and not retried
					// here.
					if (!watchedChannels.isEmpty()) {
						conn.send(new WatchChannelCommand(watchedChannels,
								OpaqueGenerator.getNextOpaque()));
						log.warn("重新连接并发送watchedChannels：" + conn);
					}
				} catch (Exception e) {
					log.error(
							TyvenErrors.message(ErrorCode.Error_007, "发送watchedChannels失败:"
									+ conn), e);
				}
			} else {
				log.error(TyvenErrors.message(ErrorCode.Error_008, "无效重连：" + conn));
			}
		}
	}
}
