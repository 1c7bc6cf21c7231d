package ixos.sec.sso;

import java.util.Collection;

/**
 * Result of a successful token check. It holds the checked user's identity and, when
 * isRepresentingUser() is true, a second identity that the getRepresented methods report.
 */
public interface AccessInfo
{
    /** Returns a 20-digit long value that represents the signed user id. */
    public String getUserId();

    /** Returns a 20-digit long value that represents the signed user id. */
    Long getUserIdAsLong();

    /** Returns the domain of the signed user identity. */
    public String getDomain();

    /** Returns the clientele of the signed user identity. */
    public String getClientele();

    /** Returns the account name of the signed user identity. */
    public String getName();

    /** Returns the language locale name of the signed user identity. */
    public String getLocale();

    /** Returns a 20-digit long Group-IDs as Strings. */
    public Collection getGroupIds();

    /** Returns the Group-IDs as Long values. */
    public Collection getLongGroupIds();

    /** Returns a long value that represents the time stamp when the AccessToken will expires. */
    public long getExpirationTime();

    /**
     * In some situation an AccessToken will be invalidated before its real expiration time.
     * The CheckerContext can be configured what a CheckerEnvironment supports this kind of
     * invalidation. If a Checkerenvironment supports this an invalidationTime will be set that
     * tells when the AccessToken will be invalidated.
     */
    public long getInvalidationTime();

    /**
     * Returns TRUE if this AccessToken contains a userId and group identifiers that
     * are representing another unknown user.
     */
    public boolean isRepresentingUser();

    /**
     * Returns the clientele of the represented user identity.
     */
    public String getRepresentedClientele();

    /**
     * Returns the domain of the represented user identity.
     */
    public String getRepresentedDomain();

    /**
     * Returns the name of the represented user identity.
     */
    public String getRepresentedName();

    /**
     * Returns a 20-digit long value that represents the signed user id of the represented user.
     */
    public String getRepresentedUserId();

    /**
     * Returns a 20-digit long value that represents the signed user id of the represented user.
     */
    Long getRepresentedUserIdAsLong();

    /**
     * Returns all groups the represented user is member of.
     */
    public Collection getRepresentedGroupIds();

    /**
     * Returns all groups the represented user is member of as Long values.
     */
    public Collection getRepresentedGroupIdsAsLong();

    /**
     * This flag indicates it the AccessToken is restricted or not. If a user can prove its identity
     * without using its password, the AccessToken would not granted any privilege.
     */
    public boolean isRestricted();

    /**
     * Returns the AccessToken from which this AccessInfo was checked.
     */
    public AccessToken getToken();
    
    public String toString();
}
