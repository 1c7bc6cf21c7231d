package ixos.sec.um;

/** This error is raised when an operation fails in a way that cannot be 
 *  distinguished */
public class OperationFailedException extends UserMgmtException  {
	/**
	 * args: {0} operation, {1} object, {2} reason.
	 */
	public OperationFailedException(Object[] args) {
		super("JSEC:01012",
                "Operation {0} on object {1} failed: {2}",
				args);
	}
}
