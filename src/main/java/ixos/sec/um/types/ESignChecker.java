package ixos.sec.um.types;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.ExceptionArrayGenerator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * ESignChecker
 *
 * Checks the eSign permission of the current user.
 *
 */

public class ESignChecker {
    // Constants for exceptions/ no permission exceptions
    public static final String ERROR_ALREADY_UMS_ADMIN = "user is already ums-admin";
    public static final String ERROR_INVALID_ROLE = "not a valid eSign role";

    public static final String ACTION_MAKE_SIGNING_ADMIN = "make SigningAdmin";
    public static final String ACTION_MAKE_SIGNING_USER = "make SigningUser";
    public static final String ACTION_UNMAKE_SIGNING_USER = "unmake SigningUser";
    public static final String ACTION_CHANGE_OWN_ESIGNROLE = "change own eSign role";

    /**
     * checkUserChanges - for making a user a signing admin or a signing user.
     *
     * Performs different eSign specific checks for case of making a given user a signing user
     * or a signing admin. If any of the checks fail an exception is thrown.
     *
     * @param as_all access info of the current user
     * @param caller the user to check
     * @param mod_attrs modified attributes
     */
    public static void checkUserChanges(AccessInfo as_all, UMPrincipal caller, Attributes mod_attrs)
            throws UserMgmtException {

        // Only changes that include eSignRole are checked. All other changes pass.
        Attribute esr_attr = mod_attrs.get("eSignRole");

        // if eSignRole was not changed just skip the checks
        if (esr_attr == null) {
            return;
        }

        String role = null;
        try {
            // Only the first value is used. If reading it fails, role stays null.
            role = (String) esr_attr.get();
        } catch (NamingException e) {
            // ignore
        }

        PrincipalAttribute eSignRole = caller.get("eSignRole");

        // exit if caller has already the role, that will be (re-)assigned
        if (eSignRole != null) {
            // A stored role with anything other than exactly one value is rejected as invalid,
            // even if the new role differs.
            if (eSignRole.size() != 1) {
                throw new UserMgmtException("JSEC:02055", "The user {0} can not hold the eSign-role {1}: {2}",
                        new Object[]{caller.getName(), eSignRole, ERROR_INVALID_ROLE});
            }
            // Reassigning the role the user already holds passes without any rights check.
            if (role.equals(eSignRole.get())) {
                return;
            }
        }

        // a user can not have 2 roles, enforce this
        // a user can not be SigningUser and system admin at the same time
        if (caller.getId().equals(as_all.getUserIdAsLong())) {
            // The current user cannot give himself an eSign role. This is reported as "already
            // ums-admin".
            throw new UserMgmtException("JSEC:02055", "The user {0} can not hold the eSign-role {1}: {2}",
                    new Object[]{caller.getName(), role, ESignChecker.ERROR_ALREADY_UMS_ADMIN});
        }

        // Any AdminRT membership rules out an eSign role.
        if (caller.getMemberships("AdminRT").size() > 0) {
            throw new UserMgmtException("JSEC:02055", "The user {0} can not hold the eSign-role {1}: {2}",
                    new Object[]{caller.getName(), role, ESignChecker.ERROR_ALREADY_UMS_ADMIN});
        }

        // check the rights for the given role
        if (role.equals("signingAdmin")) {
            // Only a holder of admin rights for the target's clientele may create a signing admin.
            if (!RightChecker.getInstance().hasAdminRights(as_all, caller.getClientele())) {
                throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(
                        ACTION_MAKE_SIGNING_ADMIN, as_all, caller));
            }
        } else if (role.equals("signingUser")) {
            // Loads the current user's own eSign role from the repository.
            UMPrincipal mCaller = PrincipalRepository.getInstance().getPrincipal(as_all.getUserId());
            String callerRole = null;
            boolean callerIsSigningAdmin = false;
            eSignRole = mCaller.get("eSignRole");
            if (eSignRole != null) {
                callerRole = (String) eSignRole.get();
                if ("signingAdmin".equals(callerRole)) {
                    callerIsSigningAdmin = true;
                }
            }
            // Signing users are assigned only by a signing admin without admin rights for the
            // clientele. Holders of admin rights are refused here.
            if (RightChecker.getInstance().hasAdminRights(as_all, caller.getClientele()) || callerIsSigningAdmin == false) {
                throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(
                        ACTION_MAKE_SIGNING_USER, as_all, caller));
            }
        } else {
            // Only "signingAdmin" and "signingUser" are accepted. Any other value is invalid.
            throw new UserMgmtException("JSEC:02055", "The user {0} can not hold the eSign-role {1}: {2}",
                    new Object[]{caller.getName(), role, ERROR_INVALID_ROLE});
        }
    }

    /**
     * checkAttrRemove - for unmaking a signing user
     *
     * Performs different eSign specific checks for case of unmaking a given user as a signing user.
     * If any of the checks fail a no-permission exception is thrown.
     *
     * removal is prohibited when
     * <ul>
     * <li> on self</li>
     * <li> the role is signingUser and the current user/caller is not signingAdmin</li>
     * </ul>
     *
     * @param as_all access info of the current user
     * @param caller the user to check
     * @param attr_name name of the attribute to be removed
     */
    public static void checkAttrRemove(AccessInfo as_all, UMPrincipal caller, String attr_name)
            throws UserMgmtException {

        // Removing any attribute other than eSignRole is not restricted here.
        if (!"eSignRole".equals(attr_name)) {
            return;
        }

        // Nobody may remove their own eSignRole.
        if (as_all.getUserIdAsLong().equals(caller.getId())) {
            throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(
                    ACTION_CHANGE_OWN_ESIGNROLE, as_all, "self"));
        }

        // Only removing "signingUser" requires the current user to be a signing admin. Other roles
        // can be removed by anyone except the holder.
        if (caller.get(attr_name) != null && "signingUser".equals((String) caller.get(attr_name).get())) {
            UMPrincipal mCaller = PrincipalRepository.getInstance().getPrincipal(as_all.getUserId());
            String callerRole = null;
            PrincipalAttribute eSignRole = mCaller.get("eSignRole");
            if (eSignRole != null) {
                callerRole = (String) eSignRole.get();
            }
            if (!"signingAdmin".equals(callerRole)) {
                throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(
                        ACTION_UNMAKE_SIGNING_USER, as_all, caller));
            }
        }
    }

    /**
     * containsNonESignAttrs
     *
     * Checks, if an attribute set contains attributes other than the eSignRole.
     */
    public static boolean containsNonESignAttrs(Attributes attrs) {
        // IDs are unique within one Attributes set, so two or more entries always include
        // something besides eSignRole. An empty set returns false.
        if (attrs.size() > 1) {
            return true;
        } else if (attrs.size() == 1) {
            NamingEnumeration ids = attrs.getIDs();
            try {
                if ("eSignRole".equals((String) ids.next())) {
                    return false;
                } else {
                    return true;
                }
            } catch (NamingException e) {
                // ignore, return false
            }
        }
        return false;
    }

    /**
     * isESignAttr
     *
     * @param attrName Attribute name
     * @return true, if the given attribute name is the eSignRole key.
     *
     */
    public static boolean isESignAttr(String attrName) {
        return "eSignRole".equals(attrName);
    }

    /**
     * checkNewSysAdmin
     *
     * Checks the eSignRole attribute of the given caller and throws an exception, when eSignRoles conflicts with newly assigned
     * admin rights.
     *
     * @param caller the user that is to be made ums-admin
     * @throws UserMgmtException if the user holds an eSign role
     */
    public static void checkNewSysAdmin(UMPrincipal caller) throws UserMgmtException {
        // Any eSignRole value, even an invalid one, blocks making the user an admin.
        PrincipalAttribute esr_attr = caller.get("eSignRole");
        if (esr_attr == null) {
            return;
        }
        String role = (String) esr_attr.get();
        throw new UserMgmtException("JSEC:02056", "The user {0} with the eSign-role {1} can not be made ums-admin",
                new Object[]{caller.getName(), role});
    }

}
