package app.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads one HTTP request from a client socket's stream: readRequest parses the request line and
 * the headers (method, path, header map) and recognises a Flash "<policy-file-request/>"
 * (policyRequest); read then returns body bytes that follow the headers.
 */
public final class RequestReader {
    public final InputStream inputStream;
    public String method;
    public String path;
    public boolean policyRequest;

    public RequestReader(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    /** Parses the request line and headers; on a policy-file request sets policyRequest. */
    public void readRequest() throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** The value of header name (case-insensitive), or null. */
    public String getHeader(String name) {
        throw new UnsupportedOperationException("SKELETON");
    }

    /** Reads body bytes into buffer (bytes already buffered after the headers first); -1 at end. */
    public int read(byte[] buffer) throws IOException {
        throw new UnsupportedOperationException("SKELETON");
    }
}
