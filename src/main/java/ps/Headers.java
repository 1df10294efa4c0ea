/*
 * Keeps HTTP header lines as raw "Name: value" strings in a list, so their order and any
 * duplicates survive and the list can be written out unchanged. Every lookup scans for the first
 * line whose text before its first colon matches the name, ignoring case. set and valueOf both go
 * through that scan, and the Connection helpers are built on them. write emits the lines and then
 * an empty line, which ends a message head.
 */
package ps;

import java.io.IOException;
import java.io.PrintStream;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;

/**
   HTTP header lines <tt>Name: value</tt> in order
   (names and the connection values compare without case)
*/
public class Headers extends ArrayList<String>
{
    /**
     * Locale.US keeps the day and month names as three-letter English words whatever the default
     * locale is, which is the form the head test matches. setDate formats the current UTC time
     * with it.
     */
    private static final DateTimeFormatter Date =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    public void add(String name, String value)
    {
        add(name + ": " + value);
    }

    /**
       Replaces the line of that name, else adds one
    */
    public void set(String name, String value)
    {
        int index = lineOf(name);

        // Only the first matching line is replaced, in place; later lines with the same name stay
        // as they are.
        if (0 > index)
            add(name, value);
        else
            set(index, name + ": " + value);
    }

    /**
       Gets the value of a header (or null)
    */
    public String valueOf(String name)
    {
        int index = lineOf(name);

        if (0 > index)
            return (null);

        String line = get(index);

        // Cuts after the first colon only, so "Host: localhost:8080" yields "localhost:8080".
        return (line.substring(line.indexOf(':') + 1).trim());
    }

    private int lineOf(String name)
    {
        for (int index = 0; index < size(); index++)
        {
            String line = get(index);
            int colon = line.indexOf(':');

            // Lines without a colon never match. The name part is trimmed, so a line "Connection :
            // x" matches the name "connection".
            if (0 <= colon && line.substring(0, colon).trim().equalsIgnoreCase(name))
                return (index);
        }

        return (-1);
    }

    /**
       Sets the HTTP "Date" header to now
    */
    public void setDate()
    {
        set("Date", Date.format(ZonedDateTime.now(ZoneOffset.UTC)));
    }

    public void setConnectionClose()
    {
        set("Connection", "close");
    }

    public void setConnectionKeepAlive()
    {
        set("Connection", "keep-alive");
    }

    public String getConnection()
    {
        return (valueOf("Connection"));
    }

    public boolean isConnectionKeepAlive()
    {
        // Compares ignoring case; a missing header gives null here and so false.
        return ("keep-alive".equalsIgnoreCase(getConnection()));
    }

    public boolean isNotConnectionKeepAlive()
    {
        return (!isConnectionKeepAlive());
    }

    public boolean isConnectionClose()
    {
        return ("close".equalsIgnoreCase(getConnection()));
    }

    public boolean isNotConnectionClose()
    {
        return (!isConnectionClose());
    }

    /**
       Writes each line, then the empty line that ends a head
    */
    public void write(Output out)
        throws IOException
    {
        for (String line: this)
            out.println(line);

        out.println("");
    }

    public void write(PrintStream out)
    {
        for (String line: this)
            out.println(line);

        // PrintStream.println ends each line with the platform line separator, unlike the Output
        // version.
        out.println();
    }

    @Override
    public Headers clone()
    {
        // ArrayList.clone copies the list but not its strings. Strings are immutable, so a later
        // set or add on either copy leaves the other unchanged.
        return ((Headers)super.clone());
    }
}
