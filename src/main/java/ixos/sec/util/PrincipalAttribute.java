package ixos.sec.util;

import java.util.Enumeration;

/**
 * The principal attribute holds one attribute of the principal object
 */
public interface PrincipalAttribute 
{
    public String getKey();

    /**
     * These reading methods are like those of a JNDI Attribute but declared without
     * NamingException.
     */
    public Object get();

    public Object get(int i);

    public Enumeration getAll();

    public int size();

    public boolean contains(Object o);

    public boolean isOrdered();
}
