package ixos.sec.um;

/** Thrown when a password has expired, to prevent login */
public class PasswordExpiredException extends UserMgmtException {
	/**
	 * args: {0} user name, {1} expiry time.
	 */
	public PasswordExpiredException(Object[] args) {
		super("JSEC:04003",
                "Password of user {0} expired at {1}",
				args);
	}
}
