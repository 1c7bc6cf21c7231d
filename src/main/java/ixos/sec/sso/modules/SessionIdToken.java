package ixos.sec.sso.modules;

import ixos.sec.crypto.util.ASN1Utils;
import ixos.sec.sso.CheckerException;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.StringTokenizer;

/**
 * The serialized form is "IX_SID_V1#<sessionId>#".
 */
public class SessionIdToken extends BasicTokenImpl
{
    public static final String IDENTIFIER = "IX_SID_V1";
    
    private static SecureRandom myRandom = null;
	private static MessageDigest digester = null;

	/**
	 * One MD5 instance is shared by all tokens; getSessionIdFromString serializes access to it.
	 */
	static
	{
		try
		{
            digester = MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
		    // will never happen
		}
	}
    
	protected String sessionId = null;
	
    /**
     * Creates a new Token, reusing an existing cap-token. The Token used
     * to retrieve the credentials is <b>not</> transformed but only the
     * sessionId is computed as a MD5 hash of the original token.<br>
     * The original token-string is stored as an unsigned parameter in the
     * clustered session-store for later retrieval.
     * Without a cap-token, a random sessionId is created.
     * 
     * @param clientele the id of the partition that acted as resource-server
     * @param capTokenString an existing CAP-token
     */
    public SessionIdToken(String clientele, String capTokenString)
    {
        if (capTokenString == null || capTokenString.length() == 0)
        {
            initRandom();
            // Without a CAP token, the id is 30 random bytes from SecureRandom, encoded to text.
            byte[] random = new byte[30];
            myRandom.nextBytes(random);
    
            sessionId = new String(ASN1Utils.encodeBase64(random));
        }
        else
        {
            // just compute the hash from the string
            sessionId = getSessionIdFromString(capTokenString);
            try
            {
                // The raw CAP token is kept URL-encoded under "capToken", while the session id is
                // its hash.
                setUnsignedParam("capToken",URLEncoder.encode(capTokenString,"UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// never happens
			}
			catch (CheckerException e)
			{
				// never happens
			}
        }

        setClientele(clientele);
        setBareTokenString(SessionIdToken.getSIDTokenString(sessionId));
    }

    /**
     * Constructs a sessionId-token from serialization
     * 
     * @param tokenString
     * @throws CheckerException off something went wrong
     */
    public SessionIdToken(String tokenString) throws CheckerException
    {
        super(tokenString);
        
        // StringTokenizer skips empty fields, so the trailing "#" written by getSIDTokenString
        // adds no chunk, and "IX_SID_V1##abc" also yields "abc". An empty string fails the first
        // check.
        StringTokenizer st = new StringTokenizer(_bareTokenString, "#");
        if (st.hasMoreTokens())
        {
            String tok = st.nextToken();
            if (!tok.equals(IDENTIFIER))
                throw new CheckerException("Unknown token format received: " + _bareTokenString);
            
            if (st.hasMoreTokens())
            {
                sessionId = st.nextToken();
                if (st.hasMoreTokens())
                    throw new CheckerException("Invalid token-String received, additional chunks: " + _bareTokenString);
            }
            else
            {
                throw new CheckerException("Incomplete token-String received: " + _bareTokenString);
            }
        }
        else
        {
            throw new CheckerException("Incomplete token-String received: " + _bareTokenString);
        }
    }

    /**
     * Creates the string-represenation for a newly created or altered SessionIdToken.
     * 
     * @param sessionId
     * @return sessionId-based token-string suitable for deserialization by the simple
     *         constructor {@link #SessionIdToken(String)} of this class.
     */
    public static String getSIDTokenString(String sessionId)
    {
        StringBuilder sb = new StringBuilder(64);
        sb.append(IDENTIFIER);
        sb.append("#");
        sb.append(sessionId);
        sb.append("#");
        
        return sb.toString();
    }
 
	/**
	 * Computes a session-id from an existing CAP-token-string
	 */
	static String getSessionIdFromString(String str)
	{
		// the digester is shared by all threads
		synchronized (digester)
		{
		    // Required because the shared digester may still hold input from an earlier call.
		    digester.reset();
			
	        // getBytes() uses the platform default charset, so for non-ASCII tokens every node
	        // computing this id must share that charset.
	        digester.update(str.getBytes());
	        // A signed BigInteger, made absolute and printed as hex without leading zeros, varies
	        // in length up to 32 digits. A digest starting with byte 0x0f gives 31 digits. A
	        // negative digest gives the magnitude of its two's-complement value, not its unsigned
	        // hex.
	        return new BigInteger(digester.digest()).abs().toString(16);
		}
	}
	
    public String getClassName()
    {
        return SessionIdToken.class.getName();
    }

    public String getSessionId()
    {
        return sessionId;
    }
    
    private void initRandom()
    {
        if (myRandom == null)
            myRandom = new SecureRandom();
    }

}
