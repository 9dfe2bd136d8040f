/*
 * Numbering is per factory, so two factories with the same prefix each start at prefix-1 and their
 * names can repeat.
 */
package com.bravotor.tyven.commons.utils;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named prefix-N, so that threads left running do not keep a program alive.
 */
public class NamedThreadFactory implements ThreadFactory {

	private final AtomicInteger count = new AtomicInteger();

	private final String prefix;

	public NamedThreadFactory(String prefix) {
		this.prefix = prefix;
	}

	@Override
	public Thread newThread(Runnable r) {
		// incrementAndGet numbers from 1 and keeps numbers unique under concurrent calls within
		// one factory.
		Thread thread = new Thread(r, this.prefix + "-" + this.count.incrementAndGet());
		thread.setDaemon(true);
		return thread;
	}
}
