/*
 * Serves the files under a canonical root directory over HTTP. listen accepts connections and
 * gives each its own thread. serve reads requests in a loop over one buffered reader and one
 * output, and respond picks the status, writes the head, body and tail, and appends a line to the
 * shared request log. A connection stays open only while the returned response says keep-alive;
 * any I/O failure, including the read timeout, closes it.
 */
package ps;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
   Web server: answers GET requests with the files under its root
   <p>
   Usage: <tt>java ps.Server [port [root [log]]]</tt>
*/
public class Server
{
    /**
       HTTP "Server" header of every response
    */
    public static final String Header = "Server: ps";

    /**
       Read timeout of a connection (milliseconds)
    */
    protected static final int Timeout = 10000;

    protected final int port;

    protected final File root;

    /**
       Request log
    */
    protected final Index index;

    protected final Welcome welcome = new Welcome("/index.html");

    public Server(int port, File root, File log)
        throws IOException
    {
        this.port = port;
        // Made canonical so that the startsWith check in respond compares resolved paths on both
        // sides.
        this.root = root.getCanonicalFile();
        this.index = new Index(log);
    }

    public static void main(String[] args)
        throws IOException
    {
        // Defaults to port 8080 and to "." for both the root and the log.
        Server server = new Server((0 < args.length) ? Integer.parseInt(args[0]) : 8080,
                                   new File((1 < args.length) ? args[1] : "."),
                                   new File((2 < args.length) ? args[2] : "."));

        // ServerTest expects its Recorder service to receive this server here, before listening
        // starts.
        new Init.Service().init(server);

        server.listen();
    }

    /**
       Serves each connection on a thread of its own
    */
    public void listen()
        throws IOException
    {
        try (ServerSocket listener = new ServerSocket(port))
        {
            System.out.println("Listening on port " + port + ", root " + root);

            while (true)
            {
                Socket socket = listener.accept();

                // Starts one thread per connection with no limit; the threads share only the
                // server's fields and the log.
                new Thread(() -> serve(socket)).start();
            }
        }
    }

    /**
       Answers the requests of a connection while it is kept alive
    */
    protected void serve(Socket socket)
    {
        try (socket)
        {
            // A read that waits longer than this throws SocketTimeoutException, which the catch
            // below absorbs, closing the connection.
            socket.setSoTimeout(Timeout);

            // One reader serves the whole connection, so bytes buffered past one request remain
            // there for the next Request.
            BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            Output out = new Output(socket.getOutputStream());

            while (respond(new Request(this, socket, in), out).isConnectionKeepAlive())
            {
                //next request on the same connection
            }
        }
        catch (IOException ignore)
        {
            //end of the stream, read timeout or connection lost
        }
    }

    /**
       Writes and logs the response to a request
    */
    protected Response respond(Request request, Output out)
        throws IOException
    {
        Abstract response = new Abstract();
        byte[] body = null;

        // The checks run in order: a malformed request line gives 400 before the version is
        // checked (505), then any method other than GET gives 501, and "/" redirects to the
        // welcome location.
        if (null == request.path)
            response.setStatusBadRequest();
        else if (null == request.protocol)
            response.setStatusHttpVersion();
        else if (!"GET".equals(request.method))
            response.setStatusNotImplemented();
        else if ("/".equals(request.path))
            response.welcome(request);
        else
        {
            // Canonical resolution removes "..", so "/../secret.txt" lands outside the root and
            // fails Path.startsWith, which compares whole name elements. Directories fail isFile;
            // both cases give 404.
            File file = new File(root, request.path).getCanonicalFile();

            //a file under the root
            if (file.isFile() && file.toPath().startsWith(root.toPath()))
            {
                // Reads the whole file into memory before the head, so Content-Length is exact.
                body = Files.readAllBytes(file.toPath());

                String type = URLConnection.guessContentTypeFromName(file.getName());

                response.setStatusOk();
                response.setContentType((null != type) ? type : "application/octet-stream");
                response.setContentLength(body.length);
            }
            else
                response.setStatusNotFound();
        }

        // Set after the status, since the keep-alive choice depends on it: AbstractTest shows a
        // 404 gets close even under HTTP/1.1.
        response.setConnection(request);
        response.init(request);
        response.head(out);

        if (null != body)
            out.write(body);

        response.tail(request, out);
        // Output buffers, so without this flush the response could sit unsent while the loop
        // blocks reading the next request.
        out.flush();

        // Connections run on separate threads and share the index; the lock keeps each line whole.
        // Example line: "<id> GET /a.txt HTTP/1.0 200".
        synchronized (index)
        {
            index.log(request.requestId + ' ' + request.line + ' ' + response.statusCode);
        }

        return (response);
    }
}
