package ixos.sec.um.types.monitoring;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Implements a unified representation of the resource attributes change. Used 
 * for monitoring the attribute changes.
 *  
 * 
 */


public class AttrChangeObject {
    /** String representation of this object */
    private String changeObjectString;
    /**
     * Separates name, old value and new value, and also the values of a multi-valued attribute.
     */
    private static final String KVVDELIM = "\\";

    /**
     * New Instance
     * @param oldAttrs attributes before the modification, also identifying
     * the changed object
     * @param newAttrs attributes after the modification
     */
    public AttrChangeObject(Attributes oldAttrs, Attributes newAttrs) {
        // Result is the actor form of oldAttrs followed by one "<name\old\new>" per changed
        // attribute. For example, mail changing from a@x to b@x appends "<mail\a@x\b@x>".
        StringBuffer sb = new StringBuffer();
        sb.append(new ActorObject(oldAttrs));
        Collection col = getChangedAttrs(oldAttrs, newAttrs);
        Object[] attr;
        for (Iterator it=col.iterator(); it.hasNext(); ) {
            attr = (Object[]) it.next();
            sb.append('<');
            sb.append(attr[0]);
            sb.append(KVVDELIM);
            sb.append(attr[1]);
            sb.append(KVVDELIM);
            sb.append(attr[2]);
            sb.append('>');
        }       
        changeObjectString = sb.toString();
    }

    /**
     * Gets the list of all changed attributes with old and new values
     * @param oldAttrs old attributes
     * @param newAttrs new attributes
     * @return a collection of objects with (attr name, old value, new value)
     */
    private Collection getChangedAttrs(Attributes oldAttrs, Attributes newAttrs) {
        Collection col = new ArrayList();
        String attrKey;
        String oldValue, newValue;
        // Only ids present in newAttrs are compared, in their enumeration order. An attribute that
        // exists only in oldAttrs is never reported, and a new one shows "null" as its old value.
        for (Enumeration en = newAttrs.getIDs(); en.hasMoreElements(); ) {
            attrKey = (String) en.nextElement();
            oldValue = getValueStr(oldAttrs.get(attrKey));
            newValue = getValueStr(newAttrs.get(attrKey));
            
            // Values are compared by their string form. Reordered multi-values count as a change,
            // and an absent attribute equals one whose single value is the text "null".
            if (!oldValue.equals(newValue)) {
                Object[] keyVVal = {attrKey, oldValue, newValue};
                col.add(keyVVal);
            }
        }
        return col;
    }
    
    /**
     * Gets string representation of the attribute value
     * @param attr attributes to get the string representation. Null allowed
     * @return String representation of this attributes value(s)
     */
    private String getValueStr(Attribute attr) {
        // An absent attribute is rendered as the literal text "null".
        if (attr == null) return "null";
        try {
            // Only a single value is unwrapped. Zero values give "<>" and two values a, b give
            // "<a\b>".
            if (attr.size() == 1) {
                return attr.get().toString();
            } else {
                StringBuffer sb = new StringBuffer(128);
                sb.append('<');
                for (NamingEnumeration nEn = attr.getAll(); nEn.hasMore();) {
                    sb.append(nEn.next());
                    if (nEn.hasMore()) sb.append(KVVDELIM);
                }
                sb.append('>');
                return sb.toString();
            }
        } catch (NamingException e) {
            // A read failure becomes "<message>", so the change entry is still written.
            return "<" + e.getMessage() + ">";
        }
    }

    /**
     * Returns the String representation of this object.
     */
    public String toString() {
        return changeObjectString;
    }
}
