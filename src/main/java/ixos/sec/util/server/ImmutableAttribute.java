/*
 * Read-only javax.naming Attribute that copies another attribute's id and values, or wraps one
 * id/value pair. A single value sits in value and several sit in myValues, and the constructors
 * never set both. get, getAll, size, contains and toString pick their branch by which one is set.
 * Every mutating method, clone, and the positional and schema lookups throw
 * UnsupportedOperationException.
 */
package ixos.sec.util.server;

import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.DirContext;

public class ImmutableAttribute implements Attribute {

	private NamingEnumerationImpl myValues = null;
	private Object value = null;
	private String id = null;
	
	public ImmutableAttribute(Attribute attToCopy) {
		this.id = attToCopy.getID();
		try {
			// Zero values leave both fields null, one value goes to value, and more are copied
			// into myValues in the source's enumeration order. A NamingException is only printed,
			// so the attribute keeps whatever was copied before it.
			if (attToCopy.size() <= 1) {
				if (attToCopy.size() == 1) {
					value = attToCopy.get();
				}
			} else {
				Enumeration enEx = attToCopy.getAll();
				myValues = new NamingEnumerationImpl(attToCopy.size());
				while (enEx.hasMoreElements()) {
					myValues.add(enEx.nextElement());
				}
			
			}
		} catch (NamingException nEx) {
			nEx.printStackTrace();
		}
	}
	
	public ImmutableAttribute(String id, Object value) {
		this.id = id;
		this.value = value;
	}
	
	public Object get() throws NamingException {
		if (myValues == null) {
			return value;
		}
		return myValues.get(0);
	}

	/**
	 * Returns a fresh enumeration on each call, a copy of myValues in the multi-valued case, so a
	 * caller reading or closing it leaves the stored values and their cursor untouched.
	 */
	public NamingEnumeration getAll() throws NamingException {
		if (value == null) {
			if (myValues == null) {
				return new NamingEnumerationImpl(0);
			} else {
				return new NamingEnumerationImpl(myValues);
			}
		}
		NamingEnumerationImpl ret = new NamingEnumerationImpl(1);
		ret.add(value);
		return ret;
	}

	/**
	 * @see javax.naming.directory.Attribute#contains(Object)
	 */
	public boolean contains(Object attrVal) {
		if (myValues == null)
			return attrVal.equals(value);
		return myValues.contains(attrVal);
	}
	
	/**
	 * @see javax.naming.directory.Attribute#size()
	 */
	public int size() {
		if (value == null) {
			if (myValues == null)
				return 0;
			return myValues.size();
		}
		return 1;
	}

	/**
	 * The multi-valued form ends every value with ';', so id mail with values a and b prints
	 * mail=a;b;.
	 */
	public String toString() {
		if (myValues == null) {
			return id + "=" + value;
		}
		StringBuffer retBuf = new StringBuffer();
		retBuf.append(id);
		retBuf.append('=');
		Iterator valIt = myValues.iterator();
		while(valIt.hasNext()) {
			retBuf.append(valIt.next());
			retBuf.append(';');
		}
		
		return retBuf.toString();
	}
	
	public Object clone() {
		throw new UnsupportedOperationException();
	}

	public void add(int ix, Object attrVal) {
		throw new UnsupportedOperationException();		
	}

	public boolean add(Object attrVal) {
		throw new UnsupportedOperationException();
	}

	public void clear() {
		throw new UnsupportedOperationException();
	}

	public Object get(int ix) throws NamingException {
		throw new UnsupportedOperationException();
	}

	public DirContext getAttributeDefinition() throws NamingException {
		throw new UnsupportedOperationException();
	}

	public DirContext getAttributeSyntaxDefinition() throws NamingException {
		throw new UnsupportedOperationException();
	}

	public String getID() {
		return id;
	}

	public boolean isOrdered() {
		throw new UnsupportedOperationException();
	}

	public Object remove(int ix) {
		throw new UnsupportedOperationException();
	}

	public boolean remove(Object attrVal) {
		throw new UnsupportedOperationException();
	}

	public Object set(int ix, Object attrVal) {
		throw new UnsupportedOperationException();
	}
}
