/*
 * Error with key JSEC:03038; args fill five minimums in order: length, non-alphanumeric,
 * upper-case, lower-case, digits.
 */
package ixos.sec.um;

public class PasswordWeaknessException extends UserMgmtException {

    public PasswordWeaknessException(Object[] args) {
        super("JSEC:03038", 
                "New password is too simple, must have: >={0} characters, " + 
                ">={1} non-alphanumeric, >={2} upper-case, >={3} lower-case, "+
                ">={4} digit",
                args);
    }
}
