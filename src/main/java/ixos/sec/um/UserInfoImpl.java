/*
 * Presents a signed-in user's identity. Names, ids and impersonation data come from an AccessInfo,
 * signed parameter values come from an AccessToken, and the locale is fixed at construction. Each
 * combined id list is built once from the group ids plus the user id and kept in a field, so later
 * calls return the same collection.
 */
package ixos.sec.um;

import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.util.UMSUserString;

import java.util.ArrayList;
import java.util.Collection;

public class UserInfoImpl implements UserInfo
{
    private AccessToken token;
    private AccessInfo  info;
    /**
     * getLocale returns this exactly as given, including null.
     */
    private String      locale=null;
    private Collection  allIds;
    private Collection  allRepIds;
    
    public UserInfoImpl( AccessToken accessToken,
                         AccessInfo  accessInfo,
                         String      theLocale )
    {
        token = accessToken;
        info = accessInfo;
        locale = theLocale;
    }



    public String getClientele()
    {
        return info.getClientele();
    }

    public String getDomain()
    {
        return info.getDomain();
    }

    public String getName()
    {
        return info.getName();
    }


    public Long getUserId()
    {
        return info.getUserIdAsLong();
    }


    public Collection getGroupIds()
    {
        return info.getLongGroupIds();
    }

    // group ids plus the user id, built on first use
    public Collection getAllIds()
    {
        if(allIds == null){
            // The group ids are copied first and the user id is appended last, so groups [3, 7]
            // and user 12 give [3, 7, 12]; group ids that change later are not picked up by the
            // cached list.
            allIds = new ArrayList( getGroupIds() );
            allIds.add( getUserId() );
        }

        return allIds;
    }


    public String getUserString()
    {
        // Built from the caller's own clientele, domain and name, not those of a represented user,
        // which getRepresentedUserString supplies instead.
        return UMSUserString.getUserString(getClientele(),
                                           getDomain(), getName() );
    }

    public String getUnsignedParam(String aParam)
    {
        return token.getUnsignedParam( aParam );
    }


    public String getLocale()
    {
        return locale;
    }




    /* -------------------Impersonationsupport -----------------------------*/


    public boolean isRepresentingUser()
    {
        return info.isRepresentingUser();
    }

    public String getRepresentedClientele()
    {
        return info.getRepresentedClientele();
    }

    public String getRepresentedDomain()
    {
        return info.getRepresentedDomain();
    }


    public String getRepresentedName()
    {
        return info.getRepresentedName();
    }

    public Long getRepresentedUserId()
    {
        return info.getRepresentedUserIdAsLong();
    }

    public Collection getRepresentedGroupIds()
    {
        return info.getRepresentedGroupIdsAsLong();
    }

    // represented group ids plus the represented user id, built on first use
    public Collection getRepresentedAllIds()
    {
        if(allRepIds == null){
            // Uses the same order as getAllIds, with the represented user's id at the end.
            allRepIds = new ArrayList( getRepresentedGroupIds() );
            allRepIds.add( getRepresentedUserId() );
        }

        return allRepIds;
    }

    public String getRepresentedUserString()
    {
        return UMSUserString.getUserString(info.getRepresentedClientele(),
                                           info.getRepresentedDomain(),
                                           info.getRepresentedName() );
    }
}
