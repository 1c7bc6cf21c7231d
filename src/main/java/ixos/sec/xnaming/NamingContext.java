package ixos.sec.xnaming;

import ixos.sec.xnaming.spi.NamingModule;

import java.lang.reflect.Method;
import java.util.Collection;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * <code>NamingContext</code> is a wrapper for domain-specific
 * implementations of the <code>ixos.sec.xnaming.spi.NamingModule</code>
 * interface. Its main purpose is to provide an interface for methods that
 * require external naming (LDAP/AD) or security system (RACF/SAM/VISE etc.) access,
 * encapsulating user / group information access, authentication and caching.
 *
 * @see ixos.sec.xnaming.spi.NamingModule
 */
public class
  NamingContext
{
  /**
   * The combined "domain\mircid" key, used on every call to look up the current module.
   */
  String contextName = null;

  /**
   * The constructor simply initializes a new instance of <code>NamingContext</code> and
   * stores the context name. No external calls are made.
   * @param contextName
   * @throws NamingException
   */
  private NamingContext(String contextName)
    throws NamingException
  {
    this.contextName = contextName;
  }

  /**
   * This method allocates the correct <code>NamingModule</code> and stores information about it
   * in the naming context. That way, user or group information can be accessed later on the
   * basis of the name-space ID.
   * @param domain the naming module domain that shall be used to access user and group information
   * @param contextName a domain-specific name of the (m)ircid that the naming context shall
   * be related to
   * @throws NamingException
   */
  public static NamingContext
    getInstance(String domain, String contextName)
    throws NamingException
  {
    // Example: domain "d" and mircid "m" give the key "d\m"; configuration maps must be keyed the
    // same way.
    String key = getContextName(domain, contextName);

    // create naming module on initialization for configuration check
    if (NamingConfiguration.getInstance().getNamingModule(key) == null) {
      throw new NamingException("No naming module configured for " + key);
    }

    return new NamingContext(key);
  }

  /**
   * The context name contains the domain in which the mircid is defined, plus the
   * name of the mircid.
   * @param domain
   * @param mircid
   * @return the name of the context domain
   */
  public static String
    getContextName(String domain, String mircid)
  {
    StringBuilder buf = new StringBuilder(64);
    // StringBuilder appends a null argument as the text "null".
    buf.append(domain);
    buf.append("\\");
    buf.append(mircid);
    return buf.toString();
  }

  /**
   * Returns a collection of all groups present in the external naming backend.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance
   * that the object on which the method was called was created with.
   * @return a collection of all groups present in the external naming backend
   * @throws NamingException
   */
  public Collection
    getAllGroups()
    throws NamingException
  {
      // The module is looked up on every call, so a module rebuilt after setConfiguration is used
      // without creating a new context.
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getAllGroups();
  }

  /**
   * Returns a collection of all users present in the external naming backend.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance
   * that the object on which the method was called was created with.
   * @return a collection of all users present in the external naming backend
   * @throws NamingException
   */
  public Collection
    getAllUsers()
    throws NamingException
  {
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getAllUsers();
  }

  /**
   * Returns information about the users of a given group. This makes use of the
   * <code>ixos.sec.xnaming.NamingContext</code> instance that the object on which
   * the method was called was created with.
   * @param group
   * @return
   * @throws NamingException
   */
  public Collection
    getUsersForGroup(String group)
    throws NamingException
  {
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getUsersForGroup(group);
  }

  /**
   * Returns information about the mircids that are direct members of a given group. This
   * makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance that the object
   * on which the method was called was created with.
   * @param group
   * @return
   * @throws NamingException
   */
  public Collection
    getDirectMembers(String group)
    throws NamingException
  {
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getDirectMembers(group);
  }

  /**
   * Returns information about the groups that the given mircid is a direct member of.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance that the
   * object on which the method was called was created with.
   * @param mircid
   * @param dc
   * @return
   * @throws NamingException
   */
  public Collection
    getDirectMemberships(String mircid, String dc)
    throws NamingException
  {
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getDirectMemberships(mircid, dc);
  }

  /**
   * Returns naming and security related information about the given user.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code>
   * instance that the object on which the method was called was created with.
   * @param login the user name for which the information shall be searched
   * @return a <code>javax.naming.directory.Attributes</code> instance containing the requested information
   * @throws NamingException
   */
  public Attributes
    getUserAttributes(String login)
    throws NamingException
  {
      return NamingConfiguration.getInstance()
                                .getNamingModule(contextName)
                                .getUserAttributes(login);
  }

  /**
   * Queries the external naming backend for information about the given group.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance
   * that the object on which the method was called was created with.
   * @param name the name of the group to be queried for
   * @return a <code>javax.naming.directory.Attributes</code> instance containing the requested information
   * @throws NamingException
   */
  public Attributes
    getGroupAttributes(String name)
    throws NamingException
  {
    return NamingConfiguration.getInstance()
                              .getNamingModule(contextName)
                              .getGroupAttributes(name);
  }

  /**
   * Authenticates a given user / password combination against the external naming backend.
   * This makes use of the <code>ixos.sec.xnaming.NamingContext</code> instance that the object
   * on which the method was called was created with.
   * @param attrs the supplied password only (authentication policies are to be considered by the caller!)
   * @return naming and security related information about this user
   * @throws NamingException
   */
  public Attributes
    authenticateUser(Attributes attrs)
    throws NamingException
  {
    // The Memoizer never caches this call, so every authentication reaches the backend.
    return NamingConfiguration.getInstance()
                              .getNamingModule(contextName)
                              .authenticateUser(attrs);
  }

  /**
   * <code>prepareRefreshOfModuleCache</code> prepares a <code>ixos.sec.xnaming.spi.NamingModule</code>
   * instance which keeps information in a local cache for a refresh of its contents.
   * This is done for module implementations that declare a method "prepareCacheRefresh";
   * for other modules nothing happens.
   * @throws NamingException
   */
  public void
    prepareRefreshOfModuleCache()
    throws NamingException
  {
    Method m = null;
    NamingModule nm = NamingConfiguration.getInstance()
                                .getNamingModule(contextName);
    try {
      // Only methods declared directly by the runtime class are found, not inherited ones. If the
      // module is a Memoizer proxy, this is the proxy class. Any lookup failure means nothing is
      // done.
      m = nm.getClass().getDeclaredMethod("prepareCacheRefresh");
    } catch(Exception e) {}

    if(m != null) {
      try {
        m.invoke(nm);
      } catch(Exception e) {
        // Only the message is kept; the original exception is not attached as the cause.
        throw new NamingException(e.getMessage());
      }
    }
  }

  /**
   * <code>refreshModuleCache</code> simply requests manual refresh of a <code>ixos.sec.xnaming.spi.NamingModule</code>
   * resource.
   * @throws NamingException
   */
  public void
    refreshModuleCache()
    throws NamingException
  {
    // Entries already held in the Memoizer domain cache are not cleared by this method.
    NamingConfiguration.getInstance()
                       .getNamingModule(contextName)
                       .refreshCachedData();
  }

}
