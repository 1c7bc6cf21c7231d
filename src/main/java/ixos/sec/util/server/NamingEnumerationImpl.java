/*
 * A Vector that is also its own one-pass NamingEnumeration. The first hasMore or next call creates
 * an iterator over the elements, and later calls continue from that iterator.
 */
package ixos.sec.util.server;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class NamingEnumerationImpl extends Vector implements NamingEnumeration {
    static final long serialVersionUID = -8956647085498697911L;
	private transient Iterator attrIt = null;
	
	public NamingEnumerationImpl() {
		super();
	}
	
	public NamingEnumerationImpl(Collection coll) {
		super(coll);
	}

	public NamingEnumerationImpl(int iSize) {
		super(iSize);
	}
    
	/**
	 * @see javax.naming.NamingEnumeration#hasMoreElements()
	 */
	public boolean hasMoreElements() {
		if (attrIt == null) {
			// The iterator is created lazily, so all elements must be added before the first read.
			// Adding afterwards makes the Vector's fail-fast iterator throw.
			attrIt = iterator();
		}
		return attrIt.hasNext();
	}

	/**
	 * @see javax.naming.NamingEnumeration#hasMore()
	 */
	public boolean hasMore() throws NamingException {
		return hasMoreElements();
	}

	/**
	 * @see javax.naming.NamingEnumeration#nextElement()
	 */
	public Object nextElement() {
		if (attrIt == null) {
			attrIt = iterator();
		}
		return attrIt.next();
	}

	/**
	 * @see javax.naming.NamingEnumeration#next()
	 */
	public Object next() throws NamingException {
		return nextElement();
	}

	/**
	 * @see javax.naming.NamingEnumeration#close()
	 */
	public void close() {
		// Also empties the vector, so a closed instance enumerates nothing.
		attrIt = null;
		clear();
	}
}
