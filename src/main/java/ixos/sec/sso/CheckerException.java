/*
 * Checked exception thrown when a token cannot be built or checked.
 */
package ixos.sec.sso;

public class CheckerException extends Exception
{
    public CheckerException(String msg)
    {
        super(msg);
    }
}
