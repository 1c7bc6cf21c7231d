package ixos.sec.um;

/** Thrown when a disabled account is used */
public class AccountDisabledException extends UserMgmtException {
	/**
	 * args: {0} user name, {1} domain.
	 */
	public AccountDisabledException(Object[] args) {
		super("JSEC:04002",
                "Account of user {0}, domain {1} is disabled",
				args);
	}
}
