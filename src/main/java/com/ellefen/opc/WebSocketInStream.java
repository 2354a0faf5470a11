/*
 * Turns a stream of WebSocket frames into a plain stream of binary payload bytes. Each read drains
 * the current frame's payload and, once it is used up, parses the next frame header, unmasking
 * payload bytes in place when the mask bit is set. Ping frames are answered by handing a pong to
 * the paired WebSocketOutStream, which sends it on its next write. Pong frames are skipped.
 * Continuation fragments keep the opcode of the message they belong to. Frame state such as
 * remaining length, mask key and mask position lives in fields, so calls must come from one reader
 * in order.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class WebSocketInStream extends InputStream {

    /**
     * Also used by available() as the margin it subtracts from the underlying stream's count when
     * no frame is in progress.
     */
    static final int MAX_EXT_HEADER_LENGTH = 12; // 8 bytes of length, 4 bytes mask

    protected InputStream inputStream;
    private final WebSocketOutStream webSocketOutStream; // used for responding with "pong" frames
    /**
     * Reset by readFrame for each frame and advanced by maskPayloadBytes, so the mask key position
     * carries over correctly across several partial reads of one payload.
     */
    private int frameOffset;   // offset within frame payload
    protected int frameBytesRemaining; // remaining frame payload bytes
    private boolean finalFragment = false;
    /**
     * A continuation frame (opcode 0) leaves this unchanged, so every fragment of a message keeps
     * the first fragment's type; after a ping or pong it is restored from pushedOpcode.
     */
    protected byte opcode = -1; // opcode of (fragmented) message
    protected byte pushedOpcode = -1; // opcode of previous fragment
    protected boolean isMasked; // mask bit
    private final byte[] maskingKey = new byte[4];
    private final byte[] singleByte = new byte[1];
    private final byte[] frameHeader = new byte[2];
    private final byte[] pongFrameHeader = new byte[2];
    /**
     * Replaced for every frame with an array sized to exactly that frame's length and mask bytes,
     * so processExtHeader never sees stale bytes from an earlier frame.
     */
    private byte[] frameHeaderExt = new byte[MAX_EXT_HEADER_LENGTH];

    /**
     * Constructor 
     * @param inputStream use this as the underlying InputStream
     * @param webSocketOutStream use this to respond to "ping" frames
     */
    public WebSocketInStream(InputStream inputStream, WebSocketOutStream webSocketOutStream) {
        this.inputStream = inputStream;
        this.webSocketOutStream = webSocketOutStream;
    }

    /**
     * Return the number of payload bytes remaining in the current WebSocket Frame, or,
     * after the final fragment, an estimate based on the underlying stream.
     * @see java.io.InputStream#available()
     */
    @Override
    public int available() throws IOException {
        // When the message is complete and no payload is left, the next bytes on the wire belong
        // to a new header, so up to 12 of them are discounted; for example, 10 available
        // underlying bytes give -2, which is reported as 0.
        if ((finalFragment) && (0 == frameBytesRemaining)) {
            int bytesAvailable = inputStream.available() - MAX_EXT_HEADER_LENGTH;
            return (bytesAvailable > -1) ? bytesAvailable : 0;
        } else {
            return frameBytesRemaining;
        }
    }

    /**
     * Reads a single payload byte.
     * @see java.io.InputStream#read()
     */
    @Override
    public int read() throws IOException {
        // The & 0xff keeps a payload byte of 0xFF from being returned as -1, which would mean end
        // of stream.
        if (-1 != read(singleByte)) {
            return singleByte[0] & 0xff;
        } else {
            return -1;
        }
    }

    /**
     * @see java.io.InputStream#read(byte[])
     */
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Reads payload bytes of the current WebSocket Frame. If the current frame is exhausted,
     * the next frame header is read first; ping and pong frames are handled internally.
     * Returns -1 at the end of the underlying stream.
     * @see java.io.InputStream#read(byte[], int, int)
     */
    @Override
    public int read(byte[] b, int offset, int bytesToRead) throws IOException {
        int bytesRead, totalBytesRead = 0;
        // Loops until at least one byte is delivered, so a call never returns 0 for a non-empty
        // request; a request for 0 bytes returns 0 without touching the stream.
        while (0 == totalBytesRead && 0 < bytesToRead) {
            // Is this the first time we've called or end of frame?
            while (0 == frameBytesRemaining) {
                if (readFrame()) {
                    processPayloadType();
                } else {
                    return -1;
                }
            }
            int maxBytesToRead = Math.min(frameBytesRemaining, bytesToRead);
            bytesRead = readPayloadBytes(b, offset, maxBytesToRead);
            // The header promised more payload than the stream delivered, so the frame is
            // truncated rather than cleanly ended.
            if (-1 == bytesRead) {
                throw new IOException("Unexpected end of WebSocket Frame");
            } else {
                frameBytesRemaining -= bytesRead;
                offset += bytesRead;
                bytesToRead -= bytesRead;
                totalBytesRead += bytesRead;
            }
        }

        return totalBytesRead;
    }

    protected void processPayloadType() throws IOException {
        // Control frames are consumed here so their payload never reaches the caller. A ping's
        // payload is copied into a queued pong, and a pong's payload is discarded.
        if (9 == opcode) { // ping
            queueThePong(frameBytesRemaining);
            frameBytesRemaining = 0; // forces the next readFrame call
            opcode = pushedOpcode;
        } else if (10 == opcode) { // pong
            consumePayloadBytes(frameBytesRemaining);
            frameBytesRemaining = 0; // forces the next readFrame call
            opcode = pushedOpcode;
        }
    }

    /**
     * Never reads past maxBytesToRead, which is at most the frame's remaining payload, so bytes of
     * the next header are never mistaken for payload.
     */
    private int readPayloadBytes(byte[] b, int offset, int bytesToRead) throws IOException {
        int bytesRead = 0;
        while (0 == bytesRead) {
            int permittedBytesRead = inputStream.read(b, offset, bytesToRead);
            if (-1 == permittedBytesRead) {
                return -1;
            }
            // Unmasks in place in the caller's buffer using the running frameOffset, so the key
            // continues from where the previous partial read stopped.
            if (isMasked) {
                maskPayloadBytes(b, offset, permittedBytesRead);
            } else {
                offset += permittedBytesRead;
            }
            bytesRead += permittedBytesRead;
            bytesToRead -= permittedBytesRead;
        }
        return bytesRead;
    }

    /**
     * Reads and processes the next frame header.
     * @return false at the end of the underlying stream
     * @throws IOException
     */
    protected boolean readFrame() throws IOException {
        frameOffset = 0; // reset
        int bytesRead = readAll(frameHeader);
        // readAll returns -1 when the stream ends anywhere in the two header bytes, which makes
        // this return false and read return -1.
        if (frameHeader.length == bytesRead) {
            validatePayloadTypeByte();
            processFrameHeader();
            return true;
        } else if (-1 == bytesRead) {
            return false;
        } else {
            throw new IOException("Invalid WebSocket Frame");
        }
    }

    private void processFrameHeader() throws IOException {
        byte maskAndLength1 = frameHeader[1];
        // Second header byte: the top bit is the mask flag and the low 7 bits are either the
        // payload length or a marker, where 126 means a 2-byte length follows and 127 means an
        // 8-byte length follows.
        isMasked = (0 != (maskAndLength1 & 0x80)); // top bit
        int actualLen = maskAndLength1 & 0x7F;
        int maskLen = (isMasked) ? 4 : 0;
        int lenBytes = 0;
        if (actualLen == 127) {
            lenBytes = 8;
        } else if (actualLen == 126) {
            lenBytes = 2;
        }
        int extBytes = lenBytes + maskLen;
        frameHeaderExt = new byte[extBytes];
        if (0 != extBytes && extBytes != readAll(frameHeaderExt)) {
            throw new IOException("Invalid WebSocket Frame");
        }
        // Without extension bytes, the 7-bit value (0 to 125) is the payload length itself.
        frameBytesRemaining = (0 != extBytes) ? processExtHeader(actualLen, lenBytes) : actualLen;
        // Only an 8-byte length outside the int range produces a negative value here.
        if (frameBytesRemaining < 0) {
            throw new IOException("Invalid WebSocket Frame length");
        }
    }

    /**
     * Keeps reading until buf is full. End of stream at any point, even after some bytes, returns
     * -1, so callers see either buf.length or -1.
     */
    public int readAll(byte[] buf) throws IOException {
        int bytesToRead = buf.length;

        while (bytesToRead > 0) {
            int bytesRead = inputStream.read(buf, buf.length - bytesToRead, bytesToRead);
            if (-1 == bytesRead) {
                return -1;
            }
            bytesToRead -= bytesRead;
        }
        return buf.length;
    }

    private int processExtHeader(int actualLen, int lenBytes) {
        ByteBuffer bb = ByteBuffer.wrap(frameHeaderExt);
        int len = actualLen;
        if (actualLen >= 126) {
            if (2 == lenBytes) {
                // Big-endian and unsigned through & 0xFFFF; for example, bytes 0x01 0x2C give 300.
                len = bb.getShort() & 0xFFFF;
            } else {
                long longLen = bb.getLong();
                // Lengths that do not fit an int become -1, which processFrameHeader rejects.
                len = (longLen < 0 || longLen > Integer.MAX_VALUE) ? -1 : (int) longLen;
            }
        }
        if (isMasked) {
            // The 4-byte key follows the length bytes; for example, with a 2-byte length it sits
            // at frameHeaderExt[2..5].
            int offset = lenBytes;
            maskingKey[0] = frameHeaderExt[offset++];
            maskingKey[1] = frameHeaderExt[offset++];
            maskingKey[2] = frameHeaderExt[offset++];
            maskingKey[3] = frameHeaderExt[offset];
        }
        return len;
    }

    void validatePayloadTypeByte() throws IOException {
        byte payloadTypeByte = frameHeader[0];
        // The FIN bit marks the last fragment; available() relies on it.
        finalFragment = (0 != (payloadTypeByte & 0x80));
        byte newOpcode = (byte) (payloadTypeByte & 0x0F);
        // Continuation frames keep both opcode and pushedOpcode as they are.
        if (0 == newOpcode) {
            return;
        }

        // Saved so that processPayloadType can restore the data opcode after a ping or pong that
        // arrives between fragments.
        pushedOpcode = opcode; // keep the opcode of the fragmented message
        opcode = newOpcode;

        if ((9 == opcode) ||
                (10 == opcode)) {
            // ping and pong are handled by processPayloadType
        } else if (2 == opcode) {
            // binary payload
        } else {
            // Only binary, continuation, ping and pong are accepted; text, close and any other
            // opcode end reading with an exception.
            throw new IOException("PAYLOAD_TYPE_BINARY, PAYLOAD_TYPE_CONTINUATION, "
                    + "PAYLOAD_TYPE_PING, PAYLOAD_TYPE_PONG != opcode, was " + opcode);
        }
    }

    protected void queueThePong(int pongLen) throws IOException {
        // Control frame payloads are limited to 125 bytes, which also bounds the pong buffer in
        // WebSocketOutStream.
        if (pongLen > 0x7D) {
            throw new IOException("INVALID PING/PONG payload length, max 125 bytes, was " + pongLen);
        }
        // Keeps the FIN and reserved bits of the ping's first header byte and replaces its opcode
        // with 10.
        pongFrameHeader[0] = (byte) ((frameHeader[0] & 0xF0) | 0x0A); // pong opcode
        pongFrameHeader[1] = (byte) pongLen; // the out stream sets the mask bit

        // The ping payload is echoed back unmasked; the out stream applies its own mask when it
        // acts as a client.
        byte[] pongPayload = new byte[pongLen];
        readAll(pongPayload);
        if (isMasked) {
            maskPayloadBytes(pongPayload, 0, pongLen);
        }
        // Only stored here; the pong goes out on the out stream's next write, and a later ping
        // replaces a pong that has not yet been sent.
        webSocketOutStream.setPongFrame(pongFrameHeader, pongPayload);
    }

    void consumePayloadBytes(int size) throws IOException {
        // Pong payloads are dropped unread and unmasked, since nothing uses them.
        inputStream.skipNBytes(size); // EOFException at the end of the stream
    }

    /**
     * XORs each byte with key byte frameOffset mod 4; for example, with frameOffset 5 the first
     * byte uses maskingKey[1], the next maskingKey[2].
     */
    public void maskPayloadBytes(byte[] array, int offset, int len) {
        for (int index = offset, indexEnd = offset + len; index < indexEnd; ++index) {
            array[index] ^= maskingKey[3 & frameOffset];  // mod4
            ++frameOffset;
        }
    }

    @Override
    public void close() throws IOException {
        inputStream.close();
    }

    @Override
    public long skip(long count) throws IOException {
        // The inherited skip reads through read(byte[], int, int), so skipped bytes are unmasked
        // and frame boundaries and control frames are handled as in a normal read.
        return super.skip(count); // reads payload bytes, frame by frame
    }

    @Override
    public synchronized void mark(int readLimit) {
        // The inherited mark does nothing and the inherited reset throws IOException, matching
        // markSupported returning false.
        super.mark(readLimit); // not supported: the frame state could not go back with the stream
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
    }

    @Override
    public boolean markSupported() {
        return false;
    }

}
