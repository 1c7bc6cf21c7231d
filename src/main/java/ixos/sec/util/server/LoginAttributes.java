/*
 * Attributes container that stores its entries in a HashSet, which getPrincipalSet returns
 * directly. Entries added by id are wrapped in LoginAttribute, which is both a BasicAttribute and
 * a Principal named by its id. Lookups scan the set linearly for an exact, case-sensitive id
 * match. Each put first removes any entry with the same id, so only one entry per id remains.
 */
package ixos.sec.util.server;

import ixos.base.log4j.Log;

import java.security.Principal;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;

public class LoginAttributes implements Attributes
{
	private static final Log.Context LC = new Log.Context();

	private Set principals;

	public LoginAttributes()
	{
		principals = new HashSet();
	}

	/**
	 * Uses the given set itself, not a copy, so later changes made on either side are seen by
	 * both.
	 */
	public LoginAttributes(Set principals)
	{
		this.principals = principals;
	}

	public LoginAttributes(Attributes moreAttribs)
	{
		principals = new HashSet();

		NamingEnumeration ne = moreAttribs.getAll();
		try {
			while (ne.hasMore())
			{
				Attribute a = (Attribute) ne.next();
				// Attribute.get returns only the first value, so a multi-valued source attribute
				// contributes one value here, and putAll does the same.
				put(a.getID(), a.get());
			}
		} catch (NamingException nameingException) {
			LC.error("LoginAttributes", "This shouldn't happen!", nameingException);
		}
	}

	public Set getPrincipalSet()
	{
		return principals;
	}

	public Attribute get(String key)
	{
		Iterator it = principals.iterator();

		while (it.hasNext())
		{
			LoginAttribute a = (LoginAttribute) it.next();

			String id = a.getID();

			if (id.equals(key))
			{
				return a;
			}
		}

		return null;
	}


	public NamingEnumeration getAll() {
		return new NamingEnumerationImpl(principals);
	}

	public NamingEnumeration getIDs()
	{
		NamingEnumerationImpl idList = new NamingEnumerationImpl(principals.size());

		Iterator it = principals.iterator();

		while (it.hasNext())
		{
			LoginAttribute a = (LoginAttribute) it.next();

			String id = a.getID();

			idList.add(id);
		}

		return idList;
	}

	public boolean isCaseIgnored()
	{
		return false;
	}

	/**
	 * Adds att as given rather than wrapping it in a LoginAttribute, and returns the replaced
	 * entry or null.
	 */
	public Attribute put(Attribute att) {
		Attribute result = remove(att.getID());
		principals.add(att);
		return result;
	}

	public Attribute put(String id, Object obj)
	{
		Attribute result = remove(id);
		principals.add(new LoginAttribute(id, obj));

		return result;
	}

	public Attribute remove(String key)
	{
		// This lookup decides whether anything is removed, and the loop below then finds the same
		// entry again so it can be taken out of the set.
		Attribute result = get(key);

		if (result != null)
		{
			Iterator it = principals.iterator();
			LoginAttribute a = null;

			while (it.hasNext())
			{
				a = (LoginAttribute) it.next();

				if (a.getID().equals(key))
				{
					break;
				}
			}

			principals.remove(a);
		}

		return result;
	}

	public Object clone()
	{
		// Copies the set so that adding or removing entries on the clone leaves this object alone,
		// but the attribute objects themselves are shared.
		return new LoginAttributes(new HashSet(principals));
	}

	public int size()
	{
		return principals.size();
	}

	public String toString()
	{
		return principals.toString();
	}

	/**
	 * Puts all of the attributes from the specified <tt>Attributes</tt> into
	 * this <tt>Attributes</tt>, overwriting any attributes with the same id.
	 * @param moreAttributes the attributes to put into this <tt>Attributes</tt>
	 * @throws NamingException if a naming exception is encountered
	 */
	public void putAll(Attributes moreAttributes) throws NamingException
	{
		for (NamingEnumeration ne = moreAttributes.getAll(); ne.hasMore(); )
		{
			Attribute a = (Attribute)ne.next();
			this.put( a.getID(), a.get());
		}

	} // putAll

	class LoginAttribute extends BasicAttribute implements Principal
	{
		public LoginAttribute(String id)
		{
			super(id);
		}

		public LoginAttribute(String id, boolean ignoreCase)
		{
			super(id, ignoreCase);
		}

		public LoginAttribute(String id, Object value)
		{
			super(id, value);
		}

		public LoginAttribute(String id, Object value, boolean ignoreCase)
		{
			super(id, value, ignoreCase);
		}

		public String getName()
		{
			return getID();
		}

    static final long serialVersionUID = 1911110342847101991L;
	}

}
