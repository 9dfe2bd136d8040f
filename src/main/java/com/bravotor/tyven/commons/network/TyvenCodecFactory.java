/*
 * Frames each command so gecko can cut a TCP byte stream back into commands. The encoder leaves a
 * 9-byte gap, writes the body, then fills type, opaque and body length into that gap; the decoder
 * peeks at that length and consumes nothing until the frame is whole. Encoder and decoder must
 * handle each type's fields in the same order.
 */
package com.bravotor.tyven.commons.network;

import com.taobao.gecko.core.buffer.IoBuffer;
import com.taobao.gecko.core.command.CommandHeader;
import com.taobao.gecko.core.command.ResponseStatus;
import com.taobao.gecko.core.core.CodecFactory;
import com.taobao.gecko.core.core.Session;
import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * One frame a command: type (byte), opaque (int), body length (int), body. Strings and bytes are
 * written as a length (int, -1 for null) and the bytes, strings in UTF-8.
 */
public class TyvenCodecFactory implements CodecFactory {

	private static final byte EVENT = 1;

	private static final byte WATCH = 2;

	private static final byte ACK = 3;

	private static final byte HEARTBEAT = 4;

	/**
	 * The type byte, then the opaque at offset 1 and the body length at offset 5, four bytes each.
	 */
	private static final int HEADER_LENGTH = 9;

	@Override
	public Encoder getEncoder() {
		return new Encoder() {

			@Override
			public IoBuffer encode(Object message, Session session) {
				// Auto-expand lets a body past the 64 spare bytes grow the buffer instead of
				// overflowing it.
				final IoBuffer buf = IoBuffer.allocate(HEADER_LENGTH + 64)
						.setAutoExpand(true);
				buf.position(HEADER_LENGTH);
				byte type;
				if (message instanceof EventCommand) {
					final EventCommand event = (EventCommand) message;
					type = EVENT;
					putString(buf, event.getChannelId());
					putString(buf, event.getNamespace());
					putBytes(buf, event.getMessage());
				} else if (message instanceof WatchChannelCommand) {
					final List<TyvenChannel> channels = ((WatchChannelCommand) message)
							.getChannels();
					type = WATCH;
					buf.putInt(channels.size());
					for (TyvenChannel channel : channels) {
						putString(buf, channel.getChannelId());
						putString(buf, channel.getNamespace());
					}
				} else if (message instanceof AckCommand) {
					final AckCommand ack = (AckCommand) message;
					type = ACK;
					// The status goes as its ordinal in one byte, so both ends need the
					// ResponseStatus values in the same order.
					buf.put((byte) ack.getResponseStatus().ordinal());
					putString(buf, ack.getErrorMsg());
				} else if (message instanceof HeartBeatCommand) {
					type = HEARTBEAT;
				} else {
					throw new IllegalArgumentException("Unknown command "
							+ message);
				}
				// Absolute puts leave position at the body's end, which the length below relies
				// on.
				buf.put(0, type);
				buf.putInt(1, ((CommandHeader) message).getOpaque());
				// E.g. channel "c", namespace "ns", payload "hello": body 5 + 6 + 9 = 20 bytes,
				// frame 29.
				buf.putInt(5, buf.position() - HEADER_LENGTH);
				buf.flip();
				return buf;
			}
		};
	}

	@Override
	public Decoder getDecoder() {
		return new Decoder() {

			/**
			 * Consumes nothing and returns null until the whole frame has arrived.
			 */
			@Override
			public Object decode(IoBuffer buf, Session session) {
				// The first test must run first: with fewer than 9 bytes, the read at position+5
				// would pass the limit. Reading by index leaves position alone, so a part frame,
				// say 28 of 29 bytes, is retried whole once more bytes arrive.
				if (buf.remaining() < HEADER_LENGTH
						|| buf.remaining() < HEADER_LENGTH
								+ buf.getInt(buf.position() + 5)) {
					return null;
				}
				final byte type = buf.get();
				final int opaque = buf.getInt();
				buf.getInt();
				switch (type) {
				case EVENT:
					return new EventCommand(getString(buf), getString(buf),
							getBytes(buf), opaque);
				case WATCH:
					final int size = buf.getInt();
					final List<TyvenChannel> channels = new ArrayList<TyvenChannel>(
							size);
					for (int i = 0; i < size; i++) {
						channels.add(new TyvenChannel(getString(buf),
								getString(buf)));
					}
					return new WatchChannelCommand(channels, opaque);
				case ACK:
					return new AckCommand(ResponseStatus.values()[buf.get()],
							getString(buf), opaque);
				case HEARTBEAT:
					return new HeartBeatCommand(opaque);
				default:
					throw new IllegalStateException("Unknown command type "
							+ type);
				}
			}
		};
	}

	/**
	 * Length -1 marks null, so null and an empty array stay distinct on the wire.
	 */
	private static void putBytes(IoBuffer buf, byte[] bytes) {
		if (bytes == null) {
			buf.putInt(-1);
		} else {
			buf.putInt(bytes.length);
			buf.put(bytes);
		}
	}

	private static void putString(IoBuffer buf, String value) {
		// The prefix counts UTF-8 bytes, not chars: "频道" gets 6.
		putBytes(buf, value != null ? value.getBytes(StandardCharsets.UTF_8)
				: null);
	}

	private static byte[] getBytes(IoBuffer buf) {
		final int length = buf.getInt();
		if (length < 0) {
			return null;
		}
		final byte[] bytes = new byte[length];
		buf.get(bytes);
		return bytes;
	}

	private static String getString(IoBuffer buf) {
		final byte[] bytes = getBytes(buf);
		return bytes != null ? new String(bytes, StandardCharsets.UTF_8)
				: null;
	}
}
