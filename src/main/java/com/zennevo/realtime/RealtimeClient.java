/*
 * Keeps a server-sent event stream open on a daemon worker thread and hands each "state" event,
 * parsed as JSON, to the Listener. loop calls stream again and again; when stream throws, it tries
 * one snapshot request, which asks the same endpoint for a single JSON body, then waits with a
 * doubling back-off. Both request paths share open, which sends the current after cursor and
 * revision, and deliver, which checks a revision and advances both after the listener returns. A
 * 401 or 403 response, or an "auth" event, sets closed and calls unauthorized, which ends the
 * loop; close sets the same flag from another thread.
 */
package com.zennevo.realtime;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONObject;

/** Server-sent event stream client that falls back to a JSON snapshot when the stream fails. */
public final class RealtimeClient implements AutoCloseable {
    /** Callbacks run on the thread that reads the connection. */
    public interface Listener { void state(JSONObject json); void unauthorized(); }

    /**
     * endpoint must already carry a query string, because open appends its parameters with '&'; an
     * empty token leaves out the Authorization header.
     */
    private final String endpoint, token;
    private volatile int after;
    /**
     * Sent as Last-Event-ID when not empty; must not be null, since open calls isEmpty on it.
     */
    private String revision;
    private final Listener listener;
    /**
     * Holds the request in flight so close can disconnect it from another thread and unblock a
     * pending read; each request clears it in its finally block.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;
    private Thread worker;

    public RealtimeClient(String endpoint, String token, int after, String revision, Listener listener) {
        this.endpoint = endpoint; this.token = token; this.after = after; this.revision = revision; this.listener = listener;
    }

    /**
     * synchronized so that concurrent calls cannot create two worker threads; any later call does
     * nothing.
     */
    public synchronized void start() {
        if (worker != null) return;
        worker = new Thread(this::loop, "NL-SSE");
        worker.setDaemon(true); worker.start();
    }

    private HttpURLConnection open(boolean snapshot) throws Exception {
        // For example, with after = 42 a snapshot request goes to endpoint +
        // "&after=42&mode=snapshot".
        URL url = new URL(endpoint + "&after=" + after + (snapshot ? "&mode=snapshot" : ""));
        if (!"https".equals(url.getProtocol())) throw new IOException("HTTPS required");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // Published before connecting, so close can also abort the connect or the wait for
        // response headers.
        connection = c;
        c.setInstanceFollowRedirects(false);
        // A stream that stays silent for more than 28 seconds makes the read throw, and loop then
        // takes the snapshot fallback.
        c.setConnectTimeout(10_000); c.setReadTimeout(28_000);
        c.setRequestProperty("Accept", snapshot ? "application/json" : "text/event-stream");
        if (!token.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + token);
        if (!revision.isEmpty()) c.setRequestProperty("Last-Event-ID", revision);
        return c;
    }

    /**
     * A revision that is not exactly 64 lowercase hex characters rejects the whole body before the
     * listener sees it. If the listener throws, neither the cursor nor the revision advances; a
     * missing notification_cursor keeps the current cursor.
     */
    private void deliver(String data) throws Exception {
        JSONObject json = new JSONObject(data);
        String next = json.optString("revision");
        if (!next.matches("[a-f0-9]{64}")) throw new IOException("Invalid state");
        if (!closed) { listener.state(json); after = json.optInt("notification_cursor", after); revision = next; }
    }

    /**
     * Public so a caller can run one request without start, as RealtimeJob does.
     */
    public void snapshot() throws Exception {
        HttpURLConnection c = open(true);
        try {
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) { closed = true; listener.unauthorized(); return; }
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            try (Reader r = new InputStreamReader(c.getInputStream(), "UTF-8")) {
                // Reads in 4096-char chunks and aborts as soon as the body passes 262144 chars,
                // before any parsing.
                StringBuilder body = new StringBuilder(); char[] b = new char[4096]; for (int n; (n = r.read(b)) != -1; ) { body.append(b, 0, n); if (body.length() > 256 * 1024) throw new IOException("State too large"); }
                deliver(body.toString());
            }
        } finally { c.disconnect(); connection = null; }
    }

    /**
     * Returns normally when the server ends the stream or on an auth failure, which lets loop
     * reset its delay.
     */
    private void stream() throws Exception {
        HttpURLConnection c = open(false);
        try {
            int status = c.getResponseCode();
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED || status == HttpURLConnection.HTTP_FORBIDDEN) { closed = true; listener.unauthorized(); return; }
            if (status != HttpURLConnection.HTTP_OK || c.getContentType() == null || !c.getContentType().startsWith("text/event-stream")) throw new IOException("No SSE");
            try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"))) {
                // event holds the last event: name; data joins data: lines with '\n' after
                // dropping one leading space, so "data: {" and "data: }" become "{\n}". Other
                // fields are ignored.
                String event = "", line; StringBuilder data = new StringBuilder();
                while (!closed && (line = r.readLine()) != null) {
                    if (line.length() > 256 * 1024) throw new IOException("Event too large");
                    // A blank line ends an event; only a "state" event with data is delivered, and
                    // both buffers reset for the next event.
                    if (line.isEmpty()) {
                        if ("state".equals(event) && data.length() > 0) deliver(data.toString());
                        if ("auth".equals(event)) { closed = true; listener.unauthorized(); break; }
                        event = ""; data.setLength(0);
                    }
                    else if (line.startsWith("event:")) event = line.substring(6).trim();
                    else if (line.startsWith("data:")) { if (data.length() > 0) data.append('\n'); data.append(line.substring(5).replaceFirst("^ ", "")); if (data.length() > 256 * 1024) throw new IOException("Event too large"); }
                }
            }
        } finally { c.disconnect(); connection = null; }
    }

    /**
     * Delay starts at 5 s and doubles after each failed stream up to 60 s, plus up to 1.5 s of
     * jitter: 10, 20, 40, 60, 60 s. A snapshot failure is ignored.
     */
    private void loop() {
        long delay = 5_000;
        while (!closed) {
            try { stream(); delay = 5_000; }
            catch (Exception e) { if (closed) return; try { snapshot(); } catch (Exception ignored) {} delay = Math.min(60_000, delay * 2); }
            try { Thread.sleep(delay + ThreadLocalRandom.current().nextInt(1_500)); }
            catch (InterruptedException e) { return; }
        }
    }

    /**
     * Disconnecting makes a blocked read throw, loop sees closed and returns, and the interrupt
     * ends a pending sleep.
     */
    @Override public void close() {
        closed = true; HttpURLConnection c = connection; if (c != null) c.disconnect();
        Thread t = worker; if (t != null) t.interrupt();
    }
}
