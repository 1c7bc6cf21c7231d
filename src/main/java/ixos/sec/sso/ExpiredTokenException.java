/*
 * CheckerException subtype carrying only a message, catchable on its own.
 */
package ixos.sec.sso;

public class ExpiredTokenException extends CheckerException
{
    public ExpiredTokenException(String msg)
    {
        super(msg);
    }
}
