/*
 * Holds a principal's attributes in a map keyed by attribute key. The map is filled either from
 * JNDI directory attributes, each wrapped in a PrincipalAttrImpl, or from the attribute objects of
 * another Principal. The convenience getters read fixed keys such as _clientele, _domain, _name
 * and objectClass and cast the stored value to String, and getUserString combines three of them.
 * getAttributes turns the map back into a BasicAttributes set, and put adds or replaces a single
 * entry.
 */
package ixos.sec.um;

import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.UMSUserString;

import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class PrincipalImpl implements Principal
{
    /**
     * Maps each key to one PrincipalAttribute; when two attributes give the same key, the later
     * put replaces the earlier one.
     */
    HashMap myAttrs=null;

    public PrincipalImpl( Attributes attrs )
    {
        // A capacity of twice the attribute count stays under the default 0.75 load factor, so
        // adding all n attributes causes no rehash; for 5 attributes the requested capacity is 10.
        myAttrs = new HashMap( attrs.size()*2 );

        Enumeration en = attrs.getAll();

        Attribute    attr = null;
        PrincipalAttrImpl pa = null;

        while( en.hasMoreElements() )
        {
            attr = (Attribute)en.nextElement();

            pa = new PrincipalAttrImpl( attr );
            myAttrs.put(pa.getKey(), pa);
        }
    }


    public PrincipalImpl( Principal p )
    {
        // Stores the attribute objects returned by p.getAll() as they are, without wrapping them;
        // only the map itself is new.
        myAttrs = new HashMap( p.size()*2 );

        Collection attrs = p.getAll();
        PrincipalAttribute pa = null;

        for( Iterator it = attrs.iterator(); it.hasNext(); )
        {
             pa = (PrincipalAttribute)it.next();
             myAttrs.put( pa.getKey(), pa );
        }
    }

    public PrincipalAttribute get( String key )
    {
        return (PrincipalAttribute) myAttrs.get( key );
    }

    public Collection getAll()
    {
        // A read-only view backed by the map, so attributes added later through put also appear in
        // it.
        return Collections.unmodifiableCollection( myAttrs.values() );
    }

    public javax.naming.directory.Attributes getAttributes()
    {
        BasicAttributes attributes = new BasicAttributes(  );
        PrincipalAttrImpl pai = null;

        for( Iterator it = myAttrs.values().iterator(); it.hasNext(); )
        {
            pai = (PrincipalAttrImpl)it.next();

            // Each stored attribute is converted back to a JNDI Attribute; BasicAttributes.put
            // replaces an earlier attribute with the same ID.
            attributes.put(pai.getAttribute());
        }

        return attributes;
    }

    public Collection getKeys()
    {
        return Collections.unmodifiableCollection( myAttrs.keySet() );
    }

    public int size()
    {
        return myAttrs.size();
    }

    public void put( Attribute attribute )
    {
        // Keys by the attribute's ID and replaces any existing entry under that key.
        myAttrs.put( attribute.getID(), new PrincipalAttrImpl(attribute) );
    }

    @Override
    public String toString(){
        return myAttrs.values().toString();
    }

    // convenience methods

    public String getClientele()
    {
        // Returns null when _clientele is absent; getDomain, getDisplayName, getMail,
        // getDescription and getState handle their own keys the same way.
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "_clientele"                      );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }

    public String getDomain()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "_domain"                         );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }

    public String getName()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "_name"                       );

        // Expects _name to be present, because pa is used without a null check; getLocale and
        // getType read Language and objectClass under the same precondition.
        return (String) pa.get();
    }

    public String getLocale()
    {
        return (String) ((PrincipalAttribute) myAttrs.get(
            "Language")).get();
    }

    public String getUserString()
    {
        // A missing clientele or domain reaches UMSUserString as null, while the name must exist,
        // as getName requires.
        return UMSUserString.getUserString( getClientele(),
                                            getDomain(), getName() );
    }

    public String getType()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "objectClass");

        return (String) pa.get();
    }

    public Long getId()
    {
        // An absent ixUniqueIdentifier yields Constants.NO_ID; otherwise the stored string is
        // parsed, so "42" gives 42L and a non-numeric value throws NumberFormatException.
        if(myAttrs.get("ixUniqueIdentifier") == null)
            return Constants.NO_ID;

        return new Long(  (String) ( (PrincipalAttribute) myAttrs.get(
                                   "ixUniqueIdentifier")).get()   );
    }

    public String getDisplayName()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "ixDisplayName"                   );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }

    public String getMail()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "mail" );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }

    public String getDescription()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "description" );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }

    public String getState()
    {
        PrincipalAttribute pa = (PrincipalAttribute)myAttrs.get(
            "ixState"                      );

        if( pa == null )
        {
            return null;
        }
        else
        {
            return (String) pa.get();
        }
    }
}
