package com.mivorio.dev876742.app999136;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.CountDownLatch;

/**
 * The remote side of the screens' track arrays, on this machine at the address they name
 * (localhost, port 49249): each screen's M3U playlist, its remote tone, its live stream and the
 * stream server's status page.
 */
final class TrackServer implements AutoCloseable {
    static final String STATUS = "<html><body>3,1,7,100,12,64,Tone news</body></html>";
    static final String M3U = "#EXTM3U\n#EXTINF:2,Remote tone\nremote.ogg\n#EXTINF:-1,Tone radio\nlive\n";

    /**
     * The screens' M3U playlist as served now.
     */
    volatile String m3u = M3U;
    /**
     * A request for this path waits until release; null for none.
     */
    volatile String hold;
    private final CountDownLatch released = new CountDownLatch(1);
    private volatile boolean holding;

    private final FileLock port;
    private final HttpServer server;

    TrackServer() throws IOException {
        // One server on this machine at a time, whichever checkout runs the tests.
        port = FileChannel.open(Paths.get("/tmp/track-server-49249.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE).lock();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 49249), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals(hold)) {
                holding = released.getCount() > 0;
                try {
                    released.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] body;
            if (path.endsWith("playlist.m3u")) {
                body = m3u.getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/7.html")) {
                body = STATUS.getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(Paths.get("src/main/assets/Audio556249/track1.ogg"));
            }
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".ogg") || path.endsWith("live") ? "audio/ogg" : "text/html");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    boolean isHolding() {
        return holding;
    }

    void release() {
        holding = false;
        released.countDown();
    }

    /**
     * The remote side goes offline; the port stays this checkout's until close.
     */
    void stop() {
        server.stop(0);
    }

    @Override
    public void close() throws IOException {
        release();
        stop();
        port.channel().close();
    }
}
