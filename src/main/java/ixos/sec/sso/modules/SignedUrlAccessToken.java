/*
 * Wraps a URL as an access token for a given clientele and ensures the bare token string ends with
 * a matching _clientele parameter.
 */
package ixos.sec.sso.modules;

public class SignedUrlAccessToken extends BasicTokenImpl
{
    private String _url = null;
    
    /**
     * Construct a SignedUrlAccessToken
     * @param bareUrl
     * @param clientele
     */
    public SignedUrlAccessToken(String bareUrl, String clientele)
    {
        super(bareUrl);
        _url = _bareTokenString;
        _clientele = clientele;
        
        // determine if the clientele has been set already
        StringBuffer sb = new StringBuffer();
        sb.append("_clientele");
        sb.append('=');
        sb.append(_clientele);
        String clientelestring = sb.toString();
        
        // A URL already ending in "_clientele=p1" is kept as is; otherwise "&_clientele=p1" is
        // appended, even when the URL has no query part yet, while _url keeps the unmodified URL.
        if (!_url.endsWith(clientelestring))
        {
            sb = new StringBuffer();
            sb.append(_url);
            sb.append('&');
            sb.append(clientelestring);
            
            setBareTokenString(sb.toString());
        }
    }

    /* (non-Javadoc)
     * @see ixos.sec.sso.AccessToken#getClassName()
     */
    public String getClassName()
    {
        return SignedUrlAccessToken.class.getName();
    }

}
