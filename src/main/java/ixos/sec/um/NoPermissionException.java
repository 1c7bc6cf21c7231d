package ixos.sec.um;

/** Thrown when someone does not have the right to manipulate some 
 *  object in some way. */
public class NoPermissionException extends UserMgmtException {
	/**
	 * args: {0} user, {1} action, {2} object.
	 */
	public NoPermissionException(Object[] args) {
		super("JSEC:01054",
                "User {0} has no rights for action {1} on object {2}",
				args);
	}
}
