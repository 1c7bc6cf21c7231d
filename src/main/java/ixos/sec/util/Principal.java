package ixos.sec.util;

import java.util.Collection;

import javax.naming.directory.Attributes;

/**
 * The user information  hold a users' name and the domain and clientele he belongs to
 *
 */
public interface Principal 
{
    /**
     * Clientele, domain and name identify the principal. UMSUserString.getUserString(Principal)
     * joins exactly these three with backslashes.
     */
    public String getClientele();
    public String getDomain();
    public String getName();
    public String getLocale();

    public String getUserString();

    /**
     * Ids are Long objects, so compare them with equals. Constants.NO_ID and the built-in ids are
     * separate boxed instances.
     */
    public Long getId();

    public String getType();

    public String getDisplayName();

    public String getMail();

    public String getDescription();

    public String getState();
    
	/**
	 * Retrieves an attribute associated with the specified key.
	 * @param key The key of the attribute requested.
	 * @return The attribute associated with the key specified; null if no such
	 * attribute exists.
	 */
	public PrincipalAttribute get(String key);
	
	/**
	 * Retrieves a collection containing the values of the attributes in this
	 * Attributes. The behavior of the collection is not specified if the
	 * attribute is added, removed, or altered in the Attributes.
	 * 
	 * @return An unordered collection containing the values of the attributes
	 * in this Attributes. This is never null. Each element in this collection
	 * is of class {@link PrincipalAttribute}
	 */
	public Collection getAll();
	
	/**
	 * Returns back the attributes contained in this Principal
	 * @return The Attributes in this Principal. This is never null.
	 */
	public Attributes getAttributes();

	/**
	 * Retrieves the keys of this instance.
	 * @return An unordered collection of the keys in this Attributes. The
	 * behavior of the collection is not specified if this Attributes object is
	 * changed.
	 */
	public Collection getKeys();

	/**
	 * Retrieves the number of attributes in this attribute set.
	 * @return The nonnegative number of attributes in this attribute set.
	 */
	public int size();	
}
