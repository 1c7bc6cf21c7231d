/*
 * Adapts a JNDI Attribute to PrincipalAttribute, either wrapping a given Attribute or building a
 * single-valued BasicAttribute. The read methods log a NamingException and return null.
 */
package ixos.sec.um;

import ixos.base.log4j.Log;
import ixos.sec.util.PrincipalAttribute;

import java.util.Enumeration;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

public class PrincipalAttrImpl implements PrincipalAttribute {
	/** Log4j context */
    private static final Log.Context LC = new Log.Context(); 
	
	/**
	 * Stores the reference itself, so any later change to the passed attribute shows through this
	 * wrapper.
	 */
	public PrincipalAttrImpl(Attribute a) {
		myAttr = a;
	}
	
	public PrincipalAttrImpl(String id, Object attr) {
		myAttr = new BasicAttribute(id, attr);
	}
		
	public boolean contains(Object attrVal) {
		return myAttr.contains(attrVal);
	}
	
	/**
	 * Returns the attribute's single or first value, or null after logging a failure.
	 */
	public Object get() {
		Object ret = null;
		try {
			ret = myAttr.get();
		} catch (NamingException e) {
			LC.error("get()","Unexpected exception",e);	
		}
		return ret;
	}
 
	public Object get(int ix) {
		Object ret = null;
		try {
			ret = myAttr.get(ix);
		} catch (NamingException e) {
			LC.error("get(int)","Unexpected exception",e);	
		}
		return ret;
	}

	/**
	 * Copies the values into a new ordered BasicAttribute. Each value is cast to String, and a
	 * NamingException returns null without logging.
	 */
	public BasicAttribute getAttribute() {
		BasicAttribute basicattr = new BasicAttribute(myAttr.getID(), true);
		try {
			NamingEnumeration ne = myAttr.getAll();
			while(ne.hasMoreElements()) {
				basicattr.add((String)ne.nextElement());
			}
		} catch (NamingException e) {
			return null;
		}
		return basicattr;
	}
	
	/**
	 * Hands out the live NamingEnumeration as a plain Enumeration, or null after a logged failure.
	 */
	public Enumeration getAll() {
		NamingEnumeration ret = null;
		try {
			ret = myAttr.getAll();
		} catch (NamingException e) {
			LC.error("getAll()","Unexpected exception",e);	
		}
		return ret;
	}
 
	public String getKey() {
		return myAttr.getID();
	}
	
	public boolean isOrdered() {
		return myAttr.isOrdered();
	}
	
	public int size() {
		return myAttr.size();
	}

	public String toString() {
		return myAttr.toString();
	}

    /**
     * The backing attribute that every method delegates to.
     */
    Attribute myAttr = null;
}
