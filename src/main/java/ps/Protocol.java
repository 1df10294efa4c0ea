/*
 * Lists the only two HTTP versions the server accepts, each with its exact status-line text.
 */
package ps;

/**
   HTTP version (protocol)
*/
public enum Protocol
{
    HTTP10("HTTP/1.0"),
    HTTP11("HTTP/1.1");

    /**
       The version as written on the status line
    */
    public final String string;

    private Protocol(String string)
    {
        this.string = string;
    }
}
