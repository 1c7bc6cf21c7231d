/*
 * Builds arrays of "attribute=value" criteria that select principals, configuration entries and
 * position or project entries, for callers to pass on as selectors. Values placed into a selector
 * go through escape, which puts a backslash before every underscore. The clientele is escaped once
 * in the constructor and reused by the instance methods. GETEMALL puts "%" in each of the three
 * key attributes, and toString renders any selector for logging.
 */
package ixos.sec.util.server;

public class UMDBSelector
{
    /**
     * Holds "\_internal", the escaped form of the internal domain, which the position and project
     * selectors use as their domain.
     */
    private final String ESCAPEDINTERNAL = escape("_internal");

    /**
     * Stored already escaped, so methods concatenate it directly and must not escape it again.
     */
    protected String _clientele;

    /**
     * pass this  selector if you want all principals.
     */
    public static String[] GETEMALL = { "_clientele=%", "_domain=%", "_name=%" };

    /**
     * creates a new UMDBSelector.
     *
     * @param clientele the clientele to use
     */
    public UMDBSelector(String clientele)
    {
        _clientele = escape(clientele);
    }

    /**
     * look for domain 'null' if domain is null or empty
     */
    public String[] principal(String domain, String name)
    {
        // A null or empty domain becomes the literal "null", which has no underscore and so passes
        // escape unchanged.
        if (domain == null || domain.equals("")) domain = "null";
        return new String[] { "_clientele=" + _clientele, "_domain=" + escape(domain), "_name=" + escape(name) };
    }

    /**
     * overloaded method to allow principal to not provide  a domain
     */
    public String[] principal(String name)
    {
        // The raw "_internal" is escaped by the two-argument overload, giving the same
        // "\_internal" as ESCAPEDINTERNAL.
        return principal("_internal", name);
    }

    public String[] principalById(String id)
    {
        // A single criterion; the id is used exactly as given, with no escaping.
        return new String[] { "ixUniqueIdentifier=" + id };
    }

    public String[] configClientele()
    {
        // The clientele's own entry is looked up as a name under clientele "null" and domain
        // "null".
        return new String[] { "_clientele=null", "_domain=null", "_name=" + _clientele };
    }

    /**
     * looks for domain=null
     */
    public String[] configDomain(String name)
    {
        // Domain entries sit in the current clientele under domain "null", the same shape
        // configSSO builds.
        return new String[] { "_clientele=" + _clientele, "_domain=null", "_name=" + escape(name) };
    }


    public String[] configSSO(String ssoname)
    {
        return new String[] { "_clientele=" + _clientele, "_domain=null", "_name=" + escape(ssoname) };
    }

    public String[] positionInDepartment(String pos, String dept, String position)
    {
        String name = escape(position);
        return new String[] { "position=" + escape(pos), "department=" + escape(dept), "_clientele=" + _clientele, "_name=" + name, "_domain=" + ESCAPEDINTERNAL };
    }

    public String[] posDeptInProject(String project, String pos)
    {
        return new String[] { "project=" + escape(project), "_clientele=" + _clientele, "_name=" + escape(pos), "_domain=" + ESCAPEDINTERNAL };
    }

    // convert all "_" to "\_"
    public static String escape(String s)
    {
        if (s == null) return null;
        // Strings without an underscore are returned as the same instance, with no copy.
        if (s.indexOf('_') == -1) return s;
        StringBuffer buf = new StringBuffer();
        char[] a = s.toCharArray();
        for (int i = 0; i < a.length; i++)
        {
            // For example, "a_b" becomes "a\_b", one extra character for each underscore.
            if (a[i] == '_') buf.append("\\_");
            else buf.append(a[i]);
        }
        return buf.toString();
    }

    public static String toString(String[] s)
    {
        // The result has a trailing space, for example {"_name=x"} gives "selector: _name=x ".
        StringBuffer buf = new StringBuffer(256);
        buf.append("selector: ");
        for (int i = 0; i < s.length; i++)
        {
            buf.append(s[i]).append(' ');
        }
        return buf.toString();
    }
}
