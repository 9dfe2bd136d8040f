/*
 * Checks the codec in memory, without sockets: each command type is encoded and decoded back, a
 * frame cut short decodes to null without consuming bytes, and gecko's own answers come out as
 * AckCommands carrying the request's opaque.
 */
package com.bravotor.tyven.commons.network;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.taobao.gecko.core.buffer.IoBuffer;
import com.taobao.gecko.core.command.ResponseStatus;
import com.taobao.gecko.core.core.CodecFactory;
import com.bravotor.tyven.commons.utils.TyvenChannel;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class TyvenCodecFactoryTest {

	private final CodecFactory codec = new TyvenWireFormatType()
			.newCodecFactory();

	private Object roundTrip(Object command) {
		final IoBuffer buf = codec.getEncoder().encode(command, null);
		final Object decoded = codec.getDecoder().decode(buf, null);
		// An empty buffer after decoding proves the decoder read exactly the frame's bytes, no
		// more and no fewer.
		assertFalse(buf.hasRemaining());
		return decoded;
	}

	@Test
	public void eachCommandSurvivesEncodeAndDecode() {
		// A non-ASCII channel id checks that lengths count UTF-8 bytes, not chars.
		final EventCommand event = (EventCommand) roundTrip(new EventCommand(
				"频道", "ns", new byte[] { 1, 2 }, 7));
		assertEquals("频道", event.getChannelId());
		assertEquals("ns", event.getNamespace());
		assertArrayEquals(new byte[] { 1, 2 }, event.getMessage());
		assertEquals(7, event.getOpaque().intValue());
		// A null payload must come back null, not as an empty array.
		assertNull(((EventCommand) roundTrip(new EventCommand("c", "ns", null,
				8))).getMessage());

		final List<TyvenChannel> channels = Arrays.asList(new TyvenChannel(
				"a", "x"), new TyvenChannel("b", "y"));
		assertEquals(channels, ((WatchChannelCommand) roundTrip(new WatchChannelCommand(
				channels, 9))).getChannels());

		// ERROR_COMM checks that a status other than NO_ERROR survives its one-byte ordinal.
		final AckCommand ack = (AckCommand) roundTrip(new AckCommand(
				ResponseStatus.ERROR_COMM, "lost", 10));
		assertFalse(ack.isSuccess());
		assertEquals("lost", ack.getErrorMsg());
		assertEquals(10, ack.getOpaque().intValue());
		assertTrue(((AckCommand) roundTrip(new AckCommand(
				ResponseStatus.NO_ERROR, null, 11))).isSuccess());

		assertEquals(12, ((HeartBeatCommand) roundTrip(new HeartBeatCommand(12)))
				.getOpaque().intValue());
	}

	@Test
	public void frameDecodesOnlyOnceWhole() {
		final IoBuffer frame = codec.getEncoder().encode(
				new EventCommand("c", "ns", "hello"
						.getBytes(StandardCharsets.UTF_8), 1), null);
		final byte[] bytes = new byte[frame.remaining()];
		frame.get(bytes);
		// Cut at 5 bytes, short of the 9-byte header, and at one byte short of the whole frame,
		// both must give null and leave position at 0.
		for (int part : new int[] { 5, bytes.length - 1 }) {
			// The length argument limits the buffer to the first part bytes, so the decoder sees
			// only a part frame.
			final IoBuffer buf = IoBuffer.wrap(bytes, 0, part);
			assertNull(codec.getDecoder().decode(buf, null));
			assertEquals(0, buf.position());
		}
		assertEquals("c", ((EventCommand) codec.getDecoder().decode(
				IoBuffer.wrap(bytes), null)).getChannelId());
	}

	@Test
	public void geckoAnswersAreAcksForTheRequest() {
		// The answer must carry the request's opaque, 13 here, so it settles that request and no
		// other.
		final AckCommand ack = (AckCommand) new TyvenWireFormatType()
				.newCommandFactory().createBooleanAckCommand(
						new EventCommand("c", "ns", null, 13),
						ResponseStatus.TIMEOUT, "timeout");
		assertFalse(ack.isSuccess());
		assertEquals("timeout", ack.getErrorMsg());
		assertEquals(13, ack.getOpaque().intValue());
	}
}
