package ixos.sec.web.server;

import de.fmui.spheon.jsoap.SoapArray;
import de.fmui.spheon.jsoap.SoapFaultException;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.ExpiredTokenException;
import ixos.sec.sso.InvalidTokenException;
import ixos.sec.sso.modules.AccessInfoImpl;
import ixos.sec.um.LoginUserHandler;
import ixos.sec.um.UserManagement;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.server.LoginAttributes;
import ixos.sec.util.server.UMSLock;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class ServiceInterfaceAuthenticationServerImpl
{
  private static final transient Log.Context LC = new Log.Context ();

  protected final String VERSIONSTR = "10.0.1";

  static
  {
    try
    {
      UserManagement.getInstance ("ROOT");
    }
    catch (UserMgmtException ume)
    {
      LC.error ("static", "Could not get UserManagement instance for ROOT", ume);
    }
  }

  /**
   * returns version of this component
   */
  public String getVersion () throws SoapFaultException
  {
    return VERSIONSTR;
  }

  /**
   * @return connect string information for telling agents to which interface
   *         they can connect.
   */
  public String[] getConnectStrings () throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      UserManagement um = UserManagement.getInstance ("ROOT");

      return um.getConnectStrings ();
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * Loggs on with the given userinformation into the UserManagementServer
   * 
   * @param clientele
   *          context of user
   * @param domain
   *          context of user
   * @param user
   *          user account-name
   * @param password
   *          clear password
   * @return {@link ixos.sec.sso.AccessToken} of successful login serialized
   *         into an string array to respect the generic
   *         datatype.
   */
  public String[] authenticate (String clientele,
      String domain,
      String user,
      String password) throws SoapFaultException
  {
    try
    {
      UMSLock.acquireLoginLock ();
      UserManagement umClienteleContextHandle = UserManagement.getInstance (clientele);

      AccessToken tok = umClienteleContextHandle.loginUM (clientele, domain, user,
          password);
      AccessInfo result = checkToken (tok);

      return modifyAndSerializeAccessInfo (result);
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * Loggs onto the user-management-system, using the defined loginAttributes
   * 
   * @param attrs
   *          attributes holding the user-information.
   * @return {@link ixos.sec.sso.AccessToken} of successful login serialized
   *         into an string array to respect the generic
   *         datatype.
   */
  public String[] authenticateWAttrs (SoapArray attrs) throws SoapFaultException
  {
    String clientele = null;

    LoginAttributes loginAttributes = new LoginAttributes (AttributeSets.soapArray2Attributes (attrs));

    try
    {
      Attribute clienteleAttr = loginAttributes.get ("_clientele");

      if (clienteleAttr == null)
      {
        throw new NamingException ("clientele parameter not set");
      }

      clientele = (String) clienteleAttr.get ();
    }
    catch (NamingException ne)
    {
      // without the clientele attribute the login can't proceed => throw a
      // UserMgmtException and stop the process here
      throw SoapFaultCreator.convert2SoapFaultException (new UserMgmtException ("JSEC:02007",
          "incomplete user-information: organization, domain, name required",
          new Object[] {}, ne));
    }

    try
    {
      UMSLock.acquireLoginLock ();
      // get target UM by clientele
      UserManagement umClienteleContextHandle = UserManagement.getInstance (clientele);

      AccessToken tok = umClienteleContextHandle.loginUM (loginAttributes);
      AccessInfo result = checkToken (tok);

      return modifyAndSerializeAccessInfo (result);
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * Validates if the given token is valid and returns the parsed
   * {@link ixos.sec.sso.AccessInfo} interpretation of this token.
   * 
   * @param token
   *          The serialized login-token to be validated and parsed.
   * @return The parsed {@link ixos.sec.sso.AccessInfo} interpretation of the
   *         given token serialized into an string array to
   *         respect the generic-XML-Datatype.
   */
  public String[] validate (String token) throws SoapFaultException
  {
    AccessInfo result = null;

    try
    {
      UMSLock.acquireLoginLock ();
      result = CheckerContext.buildAccessToken (token);

      return modifyAndSerializeAccessInfo (result);
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * return a session for a different user with specified rights for another
   * user.
   * 
   * @param admin
   *          token representing administrator
   * @param userName
   *          name of user to switch to
   * @return {@link ixos.sec.sso.AccessToken} of switched session serialized
   *         into an string array to respect the generic
   *         datatype.
   */
  public String[] actAsProxy (String admin, String userName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireLoginLock ();
      AccessToken proxy = LoginUserHandler.getProxyToken (CheckerContext.buildAccessToken (admin),
          userName);
      AccessInfo result = checkToken (proxy);

      return modifyAndSerializeAccessInfo (result);
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * This method deletes a session in the Session-Management (SSO).
   * <p>
   * Invalid or expired tokens are ignored.
   * 
   * @param accessToken
   *          AccessToken of the existing session to be invalidated.
   */
  public void invalidate (String accessToken) throws SoapFaultException
  {
    try
    {
      UMSLock.acquireLoginLock ();

      AccessInfo credentials = CheckerContext.invalidate (accessToken);

      if (credentials != null)
      {
        // Build and write monitoring-Object
        Log.Category<?> monitor = NotLogCategory.getInstance ("MONITOR.ums.login.logout");

        if (monitor.isInfoEnabled ())
        {
          ((MonitorCategory<?>) monitor).login (new ActorObject (credentials),
              "<logout from session "
                  + accessToken + ">");
        }
      }
    }
    catch (ExpiredTokenException etex)
    {
      // Do not worry if invalidating an invalid token is not successful
      // It is invalid, so there is nothing wrong here!
    }
    catch (InvalidTokenException itex)
    {
      // Do not worry if invalidating an invalid token is not successful
      // It is invalid, so there is nothing wrong here!
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * gets a list of names of clienteles.
   * 
   * @return return array of clientele names.
   */
  public String[] getClienteleNames () throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();

      UserManagement umClienteleContextHandle = UserManagement.getInstance ("ROOT");

      return AttributeSets.collection2StringArray (umClienteleContextHandle.getClienteleNames ());
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * Gets a list of clientele names together with their corresponding domain
   * names (if any)
   * 
   * @return return array of clientele names.
   */
  public String[] getClienteleAndDomainNames () throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      UserManagement umClienteleContextHandle = UserManagement.getInstance ("ROOT");

      return AttributeSets.collection2StringArray (umClienteleContextHandle.getClienteleDomainNames ());
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * returns all available domain names for the given clientele.
   * 
   * @param clientele
   *          clientele to get domain names for.
   */
  public String[] getLoginDomainsForClientele (String clientele)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();

      UserManagement umClienteleContextHandle = UserManagement.getInstance (clientele);

      return AttributeSets.collection2StringArray (umClienteleContextHandle.getDomainsForClientele (clientele));
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  public String[] buildAccessTokenRepresentingUser (String callerUser,
      String domainName) throws SoapFaultException
  {
    AccessInfo result = null;

    try
    {
      UMSLock.acquireLoginLock ();
      result = CheckerContext.buildAccessTokenRepresentingUser (callerUser, domainName);

      return modifyAndSerializeAccessInfo (result);
    }
    catch (Throwable ex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (ex);
    }
    finally
    {
      UMSLock.releaseCurrentLock ();
    }
  }

  /**
   * copies the accessInfo to a modifyable one and returns it's serialized
   * form.
   * 
   * @param accessInfo
   *          the access info to handle
   * @return serialized form of the modified info
   * @throws SoapFaultException
   *           if process failes
   */
  private String[] modifyAndSerializeAccessInfo (AccessInfo accessInfo)
      throws SoapFaultException
  {
    // cast to modifyable + copy result to pass back a different AccessInfo
    // handle.
    AccessInfoImpl ai = (AccessInfoImpl) accessInfo;

    AccessInfoImpl myAccessInfo = new AccessInfoImpl (ai);

    // shorten the expiration to halfway between now and the current
    // expiration, unless it equals the invalidation time
    if (myAccessInfo.getExpirationTime () != myAccessInfo.getInvalidationTime ())
    {
      myAccessInfo.setExpirationTime (((System.currentTimeMillis () + myAccessInfo.getExpirationTime ())) / 2);
    }

    return myAccessInfo.serialize2StringArray ();
  }

  private AccessInfo checkToken (AccessToken token) throws SoapFaultException
  {
    try
    {
      return CheckerContext.checkToken (token);
    }
    catch (CheckerException cex)
    {
      throw SoapFaultCreator.convert2SoapFaultException (cex);
    }
  }
}
