/*
 * Runs a one-shot echo over a loopback TCP connection. A server thread accepts one client and
 * writes back every payload chunk it reads. The main thread acts as the masking client: it sends
 * each argument's UTF-8 bytes and prints the same number of bytes read back. Each side's in-stream
 * gets that side's out-stream, so pings can be answered on the same socket.
 */
import com.ellefen.opc.WebSocketInStream;
import com.ellefen.opc.WebSocketOutStream;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Sends each command-line argument from a client to a server over a loopback socket,
 * in WebSocket frames; the server echoes the payload back and the client prints it.
 */
public class Echo {

    public static void main(String[] args) throws Exception {
        // Port 0 picks any free port, and a backlog of 1 is enough for the single client.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread server = new Thread(() -> {
                try (Socket socket = serverSocket.accept()) {
                    // false makes the server send unmasked frames, while the client passes true.
                    WebSocketOutStream out = new WebSocketOutStream(socket.getOutputStream(), false);
                    InputStream in = new WebSocketInStream(socket.getInputStream(), out);
                    byte[] buf = new byte[8192];
                    // A read may return only part of a message, so echoing chunk by chunk keeps
                    // the order. The loop ends on -1 once the client closes its socket.
                    for (int n; -1 != (n = in.read(buf)); ) {
                        out.write(buf, 0, n);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            server.start();

            try (Socket socket = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort())) {
                WebSocketOutStream out = new WebSocketOutStream(socket.getOutputStream(), true);
                InputStream in = new WebSocketInStream(socket.getInputStream(), out);
                for (String arg : args) {
                    byte[] message = arg.getBytes("UTF-8");
                    out.write(message);
                    // readNBytes waits for every byte of this argument, even when the echo comes
                    // back split over several frames.
                    System.out.println(new String(in.readNBytes(message.length), "UTF-8"));
                }
            }
            // The server thread can only finish after the client socket above is closed, which
            // ends its read loop.
            server.join();
        }
    }
}
