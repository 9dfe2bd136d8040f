package com.bravotor.tyven.stubs;

import com.taobao.gecko.core.command.ResponseStatus;
import com.taobao.gecko.core.util.OpaqueGenerator;
import com.taobao.gecko.service.Connection;
import com.taobao.gecko.service.ConnectionLifeCycleListener;
import com.taobao.gecko.service.RemotingFactory;
import com.taobao.gecko.service.RemotingServer;
import com.taobao.gecko.service.RequestProcessor;
import com.taobao.gecko.service.config.ServerConfig;
import com.taobao.gecko.service.exception.NotifyRemotingException;
import com.bravotor.tyven.commons.network.AckCommand;
import com.bravotor.tyven.commons.network.EventCommand;
import com.bravotor.tyven.commons.network.TyvenWireFormatType;
import com.bravotor.tyven.commons.network.WatchChannelCommand;
import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Stands in for the event server, which cannot be had here: it records the connections that watch
 * each channel and sends every fired event to the watchers of its channel, on 127.0.0.1.
 */
public class TyvenServer {

	private final ConcurrentHashMap<TyvenChannel, Set<Connection>> watchers = new ConcurrentHashMap<TyvenChannel, Set<Connection>>();

	private final RemotingServer server;

	public TyvenServer(int port) throws NotifyRemotingException {
		final ServerConfig config = new ServerConfig();
		config.setWireFormatType(new TyvenWireFormatType());
		config.setLocalInetSocketAddress(new InetSocketAddress("127.0.0.1", port));
		this.server = RemotingFactory.newRemotingServer(config);
		this.server.registerProcessor(WatchChannelCommand.class,
				new RequestProcessor<WatchChannelCommand>() {
					@Override
					public ThreadPoolExecutor getExecutor() {
						return null;
					}

					@Override
					public void handleRequest(WatchChannelCommand request,
							Connection conn) {
						for (TyvenChannel channel : request.getChannels()) {
							watchers.computeIfAbsent(channel,
									k -> ConcurrentHashMap.newKeySet()).add(conn);
						}
					}
				});
		this.server.registerProcessor(EventCommand.class,
				new RequestProcessor<EventCommand>() {
					@Override
					public ThreadPoolExecutor getExecutor() {
						return null;
					}

					@Override
					public void handleRequest(EventCommand request,
							Connection conn) {
						for (Connection watcher : watchers.getOrDefault(
								new TyvenChannel(request.getChannelId(),
										request.getNamespace()), Collections
										.<Connection> emptySet())) {
							try {
								watcher.send(new EventCommand(request
										.getChannelId(),
										request.getNamespace(), request
												.getMessage(), OpaqueGenerator
												.getNextOpaque()));
							} catch (NotifyRemotingException e) {
								// The watcher is closing; its watches go with it.
							}
						}
						try {
							conn.response(new AckCommand(ResponseStatus.NO_ERROR,
									null, request.getOpaque()));
						} catch (NotifyRemotingException e) {
							// The sender is gone.
						}
					}
				});
		this.server.addConnectionLifeCycleListener(new ConnectionLifeCycleListener() {
			@Override
			public void onConnectionCreated(Connection conn) {
			}

			@Override
			public void onConnectionReady(Connection conn) {
			}

			@Override
			public void onConnectionClosed(Connection conn) {
				for (Set<Connection> set : watchers.values()) {
					set.remove(conn);
				}
			}
		});
		this.server.start();
	}

	public void stop() throws NotifyRemotingException {
		this.server.stop();
	}

	public static void main(String[] args) throws NotifyRemotingException {
		new TyvenServer(Integer.parseInt(args[0]));
	}
}
