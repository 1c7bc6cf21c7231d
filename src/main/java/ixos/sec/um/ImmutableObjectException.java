package ixos.sec.um;

/** Thrown when someone tries to change a property which is immutable */
public class ImmutableObjectException extends UserMgmtException {
	/**
	 * args: {0} attribute name, {1} object.
	 */
	public ImmutableObjectException(Object[] args) {
		super("JSEC:03070",
                "Attribute {0} of object {1} is immutable",
				args);
	}
}
