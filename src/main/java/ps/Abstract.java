package ps;

import java.io.IOException;
import java.io.PrintStream;

/**
   To implement the <tt>Response</tt> interface this class provides
   a framework to set HTTP status and headers.
<pre>
    HTTP-Version SP Status-Code SP Reason-Phrase CRLF
    Header CRLF
    CRLF
    [Body]
</pre>
*/
public class Abstract implements Response
{
    /**
       HTTP status
    */
    public static final class Status
    {
        /**
         * Codes grouped here are the only ones the setStatus methods below assign.
         */
        public static final class Code
        {
            public static final int Ok = 200;
            public static final int Created = 201;
            public static final int Accepted = 202;
            public static final int NoContent = 204;

            public static final int Moved = 301;
            public static final int Found = 302;

            public static final int NotModified = 304;
            public static final int BadRequest = 400;
            public static final int NotAuthorized = 401;

            public static final int Forbidden = 403;

            public static final int NotFound = 404;

            public static final int LengthRequired = 411;

            public static final int Error = 500;
            public static final int NotImplemented = 501;
            public static final int HttpVersion = 505;
        }
    }

    /**
       HTTP version (protocol)
    */
    protected Protocol protocol = Protocol.HTTP10;

    /**
       HTTP (result) status code
    */
    protected int statusCode;

    /**
       Coherence state signal between code and message
    */
    protected int statusState;

    /**
       HTTP status message
    */
    protected String statusMessage;

    /**
       HTTP status line (cache)
    */
    protected String statusLine;

    /**
       HTTP headers (see {@link Headers})
    */
    protected Headers headers = new Headers();

    /**
       Constructor(s)
    */
    public Abstract()
    {
        // Added with an empty value; init() calls headers.setDate() before the head is written.
        headers.add("Date: ");
        headers.add(Server.Header);

        headers.setConnectionClose(); //default
    }

    @Override
    public Response clone()
    {
        try
        {
            // super.clone() copies fields shallowly, so headers would be the same object in both
            // responses. It is replaced below so header changes on the clone stay off the
            // original.
            Abstract clone = (Abstract)super.clone();

            clone.headers = clone.headers.clone();

            return (clone);
        }
        catch (CloneNotSupportedException exc)
        {
            // Rethrown as an unchecked error so clone() needs no throws clause.
            throw new InternalError(exc.toString());
        }
    }

    /**
       Initializes a response for transmission
       before the message body write.
    */
    @Override
    public void init(Request request)
        throws IOException
    {
        // Must run before head(), since it sets the date and adds the request id header that
        // head() writes.
        headers.setDate();

        //request id
        headers.add("X-PS+ID", request.requestId);
    }

    /**
       Writes the head to an output
    */
    @Override
    public final void head(Output out)
        throws IOException
    {
        // Status line first, then the headers, matching the layout in the class comment. Any body
        // is written after this by the caller.
        out.println(getStatusLine());
        headers.write(out);
    }

    /**
       Writes the tail to an output
    */
    @Override
    public void tail(Request request, Output out)
        throws IOException
    {
        //no default tail
    }

    /**
       Writes the head to an output
    */
    @Override
    public final void head(PrintStream out)
    {
        out.println(getStatusLine());
        headers.write(out);
    }

    /**
       Disables the socket timeout to support long transfer time
    */
    public void disableSocketTimeout(Request request)
        throws IOException
    {
        request.disableSocketTimeout();
    }

    /**
       Checks if response object is valid
    */
    @Override
    public final boolean isValid()
    {
        // A new response has statusCode 0 and a null message, so it stays invalid until one of the
        // setStatus or redirect methods runs.
        return ((null != protocol)
                && (0 != statusCode)
                && (null != statusMessage));
    }

    /**
       Gets the status line (cached)
    */
    public final String getStatusLine()
    {
        // Local copy so the field is read once per call.
        String statusLine = this.statusLine;

        // The line is rebuilt when none is cached yet or when statusCode differs from the code it
        // was built for. Only the code is compared; protocol and message are not. Example: after
        // setStatusNotFound() the line is protocol.string + " 404 Not found".
        if (null == statusLine || statusCode != statusState)
        {
            statusLine = (protocol.string + ' '
                          + statusCode + ' '
                          + statusMessage);

            this.statusLine = statusLine;
            // Records which code the cached line belongs to.
            statusState = statusCode;
        }

        return (statusLine);
    }

    /**
       Checks for HTTP status 200 or 201
    */
    public final boolean isOk()
    {
        // Only 200 and 201 count; 202 Accepted and 204 No Content do not.
        return (Abstract.Status.Code.Ok == statusCode ||
                Abstract.Status.Code.Created == statusCode);
    }

    /**
       Negated {@link #isOk}
    */
    public final boolean isNotOk()
    {
        // Same test as !isOk(), written out with the negated comparisons.
        return (Abstract.Status.Code.Ok != statusCode &&
                Abstract.Status.Code.Created != statusCode);
    }

    /**
       Checks for HTTP status 201
    */
    public final boolean isCreated()
    {
        return (Abstract.Status.Code.Created == statusCode);
    }

    /**
       Negated {@link #isCreated}
    */
    public final boolean isNotCreated()
    {
        return (Abstract.Status.Code.Created != statusCode);
    }

    /**
       Sets status 302 to a (relative) location on the server
    */
    public final void redirect(Request request, String location)
    {
        statusCode = Abstract.Status.Code.Found;
        statusMessage = "Found";

        // request.getLocation() turns the relative location into the header value. A Location
        // header that is already present is replaced.
        headers.set("Location", request.getLocation(location));
    }

    /**
       Sets status 302 to a (relative) location on the server
    */
    public final void redirect(Request request, Welcome location)
    {
        statusCode = Abstract.Status.Code.Found;
        statusMessage = "Found";

        // Unlike the String overload, the Welcome location is stored as it is, without going
        // through the request.
        setLocation(location);
    }

    /**
       Sets status 302 to the web site welcome location
    */
    public final void welcome(Request request)
    {
        // Delegates to the Welcome overload, so it also sets 302 Found.
        redirect(request, request.getLocationWelcome());
    }

    /**
       Gets the HTTP "Location" header (absolute or pathname)
    */
    public final String getLocation()
    {
        return (headers.valueOf("Location"));
    }

    /**
       Sets the HTTP "Location" header (relative)
    */
    public final void setLocation(Welcome location)
    {
        headers.set("Location", location.location);
    }

    /**
       Gets the HTTP "Content-Type" header
    */
    public final String getContentType()
    {
        return (headers.valueOf("Content-Type"));
    }

    /**
       Sets the HTTP "Content-Type" header

       @param type IANA media type
    */
    public final void setContentType(String type)
    {
        headers.set("Content-Type", type);
    }

    /**
       Gets the HTTP "Content-Length" header (transformed)
    */
    public final String getContentLength()
    {
        return (headers.valueOf("Content-Length"));
    }

    /**
       Sets the HTTP "Content-Length" header (transformed)

       @param length body octet count
    */
    public final void setContentLength(int length)
    {
        // Decimal octet count, e.g. 1024 becomes "1024". An int caps the length at
        // Integer.MAX_VALUE.
        headers.set("Content-Length", String.valueOf(length));
    }

    /**
       Sets an Ok Status

       @see #isOk
    */
    public final void setStatusOk()
    {
        statusCode = Abstract.Status.Code.Ok;
        // The message becomes the status line's reason phrase exactly as written here.
        statusMessage = "Ok";
    }

    /**
       Sets a Created Status

       @see #isCreated
    */
    public final void setStatusCreated()
    {
        statusCode = Abstract.Status.Code.Created;
        statusMessage = "Created";
    }

    /**
       Sets an Accepted Status

       @see #isOk
       @see #isCreated
    */
    public final void setStatusAccepted()
    {
        statusCode = Abstract.Status.Code.Accepted;
        statusMessage = "Accepted";
    }

    /**
       Sets a No Content Status
    */
    public final void setStatusNoContent()
    {
        statusCode = Abstract.Status.Code.NoContent;
        statusMessage = "No Content";
    }

    /**
       Sets a Not Modified Status
    */
    public final void setStatusNotModified()
    {
        statusCode = Abstract.Status.Code.NotModified;
        statusMessage = "Not modified";
    }

    /**
       Sets a Bad Request Status
    */
    public final void setStatusBadRequest()
    {
        statusCode = Abstract.Status.Code.BadRequest;
        statusMessage = "Bad request";
    }

    /**
       Sets a Not Authorized Status
    */
    public final void setStatusNotAuthorized()
    {
        statusCode = Abstract.Status.Code.NotAuthorized;
        statusMessage = "Not authorized";
    }

    /**
       Sets a Forbidden Status
    */
    public final void setStatusForbidden()
    {
        statusCode = Abstract.Status.Code.Forbidden;
        statusMessage = "Forbidden";
    }

    /**
       Sets a Not Found Status
    */
    public final void setStatusNotFound()
    {
        statusCode = Abstract.Status.Code.NotFound;
        statusMessage = "Not found";
    }

    /**
       Sets a Length Required Status
    */
    public final void setStatusLengthRequired()
    {
        statusCode = Abstract.Status.Code.LengthRequired;
        statusMessage = "Length Required";
    }

    /**
       Sets an Error Status
    */
    public final void setStatusError()
    {
        statusCode = Abstract.Status.Code.Error;
        statusMessage = "Error";
    }

    /**
       Sets a Not Implemented Status
    */
    public final void setStatusNotImplemented()
    {
        statusCode = Abstract.Status.Code.NotImplemented;
        statusMessage = "Not Implemented";
    }

    /**
       Sets an Http Version Status
    */
    public final void setStatusHttpVersion()
    {
        statusCode = Abstract.Status.Code.HttpVersion;
        statusMessage = "Http Version";
    }

    /**
       Gets the HTTP "Connection" header (transformed)
    */
    public String getConnection()
    {
        return (headers.getConnection());
    }

    /**
       Sets response HTTP "Connection" and protocol version
    */
    public void setConnection(Request request)
    {
        // Keep-alive needs all three: a 200 or 201 status, an HTTP/1.1 request and a keep-alive
        // request header. Any other case falls back to close.
        if (isOk() && request.isProtocolHTTP11()
            && request.isConnectionKeepAlive())
        {
            // Only here is the protocol raised from the HTTP10 default, because keep-alive
            // requires version 1.1.
            protocol = Protocol.HTTP11;

            setConnectionKeepAlive();
        }
        else
        {
            // The protocol is left as it is; the default is HTTP10.
            setConnectionClose();
        }
    }

    /**
       Sets the HTTP "Connection" header to 'keep-alive'
       (requires version 1.1)
    */
    public void setConnectionKeepAlive()
    {
        headers.setConnectionKeepAlive();
    }

    /**
       Checks for the HTTP "Connection" header to be 'keep-alive'
    */
    @Override
    public boolean isConnectionKeepAlive()
    {
        return (headers.isConnectionKeepAlive());
    }

    /**
       Negates the HTTP "Connection" header 'keep-alive'
    */
    public boolean isNotConnectionKeepAlive()
    {
        return (headers.isNotConnectionKeepAlive());
    }

    /**
       Sets the HTTP "Connection" header to 'close'
    */
    public void setConnectionClose()
    {
        headers.setConnectionClose();
    }

    /**
       Checks for the HTTP "Connection" header to be 'close'
    */
    public boolean isConnectionClose()
    {
        return (headers.isConnectionClose());
    }

    /**
       Negates the HTTP "Connection" header 'close'
    */
    public boolean isNotConnectionClose()
    {
        return (headers.isNotConnectionClose());
    }
}
