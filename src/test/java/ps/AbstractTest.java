/*
 * Tests Abstract responses against real Request objects, built from text sent over a loopback
 * socket pair so that parsing matches the server's. Checks the exact head layout, how the
 * Connection value follows the version, the status and the request header, how redirects are
 * resolved, and that clones keep separate headers. The server is built on port 0 and never
 * listens; it only supplies the welcome location to requests.
 */
package ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
   Responses built for requests read the way the server reads them
*/
public class AbstractTest
{
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final InetAddress loopback = InetAddress.getLoopbackAddress();

    private static Server server;

    @BeforeClass
    public static void create() throws IOException
    {
        server = new Server(0, folder.getRoot(), folder.getRoot());
    }

    /**
       Reads a request sent over a loopback connection
    */
    private static Request read(String text) throws IOException
    {
        // Binds to loopback on a free port; a backlog of 1 covers the single client.
        try (ServerSocket listener = new ServerSocket(0, 1, loopback);
             Socket client = new Socket(loopback, listener.getLocalPort()))
        {
            // The whole text is written before accept and waits in the socket buffer; the Request
            // constructor then reads it up to the blank line.
            client.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));

            Socket socket = listener.accept();

            return (new Request(server, socket, new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1))));
        }
    }

    @Test
    public void head() throws IOException
    {
        Request request = read("GET /a.txt HTTP/1.0\r\n\r\n");
        Abstract response = new Abstract();

        // A fresh response has no status and stays invalid until one is set.
        assertFalse(response.isValid());
        response.setStatusNotFound();
        assertTrue(response.isValid());
        response.init(request);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Output out = new Output(bytes);

        response.head(out);
        out.flush();

        String head = bytes.toString(StandardCharsets.ISO_8859_1);

        // Expects an HTTP/1.0 status line because the request is not keep-alive, then Date,
        // Server, Connection and the request id header, then a blank line, every line ending in
        // CRLF.
        assertTrue(head, head.matches("HTTP/1\\.0 404 Not found\r\n"
                                      + "Date: \\w{3}, \\d\\d \\w{3} \\d{4} \\d\\d:\\d\\d:\\d\\d GMT\r\n"
                                      + "Server: ps\r\nConnection: close\r\n"
                                      + "X-PS\\+ID: " + request.requestId + "\r\n\r\n"));
    }

    /**
     * Returns the status line and the Connection value joined by a comma, for example "HTTP/1.1
     * 200 Ok, keep-alive".
     */
    private static String connection(boolean ok, String text) throws IOException
    {
        Abstract response = new Abstract();

        if (ok)
            response.setStatusOk();
        else
            response.setStatusNotFound();

        response.setConnection(read(text));

        return (response.getStatusLine() + ", " + response.getConnection());
    }

    @Test
    public void keepAlive() throws IOException
    {
        // Keep-alive needs all three conditions: status 200, HTTP/1.1 and a keep-alive request
        // header, matched ignoring case. Otherwise the response gets close and an HTTP/1.0 status
        // line.
        assertEquals("HTTP/1.1 200 Ok, keep-alive",
                     connection(true, "GET / HTTP/1.1\r\nconnection: Keep-Alive\r\n\r\n"));
        assertEquals("HTTP/1.0 200 Ok, close",
                     connection(true, "GET / HTTP/1.0\r\nConnection: keep-alive\r\n\r\n"));
        assertEquals("HTTP/1.0 404 Not found, close",
                     connection(false, "GET / HTTP/1.1\r\nConnection: keep-alive\r\n\r\n"));
        assertEquals("HTTP/1.0 200 Ok, close", connection(true, "GET / HTTP/1.1\r\n\r\n"));
    }

    @Test
    public void redirect() throws IOException
    {
        Abstract response = new Abstract();

        response.redirect(read("GET /a/b.html HTTP/1.1\r\nHost: localhost:8080\r\n\r\n"), "x/y.html");
        assertEquals("HTTP/1.0 302 Found", response.getStatusLine());
        assertEquals("http://localhost:8080/a/x/y.html", response.getLocation());

        //no Host: the server's own address, replacing the location
        Request request = read("GET /a/b.html HTTP/1.0\r\n\r\n");

        // Reuses the same response, so this second redirect overwrites the Location set by the
        // first.
        response.redirect(request, "x/y.html");
        assertEquals("http://" + loopback.getHostAddress() + ':' + request.socket.getLocalPort()
                     + "/a/x/y.html", response.getLocation());

        response = new Abstract();
        // welcome sets the plain path "/index.html", not resolved against any host.
        response.welcome(request);
        assertEquals("HTTP/1.0 302 Found", response.getStatusLine());
        assertEquals("/index.html", response.getLocation());
    }

    @Test
    public void cloneHeaders()
    {
        Abstract original = new Abstract();
        // The clone must not share the original's header list, or setting the type would show on
        // both.
        Abstract clone = (Abstract)original.clone();

        clone.setContentType("text/plain");
        assertEquals("text/plain", clone.getContentType());
        assertNull(original.getContentType());
    }
}
