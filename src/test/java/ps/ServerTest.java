/*
 * Runs the real main on a free loopback port in a daemon thread and checks it over sockets. Covers
 * file content and head layout, the welcome redirect, 404 inside and outside the root, refused
 * request lines, two pipelined keep-alive requests, the Init service hook and the appended request
 * log. Every send reads until the end of the stream, so each exchange must end with the server
 * closing the connection.
 */
package ps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
   The program started on a free loopback port, talked to over sockets
*/
public class ServerTest
{
    /**
       Service named in the test META-INF/services/ps.Init
    */
    public static class Recorder implements Init
    {
        /**
         * Filled by init on the server thread and read by the service test. start returns only
         * once the server accepts connections, and main calls init before listen, so the field is
         * already set by then.
         */
        static Server server;

        @Override
        public void init(Server server)
        {
            Recorder.server = server;
        }
    }

    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final InetAddress loopback = InetAddress.getLoopbackAddress();

    private static final Pattern id = Pattern.compile("X-PS\\+ID: (.+)\r\n");

    private static File log;

    private static int port;

    @BeforeClass
    public static void start() throws Exception
    {
        // The root is "www", and secret.txt sits beside it in the temporary folder, outside the
        // root, for the traversal check.
        File root = folder.newFolder("www");
        File logs = folder.newFolder("logs");

        Files.writeString(new File(root, "a.txt").toPath(), "hello");
        folder.newFile("secret.txt");

        //a line of an earlier run
        log = new File(logs, "index.txt");
        // A line already in the log; requestLog expects it to stay first, so the server must
        // append.
        Files.writeString(log.toPath(), "earlier\r\n");

        // Finds a free port by binding a socket and closing it, then passes that port to main.
        try (ServerSocket free = new ServerSocket(0, 1, loopback))
        {
            port = free.getLocalPort();
        }

        String[] args = {String.valueOf(port), root.getPath(), logs.getPath()};
        Thread thread = new Thread(() ->
        {
            try
            {
                Server.main(args);
            }
            catch (IOException exc)
            {
                exc.printStackTrace();
            }
        });

        // Daemon, so the endless listen loop does not keep the JVM alive after the tests.
        thread.setDaemon(true);
        thread.start();

        //wait until it listens
        for (int tries = 0; ; tries++)
        {
            // Retries up to 101 times, 50 ms apart (about five seconds), until a connection
            // succeeds; a ConnectException means the server is not listening yet.
            try (Socket socket = new Socket(loopback, port))
            {
                return;
            }
            catch (ConnectException exc)
            {
                if (100 == tries)
                    throw exc;

                Thread.sleep(50);
            }
        }
    }

    private static String send(String text) throws IOException
    {
        try (Socket socket = new Socket(loopback, port))
        {
            // With a 30-second limit, a connection left open fails the test instead of hanging;
            // the server's own 10-second read timeout would close it first.
            socket.setSoTimeout(30000);
            socket.getOutputStream().write(text.getBytes(StandardCharsets.ISO_8859_1));

            return (new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1));
        }
    }

    private static String idOf(String response)
    {
        // Finds only the first X-PS+ID header; callers pass the text after the first body to reach
        // the second one.
        Matcher matcher = id.matcher(response);

        assertTrue(response, matcher.find());

        return (matcher.group(1));
    }

    @Test
    public void file() throws IOException
    {
        String response = send("GET /a.txt HTTP/1.0\r\n\r\n");

        // The body "hello" gives Content-Length 5. HTTP/1.0 without keep-alive gets Connection:
        // close, and the body follows the blank line directly.
        assertTrue(response, response.matches("HTTP/1\\.0 200 Ok\r\nDate: .+ GMT\r\nServer: ps\r\n"
                                              + "Connection: close\r\nContent-Type: text/plain\r\n"
                                              + "Content-Length: 5\r\nX-PS\\+ID: .+\r\n\r\nhello"));
    }

    @Test
    public void welcome() throws IOException
    {
        String response = send("GET / HTTP/1.0\r\n\r\n");

        assertTrue(response, response.startsWith("HTTP/1.0 302 Found\r\n"));
        assertTrue(response, response.contains("\r\nLocation: /index.html\r\n"));
    }

    @Test
    public void notFound() throws IOException
    {
        assertTrue(send("GET /nope.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 Not found\r\n"));
        //a file outside the root
        assertTrue(send("GET /../secret.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 Not found\r\n"));
    }

    @Test
    public void refusals() throws IOException
    {
        // The line without a version has two parts, giving 400; POST gives 501; HTTP/2.0 gives
        // 505.
        assertTrue(send("GET /a.txt\r\n\r\n").startsWith("HTTP/1.0 400 Bad request\r\n"));
        assertTrue(send("POST /a.txt HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 501 Not Implemented\r\n"));
        assertTrue(send("GET /a.txt HTTP/2.0\r\n\r\n").startsWith("HTTP/1.0 505 Http Version\r\n"));
    }

    @Test
    public void keepAlive() throws IOException
    {
        // Both requests go in one write. The first, being keep-alive, keeps the connection open;
        // the second asks to close, which ends the stream so send returns.
        String response = send("GET /a.txt HTTP/1.1\r\nHost: localhost\r\nConnection: keep-alive\r\n\r\n"
                               + "GET /a.txt HTTP/1.1\r\nHost: localhost\r\nConnection: close\r\n\r\n");
        String first = idOf(response);
        // Everything after the first body "hello" is the second response.
        String second = response.substring(response.indexOf("hello") + 5);

        assertTrue(response, response.startsWith("HTTP/1.1 200 Ok\r\n"));
        assertTrue(response, response.contains("\r\nConnection: keep-alive\r\n"));
        // The second response gets an HTTP/1.0 status line because its request asked to close.
        assertTrue(second, second.startsWith("HTTP/1.0 200 Ok\r\n") && second.endsWith("hello"));
        // Each Request draws a fresh random UUID, so the two ids differ.
        assertNotEquals(first, idOf(second));
    }

    @Test
    public void service()
    {
        //initialized with the server that listens on the port
        assertEquals(port, Recorder.server.port);
    }

    @Test
    public void requestLog() throws IOException
    {
        String first = idOf(send("GET /a.txt HTTP/1.0\r\n\r\n"));
        String second = idOf(send("GET /nope.txt HTTP/1.0\r\n\r\n"));
        // send returns only after the server closes the socket, which follows respond's logging,
        // so both lines are already in the log.
        String lines = Files.readString(log.toPath(), StandardCharsets.ISO_8859_1);

        assertTrue(lines, lines.startsWith("earlier\r\n"));
        // Each log line holds the request id, the request line and the status code, separated by
        // spaces.
        assertTrue(lines, lines.contains("\r\n" + first + " GET /a.txt HTTP/1.0 200\r\n"));
        assertTrue(lines, lines.contains("\r\n" + second + " GET /nope.txt HTTP/1.0 404\r\n"));
    }
}
