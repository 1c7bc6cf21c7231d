package ixos.sec.sso.modules;

import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class implements a basic access token class for use in an SSO API compliant
 * application. It can be extended easily as needed. It is capable of carrying a
 * clientele string in a variable that is set by the token creator.
 */
public class BasicTokenImpl implements AccessToken {
    /** we use this character in the string to separate elements from each other. */
    public static final String DELIM_ELEMENT = "#";
    /** in case of key-value fields the key and value are delimited by this String. */
    public static final String KVDELIM = "=";

    /**
     * the field containing the original access token. It does not include the fields that are
     * not part of the signature.
     */
    protected String _bareTokenString;
    /**
     * the field containing a copy of what is returned by <code>toString()</code> as long as
     * no parameter was changed. The first call to getTokenString builds this string, modifying
     * a parameter resets it to null.
     */
    protected String _fullTokenString;
    /** The implementation of the key-value map of unsigned parameters. */
    protected Map<String, String> _unsignedParams;

    /**
     * A clientele string that can be set by the creator of the token. This clientele is
     * useful to identify trusted tokens.
     */
    protected String _clientele;

    /** Creates an empty token with no token string, no unsigned parameters and no clientele. */
    public BasicTokenImpl() {
        _bareTokenString = null;
        _fullTokenString = null;
        _unsignedParams = new HashMap();
        _clientele = null;
    }

    /**
     * Creates a token from the argument string. It is assumed that the string has the form
     * 
     * <pre>
     * signed information#keyA=valueA#keyB=valueB#...#keyZ=valueZ
     * </pre>
     * 
     * Trailing elements containing a KVDELIM are taken as unsigned key-value parameters, the
     * key ending at the first KVDELIM. The rest in front of them is kept as the signed information.
     */
    public BasicTokenImpl(String tokenIn) {
        // tokenIn must not be null.
        this();
        int posEnd = tokenIn.length();
        // split drops empty trailing elements, so "SIG#a=1#" as written by getTokenString yields
        // SIG and a=1; the trailing delimiters are skipped, so the bare part is "SIG" as for "SIG#a=1".
        String[] theKVs = tokenIn.split(DELIM_ELEMENT);
        if ((theKVs.length > 1) && (theKVs[theKVs.length - 1].indexOf(KVDELIM) >= 0)) {
            String lastKV = theKVs[theKVs.length - 1];
            posEnd = tokenIn.lastIndexOf(lastKV) + lastKV.length();
        }

        // walk backwards over the trailing key=value elements; the first element is never one of them
        for (int i = (theKVs.length - 1); (i > 0) && (theKVs[i].indexOf(KVDELIM) >= 0); --i) {
            posEnd -= theKVs[i].length() + 1; // plus the preceding DELIM_ELEMENT
            int idxDelim = theKVs[i].indexOf(KVDELIM);
            _unsignedParams.put(theKVs[i].substring(0, idxDelim), theKVs[i].substring(idxDelim + 1));
        }

        // the remaining prefix is the signed part of the token
        _bareTokenString = tokenIn.substring(0, posEnd);
    }

    /** @return the String representation of the token. */
    public final String getTokenString() {
        // _bareTokenString must be set first; the default constructor leaves it null and length()
        // then throws NullPointerException.
        if (_fullTokenString == null) {
            // we assume a double length of the datastring if the list of key=value fields is not empty
            StringBuilder sb = new StringBuilder(_bareTokenString.length() * 2);
            sb.append(_bareTokenString);
            if (_unsignedParams.size() != 0) {
                if (!_bareTokenString.endsWith(DELIM_ELEMENT)) {
                    sb.append(DELIM_ELEMENT);
                }
                // HashMap order, so parameters need not come out in the order they were parsed;
                // every pair ends with "#".
                Iterator<Map.Entry<String, String>> iter = _unsignedParams.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> theEntry = iter.next();
                    sb.append(theEntry.getKey());
                    sb.append(KVDELIM);
                    sb.append(theEntry.getValue()).append(DELIM_ELEMENT);
                }
            }
            _fullTokenString = sb.toString();
        }

        return _fullTokenString;
    }

    /**
     * @return only the signed part of the token, without the unsigned key-value parameters.
     */
    public String getBareTokenString() {
        return _bareTokenString;
    }

    /**
     * Sets the signed part of the token. The unsigned parameters are kept, the cached full
     * token string is reset.
     * 
     * @param tokenString the signed part of the token.
     */
    public void setBareTokenString(String tokenString) {
        _bareTokenString = tokenString;
        _fullTokenString = null;
    }

    /** @return the value string for the specified key, null if that key cannot be found. */
    public String getUnsignedParam(String key) {
        return _unsignedParams.get(key);
    }

    /**
     * @param key key/name string for the key-value pair.
     * @param value value string for the key-value pair. An existing value for the same key is
     *            overwritten.
     */
    public void setUnsignedParam(String key, String value) throws CheckerException {
        _unsignedParams.put(key, value);
        _fullTokenString = null;
    }

    /** @return collection of key strings. */
    public Collection getUnsignedParamKeys() {
        // A view backed by the map: removing keys through it changes the parameters without
        // resetting the cached token string.
        return _unsignedParams.keySet();
    }

    /** needed for factory/generator interface use. */
    public String getClassName() {
        return BasicTokenImpl.class.getName();
    }

    /**
     * @return the clientele string of the access token, as set by the token creator.
     */
    public String getClientele() {
        return _clientele;
    }

    /**
     * This method is used after a new token creation to set a clientele string based on which a token
     * creator can remember having created a particular token.
     * 
     * @param clientele the clientele string to remember with a token instance.
     */
    void setClientele(String clientele) {
        // The clientele is not part of the token string, so a token rebuilt from its string has
        // none.
        _clientele = clientele;
    }

    public String toString() {
        return getTokenString();
    }
}
