/*
 * Holds the parameters parsed from a signed URL as an ordered list of key/value pairs, together
 * with a separately set string-to-sign. Keys may repeat: getValue returns the last match and
 * removeValue drops the first. The authId, expiration and secKey getters read their value once
 * through getValue and keep it for later calls.
 */
package ixos.sec.sso.modules;

import ixos.base.log4j.Log;

import java.util.List;
import java.util.Vector;

public class SignedUrlInfo {
  
  /**
   * An inner class that holds one key/value pair in the order it was added.
   */
  public class UrlParameter {
    public UrlParameter(String k, String v)  {
      key=k;
      value=v; 
    }  
    
    public String getKey(){ 
      return key;
    }
    
    public String getValue()  {
      return value; 
    }
    
    private String key;
    private String value; 
  }
  
  
  /**
   * constructor
   */
  public SignedUrlInfo () {
    
  }
  
  /**
   * add a parameter to the signedUrl
   */
  public void addParameter (String key, String value) {
    if (LC.enterOn())
      LC.enter ("addParameter", key + "=" + value);
    
    parameterList.add (new UrlParameter (key, value));
    
    if (LC.leaveOn())
      LC.leave ("addParameter");
  }
  
  /**
   * get a parameter (from the parameterList) by is index
   */
  public UrlParameter getParameter (int index) {
    if (LC.enterOn())
      LC.enter ("getParameter", ""+index);
    
    // An index at or beyond the size yields null, while a negative index reaches Vector.get and
    // throws.
    if (index < parameterList.size ())
    {
      return (UrlParameter) parameterList.get (index);
    }
    
    if (LC.leaveOn())
      LC.leave ("getParameter");
    
    return null;
  }
  
  
  /**
   * returns the numbers of parameters that are in the list
   */
  public int numParameter () {
    return parameterList.size();
  }
  
  /**
   * setter for stringToSign
   * 
   */
  public void setStringToSign (String s) {
    if (LC.enterOn())
      LC.enter ("setStringToSign", s);
    
    stringToSign = s;
    
    if (LC.leaveOn())
      LC.leave ("setStringToSign");
  }  
  
  
   /**
   * Returns the authId
   * 
   * @return authId
   */
  public String getAuthId() {
    // The value is cached only once it is non-null, so a missing authId is looked up again on each
    // call. A value added after caching is not seen.
    if (authId==null) {
      authId = getValue ("authId");
    }
    return authId;
  }


  /**
   * Returns the expiration
   * 
   * @return expiration
   */
  public String getExpiration() {
    if (expiration==null) {
      expiration = getValue ("expiration");
    }
    return expiration;
  }


  /**
   * Returns the secKey
   * 
   * @return secKey
   */
  public String getSecKey() {
    if (secKey==null) {
      secKey = getValue ("secKey");
    }
    return secKey;
  }


  /**
   * Returns the stringToSign
   * 
   * @return string stringToSign
   */
  public String getStringToSign() {
    return stringToSign;
  }
  
  public String getValue (String key) {
    if (LC.enterOn())
      LC.enter ("getValue", key);
    String retValue=null;
    for (int i=0; i < parameterList.size(); i++)
    {
      UrlParameter p = (UrlParameter) parameterList.get (i);
      // The loop runs to the end of the list, so with duplicate keys the last pair added wins.
      if (p.getKey().compareTo (key)==0)
      {
        retValue = p.getValue();
      }
    }
    
    if (LC.leaveOn())
      LC.leave ("getValue", retValue);
    
    return retValue;
  }
  
  public boolean removeValue (String key) {
    if (LC.enterOn())
      LC.enter ("getValue", key);
    
    for (int i=0; i < parameterList.size(); i++)
    {
      UrlParameter p = (UrlParameter) parameterList.get (i);
      
      if (p.getKey().compareTo (key)==0)
      {
        // Only the first matching pair is removed, and true is returned at once.
        parameterList.remove( i );
        return true;
      }
    }
    
    if (LC.leaveOn())
      LC.leave ("getValue", false);
    
    return false;
  }
  
  
  // the data values are stored in a vector of key-value pairs
  private static final Log.Context LC =
    new Log.Context (SignedUrlInfo.class.getName());
  
  private String authId, expiration, secKey, stringToSign;
    
  /**
   * A Vector, so each single add, get and remove is synchronized.
   */
  private List parameterList = new Vector ();
}
