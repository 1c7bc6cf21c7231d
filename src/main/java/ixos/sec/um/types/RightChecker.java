package ixos.sec.um.types;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.server.ExceptionArrayGenerator;

import java.util.Collection;
import java.util.Iterator;

/**
 * The purpose behind this class is to have a global static place for all kind of checks
 * that are related to the permission of accessing the domain.
 *
 */
public class RightChecker {
    private PrincipalRepository repository;
    private static RightChecker sInstance;

    /**
     * default constructor.
     */
    private RightChecker() throws UserMgmtException {
        repository = PrincipalRepository.getInstance();
    }

    /**
     * Access to the only instance of this class
     */
    public static RightChecker getInstance() throws UserMgmtException {
        // The instance is created lazily on first request and reused afterwards.
        if (sInstance == null) {
            sInstance = new RightChecker();
        }
        return sInstance;
    }

    /**
     * Checks if the user issuing the call has administration rights in the ROOT clientele.
     *
     * @param accessInfo the user information belonging to the user issuing the call.
     * @return Returns whether the user has administration rights in the ROOT clientele.
     */
    public boolean isROOTAdmin(AccessInfo accessInfo) throws UserMgmtException {
        // Only callers from the ROOT clientele can be ROOT admins. Unlike hasAdminRights, only the
        // caller's own id is checked here and group memberships are not.
        if (!accessInfo.getClientele().equals("ROOT")) {
            return false;
        }
        ClienteleType clientele = (ClienteleType) repository.getPrincipal("", "", "ROOT", "ixClientele");

        if (!clientele.getAdminIds().contains(accessInfo.getUserId())) {
            return false;
        }
        return true;
    }

    /**
     * Checks if the user issuing the call has administration rights in the provided clientele.
     * @param accessInfo the user information belonging to the user issuing the call.
     * @param clientele the clientele currently being issued the call
     * @param call the operation to be performed
     */
    public void checkAdminRights(AccessInfo accessInfo, String clientele, String call, Object user) throws UserMgmtException {
        boolean hasAdminRights = hasAdminRights(accessInfo, clientele);
        //no permission
        if (!hasAdminRights) {
            throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(call, accessInfo, user));
        }
    }

    /**
     * Checks if the user issuing the call has administration rights in the provided clientele.
     * Note: if the issuing user is an administrator of the ROOT clientele, you will have automatically administrator rights.
     * @param accessInfo the user information belonging to the user issuing the call.
     * @param clientele the clientele currently being issued the call
     * @return Returns whether the user has administration rights in the given clientele.
     */
    public boolean hasAdminRights(AccessInfo accessInfo, String clientele) throws UserMgmtException {
        //if user is ROOT admin, continue immediately
        if (accessInfo.getClientele().equals("ROOT") && !"ROOT".equals(clientele) && hasAdminRights(accessInfo, "ROOT")) {
            // This is reached when a ROOT caller is an admin of ROOT. The requirement that
            // clientele is not ROOT keeps the recursive call to one level.
            return true;
        }

        // A caller from another clientele that is not ROOT is refused before the clientele is
        // looked up.
        boolean hasAdminRights = hasUserRights(accessInfo, clientele);
        //no permission  due to clientele
        if (!hasAdminRights) {
            return false;
        }

        //otherwise perform the check in the clientele only
        ClienteleType clienteleType = (ClienteleType) repository.getPrincipal("", "", clientele, "ixClientele");
        // An unknown clientele raises JSEC:02028 instead of returning false.
        if (clienteleType == null) {
            throw new UserMgmtException("JSEC:02028", "organization {0}, domain {1} does not exist", new Object[] {clientele, "_internal"});
        }
        Collection admins = clienteleType.getAdminIds();

        // Admin rights come either from the caller's own id or from any of the caller's groups
        // appearing among the clientele admins.
        if (admins.contains(accessInfo.getUserId())) {
            return true;
        }
        else {
            for (Iterator iter = accessInfo.getGroupIds().iterator(); iter.hasNext();) {
                if (admins.contains(iter.next())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Check if the user can execute a certain admin operation (such as Create an object)
     * in the clientele referenced by the object id.
     * @param accessInfo the information about the current user
     * @param objectId the object to reference by Id
     * @param operation the name of the operation
     * @throws UserMgmtException if the rights are not given
     */
    public void checkAdminRightsOnObject(AccessInfo accessInfo, String objectId, String operation) throws UserMgmtException {
        // The rights are checked in the clientele that owns the object, not in the caller's
        // clientele. The object is passed on for the error message.
        UMPrincipal privObj = repository.getPrincipal(objectId);
        checkAdminRights(accessInfo, privObj.getClientele(), operation, privObj);
    }

    /**
     * Checks if the user issuing the call refers to the provided clientele.
     * @param accessInfo the user information belonging to the user issuing the call.
     * @param clientele the clientele currently being issued the call
     * @param call the operation to be performed
     */
    public void checkUserRights(AccessInfo accessInfo, String clientele, String call, Object user) throws UserMgmtException {
        boolean hasUserRights = hasUserRights(accessInfo, clientele);
        // no permission
        if (!hasUserRights) {
            throw new NoPermissionException(ExceptionArrayGenerator.getNoPermissionObjects(call, accessInfo, user));
        }
    }

    private boolean hasUserRights(AccessInfo accessInfo, String clientele) {
        // if issuing user is not from the same clientele and is not a ROOT user, no permission
        if (!accessInfo.getClientele().equals(clientele) && !accessInfo.getClientele().equals("ROOT")) {
            return false;
        }
        return true;
    }
}
