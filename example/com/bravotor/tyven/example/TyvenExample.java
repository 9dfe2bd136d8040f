/*
 * Runs the client end to end from the command line: one client both watches and fires, so each
 * message fired on the watched channel can come back to its own listener. At least three arguments
 * are needed; with fewer, the args indexing throws before anything connects.
 */
package com.bravotor.tyven.example;

import com.bravotor.tyven.client.FireEventResult;
import com.bravotor.tyven.client.TyvenClient;
import com.bravotor.tyven.client.TyvenEventListener;

import java.nio.charset.StandardCharsets;

/**
 * TyvenExample servers channel namespace [message ...]: watches the channel, prints each event it
 * receives and fires each message; given no message, it keeps watching until stopped.
 */
public class TyvenExample {

	public static void main(String[] args) throws Exception {
		final TyvenClient client = TyvenClient.of(args[0])
				.with(new TyvenEventListener() {
					@Override
					public void onEvent(String channel, String namespace,
							byte[] message) {
						System.out.println("Received channel:" + channel
								+ ",namespace:" + namespace + ",message:"
								+ new String(message, StandardCharsets.UTF_8));
					}
				}).build();
		client.watch(args[1], args[2]);
		if (args.length == 3) {
			// Joining the current thread never returns, since a thread cannot end while it waits
			// for itself, so with no messages the program runs until killed.
			Thread.currentThread().join();
		}
		for (int i = 3; i < args.length; i++) {
			final FireEventResult result = client.fireEvent(args[1], args[2],
					args[i].getBytes(StandardCharsets.UTF_8));
			System.out.println("Fired " + args[i] + ": success:"
					+ result.isSuccess() + ",errorMsg:" + result.getErrorMsg());
		}
		// Without this pause, shutdown could close the client before the fired events come back to
		// the listener.
		Thread.sleep(1000);
		client.shutdown();
	}
}
