/*
 * Feeds raw request text through RequestReader, which parses the request line and headers in
 * readRequest and then serves the body through read. Each test checks one parsing rule that the
 * server depends on.
 */
package app.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.Test;

/** The request parser's edge cases the HTTP server relies on. */
public class RequestReaderTest {
    private static RequestReader read(String request) throws IOException {
        // ISO-8859-1 turns each char into exactly one byte, so the Content-Length values written
        // in the tests equal the number of characters in the body.
        final RequestReader reader = new RequestReader(new ByteArrayInputStream(request.getBytes("ISO-8859-1")));
        reader.readRequest();
        return reader;
    }

    @Test
    public void bodyBytesReadWithTheHeadersComeFirst() throws IOException {
        // The header name is sent as "content-TYPE" and looked up as "Content-Type", so the lookup
        // must ignore case.
        final RequestReader reader = read("PUT /put_voice HTTP/1.1\r\ncontent-TYPE:audio/m4a\r\nContent-Length: 11\r\n\r\nhello world");
        assertEquals("PUT", reader.method);
        assertEquals("audio/m4a", reader.getHeader("Content-Type"));
        final byte[] buffer = new byte[8];
        // The 11-byte body comes back through an 8-byte buffer as 8, then 3, then -1 once
        // Content-Length is used up, even though the reader took those bytes in along with the
        // headers.
        assertEquals(8, reader.read(buffer));
        assertEquals("hello wo", new String(buffer));
        assertEquals(3, reader.read(buffer));
        assertEquals("rld", new String(buffer, 0, 3));
        assertEquals(-1, reader.read(buffer));
    }

    @Test
    public void queryStringAndBareLineFeedsAreTolerated() throws IOException {
        // Shows that "?t=12345" is cut from the path, that the spaces around "curl/8" are trimmed,
        // and that bare \n line endings are accepted.
        final RequestReader reader = read("GET /snapshot.jpg?t=12345 HTTP/1.0\nUser-Agent:  curl/8 \n\n");
        assertEquals("/snapshot.jpg", reader.path);
        assertEquals("curl/8", reader.getHeader("user-agent"));
        assertNull(reader.getHeader("Authorization"));
    }

    @Test
    public void flashPolicyRequestEndsAtItsNul() throws IOException {
        // The policy request has no request line, so method stays null.
        final RequestReader reader = read("<policy-file-request/>\0");
        assertTrue(reader.policyRequest);
        assertNull(reader.method);
    }

    @Test(expected = IOException.class)
    public void closedWithoutARequestIsAnError() throws IOException {
        // Empty input throws instead of returning a reader with no request.
        read("");
    }
}
