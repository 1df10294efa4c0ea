package ps;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;

/**
   Server initialization service interface
   <p>
   Each service requires an <tt>init</tt> method (<tt>Init</tt> interface)
   and its class name listed in a text resource file in directory
   'META-INF/services' named ps.Init.
   <p>
   Example: <tt>new Service().init(Server)</tt>
   <p>
   Exceptions while loading a service are printed so the
   remaining services are still loaded.
*/
public interface Init
{
    /**
       Initializes the server
    */
    public void init(Server server);

    /**
       Applies a service resource to the server
    */
    public final static class Service extends ArrayList<Init>
        implements Init
    {
        /**
           Constructor(s)
        */
        public Service()
        {
            ClassLoader loader = this.getClass().getClassLoader();

            try
            {
                // Collects every 'META-INF/services/ps.Init' on the class path, so several jars
                // can each contribute services.
                Enumeration<URL> resources =
                    loader.getResources("META-INF/services/ps.Init");

                while (resources.hasMoreElements())
                {
                    URL url = resources.nextElement();

                    try
                    {
                        //one class name per line
                        BufferedReader reader =
                            new BufferedReader(
                                new InputStreamReader(url.openStream()));

                        String classname;

                        try
                        {
                            while (null != (classname = reader.readLine()))
                            {
                                // Only trimmed. A blank or comment line reaches Class.forName,
                                // fails, and is printed like any other bad entry.
                                classname = classname.trim();

                                try
                                {
                                    Class clas = Class.forName(classname);

                                    // Service itself is excluded because its constructor would
                                    // read the same resources again and recurse without end.
                                    if (Init.class.isAssignableFrom(clas)
                                        && !Service.class.equals(clas))
                                    {
                                        // Requires an accessible no-argument constructor. A
                                        // failure is printed and the next line is still read.
                                        this.add((Init)clas.newInstance());
                                    }
                                }
                                catch (Exception exc)
                                {
                                    exc.printStackTrace();
                                }
                            }
                        }
                        finally
                        {
                            // Closed in finally even when reading a line fails.
                            reader.close();
                        }
                    }
                    catch (IOException ignore)
                    {
                        //service resource cannot be read
                    }
                }
            }
            catch (IOException ignore)
            {
                //services list cannot be read
            }
        }

        @Override
        public void init(Server server)
        {
            // Services run in the order the resources and their lines were read. An exception
            // thrown by one stops the rest.
            for (Init that: this)
            {
                that.init(server);
                System.out.println("Initialized " + that.getClass().getName());
            }
        }
    }
}
