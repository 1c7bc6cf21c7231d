package ixos.sec.sso;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.sso.modules.AccessInfoImpl;
import ixos.sec.sso.modules.BasicTokenImpl;
import ixos.sec.sso.modules.CapAuthModule;
import ixos.sec.sso.modules.SAPSSOToken;
import ixos.sec.sso.modules.SessionIdCheckerModule;
import ixos.sec.sso.modules.SessionIdToken;
import ixos.sec.sso.modules.SignedUserAccessToken;
import ixos.sec.sso.modules.SignedUserCheckerModule;
import ixos.sec.sso.spi.CheckerModule;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * This class contains all methods to create an <code>AccessToken</code> and
 * to transform this <code>AccessToken</code> into an <code>AccessInfo</code>.
 */
public class CheckerContext
{
    private static final transient Log.Context LC = new Log.Context();

    private static InternalPrincipalService ips = InternalPrincipalService.getInstance();

    /**
     * Tokens of these classes are replaced by a SessionIdToken after a successful check in
     * buildAccessToken(String).
     */
    private static Collection<String> tokenClassesToTransform = new HashSet<>();
    static
    {
        tokenClassesToTransform.add(SignedUserAccessToken.class.getName());
        tokenClassesToTransform.add(SAPSSOToken.class.getName());
    }

    public static final String CHECKER_TOKEN_KEY  = "token";
    public static final String CHECKER_MODULE_KEY = "module";
    public static final String INVALIDTOKENSTR = "invalidTokenForConnectTest";



    /**
     * Creates an AccessInfo with data from the specified tokenString. The
     * format of the tokenString determines the implementation of the checker
     * to be used. The AccessToken inside the AccessInfo is always of the most
     * recent type, no matter what type the tokenString was.
     */
    public static AccessInfo buildAccessToken(String tokenString)
                                    throws CheckerException
    {
        // If (basicToken.getUnsignedParamKeys().size() > 0) then this tokenString
        // is a BasicToken carrying unsigned params besides the bare token.

        BasicTokenImpl basicToken = new BasicTokenImpl(tokenString);
        // Stays the full string when no unsigned params are attached.
        String bareTokenString = tokenString;
        AccessToken token = null;
        AccessInfo ai = null;

        if (basicToken.getUnsignedParamKeys().size() > 0)
        {
            // Strip the unsignedParams and take the bareTokenString instead.
            // This is the Token-Stuff that we need to check.
            LC.debug("buildAccessToken(tokenString)", "extracting bare-token from full-token: " + tokenString);
            bareTokenString = basicToken.getBareTokenString();
            LC.debug("buildAccessToken(tokenString)", "bareTokenString: " + bareTokenString);
            LC.debug("buildAccessToken(tokenString)", "unsigedParams: " + basicToken.getUnsignedParamKeys());
        }

        // get the modules configured for the "ROOT" Checker environment
        Collection chkCfgEntries = null;
        // Only ROOT is asked to recognize the string, so ROOT must be configured. The token's own
        // clientele is consulted after the token is built.
        chkCfgEntries = CheckerConfiguration.getConfiguration("ROOT").getAllChkConfigurationEntries();
        if (chkCfgEntries == null)
        {
            // no module for root-context
            String msg = "No Checker-environments are configured!";
            CheckerException ce = new CheckerException(msg);
            LC.fatal("buildAccessToken(tokenString)", msg, ce);
            throw ce;
        }

        // check if this is a tokenString for a connect-test; it is always rejected.

        if (INVALIDTOKENSTR.equals(tokenString))
        {
            String m = "token for connection-test: " + INVALIDTOKENSTR;
            LC.debug("buildAccessToken(tokenString)", m + ". THIS IS NO ERROR!");
            throw new CheckerException(m);
        }

        // Now we have to loop over all checker-envs and call buildAccessToken with
        // tokenString as parameter. If someone is able to understand and build a
        // token, we get it back not null.

        String checkerModuleName = doQuickCheckerIdentification(bareTokenString);
        // Stops at the first module that returns a non-null token.
        for (Iterator iter = chkCfgEntries.iterator();
             (token == null) && iter.hasNext();)
        {
            CheckerConfigurationEntry chkCfgEntry =
                (CheckerConfigurationEntry) iter.next();
            CheckerModule chkMod = chkCfgEntry.getCheckerModule();
            if (chkMod != null)
            {
                if (checkerModuleName != null)
                {
                    if (!chkCfgEntry.getCheckerModuleName().equals(checkerModuleName))
                    {
                        continue;
                    }
                }

                // A module that throws ends the whole search. Only a null result passes the string
                // on to the next module.
                try
                {
                    token = chkMod.buildAccessToken(bareTokenString);
                    if (LC.debugOn())
                    {
                        if (token == null)
                        {
                            LC.debug("buildAccessToken(tokenString)", chkMod.getName() + " is not responsible for token: " + bareTokenString);
                        }
                        else
                        {
                            LC.debug("buildAccessToken(tokenString)", "ROOT context accepted tokenString: " + bareTokenString);
                        }
                    }
                }
                catch (CheckerException ce)
                {
                    String errMsg = "Checker " + chkMod.getName() +
                        " rejected its token: " + bareTokenString;
                    LC.warn("buildAccessToken(tokenString)", errMsg + ce.getMessage());
                    throw ce;
                }
            }
            else
            {
                // just skip the rest of this loop
                LC.warn("buildAccessToken(tokenString)", "CheckerConfig " + chkCfgEntry.getCheckerModuleName() + " does not have a module!?");
            }
        }

        // Also reached when quick identification named a module class that ROOT does not have.
        if (token == null)
        {
            String msg = "tokenString has unknown format: \"" +
                          bareTokenString + "\"";
            CheckerException ce = new CheckerException(msg);
            LC.error("buildAccessToken(tokenString)", msg, ce);
            throw ce;
        }

        // We have a token now. Therefore we need a checker configuration
        // that contains a checker that is able to handle this kind of token.
        String clientele = token.getClientele();
        // The token is checked again under its own clientele, which may configure a different
        // module for the same token class.
        CheckerConfiguration chkCnfg =
            CheckerConfiguration.getConfiguration(clientele);
        if (chkCnfg == null)
        {
            String msg = "No checker-configuration found for clientele: "
                         + clientele;
            throw new CheckerException(msg);
        }

        CheckerConfigurationEntry chkCfgEnt =
            chkCnfg.getChkConfigurationEntry(token.getClass());
        if (chkCfgEnt == null)
        {
            String msg = "No module configured for token class: " +
                          token.getClass() + " in clientele " + clientele;
            throw new CheckerException(msg);
        }

        LC.debug("buildAccessToken(tokenString)",
                 "checking token against " + clientele + " context");
        ai = chkCfgEnt.getCheckerModule().checkToken(token);
        LC.debug("buildAccessToken(tokenString)", "built " + ai.getToken().getClassName() + " from " + bareTokenString);


        // Only the listed classes are converted; other tokens stay as the module returned them
        // until the wrap below.
        if (tokenClassesToTransform.contains(ai.getToken().getClassName()))
        {
            LC.debug("buildAccessToken(tokenString)", "transforming " + ai.getToken().getTokenString() + " to SessionIdToken");
            AccessToken newToken;
            // Users outside the _internal domain get an impersonated external session when CAP
            // tokens are enabled. Any failure there, including the principal lookup, becomes a
            // CheckerException carrying only the message.
            if (!ai.getDomain().equals("_internal") && CapAuthModule.useCapTokens())
            {
                try
                {
                    ExternalSessionInfo sessionInfo = CapAuthModule.getInstance().impersonateUser(ai.getDomain(), ai.getName());
                    Principal principal = ips.getPrincipal(ai.getUserId());
                    newToken = buildNewAccessToken(principal, sessionInfo);
                }
                catch (Exception e)
                {
                    throw new CheckerException("error while impersonating user " + ai.getName() + ": " + e.getMessage());
                }
            }
            else
            {
                newToken = buildNewAccessToken(ai);
            }

            ((AccessInfoImpl) ai).setToken(newToken);
        }

        // We have to ensure the final AccessInfo does not contain the old
        // AccessToken. So we wrap it.
        AccessInfo retVal = new AccessInfoImpl(ai);

        // In case there were unsignedParams, we have to represent them in the
        // now returned wrappedBasic, together with the new bareTokenString.
        BasicTokenImpl wrappedBasic = basicToken;
        // basicToken itself is reused, so the caller's unsigned params stay and only the bare part
        // changes. The cast requires the resulting token to be a BasicTokenImpl.
        wrappedBasic.setBareTokenString(
            ((BasicTokenImpl) retVal.getToken()).getBareTokenString());

        // A capToken from the new token is copied onto the caller's unsigned params.
        String capToken = retVal.getToken().getUnsignedParam("capToken");

        if (capToken != null) // if the new bareTokenString actually has a capToken param
        {
            wrappedBasic.setUnsignedParam("capToken", capToken); // set it in basicToken
        }

        ((AccessInfoImpl) retVal).setToken(wrappedBasic);

        LC.debug("buildAccessToken(tokenString)", "final unsigned params: " + retVal.getToken().getUnsignedParamKeys().size());
        return retVal;
    }

    /**
     * Builds an AccessToken from the login attributes using the checker
     * environment named by the "tokenId" attribute, and checks it.
     */
    public static AccessToken buildAccessToken(Attributes loginAttrs)
	throws CheckerException
    {
	// tokenId names a checker environment, and environments are looked up in ROOT only.
	Attribute a = loginAttrs.get("tokenId");
	if (a == null) {
	    // missing sso-context
	    String msg = "attribute tokenId to specify the sso-context-name is missing";
	    CheckerException ce = new CheckerException(msg);
	    LC.error("buildAccessToken(loginAttrs)",msg, ce);
	    throw ce;
	}

	String chkEnvName = null;
	try {
	    // A NamingException is ignored and leaves chkEnvName null.
	    chkEnvName = (String)a.get();
	}
	catch(NamingException nex) {}

	String clientele = "ROOT";

	CheckerConfiguration cc = CheckerConfiguration.getConfiguration(clientele);
	CheckerConfigurationEntry cce = cc.getChkConfigurationEntry(chkEnvName);
	if (cce == null) {
	    // unknown sso-context
	    String msg = "No Checker-environment with name " + chkEnvName + " is configured";
	    CheckerException ce = new CheckerException(msg);
	    LC.error("buildAccessToken(loginAttrs)",msg, ce);
	    throw ce;
	}

	CheckerModule cm = null;
	AccessToken at = null;

	cm = cce.getCheckerModule();
	if (cm != null) {
	    // A null token, like a null check result below, goes to throwRejectTokenException, which
	    // always throws.
	    at = cm.buildAccessToken(loginAttrs);
	    if (at == null) {
		throwRejectTokenException("buildAccessToken(loginAttrs)", cm, loginAttrs, clientele);
	    }
	    // From here the token's own clientele decides which module checks it.
	    clientele = at.getClientele();

	    CheckerConfiguration chkCnfg =
		CheckerConfiguration.getConfiguration(clientele);
	    if (chkCnfg == null)
	    {
		String msg = "configuration error: no CheckerConfigurations for clientele "
		    + clientele;
		CheckerException ce = new CheckerException(msg);
		LC.error("buildAccessToken(loginAttrs)", msg, ce);
		throw new CheckerException(msg);
	    }

	    CheckerConfigurationEntry chkCfgEnt =
		chkCnfg.getChkConfigurationEntry(at.getClass());
	    if (chkCfgEnt == null)
	    {
		String msg = "configuration error: no CheckerConfigurationEntry for module: "
		    + at.getClass()	+ " in clientele " + clientele;
		CheckerException ce = new CheckerException(msg);
		LC.error("buildAccessToken(loginAttrs)", msg, ce);
		throw new CheckerException(msg);
	    }

	    cm = chkCfgEnt.getCheckerModule();
	    AccessInfo ai = cm.checkToken(at);

	    if (ai == null) {
		throwRejectTokenException("buildAccessToken(loginAttrs)", cm, loginAttrs, clientele);
	    }
	    // Returns the token from the check result, which may differ from the one built above.
	    at = ai.getToken();

            // A login is recorded only on success and only when info level is enabled for that
            // category.
            MonitorCategory monitor = (MonitorCategory)NotLogCategory.getInstance("MONITOR.ums.login.sso");
            if (monitor.isInfoEnabled()) monitor.login(new ActorObject(ai), "<sso succeeded>");

	    return at;
	}

	// Reached only when the configured entry has no module.
	String msg = "unexpected error: no module could be loaded from checker: "	+ cce.getCheckerModuleName() + " for: " + loginAttrs;
	CheckerException ce = new CheckerException(msg);
	LC.error("buildAccessToken(loginAttrs)", msg, ce);
	throw ce;
    }

    /**
     * Always throws; callers use it in place of a throw statement.
     */
    private static void throwRejectTokenException(String m, CheckerModule cm, Attributes a, String clientele)
	throws CheckerException
    {
	String msg = "module " + cm.getName() + " of clientele " + clientele + " rejects token: " + a;
	CheckerException ce = new CheckerException(msg);
	LC.error(m, msg, ce);
	throw ce;
    }

    /**
     * Create a new SessionIdToken for the given Principal the group
     * membership by looking it up again and calculate an invalidation
     * timestamp if the invalidationPeriodMinutes attribute is present.
     *
     * @param principal the user for which a new token shall be built
     * @return a newly created SessionIdToken instance
     */
    public static AccessToken buildNewAccessToken(Principal principal, ExternalSessionInfo externalSessionInfo)
        throws CheckerException, UserMgmtException
    {
        // Group memberships are read again rather than taken from any earlier token.
        Collection groupIds = ips.getGroupsIdsForUser(principal.getId().toString());
        long invalidationPeriodMillis = 0L;
        PrincipalAttribute pa = principal.get("invalidationPeriodMinutes");
        if (pa != null) {
            // The attribute must hold a decimal number, or NumberFormatException escapes. For
            // example, "30" gives 30 * 60 * 1000 = 1,800,000 ms. Without the attribute the period
            // stays 0.
            long invalidationPeriodMinutes = Long.parseLong((String)pa.get());
            invalidationPeriodMillis = invalidationPeriodMinutes * 60 * 1000;
        }

        return buildNewAccessToken(principal, groupIds, invalidationPeriodMillis, externalSessionInfo);
    }

    /**
     * Create a new SessionIdToken for the given Principal with the passed
     * group memberships and the passed invalidation timestamp.
     *
     * @param principal       the user for which a new token shall be built
     * @param groupIds        the group memberships of the user
     * @param invalidationPeriodMillis invalidation timepariod (relative to now!) or 0
     * @return a newly created SessionIdToken instance
     */
    public static AccessToken buildNewAccessToken(
        Principal principal,
        Collection groupIds,
        long invalidationPeriodMillis,
        ExternalSessionInfo externalSessionInfo)
        throws CheckerException
    {
        // The module configured for SessionIdToken in the principal's clientele must be a
        // SessionIdCheckerModule, or this cast fails.
        SessionIdCheckerModule sim = (SessionIdCheckerModule)
            getCheckerModule(principal.getClientele(), SessionIdToken.class);

        return sim.buildNewAccessToken(principal.getClientele(), principal.getDomain(),
                                    principal.getName(), principal.getLocale(),
                                    principal.getId().toString(), groupIds,
                                    invalidationPeriodMillis,
                                    externalSessionInfo);
    }

    /**
     * This method should only be called internally by the CheckerContext to
     * transform other AccessTokens into new SessionIdTokens.
     */
    static AccessToken buildNewAccessToken(AccessInfo aInfo)
        throws CheckerException
    {
        SessionIdCheckerModule sim = (SessionIdCheckerModule)
            getCheckerModule(aInfo.getClientele(), SessionIdToken.class);

        return sim.buildNewAccessToken(aInfo);
    }

    /**
     * This is used to build a new AccessInfo with a new AccessToken for user.
     * The AccessToken does not contain not the user credentials (group-ids)
     * but it contains the GroupIds of the represented user.
     */
    public static AccessInfo buildAccessTokenRepresentingUser(
        String tokenStringForUser, String tokenStringOfRepresenting)
        throws CheckerException
    {
        // Both strings go through the full build, including any conversion to SessionIdToken,
        // before the combined token is made.
        AccessInfo userAi = buildAccessToken(tokenStringForUser);
        AccessInfo representingAi = buildAccessToken(tokenStringOfRepresenting);
        SessionIdCheckerModule sim = (SessionIdCheckerModule)
            getCheckerModule(userAi.getClientele(), SessionIdToken.class);

        AccessInfo ai = sim.buildNewAccessToken(userAi, representingAi);

        // buildNewAccessToken has built us an AccessToken that has only a
        // bareTokenString. So we have to include the unsignedParams from the
        // old, handed in, token.
        BasicTokenImpl basic = new BasicTokenImpl(tokenStringForUser);
        // Only the user's token string supplies unsigned params; those of the representing string
        // are dropped.
        if (basic.getUnsignedParamKeys().size() > 0)
        {
            AccessInfoImpl wrapper = new AccessInfoImpl(ai);
            basic.setBareTokenString(ai.getToken().getTokenString());
            wrapper.setToken(basic);
            ai = wrapper;
        }

        return ai;
    }

    /**
     * This method has to be invoked in order to
     * get an AccessInfo.
     * AccessInfo contains detailed info
     * about the user represented by the token.
     */
    static public AccessInfo checkToken(AccessToken at)
        throws CheckerException
    {
        // The module is chosen by the token's clientele and class, and a missing entry throws.
        CheckerModule cm =
            getCheckerModule(at.getClientele(), at.getClass());

        return cm.checkToken(at);
    }

    /**
     * Explicit invalidates a SessionIdToken.
     *
     * @param tokenString The tokenString of the SessionIdToken that shall be invalidated.
     */
    static public AccessInfo invalidate(String tokenString) throws CheckerException
    {
        AccessInfo ai = buildToken4Invalidate(tokenString);
        // Null means the session module did not recognize the string; nothing is invalidated and
        // null is returned.
        if (ai != null)
        {
            // A new SessionIdCheckerModule instance is used here, not the configured one.
            SessionIdCheckerModule sim = new SessionIdCheckerModule();
            sim.invalidateToken((SessionIdToken) ai.getToken());
        }
        else
        {
            if (LC.debugOn()) LC.debug("invalidate", tokenString + " could not be invalidated");
        }
        return ai;
    }

    private static CheckerModule getCheckerModule(
        String clientele, Class tokenClass)
        throws CheckerException
    {
        CheckerConfiguration chkCnfg =
            CheckerConfiguration.getConfiguration(clientele);

        if (chkCnfg == null)
        {
            String msg = "No Checker-environments are configured for clientele " +
                          clientele;
            CheckerException ce = new CheckerException(msg);
            LC.error("getCheckerModule()", msg, ce);
            throw ce;
        }

        CheckerConfigurationEntry chkCfgEnt =
            chkCnfg.getChkConfigurationEntry(tokenClass);

        if (chkCfgEnt == null)
        {
            String msg = "No Checker-environments are configured for " +
                          tokenClass + " in clientele " + clientele;
            CheckerException ce = new CheckerException(msg);
            LC.error("getCheckerModule()", msg, ce);
            // Listing every entry happens only at debug level.
            if (LC.debugOn())
            {
                Iterator iter = chkCnfg.getAllChkConfigurationEntries().iterator();

                if (!iter.hasNext())
                {
                    LC.debug("getCheckerModule()", "  no checkerConfigurationEntries exist at all!");
                }
                while (iter.hasNext())
                {
                    CheckerConfigurationEntry cce = (CheckerConfigurationEntry) iter.next();
                    LC.debug("getCheckerModule()", "  checkerConfigurationEntry for " + cce.getCheckerModuleName() + " was found");
                }
            }
            throw ce;
        }

        CheckerModule cm = chkCfgEnt.getCheckerModule();
        if (cm == null)
        {
            String msg = "No CheckerModule found in CheckerConfigEntry for " +
                          tokenClass + " in clientele " + clientele;
            CheckerException ce = new CheckerException(msg);
            LC.error("getCheckerModule()", msg, ce);
            LC.error("getCheckerModule()", "checkerConfigurationEntry for: " +
                     tokenClass + ": module-name= " + chkCfgEnt.getCheckerModuleName(), ce);
            throw ce;
        }

        return cm;
    }

    /**
     * Creates an AccessInfo with data from the specified tokenString and
     * only works for a SessionIdToken.
     */
    private static AccessInfo buildToken4Invalidate(String tokenString) throws CheckerException
    {
        // Unsigned params are stripped. Only the ROOT module for SessionIdToken is tried, without
        // quick identification.
        BasicTokenImpl bit = new BasicTokenImpl(tokenString);
        String bareTokenString = bit.getBareTokenString();

        CheckerModule cm =
            CheckerConfiguration.getConfiguration("ROOT").getChkConfigurationEntry(SessionIdToken.class).getCheckerModule();

        AccessInfo ai = null;
        AccessToken token = null;

        try
        {
            token = cm.buildAccessToken(bareTokenString);
        }
        catch (CheckerException ce)
        {
            String errMsg = "Checker " + cm.getName() + " rejected its token: " + bareTokenString;
            LC.error("buildToken4Invalidate(tokenString)", errMsg, ce);
            throw ce;
        }

        // An unrecognized string yields null instead of an exception, which invalidate relies on.
        if (token != null)
        {
            ai = cm.checkToken(token);
        }
        return ai;
    }

    private static String doQuickCheckerIdentification(String tokenString)
    {
        String checkerModuleName = null;

        // Cheap text test that lets buildAccessToken skip modules. The names are module class
        // names, which CheckerConfigurationEntry.getCheckerModuleName also returns.
        if (tokenString.startsWith("IX_SID_V1"))
        {
            checkerModuleName = SessionIdCheckerModule.class.getName();
        }
        else if ((tokenString.indexOf("?userAuthentication") > -1) && (tokenString.indexOf("&client=") > -1))
        {
            // Both markers are needed; with only one, or neither, the result is null and every
            // module is tried.
            checkerModuleName = SignedUserCheckerModule.class.getName();
        }

        if (LC.debugOn())
          LC.debug("doQuickCheckerIdentification", checkerModuleName + ": " + tokenString);

        return checkerModuleName;
    }
}
