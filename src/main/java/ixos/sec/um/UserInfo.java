package ixos.sec.um;

import java.util.Collection;

/**
 * interface class
 */

public interface UserInfo
{

    /**
     * get the users clientele
     *
     * @return the users clientele
     */
    public String getClientele();

    /**
     * get the users domain
     *
     * @return the users domain name
     */
    public String getDomain();

    /**
     * get the users name
     *
     * @return the users name
     */
    public String getName();

    /**
    * returns the user id as a long.
    *
    * @return the user id as a long
    */
    public Long getUserId();

    /**
    * returns a collection containing all group ids as long.
    *
    * @return the group ids
    */
    public Collection getGroupIds();

    /**
    * returns a collection containing all group ids and the user id as long.
    *
    * @return all ids
    */
    public Collection getAllIds();

    /**
     * The user string is a concatenation of the user string components
     * clientele, domain and name.
     *
     * @return the user string
     */
    public String getUserString();

    /**
     * method to get value of a certain key (aka parameter) that was once signed 
     * @param aParam name of the parameter for which one want to get the value
     *
     * @return value of the parameter
     */
    public String getUnsignedParam(String aParam);

    /**
     * get locale.
     *
     * @return the locale
     */
    public String getLocale();


    /* -------------------Impersonationsupport -----------------------------*/

    /**
    * returns true if the user is representing another user.
    *
    * @return true if the user is representing another user.
    */
    public boolean isRepresentingUser();


    /**
    * returns the clientele which is represented by the called user
    *
    * @return the clientele
    */
    public String getRepresentedClientele();


    /**
    * returns the domain of the represented user
    *
    * @return the domain
    */
    public String getRepresentedDomain();

    /**
    * returns the name of the represented user
    *
    * @return the name
    */
    public String getRepresentedName();

    /**
    * returns the id as a long of the represented user.
    *
    * @return the user id as a long
    */
    public Long getRepresentedUserId();


    /**
    * returns a collection containing all group ids as long of the represented user.
    *
    * @return the group ids
    */
    public Collection getRepresentedGroupIds();


    /**
    * returns a collection containing all group ids and the user id as long
    * of the represented user.
    *
    * @return all ids
    */
    public Collection getRepresentedAllIds();


    /**
     * The user string of the represented user, a concatenation of the user
     * string components clientele, domain and name.
     *
     * @return the user string
     */
    public String getRepresentedUserString();
}
