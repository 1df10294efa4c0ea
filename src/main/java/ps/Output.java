/*
 * Buffers a connection's output stream and adds println, which appends Index.CRLF and encodes the
 * line as ISO-8859-1, one byte per char.
 */
package ps;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
   Buffered output of a connection: head lines and body bytes
*/
public class Output extends BufferedOutputStream
{
    public Output(OutputStream out)
    {
        super(out);
    }

    /**
       Writes a line and CRLF
    */
    public void println(String string)
        throws IOException
    {
        write((string + Index.CRLF).getBytes(StandardCharsets.ISO_8859_1));
    }
}
