package ixos.sec.util;

import java.util.Enumeration;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.BasicAttribute;

/**
 * This is a subclass of {@link javax.naming.directory.BasicAttribute} with extended URM attribute type and writable flag features.
 *
 */
public class DetailedAttribute extends BasicAttribute 
{
	/**
	 * These defaults apply to the id-only constructor: such an attribute counts as a writable
	 * String.
	 */
	private String type = Constants.STRING_DATA_TYPE_STRING;
	private boolean writable = true;

	/**
	 * Constructs an attribute with the specified name.
	 * @param id the attribute's Id
	 */
	public DetailedAttribute(String id) 
	{
		super(id);
	}

    /**
     * Copies the id and all values of the given attribute and sets the attribute type and writable flag.
     * 
     * @param attr
     * @param attributeType
     * @param writable
     */
    public DetailedAttribute(Attribute attr, String attributeType, boolean writable) 
    {
    	// The copy is built unordered even if attr is ordered. Ordering is lost, and duplicate
    	// values collapse to one because add(Object) skips them. A null attr fails here at getID.
    	super(attr.getID());
    	this.type = attributeType;
    	this.writable = writable;
    	// A NamingException while reading the source values is swallowed, so the copy may hold
    	// only the values read before it.
    	try {
			for (Enumeration e1 = attr.getAll(); e1.hasMoreElements();)
			{
			    Object value = e1.nextElement();
			    this.add(value);
			}
    	}
    	catch (NamingException e1) {
    		// ignore
    	}
    }
    
	public String getType() {
		return type;
	}

	public boolean isWritable() {
		return writable;
	}

	public void setType(String string) {
		type = string;
	}

	public void setWritable(boolean b) {
		writable = b;
	}
	
	public String[] getValues()
	{
		String[] values = new String[this.size()];
		for (int i=0;i<values.length;i++)
		{
			// A value that can't be read leaves null in its slot.
			try {
				values[i] = this.get(i).toString();
			} catch (NamingException e) {
				// ignore
			}
		}
		return values;
	}
	
	public void setValues(String[] values)
	{
		// Clearing comes first, so a null array leaves the attribute empty before failing. Both
		// constructors make the attribute unordered, and BasicAttribute rejects a duplicate in
		// add(int, Object) with IllegalStateException. In that case only the values before the
		// duplicate remain.
		clear();
		for (int i=0;i<values.length;i++)
		{
			add(i, values[i]);
		}
	}
	
	public java.lang.String toString()
	{
		return super.toString()+", AttributeType= "+type+", Writable= "+writable;
	}
}
