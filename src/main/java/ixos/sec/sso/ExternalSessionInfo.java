/*
 * Public-field holder for an external session that CheckerContext gets by impersonating a user and
 * passes into session-token building.
 */
package ixos.sec.sso;

public class ExternalSessionInfo {
    public String identifier;
    public String externalToken;
    public String expiration;

    /**
     * Null fields print as "null", since StringBuffer.append accepts null.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer(255);

        sb.append("identifier: ");
        sb.append(identifier);
        sb.append(", expiration: ");
        sb.append(expiration);
        sb.append(", externalToken: ");
        sb.append(externalToken);

        return sb.toString();
    }
}
