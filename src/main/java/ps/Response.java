/*
 * Declares the steps the server drives, in this order: init with the request, head before the
 * body, tail after it. isConnectionKeepAlive then decides whether the connection reads another
 * request.
 */
package ps;

import java.io.IOException;
import java.io.PrintStream;

/**
   HTTP response: initialized for a request, then its head
   and tail written to an output around the body
*/
public interface Response extends Cloneable
{
    public Response clone();

    public void init(Request request)
        throws IOException;

    public void head(Output out)
        throws IOException;

    public void tail(Request request, Output out)
        throws IOException;

    public void head(PrintStream out);

    public boolean isValid();

    public boolean isConnectionKeepAlive();
}
