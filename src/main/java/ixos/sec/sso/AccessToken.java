/*
 * Serializable token contract exposing class name, token string and clientele, whose value selects
 * the checker configuration, plus unsigned parameters.
 */
package ixos.sec.sso;

import java.io.Serializable;
import java.util.Collection;

public interface AccessToken extends Serializable
{
    public String getClassName();
    public String getTokenString();
    public String getClientele();
    public String getUnsignedParam(String key);
    public void setUnsignedParam(String key, String value) throws CheckerException;
    public Collection getUnsignedParamKeys();
}
