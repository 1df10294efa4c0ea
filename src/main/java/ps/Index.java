package ps;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Appending text file writer that flushes after each written line.
 * A directory argument writes to the file 'index.txt' in that directory.
 */
public class Index extends FileWriter
{
    public static final String CRLF = "\r\n";

    private static final java.io.File indexFile(java.io.File file) throws IOException
    {
        // A directory argument is redirected to its 'index.txt'. The directory itself is not
        // created.
        if (file.isDirectory())
            return (new java.io.File(file, "index.txt"));
        else
        {
            java.io.File dir = file.getParentFile();

            //create parent directory
            if (null != dir && !dir.exists() && !dir.mkdirs())
                throw (new IOException("Unable to create parent directory '"
                                       + dir.getPath() + "'."));
        }

        return (file);
    }

    public Index(java.io.File file) throws IOException
    {
        //directory (index.txt) or file, appending
        super(indexFile(file), true);
    }

    public void println(String string) throws IOException
    {
        // A null string writes only the line terminator.
        if (null != string)
        {
            this.append(string);
        }

        this.append(CRLF);
        // Flushing after every line makes each line reach the file at once.
        this.flush();
    }

    /**
     * Behaves exactly like println().
     */
    public void log(String string) throws IOException
    {
        if (null != string)
        {
            this.append(string);
        }

        this.append(CRLF);
        this.flush();
    }
}
