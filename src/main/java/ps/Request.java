/*
 * Reads one request from a reader that the whole connection shares: the request line, split into
 * method, path and version, then header lines up to the blank line. Malformed parts are left null
 * for the server to answer, and only the end of the stream throws. It also resolves redirect
 * targets against the requested host and path.
 */
package ps;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.UUID;

/**
   One HTTP request read from a connection:
   the request line <tt>METHOD PATH VERSION</tt> and its headers
*/
public class Request
{
    /**
       Request id (one per request)
    */
    public final String requestId = UUID.randomUUID().toString();

    /**
       Request line
    */
    public final String line;

    /**
       Method and path (null when the line is not <tt>METHOD PATH VERSION</tt>)
    */
    public String method, path;

    /**
       HTTP version (null when neither HTTP/1.0 nor HTTP/1.1)
    */
    public Protocol protocol;

    public final Headers headers = new Headers();

    protected final Server server;

    protected final Socket socket;

    /**
       Reads a request (EOFException at the end of the stream)
    */
    public Request(Server server, Socket socket, BufferedReader in)
        throws IOException
    {
        this.server = server;
        this.socket = socket;

        // Null means the peer closed before sending another request; the EOFException ends the
        // server's keep-alive loop.
        line = in.readLine();

        if (null == line)
            throw (new EOFException());

        // Splits on single spaces. "GET /a.txt" gives two parts, and a doubled space gives an
        // extra empty part; either way method and path stay null.
        String[] parts = line.split(" ");

        if (3 == parts.length)
        {
            method = parts[0];
            path = parts[1];

            // The match is exact and case-sensitive, so "HTTP/2.0" or "http/1.1" leaves protocol
            // null.
            for (Protocol value: Protocol.values())
                if (value.string.equals(parts[2]))
                    protocol = value;
        }

        //headers up to the empty line
        String header;

        // Stops at the blank line, leaving anything after it, such as a pipelined next request, in
        // the reader for the next Request.
        while (null != (header = in.readLine()) && !header.isEmpty())
            headers.add(header);
    }

    public boolean isProtocolHTTP11()
    {
        return (Protocol.HTTP11 == protocol);
    }

    /**
       Checks for the request HTTP "Connection" header to be 'keep-alive'
    */
    public boolean isConnectionKeepAlive()
    {
        return (headers.isConnectionKeepAlive());
    }

    /**
       Makes a (relative) location absolute on the requested host
    */
    public String getLocation(String location)
    {
        String host = headers.valueOf("Host");

        // Without a Host header, falls back to the local address and port of the socket.
        if (null == host)
            host = socket.getLocalAddress().getHostAddress() + ':' + socket.getLocalPort();

        return (URI.create("http://" + host + path).resolve(location).toString());
    }

    public Welcome getLocationWelcome()
    {
        return (server.welcome);
    }

    /**
       Disables the socket (read) timeout
    */
    public void disableSocketTimeout()
        throws IOException
    {
        // Zero means reads block with no limit, replacing the server's Timeout for the rest of the
        // connection.
        socket.setSoTimeout(0);
    }
}
