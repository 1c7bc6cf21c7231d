/*
 * Decides whether a signed URL grants access. buildAccessToken turns a URL string carrying secKey,
 * authId, expiration and _clientele into a token. checkToken then rejects the token if its GMT
 * expiration stamp has passed, Base64-decodes secKey into signature bytes, and verifies the
 * string-to-sign against the X.509 certificate of the internal user named by authId. Certificate
 * users are cached per authId with a load time and reloaded once the update period has passed.
 * initialize must run first: it sets the clientele, both periods and the single verifier that each
 * check locks while using it.
 */
package ixos.sec.sso.modules;

import iaik.utils.Base64Exception;
import iaik.x509.X509Certificate;

import ixos.base.config.ConfigStoreManager;
import ixos.base.log4j.Log;
import ixos.sec.crypto.Crypto;
import ixos.sec.crypto.sign.SignerAndVerifierFactory;
import ixos.sec.crypto.sign.Verifier;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.AccessToken;
import ixos.sec.sso.CheckerException;
import ixos.sec.sso.spi.CheckerModule;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.web.usergroup.UserGroupService;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.naming.directory.Attributes;

/**
 * Each instance keeps mutable state that carries over between checks: the two cache maps, the
 * secKey decoding-mode flag and the lazily resolved principal-service methods.
 */
public class SignedUrlCheckerModule
implements CheckerModule {

  /**
   * configstore parameter giving the period of seconds, after which
   * cached user certificates should be retrieved from the UMS again.
   */
  public static final String PARAM_SIGNED_URL_UPDATE_PERIOD =
    "SignedURLUpdatePeriod";
  
  /**
   * configstore parameter giving the period of seconds the resulting
   * access info stays valid. If not present, the expiration given
   * in the signed URL is used.
   */
  public static final String PARAM_SIGNED_URL_EXPIRATION_PERIOD =
    "SignedURLExpirationPeriod";
  
  
  /**
   * The result is used for the principal lookup and as the AccessInfo user name, so "IX%20TEST"
   * becomes "IX TEST". The one-argument decode uses the platform default charset and also turns
   * '+' into a space.
   */
  public static String authId2UserName (String authId) {
    return java.net.URLDecoder.decode(authId);
  }
  
  public String getName () {
    return _name;
  }
  
  /**
   * Call this before any check, because doCheckToken returns null until _isInitialized is set at
   * the end. If a period value is not numeric, parseLong throws NumberFormatException rather than
   * CheckerException.
   */
  public void initialize (String name, Map params) throws CheckerException {
    if (LC.enterOn())
      LC.enter("initialize");
    
    _name = name;
    
    CheckerCryptoInit.initCrypto ();
    
    // If the map has no "_clientele" entry this is null, and that null is passed as the clientele
    // to every principal lookup.
    _clientele = (String) params.get ("_clientele");
    LC.debug ("initialize", "setting clientele to " + _clientele);
    
    if (params.containsKey (PARAM_SIGNED_URL_UPDATE_PERIOD)) {
      // The configured value is in seconds and is stored in milliseconds, so "180" gives 180000
      // ms. If the entry is absent, the 15-minute default stays.
      _cacheUpdatePeriod = 1000L * Long.parseLong 
        ((String) params.get (PARAM_SIGNED_URL_UPDATE_PERIOD));
      LC.debug ("initialize", "setting cert-cache updatePeriod to " +
        _cacheUpdatePeriod/1000 + " seconds");
    }
   
    if (params.containsKey (PARAM_SIGNED_URL_EXPIRATION_PERIOD)) {
        // When this entry is present, each AccessInfo expires this many milliseconds after the
        // check rather than at the URL's own stamp. Without it, the USEVALUEFROMURL sentinel stays
        // in place.
        _expirationPeriod = 1000L *Long.parseLong
        ( (String) params.get (PARAM_SIGNED_URL_EXPIRATION_PERIOD));
        LC.debug ("initialize", "setting token expirationPeriod to "+
        _expirationPeriod/1000 +" seconds");
    }
    
    SignerAndVerifierFactory svf = null;
    try {
      svf = SignerAndVerifierFactory.getInstance ();
    }
    catch (Exception ex) {
      LC.error ("initialize", "cannot get signer and verifier", ex);
      throw new CheckerException ("cannot get signer and verifier: " +
                                  ex.getClass().getName() + " - " +
                                  ex.getMessage ());
    }
    
    // One verifier is shared by all checks. Both verifySignature and updateCertUserCache
    // reconfigure it inside synchronized (_verifier).
    _verifier = svf.getPKCS7ContentVerifier(); 
      
    // This is set only after every step above has succeeded, so a failed initialize leaves the
    // module answering checks with null.
    _isInitialized = true;

    if (LC.leaveOn())
      LC.leave("initialize");
  }
  
  
  /**
   * Passing a null UserGroupService selects the reflective principal-service path in
   * getCertificateUser.
   */
  public AccessInfo checkToken (AccessToken token)
    throws CheckerException {
    return doCheckToken (token, null);
  }
  
  /**
   * Certificate users are fetched through the given service, which is handed this token on each
   * call.
   */
  public AccessInfo checkTokenOnUMSClient (AccessToken token,
                                           UserGroupService ugs)
    throws CheckerException {
    return doCheckToken (token, ugs);
  }

  /**
   * Returns null for null input, for strings that lack any of the three markers, and for strings
   * without "_clientele". Otherwise it returns a SignedUrlAccessToken.
   */
  public AccessToken buildAccessToken (String authInfo) 
  {
    AccessToken tok = null;
    String clientele=null;
    // check if authInfo is a signed URL
    if (authInfo!=null)
    {
      // These are plain substring tests anywhere in the string, not checks on parsed parameter
      // names.
      if (authInfo.indexOf("secKey")!=-1&&authInfo.indexOf("authId")!=-1&&
          authInfo.indexOf("expiration")!=-1)
      {
        // extract clientele from signed URL, if not present return null
        int posCleNode=authInfo.indexOf("_clientele");
        if (posCleNode!=-1)
        {
          // The clientele is everything after the first '=' that follows the marker. For
          // "...&authId=X&_clientele=abc" it is "abc"; any text after it would be included as
          // well.
          String tmpCle=authInfo.substring(posCleNode);
          int posCleEqual=tmpCle.indexOf('=');
          tmpCle= tmpCle.substring(posCleEqual+1);
          clientele=tmpCle;
          if (LC.debugOn())
          {
            LC.debug ("buildAccessToken", 
                    "treat tokenString as a signed URL: "
                    + authInfo + " of clientele: "+clientele);
            
          }
          tok = new SignedUrlAccessToken (authInfo,clientele);
        }
      }
    }
    return tok;
  }

  public AccessToken buildAccessToken (Attributes auth)
  throws CheckerException
  {
    // This checker only accepts URL strings, so every call with directory attributes throws.
    throw new CheckerException ("operation not supported for this class");
  }
  
  private AccessInfo doCheckToken (AccessToken token,
                                   UserGroupService ugs)
  throws CheckerException 
  {
    // When initialize has not completed, the caller gets null rather than an exception.
    if (!_isInitialized) {
      LC.warn ("checkToken", "checker called without initialisation");
      return null;
    }
    
    SignedUrlInfo surlInfo = null;
    if (! (token instanceof SignedUrlAccessToken))
      throw new CheckerException ("invalid AccessToken: " +
                                  token.getClass ().getName ());
    String tokenString = token.getTokenString ();
    LC.debug ("checkToken", tokenString);
    
    // The expiration is checked before any key decoding or certificate lookup, so an expired URL
    // is rejected without touching the user service.
    surlInfo = SignedUrlUtils.getSignedUrlInfo (tokenString);

    // check expiration date
    checkExpiration (surlInfo.getExpiration ());

    /*
     * the SECKEY needs to be debase64d.
     * 
     * we prefer b64decoding after an url decoding not because of the 
     * semantic but because of the error handling:
     * decoding with a not url-encoded string will be ok
     *
     * ex:
     *
     *  key = jUrPU/JJkW0Tp6jVUwbdBy5jpaw=
     *  jUrPU/JJkW0Tp6jVUwbdBy5jpaw=
     *  
     * decoding with a not b64-encoded string will cause an exception
     * 
     * ex:
     * 
     *  key = jUrPU%2FJJkW0Tp6jVUwbdBy5jpaw%3D
     *  jUrPU?FIJkW0Tp6jVUwbdBy5jpaw7
     */
    byte[] key = null;
    
    // secKeyIsUrlEncoded records which decoding worked last. While it is true, URL decoding is
    // tried first. A Base64 failure flips the flag, so the next check starts with unescape. If
    // both decodings fail, the flag stays flipped.
    if (secKeyIsUrlEncoded)
    {
        String secKey = null;
        try {
            secKey = java.net.URLDecoder.decode(surlInfo.getSecKey());
            key = iaik.utils.Util.Base64Decode(secKey.getBytes());
        }
        catch (Base64Exception e) {
            // setting flag to new mode:
            secKeyIsUrlEncoded = false;
            
            LC.debug("checkToken", "cannot decode the base64 secKey: " 
                + secKey + ", error: " + e.getMessage());
            try {
                secKey = ixos.base.Utils.unescape(surlInfo.getSecKey());
                key = iaik.utils.Util.Base64Decode(secKey.getBytes());
            }
            catch (Base64Exception e2) {
                LC.error("checkToken", 
                    "cannot decode the escaped secKey: " + secKey, e2);
                // The message carries the raw secKey as it appeared in the URL, not either decoded
                // form.
                throw new CheckerException ("cannot decode the secKey: " 
                  + surlInfo.getSecKey() + ", error: " + e2.getMessage());
            }
        }
    }
    else
    {
        // unescape first, fall back to url decoding
        String secKey = null;
        try {
            secKey = ixos.base.Utils.unescape(surlInfo.getSecKey());
            key = iaik.utils.Util.Base64Decode(secKey.getBytes());
        }
        catch (Base64Exception e) {
            // setting flag back to url decoding mode:
            secKeyIsUrlEncoded = true;
            
            LC.debug("checkToken", "cannot decode the escaped secKey: " 
                + secKey + ", error: " + e.getMessage());
            try {
                secKey = java.net.URLDecoder.decode(surlInfo.getSecKey());
                key = iaik.utils.Util.Base64Decode(secKey.getBytes());
            }
            catch (Base64Exception e2) {
                LC.error("checkToken", 
                    "cannot decode the base64 secKey: " + secKey, e2);
                throw new CheckerException ("cannot decode the secKey: " 
                  + surlInfo.getSecKey() + ", error: " + e2.getMessage());
            }

        }
    }

    
    // get the certificate from the _certificateUserMap and put it into the
    // verifier, if it's not already there
    addCert2Verifier (surlInfo.getAuthId (), ugs, token);
    
    // The addCert2Verifier call just above loads a user that is missing from the cache. This
    // lookup also refreshes an entry older than _cacheUpdatePeriod before returning it.
    CertificateUser user = getCachedCertUser (surlInfo.getAuthId(), ugs, token);
    
    if (user == null)
      throw new CheckerException ("no valid certificate-user found for id " +
                                  surlInfo.getAuthId ());
    
    // now verify the stringToSign and the Signature against the
    // certificate of the user given by authId:
    verifySignature (surlInfo.getStringToSign ().getBytes (), key,
                     user.certificate);
    
    // return AccessInfo
    // compute the expiration of the access info
    long expiration = 0;
    String expAsStr = surlInfo.getExpiration();
    try
    {
        // With a configured period of 300 seconds, _expirationPeriod is 300000, so the AccessInfo
        // expires 300000 ms after now, whatever the URL says.
        if(_expirationPeriod != USEVALUEFROMURL)
        {
            long now = System.currentTimeMillis();
            expiration = now + _expirationPeriod;
        }
        else
        {
            // The stamp is parsed with the same GMT yyyyMMddHHmmss format that checkExpiration
            // compared against.
            java.text.SimpleDateFormat formatter = new  java.text.SimpleDateFormat("yyyyMMddHHmmss");
            formatter.setTimeZone( java.util.TimeZone.getTimeZone( "GMT" ) );
            java.util.Date expDate = formatter.parse( expAsStr );
            expiration= expDate.getTime();
        }
    }catch (ParseException e)
    {
        throw new CheckerException ("Could not parse expiration Date "+ expAsStr+":"+e.getMessage());
    }
    // Clientele, domain, locale, id and groups come from the cached certificate user. The name is
    // the decoded authId, and the same expiration is given for both time arguments.
    AccessInfo ai = AccessInfoBuilder.createAccessInfo ( user.clientele, user.domain,
                                                         authId2UserName( surlInfo.getAuthId() ), 
                                                         user.locale, user.userId, user.groupIds,
                                                         expiration, expiration, token);
    ((AccessInfoImpl) ai).setRestricted (true);  
    
    return ai;
  }
  
  
  
    /** 
     * checkExpiration
     * checks if the signature has exceeded its expirationdate
     */
    private boolean checkExpiration( String expiration )  
        throws CheckerException
    {
        if (LC.enterOn())
            LC.enter("checkExpiration");

        // The current time is formatted in GMT so that it matches the URL's stamp format before
        // the numeric comparison.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        java.util.TimeZone timeZone;
        timeZone = java.util.TimeZone.getTimeZone( "GMT" );
        formatter.setTimeZone( timeZone );
        
        // Check the valitidy of the expiration timestamp
        if( expiration.length() != 14 ) 
            throw new CheckerException
                ( "The expiration parameter is in a wrong format: " 
                    + expiration );
        
        Date now  = new Date();
        
        Long expiL= null;
        try 
        {
            // Parsing as a Long rejects any non-digit content in a 14-character value.
            expiL = new Long( expiration );
        } 
        catch( Exception e ) 
        {
            throw new CheckerException
                ( "The expiration parameter is in a wrong format: " 
                    + expiration );
        }
        // Both stamps have the same fixed-width most-significant-first layout, so numeric order
        // equals time order. A signature stays valid through the exact second it names and fails
        // once now is larger.
        String f_now = formatter.format(now);
        Long nowL= new Long(f_now);
        if ( nowL.longValue() > expiL.longValue()  ) 
            throw new CheckerException
                ( "The signature has expired. Signature: " + expiration + ", now: " + f_now  );
            
        if (LC.leaveOn())
            LC.leave("checkExpiration");
        
        // The method either returns true or throws, so callers ignore the result.
        return true;
    }
  
  
  private void verifySignature (byte[] dataToSign, byte[] key,
                                X509Certificate certificate)
  throws CheckerException {
    if (LC.enterOn())
      LC.enter ("verifySignature");
    
    try {
      // The lock keeps certificate, data and signature from being mixed between concurrent checks.
      // Setting this single certificate replaces the full set that updateCertUserCache installed.
      synchronized (_verifier) {
        _verifier.setVerifiers (new X509Certificate[] { certificate });
        _verifier.setData (dataToSign);
        InputStream sig = new ByteArrayInputStream (key);
        // The decoded secKey bytes are fed in as the signed data, while the string-to-sign is
        // supplied separately through setData.
        _verifier.setSignedData (sig);
        _verifier.verify ();
        LC.debug("verifySignature", "verify succeeded");
      }
    }
    catch (Exception ex) {
      // Any failure, including an unsuccessful verify, is reported as a CheckerException naming
      // the original exception class.
      LC.error ("verifySignature", "Caught exception", ex);
      throw new CheckerException ("cannot verify signature: " +
                                  ex.getClass ().getName () + " - " +
                                  ex.getMessage ());
    }
    
    if (LC.leaveOn())
      LC.leave("verifySignature");
  }
  
  
  private void addCert2Verifier (String authId,
                                 UserGroupService ugs,
                                 AccessToken token)
  throws CheckerException
  {
    // Locking the map keeps the check and the load atomic, so two checks for a new authId do not
    // both load it. The nested calls re-enter the same monitor.
    synchronized (_certificateUserMap) {
      CertificateUser user = getCachedCertUser (authId, ugs, token);
      
      // now check if the certificate is already in the verifier
      if (user == null) {
        // not cached yet, load it
        updateCertUserCache (authId, ugs, token);
      }
    }
  }
  
  
  /**
   * key holds the raw authId under which the entry is cached; certificate is the one used by
   * verifySignature for that user.
   */
  private class CertificateUser {
    CertificateUser (String key, String uid, String cle, String dom,
                     Collection gids, X509Certificate cert, String loc)
    {
      this.key = key;
      this.userId = uid;
      this.groupIds = gids;
      this.certificate = cert;
      this.clientele = cle;
      this.domain = dom;
      this.locale = loc;
    }
    String userId;
    Collection groupIds;
    String clientele;
    String domain;
    String key;
    String locale;
    X509Certificate certificate;
  }
    
   
  private CertificateUser getCertificateUser (String authId,
                                              UserGroupService ugs,
                                              AccessToken tok) 
    throws CheckerException 
  {
    /*
      1) get the user (name=authId)
      2) get his groups 
      3) get his certificate from the principal's attributes
     */
    String userName = authId2UserName (authId);
    // Used only in log and error messages; the lookups themselves pass domain "_internal" and the
    // plain user name.
    String certUserName = "_internal\\" + userName;
    LC.debug ("getCertificateUser", "getting cert-user " + certUserName);
    
    try {
      Collection grpIds = null;
      String userId = null, domain = null, locale = null, clientele = null;
      
      Principal user = null;
      
      String state = null;
      try {
        if (ugs == null) {
          // The principal service and its two methods are resolved by reflection on first use and
          // kept in fields for later calls.
          if (this.ipsInstance == null) {
            Class ipsClass = Class.forName
              ("ixos.sec.um.InternalPrincipalService");
            this.ipsInstance = ipsClass.getMethod("getInstance", 
                                                  (Class[])null).invoke (null);
            this.getPrincipalMethod = ipsClass.getMethod ("getPrincipal", 
                                                          new Class[] {
                                                            String.class, // clientele
                                                            String.class, // domain
                                                            String.class, // name
                                                            String.class  // objectclass
                                                          });
            this.getGroupIdsMethod = ipsClass.getMethod ("getGroupsIdsForUser",
                                                         new Class[] {
                                                           String.class // user id
                                                         });
          }
          
          // Looks up an "ixUser" principal in the "_internal" domain of the configured clientele.
          user = (Principal) this.getPrincipalMethod.
            invoke (this.ipsInstance, 
                    new Object[] {
                        _clientele, // clientele
                        "_internal",// domain
                        userName,   // the name
                        "ixUser",   // the object class
                    });
          state = user.getState ();
          grpIds = (Collection) this.getGroupIdsMethod.
            invoke (this.ipsInstance, new Object[] {user.getId ().toString ()});
        }
        else {
          user = ugs.getUserAttributes(tok, _clientele, "_internal", userName);
          state = ugs.getAccountState (tok, _clientele, "_internal", userName);
          Collection grpPrincipals = ugs.getGroupsForUser 
            (tok, _clientele, "_internal", userName);
          // Group principals are reduced to their ids as strings, which matches the reflective
          // path's result.
          grpIds = new ArrayList (grpPrincipals.size ());
          for (Iterator it = grpPrincipals.iterator ();
               it.hasNext (); ) {
            Principal prin = (Principal) it.next ();
            grpIds.add (prin.getId ().toString ());
          }
        }
      }
      catch (UserMgmtException ex) {
        throw new CheckerException (ex.getMessage ());
      }
      
      if (user == null)
        throw new CheckerException 
        ("No attributes found for certificate-user " + certUserName);
      
      // If the account of the user's certificate is disabled
      if (state == null || state.equals ("disabled")) {
        // A null state is refused exactly like "disabled".
        throw new CheckerException ("certificate-user " + certUserName +
                                    " is disabled");
      }
      
      PrincipalAttribute attr = user.
        get ( "userCertificateBinary");
      if (attr == null)
        throw new CheckerException ("No certificate found for user " +
                                    certUserName);
      
      Object certBinaryContent = attr.get ();
      
      // Only a String attribute is accepted; it is uudecoded below into DER bytes for the
      // X509Certificate constructor.
      if (!(certBinaryContent instanceof String))
        throw new CheckerException
          ("the retrieved certificate of " + certUserName +
           " is of type " + certBinaryContent.getClass () +
           ", should be String");
      
      String binCertificate= (String) certBinaryContent;
      
      byte[] binCert = ixos.base.Utils.uudecode(binCertificate);
      
      if (LC.devOn ())
        LC.devdbg("getCertificateUser", "Signature: " + binCertificate);
      ByteArrayInputStream bis = new ByteArrayInputStream(binCert); 
      X509Certificate certObj = new X509Certificate(bis);
      
      clientele = user.getClientele ();
      domain = user.getDomain ();
      userId = user.getId ().toString ();
      locale = user.getLocale ();
        
      // now check certificate
      try {
          // Validity is checked against the current time on each load, so an expired certificate
          // is rejected when the cache entry is refreshed.
          certObj.checkValidity ();
      }
      catch (CertificateExpiredException ex)  {
        String msg = "the certificate of " + certUserName + " has expired";
        LC.error ("getCertificateUser", msg, ex);
        throw new CheckerException (msg);
      }
      catch (CertificateNotYetValidException ex) {
        String msg = "the certificate of " + certUserName + " is not valid yet";
        LC.error ("getCertificateUser", msg, ex);
        throw new CheckerException (msg);
      }
      
      // A user with no groups is refused even when the certificate is valid.
      if (grpIds.size () == 0)
        throw new CheckerException ("No group information available for user " +
                                    certUserName);
      return new CertificateUser (authId, userId, clientele, domain, 
                                  grpIds, certObj, locale);
    }
    catch (Exception ex) {
      // Every exception, including the CheckerExceptions thrown above, is rewrapped here, so
      // messages gain an "authId=" prefix and the name of the original exception class.
      throw new CheckerException 
        ("Certificate handling error for authId=" + authId + ". " +
         ex.getClass().getName() + " - " +
         ex.getMessage ());
    }
  }
  
  
  /**
   * This must run while the map cannot change, since the array is sized first. Both callers of
   * updateCertUserCache hold the _certificateUserMap lock.
   */
  private X509Certificate[] getCertArray () {
    X509Certificate[] array = new X509Certificate[_certificateUserMap.size()];
    int i = 0;
    
    for (Iterator it = _certificateUserMap.values ().iterator ();
         it.hasNext(); ) {
      CertificateUser user = (CertificateUser) it.next ();
      array[i] = user.certificate;
      if (this.LC.debugOn ()) {
        this.LC.debug ("getCertArray", 
                       "cert " + i + ": type " + array[i].getType ());
        this.LC.debug ("getCertArray", 
                       "cert " + i + ": issuer " +
                       array[i].getIssuerDN ().toString ());
      }
      i++;
    }
    
    return array;
  }
  
  
  private CertificateUser getCachedCertUser 
    (String authId, UserGroupService ugs, AccessToken tok) 
    throws CheckerException
  {
    synchronized (_certificateUserMap) {
      // No age entry means the user has never been loaded, so null tells addCert2Verifier to load
      // it.
      Long age = (Long) _certificateAgeMap.get (authId);
      if (age == null)
        return null;
      
      long millis = System.currentTimeMillis () - age.longValue ();
      // With the default 900000 ms, an entry loaded 1000000 ms ago is reloaded before it is
      // returned. If the reload throws, the exception propagates and the old entry stays cached.
      if (millis > _cacheUpdatePeriod)
        // update the cache entry for this user
        updateCertUserCache (authId, ugs, tok);
      
      return (CertificateUser) _certificateUserMap.get (authId);
    }
  }
  
  
  private void updateCertUserCache (String authId,
                                    UserGroupService ugs, AccessToken tok)
    throws CheckerException
  {
    // The user is loaded before anything is written, so a failed load leaves both maps and the
    // verifier unchanged.
    CertificateUser user = getCertificateUser (authId, ugs, tok);
    
    LC.debug ("updateCertUserCache", 
              "adding/refreshing cached certificate-user " + authId);
    _certificateUserMap.put (authId, user);
    _certificateAgeMap.put (authId, new Long (System.currentTimeMillis()));
  
    LC.debug ("updateCertUserCache", 
              "updating verifiers with new cached set of certificates");
    synchronized (_verifier) {
      // The verifier is reset to the certificates of all cached users, built under the map lock
      // the caller holds.
      _verifier.setVerifiers (getCertArray ());
    }
  }
  
  
  /**
   * Maps authId to CertificateUser. It is also the lock object for every cache read and write.
   */
  private Map _certificateUserMap = new HashMap ();
  /**
   * Maps authId to the load time in milliseconds, which decides when an entry is stale.
   */
  private Map _certificateAgeMap = new HashMap ();
  private String _name = null;
  private boolean _isInitialized = false;
  private Verifier _verifier = null;
  private String _clientele = null;
  private final String _certUserDomain = "_internal";
  private long _cacheUpdatePeriod = 1000 * 60 * 15; // 15 minutes;
  /**
   * A sentinel for _expirationPeriod meaning "use the URL's expiration stamp".
   */
  private final long USEVALUEFROMURL = -1;
  /*
   * if _expirationPeriod is USEVALUEFROMURL, the expiration given in
   * the signed URL is used as the limit of time,
   * else the expiration will be calculated as currentTime+expirationPeriod
  */ 
  private long _expirationPeriod = USEVALUEFROMURL;// if not specified -> USEVALUEFROMURL
  
  /**
   * Starts in URL-decoding mode; doCheckToken flips it whenever the preferred decoding of a secKey
   * fails.
   */
  private boolean secKeyIsUrlEncoded = true;
  private static final Log.Context LC =
    new Log.Context (SignedUrlCheckerModule.class.getName());
  
  /**
   * Set on the first lookup without a UserGroupService, together with the two Method fields below.
   */
  private Object ipsInstance;
  
  
  private Method getPrincipalMethod;
  
  private Method getGroupIdsMethod;

  /**
   * Method main, just for test.
   */
  public static void main(String[] args)
  {
    // A sample signed URL used as the test token; it carries the authId, expiration and secKey
    // parameters that checkToken reads.
    String correctUrl="http://archive-host.example:8080/archive?get&docId=test-1&contRep=DD&pVersion=0045&accessMode=r&authId=ixos&accessMode=r&authId=IXTEST&expiration=20031023090001&secKey=MIAGCSqGSIb3DQEHAqCAMIIBegIBATEJMAcGBSsOAwIaMIAGCSqGSIb3DQEHAQAAMYIBWTCCAVUCAQEwVDBPMQswCQYDVQQGEwJERTElMCMGA1UEChMcSVhPUyBTb2Z0d2FyZSBBRyAtIERlbW8gQ2VydDEZMBcGA1UEAxMQVGVzdCBjZXJ0aWZpY2F0ZQIBADAJBgUrDgMCGgUAoF0wGAYJKoZIhvcNAQkDMQsGCSqGSIb3DQEHATAcBgkqhkiG9w0BCQUxDxcNMDMxMDIxMDkwMDAxWjAjBgkqhkiG9w0BCQQxFgQUBHVLIhSc5ZcmhV3uq7LMaGbgtLcwDQYJKoZIhvcNAQEBBQAEgYBIuoPWnX0i6ASLVi7JfeQJPprMxEk%2fwOEReYcjjVLIKiOHdx3KrOM235c+w2ESUBlVc+ljt72bUNW60196LbpEVF1FgAY0txI1HMDOeRxuNJsYrhPYsHjjCwgQ3gP%2f3RscbDw6PWkfr77GInKTDZSIIu9t1z9xmyDwNJ3fVCUXlgAAAAA=";

    String my_clientele="defaultclientele";
    SignedUrlCheckerModule checker = new SignedUrlCheckerModule();
    SignedUrlAccessToken token = new SignedUrlAccessToken(correctUrl, my_clientele);
    System.out.println(" ");

    // initialize crypto
    try {
        // Logging and crypto setup failures are printed, and execution still goes on to initialize
        // and check the token.
        ConfigStoreManager.initDMSConfigStore();
        String dmslog = ConfigStoreManager.initDMSConfigStore().getRootSection ().
          getProperty ("IXOS_SRV_LOG", null);
        Properties logProps = ConfigStoreManager.getDMSLogProperties ();
        ConfigStoreManager.getSectionForClass (SignedUrlCheckerModule.class);

        Log.init (logProps, dmslog + "/dmstransport.log");
        // Init Crypto
        try
        {
          System.setProperty( "crypto.PropertyFile", "g:/ixos/config/setup/ixosCrypto.properties");
          Crypto.update();
        }catch (Exception e)
        {System.out.println(e.getMessage());e.printStackTrace();}
    }
    catch (Exception e) {
        System.out.println(e.getMessage());e.printStackTrace();
    }
    // initialize checker and check the token
    try
    {
        Map params = new HashMap();
        params.put("_clientele", my_clientele);
        // The update period is given in seconds, as initialize expects.
        params.put(PARAM_SIGNED_URL_UPDATE_PERIOD, "180");
        checker.initialize("checker",params);
        checker.checkToken(token);
        System.out.println("OK");
    }catch (CheckerException e)
    {
        System.out.println(e.getMessage());e.printStackTrace();
    }
  }
}
