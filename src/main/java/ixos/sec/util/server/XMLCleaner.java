/*
 * Replaces each control character below 0x20 with '?', except tab, line feed and carriage return,
 * scanning the string once for each such character value and rebuilding it at each hit.
 */
package ixos.sec.util.server;

import ixos.base.log4j.Log;

public class XMLCleaner
{
    private static final Log.Context LC = new Log.Context();

    /**
     * Replace with '?' all bytes whose binary values are less than 0x20,
     * except tab, line feed and carriage return
     *
     * @param xmlString java.lang.String
     */

    public static String removeXMLillegalBytes(String xmlString)
    {
        String source = xmlString;
        for (char c = 0; c < 0x20; c++)
        {
            if (c == '\t' || c == '\n' || c == '\r')
                continue;
            int pos = source.indexOf(c);
            while (pos != -1)
            {
                if (LC.debugOn())
                    LC.debug("removeXMLillegalBytes", "illegal byte value " + new Integer(c).intValue() + " found at pos " + pos + "/" + source.length());
                StringBuffer buffer = new StringBuffer(256);
                buffer.append(source.substring(0, pos));
                buffer.append('?');
                buffer.append((pos < source.length() - 1) ? source.substring(pos + 1) : "");
                source = buffer.toString();
                // The search restarts on the rebuilt string and ends once no occurrence of this
                // character is left.
                pos = source.indexOf(c);
            }
        }
        return source;
    }
}
