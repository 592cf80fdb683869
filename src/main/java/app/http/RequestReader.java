package app.http;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads one HTTP request from a client socket's stream: readRequest parses the request line and
 * the headers (method, path, header map) and recognises a Flash "<policy-file-request/>"
 * (policyRequest); read then returns body bytes that follow the headers. path is the request
 * target without its query string.
 */
public final class RequestReader {
    public final InputStream inputStream;
    public String method;
    public String path;
    public boolean policyRequest;
    /** Header values by lower-case name. */
    private final HashMap<String, String> headers = new HashMap<>();
    /** Bytes read from the stream but not yet consumed: pending[position, limit). */
    private final byte[] pending = new byte[4096];
    private int position, limit;

    public RequestReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /** Parses the request line and headers; on a policy-file request sets policyRequest. */
    public void readRequest() throws IOException {
        final String requestLine = readLine();
        if (requestLine == null) throw new EOFException("no request");
        // Flash sends "<policy-file-request/>" followed by a NUL and no line end.
        if (requestLine.startsWith("<policy-file-request/>")) {
            policyRequest = true;
            return;
        }
        final String[] parts = requestLine.trim().split(" +");
        method = parts[0];
        if (parts.length > 1) {
            final int query = parts[1].indexOf('?');
            path = query < 0 ? parts[1] : parts[1].substring(0, query);
        }
        String line;
        while ((line = readLine()) != null && !line.isEmpty()) {
            final int colon = line.indexOf(':');
            if (colon <= 0) continue;
            final String name = line.substring(0, colon).trim().toLowerCase(Locale.US);
            if (!headers.containsKey(name)) headers.put(name, line.substring(colon + 1).trim());
        }
    }

    /** One line without its CR LF (or LF, or the NUL ending a policy request); null at end. */
    private String readLine() throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream(128);
        while (true) {
            if (position == limit) {
                limit = inputStream.read(pending);
                position = 0;
                if (limit <= 0) {
                    limit = 0;
                    return line.size() == 0 ? null : line.toString("ISO-8859-1");
                }
            }
            final byte b = pending[position++];
            if (b == '\n' || b == 0) break;
            line.write(b);
        }
        final String s = line.toString("ISO-8859-1");
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    /** The value of header name (case-insensitive), or null. */
    public String getHeader(String name) {
        return headers.get(name.toLowerCase(Locale.US));
    }

    /** Reads body bytes into buffer (bytes already buffered after the headers first); -1 at end. */
    public int read(byte[] buffer) throws IOException {
        if (position < limit) {
            final int n = Math.min(buffer.length, limit - position);
            System.arraycopy(pending, position, buffer, 0, n);
            position += n;
            return n;
        }
        return inputStream.read(buffer);
    }
}
