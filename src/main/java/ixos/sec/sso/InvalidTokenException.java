/*
 * CheckerException subtype carrying only a message, catchable on its own.
 */
package ixos.sec.sso;

public class InvalidTokenException extends CheckerException
{
    public InvalidTokenException(String msg)
    {
        super(msg);
    }
}
