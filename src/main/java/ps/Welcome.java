/*
 * Holds the fixed path that requests for "/" are redirected to.
 */
package ps;

/**
   The web site welcome location (pathname)
*/
public class Welcome
{
    public final String location;

    public Welcome(String location)
    {
        this.location = location;
    }
}
