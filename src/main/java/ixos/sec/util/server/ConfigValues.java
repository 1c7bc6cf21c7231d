package ixos.sec.util.server;

/**
 * This class contains default values for the configuration options that are used within the user
 * management system.
 */
public final class ConfigValues {
	//
	// default values for logon policies:
	// -----------------------------------------------------------------------------------------
	//
  /** number of failed logins after which an account should be locked */
	public static final int MAXFAILEDLOGINS = 3;
	/** time-period in seconds after which automatic account-unlock takes place 
	 * (set option to 0 to disable it) */
  public static final int AUTOUNLOCK_PERIOD = 20*60;
  /** time-period in days until password expires */
  public static final int PWDEXPIRATIONTIME = 100;
  /** false == no automatic account-locking for accounts imported from a foreign system */
  public static final String ACCOUNTLOCKINGFORIMPORTED = "false";
  
  //
  // default values for password-policies:
  // -----------------------------------------------------------------------------------------
  //
  /** the number of passwords to be saved in the history */
  public static final int PWDHISTORYLENGTH = 5;
  /** the minimal length for a password */
  public static final int PWDMINLENGTH = 6;
  /** the minimal number of any non-digit and non-character for a password */
  public static final int PWDMINNUMSPECIAL = 0;
  
  /** the minimal number of digits for a password */
  public static final int PWDMINNUMDIGITS = 0;
  /** the minimal number of lowercase characters for a password */
  public static final int PWDMINNUMLOWER = 0;
  /** the minimal number of uppercase characters for a password */
  public static final int PWDMINNUMUPPER = 0;
  
  //
  // default values for SSO configuration
  //
  /** period of time in seconds after which SSO-tokens expire */
  public static final int TOKEN_EXPIRATION_PERIOD = 10*60*60;
  /** time-period in seconds after which a token will be invalidated (2*TOKEN_EXPIRATION_PERIOD) */
  public static final int TOKEN_INVALIDATION_PERIOD = 2*TOKEN_EXPIRATION_PERIOD;
  /** size of userManagent specific session-cache */
  public static final int SESSION_CACHE_SIZE = 10000;

  /**
   * Default locale as a language-region tag joined by a hyphen.
   */
  public static final String DEFAULTLOCALE = "en-US";
}
