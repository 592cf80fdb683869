package probe;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One UPnP Internet gateway found on the local network. findAll discovers the gateways that answer
 * within timeoutMs (SSDP M-SEARCH); deletePortMapping asks this gateway to delete the TCP port mapping of the
 * given external port.
 */
public final class InternetGateway {
    /** SSDP multicast group and port. */
    private static final String SSDP_HOST = "239.255.255.250";
    private static final int SSDP_PORT = 1900;
    private static final Pattern SERVICE = Pattern.compile("<service>(.*?)</service>", Pattern.DOTALL);

    /** WANIPConnection / WANPPPConnection service type and its absolute control url. */
    private final String serviceType;
    private final URL controlUrl;

    private InternetGateway(String serviceType, URL controlUrl) {
        this.serviceType = serviceType;
        this.controlUrl = controlUrl;
    }

    /** The gateways answering within timeoutMs, or null when none. */
    public static InternetGateway[] findAll(int timeoutMs) {
        final LinkedHashSet<String> locations = new LinkedHashSet<>();
        try (DatagramSocket socket = new DatagramSocket()) {
            final byte[] search = ("M-SEARCH * HTTP/1.1\r\n"
                    + "HOST: " + SSDP_HOST + ":" + SSDP_PORT + "\r\n"
                    + "MAN: \"ssdp:discover\"\r\n"
                    + "MX: 2\r\n"
                    + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\n\r\n").getBytes();
            socket.send(new DatagramPacket(search, search.length, InetAddress.getByName(SSDP_HOST), SSDP_PORT));
            final long end = System.currentTimeMillis() + timeoutMs;
            final byte[] buf = new byte[2048];
            long left;
            while ((left = end - System.currentTimeMillis()) > 0) {
                socket.setSoTimeout((int) left);
                final DatagramPacket reply = new DatagramPacket(buf, buf.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                final String location = header(new String(buf, 0, reply.getLength(), "ISO-8859-1"), "LOCATION");
                if (!TextUtils.isEmpty(location)) locations.add(location);
            }
        } catch (IOException e) {
            // no network: no gateway
        }
        final ArrayList<InternetGateway> gateways = new ArrayList<>();
        for (String location : locations) {
            final InternetGateway gateway = fromDescription(location);
            if (gateway != null) gateways.add(gateway);
        }
        return gateways.isEmpty() ? null : gateways.toArray(new InternetGateway[0]);
    }

    /** The WAN connection service of the device described at location, or null. */
    private static InternetGateway fromDescription(String location) {
        try {
            final URL base = new URL(location);
            final String xml = http(base, null, null);
            final String urlBase = tag(xml, "URLBase");
            final Matcher m = SERVICE.matcher(xml);
            while (m.find()) {
                final String type = tag(m.group(1), "serviceType");
                final String control = tag(m.group(1), "controlURL");
                if (type != null && control != null && (type.startsWith("urn:schemas-upnp-org:service:WANIPConnection:")
                        || type.startsWith("urn:schemas-upnp-org:service:WANPPPConnection:"))) {
                    return new InternetGateway(type, new URL(TextUtils.isEmpty(urlBase) ? base : new URL(urlBase), control));
                }
            }
        } catch (IOException e) {
            // unreachable or not a gateway
        }
        return null;
    }

    /** Maps externalPort (TCP) to internalClient:internalPort; true when the gateway accepted it. */
    public boolean addPortMapping(int externalPort, int internalPort, String internalClient, String description) {
        return soap("AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + externalPort
                + "</NewExternalPort><NewProtocol>TCP</NewProtocol><NewInternalPort>" + internalPort
                + "</NewInternalPort><NewInternalClient>" + internalClient
                + "</NewInternalClient><NewEnabled>1</NewEnabled><NewPortMappingDescription>"
                + TextUtils.htmlEncode(description)
                + "</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>") != null;
    }

    /** The gateway's public address, or null. */
    public String getExternalIPAddress() {
        return tag(soap("GetExternalIPAddress", ""), "NewExternalIPAddress");
    }

    /** Deletes this gateway's mapping of external port. */
    public void deletePortMapping(int port) {
        soap("DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                + "</NewExternalPort><NewProtocol>TCP</NewProtocol>");
    }

    /** Calls action on the control url; the response body, or null on an error response. */
    private String soap(String action, String arguments) {
        final String body = "<?xml version=\"1.0\"?>\r\n"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
                + "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:" + action + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + ">"
                + "</s:Body></s:Envelope>\r\n";
        try {
            return http(controlUrl, "\"" + serviceType + "#" + action + "\"", body);
        } catch (IOException e) {
            return null;
        }
    }

    /** GET url (body null) or POST body as a SOAP action; the response text. */
    private static String http(URL url, String soapAction, String body) throws IOException {
        final HttpURLConnection c = (HttpURLConnection) url.openConnection();
        try {
            c.setConnectTimeout(3000);
            c.setReadTimeout(3000);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                c.setRequestProperty("SOAPAction", soapAction);
                final byte[] bytes = body.getBytes("UTF-8");
                c.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(bytes);
                }
            }
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + c.getResponseCode());
            }
            final ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                final byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) result.write(buf, 0, n);
            }
            return result.toString("UTF-8");
        } finally {
            c.disconnect();
        }
    }

    /** The text of the first element named name (any namespace prefix) in xml, or null. */
    private static String tag(String xml, String name) {
        if (xml == null) return null;
        final Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</", Pattern.CASE_INSENSITIVE).matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    /** The value of an HTTP-style header in an SSDP reply, or null. */
    private static String header(String reply, String name) {
        for (String line : reply.split("\r?\n")) {
            final int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().toUpperCase(Locale.US).equals(name)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }
}
