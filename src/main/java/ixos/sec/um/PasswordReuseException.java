/*
 * Error with key JSEC:03037; args[0] fills the user slot of the message.
 */
package ixos.sec.um;

public class PasswordReuseException extends UserMgmtException {

    public PasswordReuseException(Object[] args) {
        super("JSEC:03037", 
                "The new password for user {0} was already used recently!",
                args);
    }
}
