package app.http;

/**
 * Marker type CameraServer implements for the HTTP server's listeners; it declares no methods.
 */
public interface ServerListener {
}
