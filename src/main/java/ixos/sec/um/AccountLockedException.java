package ixos.sec.um;

/** Thrown when a locked account is used */
public class AccountLockedException extends UserMgmtException  {
	/**
	 * args: {0} user name, {1} domain.
	 */
	public AccountLockedException(Object[] args) {
		super("JSEC:04001",
                "Account for user {0}, domain {1} is locked",
				args);
	}
}
