/*
 * Wraps every write call in one unfragmented binary WebSocket frame and writes the header and
 * payload to the underlying stream. As a client it masks each frame with a fresh 4-byte key from
 * SecureRandom, XOR-copying the payload through xferBuffer in chunks so the caller's array is left
 * unchanged. A pong queued by WebSocketInStream through setPongFrame is sent before and after each
 * data frame, never in the middle of one. pongFrame doubles as the lock, so the reading side can
 * queue a pong while another thread writes.
 */
package com.ellefen.opc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;

/**
 * The OutputStream that wraps data with WebSocket frame headers.
 * Masking is only required on the Client-to-Server side.
 */
public class WebSocketOutStream extends OutputStream {

    protected OutputStream outStream;
    /**
     * Each chunk restarts the mask index at 0, so every chunk must begin at a payload offset
     * divisible by 4; with 8192-byte chunks the second chunk starts at byte 8192, which keeps the
     * key aligned.
     */
    static final int XFER_BUFFER_LEN = 8192; // must be multiples of 4
    /**
     * Only allocated for clients, since only masked frames need a copy of the payload.
     */
    protected byte[] xferBuffer; // masked bytes, null for server side

    // header: 2 bytes, up to 8 length bytes, 4 mask bytes
    protected final byte[] frameHeader = new byte[16];
    protected boolean requiresMask; // based on client vs. server side
    private byte maskBit; // either 0x80 or 0x00
    /**
     * Index in frameHeader where the current frame's mask key starts; it is 2, 4 or 10, depending
     * on how the length was encoded.
     */
    private int maskBytesOffset;
    /**
     * Drawn one frame ahead; only its low 32 bits become a key.
     */
    private long randomMask;
    private static final SecureRandom MASK_RANDOM = new SecureRandom();
    private byte[] singleByte = new byte[1];
    /**
     * Layout is 2 header bytes, then room for a 4-byte key, then up to 125 payload bytes.
     */
    protected byte[] pongFrame = new byte[125 + 2 + 4]; // max 125 bytes, 4 mask bytes
    /**
     * 0 means no pong is waiting to be sent.
     */
    protected int pongFrameLen = 0;

    public WebSocketOutStream(OutputStream outStream, boolean client) {
        init(client);
        this.outStream = outStream;
        if (client) {
            xferBuffer = new byte[XFER_BUFFER_LEN];
        }
    }

    /**
     * Takes a chosen transfer buffer size and assigns no outStream, so the protected field must be
     * set before the first write.
     */
    public WebSocketOutStream(boolean client, int xferBufferLength) {
        init(client);
        if (client) {
            xferBuffer = new byte[xferBufferLength]; /* must be a multiple of 4 */
        }
    }

    private void init(boolean client) {  // client is 'true', server 'false'
        // Never changed afterwards, so every data frame is final and binary.
        frameHeader[0] = (byte) (0x80 | 0x02); // FIN, binary
        requiresMask = client;
        if (requiresMask) {
            maskBit = (byte) 0x80;
            randomMask = MASK_RANDOM.nextLong();
        } else {
            maskBit = (byte) 0;
        }
    }

    @Override
    public void write(int value) throws IOException {
        singleByte[0] = (byte) value;
        write(singleByte, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {

        // Sending a pending pong before the header keeps control frames from splitting a data
        // frame.
        sendPongBytes(); // if any

        // send a header (assume FIN, binary, length, mask)
        int frameHeaderLen = buildFrameHeader(len);
        outStream.write(frameHeader, 0, frameHeaderLen);

        if (requiresMask) {
            int reqLimit, remaining;
            // split into smaller pieces for masking
            for (remaining = len; 0 != remaining; remaining -= reqLimit) {
                reqLimit = Math.min(xferBuffer.length, remaining);
                copyAndMaskBytes(xferBuffer, b, off, reqLimit);
                outStream.write(xferBuffer, 0, reqLimit);
                off += reqLimit;
            }
        } else { // require no masking
            outStream.write(b, off, len);
        }

        sendPongBytes(); // if any
    }

    /**
     * Copy bytes from source to destination and apply WebSocket 
     * payload mask (via XOR) during the copy. 
     * @param dest destination array
     * @param srcArray source array
     * @param srcOffset offset of the first byte in the source array
     * @param numBytes number of bytes to copy
     */
    public void copyAndMaskBytes(byte[] dest, byte[] srcArray,
            int srcOffset, int numBytes) {
        for (int i = 0; i < numBytes; i++) {
            // The key is read from the header just written, so the payload is masked with exactly
            // the key the peer will see.
            dest[i] = (byte) (srcArray[srcOffset + i] ^ frameHeader[maskBytesOffset + (i & 3)]);
        }
    }

    /**
     * Returns the total header length; for example, a client frame of 300 bytes gets 2 base bytes,
     * 2 length bytes and 4 mask bytes, giving 8.
     */
    public int buildFrameHeader(int len) {
        int offset = setFrameLength(len);
        if (requiresMask) {
            // generate a new mask
            setMask(frameHeader, offset);
            maskBytesOffset = offset;
            offset += 4;
        }
        return offset;
    }

    private void setMask(byte[] dest, int offset) {
        // Writes the low 32 bits of randomMask lowest byte first, then draws a new value so no two
        // frames share a key.
        dest[offset] = (byte) (randomMask & 0xFF);
        dest[offset + 1] = (byte) ((randomMask >> 8) & 0xFF);
        dest[offset + 2] = (byte) ((randomMask >> 16) & 0xFF);
        dest[offset + 3] = (byte) ((randomMask >> 24) & 0xFF);
        randomMask = MASK_RANDOM.nextLong();
    }

    private int setFrameLength(int len) {
        // Lengths up to 125 fit in the 7-bit field; for example, 300 gives marker 126 followed by
        // 0x01 0x2C.
        if (len < 126) {
            frameHeader[1] = (byte) (maskBit | len);
            return 2;
        } else if (len < 65536) {
            frameHeader[1] = (byte) (maskBit | 0x7E);
            ByteBuffer.wrap(frameHeader, 2, 2).putShort((short) len);
            return 4;
        } else {
            frameHeader[1] = (byte) (maskBit | 0x7F);
            // len is an int, so the upper four of the eight big-endian length bytes are always
            // zero.
            ByteBuffer.wrap(frameHeader, 2, 8).putLong(len);
            return 10;
        }
    }

    @Override
    public void close() throws IOException {
        outStream.close();
    }

    @Override
    public void flush() throws IOException {
        outStream.flush();
    }

    /**
     * Overwrites any pong still pending, so at most one pong, the latest, is kept.
     */
    protected void setPongFrame(byte[] pongHeader, byte[] pongPayload) {
        synchronized (pongFrame) {
            pongFrameLen = pongPayload.length + 2;
            pongFrame[0] = pongHeader[0];
            pongFrame[1] = pongHeader[1];
            System.arraycopy(pongPayload, 0, pongFrame, 2, pongPayload.length);
        }
    }

    protected void sendPongBytes() throws IOException {
        synchronized (pongFrame) {
            if (0 != pongFrameLen) {
                if (requiresMask) { // frame the pong like any client frame
                    // Shifts the payload 4 bytes right to open room for a key at indexes 2 to 5,
                    // then masks payload bytes 6 onward with that key.
                    System.arraycopy(pongFrame, 2, pongFrame, 6, pongFrameLen - 2);
                    pongFrame[1] |= maskBit;
                    setMask(pongFrame, 2);
                    for (int i = 6; i < pongFrameLen + 4; i++) {
                        pongFrame[i] ^= pongFrame[2 + ((i - 6) & 3)];
                    }
                    pongFrameLen += 4;
                }
                outStream.write(pongFrame, 0, pongFrameLen);
                // Cleared so that each queued pong is sent once.
                pongFrameLen = 0;
            }
        }
    }

}
