package ixos.sec.xnaming.spi;

import java.util.Collection;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * The naming modules are responsible for resolving the actual information
 * requested by the AuthenticationService servlet. Different sources of
 * information like LDAP-Directories or relational databases need
 * different naming modules to get the desired information.
 */
public interface NamingModule {

	/**
	 * Connect Naming Module with a property set, an open Connection to the
	 * information source and domain name.
	 *
	 * @param domainName the unequivocal and distinct name of the domain
	 * @param options options for the module
	 * @throws NamingException Unable to establish connection to the directory
	 * 						   service
	 */
	public void initialize(String domainName, Map options)	throws NamingException;

	/**
	 * Get information on an user with the specified name
	 *
	 * @param credentials Attributes holding the user name
	 * @return Attributes The Attributes for the specified user if he exists
	 * @throws NamingException Generic error.
	 */
    public Attributes authenticateUser(final Attributes credentials) throws NamingException;

	/**
	 * <p>Returns which groups exist in the current domain.</p>
	 *
	 * <p>For groups nested in other groups this will return a Collection of
	 * group names
	 * in the following form: root group name + nesting character + sub group
	 * name + nesting character + sub group name ...</p>
	 *
	 * <p>Nesting character is defined in the configuration.</p>
	 *
	 * @return Collection A Collection containing the group names
	 * 					A group will be represented by a String as stated
	 * 					above.
	 *
	 * @throws NamingException Generic error.
	 */
	public Collection getAllGroups() throws NamingException;

	/**
	 * Returns all users of the current domain.
	 *
	 * @return Collection A Collection containing all user names in the domain.
	 * @throws NamingException Generic error.
	 */
	public Collection getAllUsers() throws NamingException;

	/**
	 * Returns all users of specified group (as well nested
	 * as parent user(s) of nested groups).
	 *
	 * @param groupName the name of the group
	 *
	 * @return Collection A Collection containing all user names in the group.
	 * @throws NamingException Generic error.
	 */
	public Collection getUsersForGroup(String groupName) throws NamingException;

	/**
	 * Returns all DIRECT members of a specified group
	 *
	 * @param group Group identifier as defined in query
	 * @return Collection A Collection with String elements
	 * @throws NamingException
	 */
	public Collection getDirectMembers(String group) throws NamingException;

	/**
	 * Returns all DIRECT Memberships of a specified user in the
	 * specified domain.<br>
	 *
	 * It is <b>NOT</b> checked if the specified domain contains the
	 * user. All found group memberships are returned, so please
	 * take care of the validation on your own.
	 *
	 * @param user User identifier as defined in query
	 * @param domain Domain identifier as defined in query
	 * @return Collection A Collection with String elements
	 * @throws NamingException
	 */
	public Collection getDirectMemberships(String user, String domain)
		throws NamingException;
	
	/**
	 * Returns all attributes for the specified user, if available
	 *
	 * @param userName the name of the user
	 * @return Attributes 
	 * @throws NamingException
	 */
	public Attributes getUserAttributes(String userName) throws NamingException;

	/**
	 * Returns all attributes for the specified group, if available
	 *
	 * @param groupName the name of the group
	 * @return Attributes 
	 * @throws NamingException
	 */
	public Attributes getGroupAttributes(String groupName) throws NamingException;
	
	/**
	 * Returns the globally unequivocal and distinct name of the
	 * domain represented by this module instance
	 *
	 *
	 * @return String the domain name, globally unequivocal and distinct
	 */
	public String getDomain();

	/**
	 * Returns if the NamingModule requires the AuthenticationService's
	 * caching structure
	 *
	 * @return boolean info if the corresponding resource needs caching
	 */
	public boolean requiresExternalCaching();


	/**
	 * Refresh cached naming data
	 *
	 * @throws NamingException
	 */
	public void refreshCachedData() throws NamingException;
	
}
