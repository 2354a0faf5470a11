/*
 * Checks the WebSocket frame streams against hand-built wire bytes. It covers header and length
 * encodings, client masking, and reassembly across frames and fragments. It also covers automatic
 * pong replies to pings and rejection of unsupported or truncated frames. The helpers turn int
 * literals into bytes and wrap a wire array in an in-stream, whose optional out-stream receives
 * the pongs. Each test runs in a separate thread under a 10-second timeout, so a blocked read
 * fails instead of hanging.
 */
package com.ellefen.opc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(value = 10, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class WebSocketStreamTest {

    /**
     * Taking ints lets literals above 127, such as 0x82, be written without casts; each one is cut
     * to its low byte.
     */
    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /**
     * Tests pass null as out when the wire holds no ping that needs a reply.
     */
    private static WebSocketInStream in(byte[] wire, WebSocketOutStream out) {
        return new WebSocketInStream(new ByteArrayInputStream(wire), out);
    }

    @Test
    void serverWritesPlainFramesWith7And16And64BitLengths() throws IOException {
        byte[] payload = new byte[70000];
        new Random(1).nextBytes(payload);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebSocketOutStream out = new WebSocketOutStream(wire, false);
        // The three lengths pick the three header forms: 5 fits in 7 bits, 200 needs the 16-bit
        // form marked by 126, and 69795 exceeds 65535 so it needs the 64-bit form marked by 127.
        out.write(payload, 0, 5);
        out.write(payload, 5, 200);
        out.write(payload, 205, 69795);
        byte[] w = wire.toByteArray();

        // 0x82 is FIN plus the binary opcode, and the second byte has no mask bit because a server
        // wrote it.
        assertArrayEquals(bytes(0x82, 5), Arrays.copyOfRange(w, 0, 2));
        assertArrayEquals(Arrays.copyOfRange(payload, 0, 5), Arrays.copyOfRange(w, 2, 7));
        // The 16-bit length 200 is written big-endian as 0, 200.
        assertArrayEquals(bytes(0x82, 126, 0, 200), Arrays.copyOfRange(w, 7, 11));
        // The third header starts at 211 = 7 + 4 + 200. The value 69795 is 0x110A3, spread over
        // eight big-endian bytes.
        assertArrayEquals(bytes(0x82, 127, 0, 0, 0, 0, 0, 1, 0x10, 0xA3), Arrays.copyOfRange(w, 211, 221));
        // 221 is 211 plus the 10 bytes of the 64-bit header.
        assertEquals(221 + 69795, w.length);
        assertArrayEquals(payload, in(w, null).readAllBytes());
        WebSocketInStream in = in(w, null);
        assertEquals(100, in.skip(100)); // payload bytes, across the first frame
        assertEquals(payload[100], (byte) in.read());
        in.mark(100);
        assertThrows(IOException.class, in::reset); // the frame state could not go back with it
    }

    @Test
    void clientWritesMaskedFramesThatReadBackIntact() throws IOException {
        byte[] payload = new byte[10003];
        new Random(2).nextBytes(payload);
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebSocketOutStream out = new WebSocketOutStream(wire, true);
        out.write(payload, 0, 10000); // longer than the 8 KiB transfer buffer
        out.write(payload, 10000, 3);
        byte[] w = wire.toByteArray();

        // 0x80 | 126 sets the mask bit with a 16-bit length. 0x2710 is 10000, and the 4-byte key
        // fills bytes 4 to 7, so the payload starts at 8.
        assertArrayEquals(bytes(0x82, 0x80 | 126, 0x27, 0x10), Arrays.copyOfRange(w, 0, 4));
        // The second header starts at 8 + 10000, and its second byte holds the mask bit with
        // length 3.
        assertEquals((byte) (0x80 | 3), w[2 + 2 + 4 + 10000 + 1]);
        // 8 header and key bytes, 10000 payload, 2 header, 4 key and 3 payload give 10017.
        assertEquals(8 + 10000 + 2 + 4 + 3, w.length);
        // Reads the two masking keys as ints at offsets 4 and 10010.
        ByteBuffer keys = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        assertNotEquals(keys.getInt(4) + 3142987, keys.getInt(8 + 10000 + 2)); // not a fixed step apart
        // more than 8 KiB: readAllBytes() asks for 0 bytes once its buffer is full
        assertArrayEquals(payload, in(w, null).readAllBytes());
    }

    @Test
    void readsPayloadAcrossFramesAndFragments() throws IOException {
        // 0x02 is binary without FIN, 0x00 is a continuation, and 0x80 is the final continuation.
        byte[] w = bytes(
                0x82, 3, 'a', 'b', 'c',                               // plain
                0x82, 0x82, 1, 2, 3, 4, 'd' ^ 1, 'e' ^ 2,             // masked
                0x02, 2, 'f', 'g',                                   // binary, no FIN
                0x8A, 1, 'z',                                        // pong from the peer: skipped
                0x00, 0x81, 5, 6, 7, 8, 'h' ^ 5,                     // continuation, masked
                0x80, 2, 'i', 'j');                                  // final continuation
        WebSocketInStream in = in(w, null);
        // No header has been read yet, so nothing is reported. After 'a' the count is the 2 bytes
        // left in the first frame.
        assertEquals(0, in.available());
        assertEquals('a', in.read());
        assertEquals(2, in.available());
        byte[] b = new byte[10];
        // Each read stops at a frame end: bc, then de, fg, h and ij, with the pong passed over.
        assertEquals(2, in.read(b));
        // A zero-length read returns 0 and consumes nothing.
        assertEquals(0, in.read(b, 0, 0));
        assertEquals(2, in.read(b, 2, 8));
        assertEquals(2, in.read(b, 4, 6));
        assertEquals(1, in.read(b, 6, 4));
        assertEquals(2, in.read(b, 7, 3));
        assertArrayEquals("bcdefghij".getBytes(), Arrays.copyOf(b, 9));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(b));
    }

    @Test
    void serverAnswersMaskedPingWithPlainPong() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebSocketOutStream out = new WebSocketOutStream(wire, false);
        // A ping carrying 'hi' masked with key 1 2 3 4, followed by a masked data frame carrying
        // 'x'.
        WebSocketInStream in = in(bytes(0x89, 0x82, 1, 2, 3, 4, 'h' ^ 1, 'i' ^ 2, 0x82, 0x81, 9, 9, 9, 9, 'x' ^ 9), out);
        // Reaching 'x' means passing the ping, so its pong is written before 'y', and that order
        // shows on the wire.
        assertEquals('x', in.read());
        out.write('y');
        assertArrayEquals(bytes(0x8A, 2, 'h', 'i', 0x82, 1, 'y'), wire.toByteArray());
    }

    @Test
    void clientAnswersPlainPingWithMaskedPong() throws IOException {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        WebSocketOutStream out = new WebSocketOutStream(wire, true);
        WebSocketInStream in = in(bytes(0x89, 2, 'h', 'i', 0x82, 1, 'x'), out);
        assertEquals('x', in.read());
        out.write('y');
        byte[] w = wire.toByteArray();

        assertEquals((byte) 0x8A, w[0]);
        assertEquals((byte) 0x82, w[1]);
        // The pong's key sits in bytes 2 to 5 and its payload in 6 and 7. XOR with the first two
        // key bytes recovers 'hi'.
        assertArrayEquals(bytes('h', 'i'), bytes(w[6] ^ w[2], w[7] ^ w[3]));
        // 8 bytes of pong (2 header, 4 key, 2 payload), then 2 + 4 + 1 for the data frame.
        assertEquals(8 + 2 + 4 + 1, w.length);
        assertEquals((byte) 0x82, w[8]);
        assertEquals('y', in(Arrays.copyOfRange(w, 8, w.length), null).read());
    }

    @Test
    void refusesOtherFramesAndBrokenFrames() {
        // A 16-bit length of 126 in bytes 2 and 3 exceeds the 125-byte limit for control frames.
        byte[] longPing = new byte[4 + 126];
        longPing[0] = (byte) 0x89;
        longPing[1] = 126;
        longPing[3] = 126;
        byte[][] refused = {
            bytes(0x81, 1, 'a'),                            // text
            bytes(0x88, 0),                                 // close
            longPing,                                       // ping over 125 bytes
            bytes(0x82, 127, 0, 0, 0, 1, 0, 0, 0, 0),      // 64-bit length beyond int
            bytes(0x82, 126, 0),                            // extended length cut short
            bytes(0x82, 5, 'a', 'b'),                       // payload cut short
        };
        for (byte[] w : refused) {
            // Each stream gets a server out-stream so any ping reply has a destination, and
            // readAllBytes must throw.
            assertThrows(IOException.class, () -> in(w, new WebSocketOutStream(new ByteArrayOutputStream(), false)).readAllBytes());
        }
    }
}
