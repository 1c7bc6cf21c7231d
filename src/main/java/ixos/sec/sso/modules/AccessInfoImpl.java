package ixos.sec.sso.modules;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class provides an implementation of the <code>AccessInfo</code> interface.
 */
public class AccessInfoImpl implements AccessInfo, Serializable {
    private static final transient Log.Context LC = new Log.Context();

    /**
     * Changing this value makes previously serialized instances unreadable.
     */
    static final long serialVersionUID = -7582052985410358128L;

    protected String clientele;
    protected String domain;
    protected String name;
    protected String userId;
    protected String locale;
    protected boolean restricted;
    protected String representedClientele;
    protected String representedDomain;
    protected String representedName;
    protected String representedUserId;
    protected Collection representedGroupIds;
    protected Collection representedLongGroupIds;
    protected long expirationTime;
    protected long invalidationTime;
    protected Collection groupIds;
    protected Collection longGroupIds;
    protected AccessToken token;
    private boolean onBehalfOf;

    public AccessInfoImpl() {
        this.clientele = null;
        this.domain = null;
        this.name = null;
        this.userId = null;
        this.locale = null;
        this.restricted = false;
        this.representedClientele = null;
        this.representedDomain = null;
        this.representedName = null;
        this.representedUserId = null;
        // Mutable lists so deserializeFromStringArray can add to them directly; longGroupIds stays
        // null until getLongGroupIds builds it.
        this.representedGroupIds = new ArrayList(0);
        this.representedLongGroupIds = new ArrayList(0);
        this.expirationTime = 0;
        this.invalidationTime = 0;
        this.groupIds = new ArrayList(0);
        this.longGroupIds = null;
        this.token = null;
        this.onBehalfOf = false;
    }// AccessInfoImpl()

    /**
     * Copies references, not collections. longGroupIds is left null and rebuilt from groupIds on
     * first use. For an AccessInfoImpl source that represents nobody, its represented getters
     * return its own values, which land in the represented fields.
     */
    public AccessInfoImpl(AccessInfo aa) {
        this.clientele = aa.getClientele();
        this.domain = aa.getDomain();
        this.name = aa.getName();
        this.userId = aa.getUserId();
        this.groupIds = aa.getGroupIds();
        this.onBehalfOf = aa.isRepresentingUser();
        this.representedClientele = aa.getRepresentedClientele();
        this.representedDomain = aa.getRepresentedDomain();
        this.representedName = aa.getRepresentedName();
        this.representedUserId = aa.getRepresentedUserId();
        this.representedGroupIds = aa.getRepresentedGroupIds();
        this.representedLongGroupIds = aa.getRepresentedGroupIdsAsLong();
        this.expirationTime = aa.getExpirationTime();
        this.invalidationTime = aa.getInvalidationTime();
        this.token = aa.getToken();
        this.locale = aa.getLocale();
        this.restricted = aa.isRestricted();
        // groupIds==null can not happen, but we make sure anyway...
        if (null == this.groupIds) {
            this.groupIds = new ArrayList(0);
        }
        // however it CAN happen that representedGroupIds==null
        if (null == this.representedGroupIds) {
            this.representedGroupIds = new ArrayList(0);
            this.representedLongGroupIds = new ArrayList(0);
        }
    }// AccessInfoImpl(AccessInfo)

    // from AccessInfo, the interface we implement
    @Override
    public Collection getGroupIds() {
        return this.groupIds;
    }

    /**
     * Built once, on the first call, from the group ids present then; a later setGroupIds does not
     * refresh it. Non-numeric ids are logged and left out, and each element must be a String or
     * the cast fails.
     */
    public Collection getLongGroupIds() {
        if (null == this.longGroupIds) {
            this.longGroupIds = new ArrayList();
            Iterator iter = this.groupIds.iterator();
            while (iter.hasNext()) {
                try {
                    this.longGroupIds.add(new Long((String) iter.next()));
                } catch (NumberFormatException nfExcept) {
                    LC.error("getLongGroupIds", "InternalServerError", nfExcept);
                    // don't throw, we can live with an incomplete list of groupIDs
                }// try/catch
            }// while (iter)
        }
        if (null == this.longGroupIds) {
            LC.warn("getLongGroupIds", "list of groupIDs is still <null>");
        }
        return this.longGroupIds;
    }

    @Override
    public AccessToken getToken() {
        return this.token;
    }

    @Override
    public String getUserId() {
        return this.userId;
    }

    /**
     * Throws NumberFormatException when userId is null or not numeric.
     */
    public Long getUserIdAsLong() {
        return new Long(this.userId);
    }

    @Override
    public String getClientele() {
        return this.clientele;
    }

    @Override
    public String getDomain() {
        return this.domain;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getLocale() {
        return this.locale;
    }

    @Override
    public long getExpirationTime() {
        return this.expirationTime;
    }

    @Override
    public long getInvalidationTime() {
        return this.invalidationTime;
    }

    // additional
    public void setGroupIds(Collection groupIdCollection) {
        // Stores an unmodifiable view: later adds through this object fail, while changes to the
        // passed collection stay visible. Null throws NullPointerException.
        this.groupIds = Collections.unmodifiableCollection(groupIdCollection);
    }// setGroupIds()

    public void setToken(AccessToken token) {
        this.token = token;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public void setClientele(String clientele) {
        this.clientele = clientele;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocale(String language) {
        this.locale = language;
    }

    public void setExpirationTime(long exp) {
        this.expirationTime = exp;
    }

    public void setInvalidationTime(long invalid) {
        this.invalidationTime = invalid;
    }

    // AccessInfo/6
    @Override
    public String getRepresentedClientele() {
        // Until a setRepresented* setter has been called, every represented getter returns the
        // user's own value.
        if (!this.onBehalfOf) {
            // return own clientele
            return this.clientele;
        } else {
            // return clientele on behalf of which we act
            return this.representedClientele;
        }// if
    }// getRepresentedClientele()

    @Override
    public String getRepresentedDomain() {
        if (!this.onBehalfOf) {
            // return own domain
            return this.domain;
        } else {
            // return domain on behalf of which we act
            return this.representedDomain;
        }// if
    }// getRepresentedDomain()

    @Override
    public String getRepresentedName() {
        if (!this.onBehalfOf) {
            // return own name
            return this.name;
        } else {
            // return name on behalf of which we act
            return this.representedName;
        }// if
    }// getRepresentedName()

    @Override
    public String getRepresentedUserId() {
        if (!onBehalfOf) {
            // return own user id
            return this.userId;
        } else {
            // return user id on behalf of which we act
            return this.representedUserId;
        }// if
    }// getRepresentedUserId()

    public Long getRepresentedUserIdAsLong() {
        if (!onBehalfOf) {
            // return own user id
            return new Long(this.userId);
        } else {
            // return user id on behalf of which we act
            return new Long(this.representedUserId);
        }// if
    }// getRepresentedUserIdAsLong()

    @Override
    public Collection getRepresentedGroupIds() {
        if (!this.onBehalfOf) {
            // return own groups
            return this.groupIds;
        } else {
            // return groups on behalf of which we act
            return this.representedGroupIds;
        }// if
    }// getRepresentedGroupIds()

    @Override
    public Collection getRepresentedGroupIdsAsLong() {
        if (!this.onBehalfOf) {
            // return own groups
            return this.getLongGroupIds();
        } else {
            // return groups on behalf of which we act
            return this.representedLongGroupIds;
        }// if
    }// getRepresentedGroupIdsAsLong()

    /**
     * Every represented setter switches to on-behalf-of mode and nothing switches back;
     * represented fields never set then read as null.
     */
    public void setRepresentedClientele(String clientele) {
        this.onBehalfOf = true;
        this.representedClientele = clientele;
    }// setRepresentedClientele()

    public void setRepresentedDomain(String domain) {
        this.onBehalfOf = true;
        this.representedDomain = domain;
    }// setRepresentedDomain()

    public void setRepresentedName(String name) {
        this.onBehalfOf = true;
        this.representedName = name;
    }// setRepresentedName()

    public void setRepresentedUserId(String userId) {
        this.onBehalfOf = true;
        this.representedUserId = userId;
    }// setRepresentedUserId()

    /**
     * groups must not be null. The long list is a snapshot taken here; non-numeric ids are left
     * out of it but kept in representedGroupIds.
     */
    public void setRepresentedGroupIds(Collection groups) {
        this.onBehalfOf = true;
        this.representedGroupIds = Collections.unmodifiableCollection(groups);
        this.representedLongGroupIds = new ArrayList(groups.size());
        Iterator iter = groups.iterator();
        while (iter.hasNext()) {
            try {
                this.representedLongGroupIds.add(new Long((String) iter.next()));
            } catch (NumberFormatException nfExcept) {
                // non-numeric group ids are skipped silently
            }// try/catch
        }// while (iter)
    }// setRepresentedGroupIds()

    public boolean isRepresentingUser() {
        return this.onBehalfOf;
    }// isRepresentingUser()

    // helper method, not part of the interface
    public String[] serialize2StringArray() {
        // The size must match the writes below exactly: 8 fixed pairs, one pair per group, the
        // obhFlag and obhOwnerToken pairs and, when representing, 4 more pairs plus one per
        // represented group. With 3 groups and no represented user that is 2 * (8 + 3 + 2) = 26
        // entries.
        String[] fields = new String[2 * (8 + this.groupIds.size() + 2 + (this.onBehalfOf ? (4 + this.representedGroupIds.size()) : 0))];
        int iFld = 0;

        // start with own fields/groups
        fields[iFld++] = "_clientele";
        // new String(...) throws NullPointerException on null, so clientele, domain, name, userId
        // and locale must be set; deserializeFromStringArray checks this pair order at fixed
        // positions.
        fields[iFld++] = new String(this.clientele);
        fields[iFld++] = "_domain";
        fields[iFld++] = new String(this.domain);
        fields[iFld++] = "_name";
        fields[iFld++] = new String(this.name);
        fields[iFld++] = "ixUniqueIdentifier";
        fields[iFld++] = new String(this.userId);

        fields[iFld++] = "expirationTime";
        fields[iFld++] = (new Long(this.expirationTime)).toString();
        fields[iFld++] = "invalidationTime";
        fields[iFld++] = (new Long(this.invalidationTime)).toString();
        fields[iFld++] = "Language";
        fields[iFld++] = new String(this.locale);
        fields[iFld++] = "restricted";
        fields[iFld++] = "" + this.restricted;
        Iterator iter = this.groupIds.iterator();
        while (iter.hasNext()) {
            fields[iFld++] = new String("ixMemberOf");
            fields[iFld++] = new String((String) iter.next());
        }// while (iter)

        // additional fields/groups if we are acting on behalf of a different user
        fields[iFld++] = "obhFlag";
        // Written even when not representing anyone, because the reader requires obhFlag and
        // obhOwnerToken right after the last ixMemberOf pair.
        fields[iFld++] = (new Boolean(this.onBehalfOf)).toString();
        fields[iFld++] = "obhOwnerToken";
        // The full token string including unsigned parameters; token must not be null.
        fields[iFld++] = new String(this.token.getTokenString());
        if (this.onBehalfOf) {
            fields[iFld++] = "obhClientele";
            fields[iFld++] = new String(this.representedClientele);
            fields[iFld++] = "obhDomain";
            fields[iFld++] = new String(this.representedDomain);
            fields[iFld++] = "obhName";
            fields[iFld++] = new String(this.representedName);
            fields[iFld++] = "obhId";
            fields[iFld++] = new String(this.representedUserId);

            iter = this.representedGroupIds.iterator();
            while (iter.hasNext()) {
                fields[iFld++] = new String("obhMemberOf");
                fields[iFld++] = new String((String) iter.next());
            }// while (iter)
        }// if (this.onBehalfOf)

        return fields;
    }// serialize2StringArray()

    // rebuilds an instance from the output of serialize2StringArray()
    public static AccessInfoImpl deserializeFromStringArray(String[] fields) throws CheckerException {
        // create an empty object first
        AccessInfoImpl aa = new AccessInfoImpl();

        // the basics first, until ixMemberOf: field names at even, values at odd positions
        if (!"_clientele".equals(fields[0]) || !"_domain".equals(fields[2]) || !"_name".equals(fields[4])
                || !"ixUniqueIdentifier".equals(fields[6]) || !"expirationTime".equals(fields[8])
                || !"invalidationTime".equals(fields[10]) || !"Language".equals(fields[12]) || !"restricted".equals(fields[14])) {
            // An array too short for the name checks raises ArrayIndexOutOfBoundsException instead
            // of this exception.
            throw new CheckerException("transmitted AccessInfo data has invalid format: expected field names not found");
        }// if
        aa.clientele = fields[1];
        aa.domain = fields[3];
        aa.name = fields[5];
        aa.userId = fields[7];
        // A time that is not a decimal long raises NumberFormatException, not CheckerException.
        aa.expirationTime = Long.parseLong(fields[9]);
        aa.invalidationTime = Long.parseLong(fields[11]);
        aa.locale = fields[13];
        aa.restricted = (Boolean.valueOf(fields[15])).booleanValue();
        int iFld = 16;

        // read the group IDs. There MUST be at least one group membership
        for (; fields[iFld].equals("ixMemberOf"); iFld += 2) {
            String id = fields[iFld + 1];
            // groupIds is still the mutable ArrayList from the constructor, so add works; the loop
            // has no length check and relies on obhFlag following the last membership.
            aa.groupIds.add(id);
        }// (;;)
        // An object serialized with no groups is rejected here, so a round trip needs at least one
        // group.
        if ((aa.groupIds.size() < 1) || !"obhFlag".equals(fields[iFld]) || !"obhOwnerToken".equals(fields[iFld + 2])) {
            // we cannot accept an info without groups...
            throw new CheckerException("transmitted AccessInfo data has invalid format: " + "no memberships or not correctly continued");
        }// if
        // we now know that on-behalf-of fields are following...
        aa.onBehalfOf = (new Boolean(fields[++iFld])).booleanValue();
        iFld += 2;
        // Parsing the string splits the unsigned parameters out again; the token's clientele is
        // not part of the string and stays null.
        aa.token = new BasicTokenImpl(fields[iFld++]);
        if (aa.onBehalfOf) {
            // read the additional fields and groups
            // we don't expect fields to be missing in the list, let's use a "real" exception
            if (!"obhClientele".equals(fields[iFld + 0]) || !"obhDomain".equals(fields[iFld + 2]) || !"obhName".equals(fields[iFld + 4])
                    || !"obhId".equals(fields[iFld + 6])) {
                throw new CheckerException("transmitted AccessInfo data has invalid format: " + "onbehalfof fields not found");
            }// if
            // Each pre-increment steps onto a value, the following increment onto the next name.
            aa.representedClientele = fields[++iFld];
            ++iFld;
            aa.representedDomain = fields[++iFld];
            ++iFld;
            aa.representedName = fields[++iFld];
            ++iFld;
            aa.representedUserId = fields[++iFld];
            ++iFld;

            // Represented groups end the array, so this loop is bounded by the array length
            // instead of a following name.
            for (; (iFld < fields.length) && (fields[iFld].equals("obhMemberOf")); iFld += 2) {
                String id = fields[iFld + 1];
                aa.representedGroupIds.add(id);

                // A non-numeric represented group id propagates NumberFormatException out of this
                // method, whereas setRepresentedGroupIds skips such ids.
                aa.representedLongGroupIds.add(new Long(id));
            }// for(;;)
            // the onBehalfOf fields need to contain groups, or it's invalid data received
            if (aa.representedGroupIds.size() < 1) {
                // we cannot accept an info without groups...
                throw new CheckerException("transmitted AccessInfo data has invalid format: " + "no onbehalfof memberships");
            }// if
        }// if (aa.onBehalfOf)
        return aa;
    }// deserializeFromStringArray()

    public boolean isRestricted() {
        return this.restricted;
    }

    public void setRestricted(boolean restricted) {
        this.restricted = restricted;
    }

    public String toString() {
        // Uses serialize2StringArray, so it throws on the same null fields and prints the owner
        // token string.
        String[] parts = this.serialize2StringArray();
        StringBuffer sb = new StringBuffer(1024);
        for (int i = 0; i < parts.length; i = i + 2) {
            sb.append(parts[i]);
            sb.append("=");
            sb.append(parts[i + 1]);
            sb.append(" ");
        }
        return sb.toString();
    }// toString()

    /** Joins the given strings, each one quoted and followed by a blank. */
    public static String toString(String[] fields) {
        // For {a, b} the result is "a" "b" followed by a blank.
        StringBuffer sb = new StringBuffer(1024);
        for (int i = 0; i < fields.length; i++) {
            sb.append("\"");
            sb.append(fields[i]);
            sb.append("\" ");
        }
        return sb.toString();
    }// toString()
}// AccessInfoImpl
