package ixos.sec.web.server;

import de.fmui.spheon.jsoap.SoapFaultException;

import ixos.base.log4j.Log;
import ixos.sec.um.UMConfigurations;
import ixos.sec.um.UserManagement;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.server.UMSLock;

/**
 * <code>ServiceInterfaceConfigurationServerImpl</code> encapsulates the
 * configuration specific interface methods of the webservice interface of the
 * userManagement.
 * <p>
 * <b>Implementation Remarks:</b>
 * <ul>
 * <li>This class is implemented in an stateless manner. All call from the
 * client side will be handeled independant. There is no state preserved by this
 * implementation.</li>
 * </ul>
 */
public class ServiceInterfaceConfigurationServerImpl
{
  private static final transient Log.Context LC = new Log.Context ();

  /**
   * Ensure existence of the ROOT UserManagement instance.
   */
  static
  {
    try
    {
      // init Usermanagement. This concrete call of getInstance (String) does
      // nothing but ensuring, that we have a valid object to
      // handle all following
      // request coming from this web service interface.
      UserManagement.getInstance ("ROOT");
    }
    catch (UserMgmtException ime)
    {
      LC.error ("static", "Could not get UserManagement instance", ime);
    }
  }

  /**
   * Answers by request to the config of the specified Clientele.
   * 
   * @param token
   *          Access-token
   * @param cName
   *          Clientele to retrieve
   */
  public String[] getGlobalConfigValues (String token, String cName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      WebCommon.checkToken (token);
      return AttributeSets.map2StringArray (UMConfigurations.getInstance (cName).getGlobalConfigValues ());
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
   * Answers by request to all available Domains for target Clientele.
   * 
   * @param token
   *          Access-Token
   * @param cName
   *          Clientele to get the domains for
   */
  public String[] getDomainNames (String token, String cName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      WebCommon.checkToken (token);
      return AttributeSets.collection2StringArray (UMConfigurations.getInstance (cName).getDomainNames ());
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
   * Answers by request to the config of the specified Domain.
   * 
   * @param token
   *          Access-Token
   * @param cName
   *          Clientele
   * @param dName
   *          name of the domain to fetch config for
   */
  public String[] getDomainConfig (String token, String cName, String dName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      WebCommon.checkToken (token);
      return AttributeSets.map2StringArray (UMConfigurations.getInstance (cName).getDomainConfig (dName));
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
   * Answers by request to all available SSO-Names for target Clientele.
   * 
   * @param accessToken
   *          Access-Token
   * @param cName
   *          Clientele
   */
  public String[] getSSONames (String accessToken, String cName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      WebCommon.checkToken (accessToken);
      return AttributeSets.collection2StringArray (UMConfigurations.getInstance (cName).getSSONames ());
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
   * Answers by request all available config data of selected SSO.
   * 
   * @param token
   *          Access-Token
   * @param cName
   *          Clientele
   * @param ssoName
   *          name of the sso to fetch config for
   */
  public String[] getSSOConfig (String token, String cName, String ssoName)
      throws SoapFaultException
  {
    try
    {
      UMSLock.acquireReadLock ();
      WebCommon.checkToken (token);
      return AttributeSets.map2StringArray (UMConfigurations.getInstance (cName).getSSOConfig (ssoName));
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
}
