package ixos.sec.um.types.monitoring;

/**
 * Constant holder.
 * 
 *  
 * 
 */
 
public class Monitoring {

    /** Resource accessed. getprincipal/getattributes */
    public static final String READ_PRINCIPAL = 
        "MONITOR.ums.read.getsingle";
    /** Resource accessed. getprincipal/getattributes */
    public static final String READ_ALL = "MONITOR.ums.read.getall";
    /** User logged in */
    public static final String LOGIN_SUCCESS = "MONITOR.ums.login.success";
    /** User not logged in */
    public static final String LOGIN_FAILED = "MONITOR.ums.login.failed";
    /** Typically explicit User logout */
    public static final String LOGIN_LOGOUT = "MONITOR.ums.login.logout";
    /** Access using a SSO */
    public static final String LOGIN_SSO = "MONITOR.ums.login.sso";
    /** User modifies its own attributes */
    public static final String MODIFY_SELF = "MONITOR.ums.modify.modify";
    /** User adds attributes to its own object */
    public static final String MODIFY_ADDATTR = "MONITOR.ums.modify.addattr";
    /** User removes attributes to its own object */
    public static final String MODIFY_REMOVEATTR = 
        "MONITOR.ums.modify.removeattr";
    /** User changes is own password */
    public static final String MODIFY_CHANGE_PWD = 
        "MONITOR.ums.modify.pwdchange";
    /** Groups, apps, servers, etc. managed by UM */
    /** Administrator creates an object */
    public static final String ADMIN_CREATE = "MONITOR.ums.admin.create";
    /** Administrator deletes an object */
    public static final String ADMIN_DELETE = "MONITOR.ums.admin.delete";
    /** Administrator adds member,app to appgroups,usergroup */
    public static final String ADMIN_ADDMEMBER = "MONITOR.ums.admin.addmember";
    /** Administrator removes member,app from appgroups,usergroup */
    public static final String ADMIN_REMOVEMEMBER = 
        "MONITOR.ums.admin.removemember";
    /** Administrator resets other users password */    
    public static final String ADMIN_RESETPWD = 
        "MONITOR.ums.admin.pwdreset";
    /** Adminstrator invalidates a all instances of UM in its client/domain */
    public static final String ADMIN_INVALIDATEALL = 
            "MONITOR.ums.admin.invalidateall";
    /** Administrator modifies attributes of other user*/
    public static final String ADMIN_MODIFY = "MONITOR.ums.admin.modify";
    /** Administrator adds attributes to other user */
    public static final String ADMIN_ADDATTR = "MONITOR.ums.admin.addattr";
    /** Administrator removes user attributes */
    public static final String ADMIN_REMOVEATTR = "MONITOR.ums.admin.removeattr";

}
