/*
 * Builds three-element Object arrays: one for a denied operation (accessor, operation, target) and
 * one for a failed operation (operation, principal, error text). UMPrincipal values are rendered
 * by their user string, and other objects by toString.
 */
package ixos.sec.util.server;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.util.UMSUserString;

public class ExceptionArrayGenerator {
	public static Object[] getNoPermissionObjects(String operation, AccessInfo accInfo, Object targetPrincipal) {
		Object ret[] = new Object[3];
		// accessor
		ret[0] = UMSUserString.getUserString(
										accInfo.getClientele(),
										accInfo.getDomain(),
										accInfo.getName());
		// operation
		ret[1] = operation;
		// A missing target becomes an empty string, whereas getOperationFailed uses a single space
		// for missing values.
		if (targetPrincipal != null) {
			if (targetPrincipal instanceof UMPrincipal) {
				ret[2] = ((UMPrincipal)targetPrincipal).getUserString();

			} else {
				ret[2] = targetPrincipal.toString();
			}
		} else {
			ret[2] = "";
		}
		return ret;
	}
			
	public static Object[] getOperationFailed(String operation, Object principal, Exception e) {
		// Only the exception's message is kept, and a null message ends up as a single space in
		// the third slot.
		return getOperationFailed(operation, principal, e.getMessage());
	}
			
	public static Object[] getOperationFailed(String operation, Object principal, String errorMessage) {
		Object ret[] = new Object[3];
		// operation
		ret[0] = operation;
		if (principal != null) {
			if (principal instanceof UMPrincipal) {
				ret[1] = ((UMPrincipal)principal).getUserString();
			} else {
				ret[1] = principal.toString();
			}
		} else {
			ret[1] = " ";
		}
		if (errorMessage != null) {
			ret[2] = errorMessage;
		} else {
			ret[2] = " ";			
		}
		return ret;
	}	
}
