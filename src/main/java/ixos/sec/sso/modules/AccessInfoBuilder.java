package ixos.sec.sso.modules;

import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;
import ixos.sec.um.InternalPrincipalService;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;
import ixos.sec.util.UMSUserString;

import java.util.Collection;

/**
 * This class provides a mean to create an <code>AccessInfo</code> object out of a
 * <code>Principal</code> object.<br/>
 * Use {@link #createAccessInfo} to create
 * the access info
 */
public class AccessInfoBuilder {

    /**
     * Creates an instance of an <code>AccessInfo</code>.
     * 
     * @param principal the <code>Principal</code> object used to create the <code>AccessInfo</code> object.
     * @param expTime expiration time for the <code>AccessInfo</code> object as it out of the Iix user management.
     * @param invTime invalidation time for the <code>AccessInfo</code> object as it out of the Iix user management.
     * @param token the access token.
     */
    static AccessInfo createAccessInfo(Principal principal, long expTime, long invTime, AccessToken token) throws CheckerException {

        Collection groupIds = null;
        try {
            groupIds = InternalPrincipalService.getInstance().getGroupsIdsForUser(principal.getId().toString());
        } catch (UserMgmtException umException) {
            String userString = UMSUserString.getUserString(principal);
            // The user management failure is rethrown as CheckerException, so callers handle only
            // that type; the message keeps the user and the original cause.
            throw new CheckerException("error while getting groups for user: " + userString + " : " + umException.getMessage());
        }
        return createAccessInfo(principal.getClientele(), principal.getDomain(), principal.getName(), principal.getLocale(), principal.getId().toString(),
                groupIds, expTime, invTime, token);
    }

    /**
     * Creates an instance of an <code>AccessInfo</code>.
     * 
     * @param clientele <code>String</code> with the clientele of the user
     * @param domain <code>String</code> with the domain of the user
     * @param name <code>String</code> with the user name
     * @param locale <code>String</code> with the default language of the user
     * @param userId <code>String</code> with the user id
     * @param groupIds a <code>Collection</code> of group ids the user is a member of
     * @param expTime expiration time for the <code>AccessInfo</code> object as it out of the Iix user management.
     * @param invTime invalidation time for the <code>AccessInfo</code> object as it out of the Iix user management.
     * @param token the access token.
     */
    static AccessInfo createAccessInfo(String clientele, String domain, String name, String locale, String userId, Collection groupIds, long expTime, long invTime,
            AccessToken token) {
        // Fields not set below keep the constructor defaults: restricted is false and no
        // represented user is set.
        AccessInfoImpl aa = new AccessInfoImpl();
        aa.setClientele(clientele);
        aa.setDomain(domain);
        aa.setName(name);
        aa.setUserId(userId);
        // An empty locale counts as missing, so both null and "" fall back to the clientele's
        // default locale before it is stored.
        if ((locale == null) || (locale.length() == 0)) {
            // no locale given, use the default locale of the clientele
            locale = InternalPrincipalService.getInstance().getDefaultLocale(clientele);
        }
        aa.setLocale(locale);
        // groupIds must not be null: the setter wraps it in Collections.unmodifiableCollection,
        // which throws NullPointerException on null.
        aa.setGroupIds(groupIds);
        aa.setInvalidationTime(invTime);
        aa.setExpirationTime(expTime);
        aa.setToken(token);
        return aa;
    }
}
