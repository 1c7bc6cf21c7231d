package ixos.sec.um;

/** This error is raised when a user fails to login in a way that cannot be 
 *  distinguished */
public class FailedLoginException extends UserMgmtException  {
	/**
	 * args: {0} user name, {1} domain.
	 */
	public FailedLoginException(Object[] args) {
		super("JSEC:02009",
                "Login error for user {0} in domain {1}",
				args);
	}

	/**
	 * Same key and text as the other constructor, with the throwable kept as the cause.
	 */
	public FailedLoginException(Object[] args, Throwable throwable) {
		super("JSEC:02009",
                "Login error for user {0} in domain {1}",
				args,
				throwable);
	}
}
