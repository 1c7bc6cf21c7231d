/*
 * Holds a single-sign-on token made from a module name, a Base64 cookie and a clientele, and
 * decodes the cookie into the fields the checker needs. One constructor reads a directory
 * attribute set and the other a "#"-separated token string. Both then call parseCookie, which
 * splits the decoded bytes into keyed parameters, the signed data prefix and the signature, and
 * derives the user, mandant, workplace and expiration. Both then rebuild the bare token string in
 * the canonical form moduleName#cookie#clientele#.
 */
package ixos.sec.sso.modules;

import iaik.utils.Base64Exception;
import iaik.utils.Util;

import ixos.base.log4j.Log;
import ixos.sec.sso.CheckerException;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

public class SAPSSOToken extends BasicTokenImpl {

	/**
	 * logging context
	 */
	private static final Log.Context LC = new Log.Context();

	public static final String ATTR_SSO_COOKIE = "MYSAPSSO2";

	/**
	 * These are the parameter keys in the decoded cookie. params is keyed by Byte objects, which
	 * compare by value, so getParam finds entries by these constants.
	 */
	private static Byte IX_USER = new Byte((byte) 0x01);
	private static Byte IX_MANDANT = new Byte((byte) 0x02);
	private static Byte IX_WORKPLACE = new Byte((byte) 0x03);
	private static Byte IX_CREATION_TIME = new Byte((byte) 0x04);
	private static Byte IX_VALIDITY_PERIOD = new Byte((byte) 0x05);
	/**
	 * Compared with byte values, so it matches the byte 0xFF at a key position, which ends the
	 * parameter list.
	 */
	private static int IX_SIGNATURE = -1;
	/**
	 * Bytes before this index are never parsed as parameters, but they are still included in the
	 * signed data.
	 */
	private static int OFFSET = 5;

	/**
	 * Filled only by parseCookie; a key that repeats in the cookie overwrites the earlier value.
	 */
	private Map params = new HashMap(20);
	private String cookie = null;
	private String name = null;
	private String user = null;
	private String mandant = null;
	private String workplace = null;
	private long expiration = 0;
	private byte[] signature = null;
	private byte[] data = null;

	/**
	 * Constructor for SAPSSOToken.
	 * 
	 * @param moduleName
	 * @param attrs
	 */
	public SAPSSOToken(String moduleName, Attributes attrs) throws CheckerException {
		super();

		Attribute element;
		Enumeration elems = attrs.getAll();
		// Becomes true only when a tokenId attribute is present and matches the module name;
		// without it the set is refused after the loop.
		boolean ok = false;

		this.name = moduleName;

		while (elems.hasMoreElements()) {

			element = (Attribute) elems.nextElement();
			String key = element.getID();

			try {
				if (key.equals("tokenId")) {
					if (!this.name.equals(element.get())) {
						throw new CheckerException("Wrong attribute set received: " + attrs.toString());
					}
					ok = true;
				} else if (key.equals(ATTR_SSO_COOKIE)) {
					this.cookie = (String) element.get();
				} else if (key.equals("_clientele")) {
					this.setClientele((String)element.get());
				} else {
					// Every attribute that is not recognised is kept as an unsigned parameter in
					// its string form.
					setUnsignedParam(key, element.get().toString());
				}
			} catch (NamingException e) {
				e.printStackTrace();
			}
		}

		if (!ok) {
			throw new CheckerException("Wrong attribute set received: " + attrs.toString());
		}

		// Throws if no cookie attribute was present.
		this.parseCookie();

		// regenerate the token string
		this.setBareTokenString(getSAPSSOTokenString());

	} // end public SAPSSOToken(String, Attributes)

	/**
	 * Constructor for SAPSSOToken.
	 * <P>
	 * This constructor takes the SAPSSO Token String Build through the appropriate methods
	 * 
	 * @param moduleName
	 * @param tokenString
	 */
	public SAPSSOToken(String moduleName, String tokenString) throws CheckerException {
		super(tokenString);

		String str = this._bareTokenString;
		// StringTokenizer drops empty tokens and ignores anything after the third one. For
		// example, "mod#QUJD#100#" gives name "mod", cookie "QUJD" and clientele "100", and the
		// trailing "#" written by getSAPSSOTokenString causes no harm.
		StringTokenizer st = new StringTokenizer(str, "#");

		this.name = moduleName;
		if (st.hasMoreTokens()) {
			if (!st.nextToken().equals(this.name)) {
				throw new CheckerException("Wrong token received: " + str);
			}
		} else {
			throw new CheckerException("Incomplete token-String received: " + str);
		}

		if (st.hasMoreTokens()) {
			this.cookie = st.nextToken();
		} else {
			throw new CheckerException("Incomplete token-String received: " + str);
		}
		if (st.hasMoreTokens()) {
			this.setClientele(st.nextToken());
		} else {
			throw new CheckerException("Incomplete token-String received: " + str);
		}

		this.parseCookie();

		// regenerate the token string
		this.setBareTokenString(getSAPSSOTokenString());

	} // end public SAPSSOToken(String, String)

	/**
	 * Builds the token string from module name, cookie and clientele.
	 * <P>
	 * the final string looks like:
	 * <P>
	 * moduleName#cookie#clientele#
	 * 
	 * @return String
	 */
	public String getSAPSSOTokenString() {
		StringBuffer retVal = new StringBuffer();
		retVal.append(this.name);
		retVal.append("#");
		retVal.append(this.cookie);
		retVal.append("#");
		retVal.append(this._clientele);
		retVal.append("#");
		return retVal.toString();
	}

	@Override
	public String getClassName() {
		return SAPSSOToken.class.getName();
	}

	/**
	 * Returns the cookie.
	 * 
	 * @return String
	 */
	public String getCookie() {
		return this.cookie;
	}

	/**
	 * Returns the expiration.
	 * 
	 * @return long
	 */
	public long getExpiration() {
		return this.expiration;
	}

	/**
	 * Returns the mandant.
	 * 
	 * @return String
	 */
	public String getMandant() {
		return this.mandant;
	}

	/**
	 * Returns the name.
	 * 
	 * @return String
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Returns the signature.
	 * 
	 * @return byte[]
	 */
	public byte[] getSignature() {
		return this.signature;
	}

	/**
	 * Returns the user.
	 * 
	 * @return String
	 */
	public String getUser() {
		return this.user;
	}

	/**
	 * Returns the workplace.
	 * 
	 * @return String
	 */
	public String getWorkplace() {
		return this.workplace;
	}

	/**
	 * Returns the data.
	 * 
	 * @return byte[]
	 */
	public byte[] getData() {
		return this.data;
	}

	/**
	 * Method parseCookie.
	 * 
	 * @throws CheckerException
	 */
	private void parseCookie() throws CheckerException {

		/* decode the base64 cookie value to a byte[] */
		byte[] value = null;
		if (this.cookie == null) {
			throw new CheckerException("No cookie received");
		}
		try {
			value = Util.Base64Decode(this.cookie.getBytes());
		} catch (Base64Exception e) {
			StringWriter buffer = new StringWriter();
			PrintWriter out = new PrintWriter(buffer);
			e.printStackTrace(out);
			LC.debug("parseCookie", buffer.toString());
			throw new CheckerException("Cannot Base64Decode cookie: " + e.getMessage());
		}

		if (LC.debugOn()) {
			LC.debug("parseCookie", "Cookie length: " + value.length);
		}

		/* parse the parameters from the value */
		int pos = OFFSET;
		// Each parameter is a key byte, one skipped byte, a length byte, then that many value
		// bytes. For example, at pos 5 the bytes 01, xx, 03, 'a', 'b', 'c' store "abc" under key 1
		// and move pos to 11.
		while (pos < value.length && value[pos] != IX_SIGNATURE) {
			// All three header bytes must exist before they are read, so a short tail raises an
			// error instead of running past the array.
			if (value.length - pos < 3) {
				throw new CheckerException("Invalid cookie: truncated parameter header");
			}
			Byte key = new Byte(value[pos++]);
			// skip one byte before the value length
			pos++;
			byte valueLength = value[pos++];
			// The length is a signed byte, so values above 127 read as negative and are rejected;
			// a value may be at most 127 bytes.
			if (valueLength < 0 || valueLength > value.length - pos) {
				throw new CheckerException("Invalid cookie: parameter length out of range");
			}
			if (LC.debugOn()) {
				LC.debug("parseCookie", "Parameter key (hex): " + Util.toString(key.byteValue()) + ", value (hex): "
						+ Util.toString(value, pos, valueLength));
				LC.debug("parseCookie", "Parameter key (hex): " + Util.toString(key.byteValue()) + ", value (string): "
						+ new String(value, pos, valueLength));
			}
			byte[] data = new byte[valueLength];
			System.arraycopy(value, pos, data, 0, valueLength);
			this.params.put(key, data);
			pos += valueLength;
		}
		// Reaching the end without a marker means the cookie has no signature part.
		if (pos >= value.length) {
			throw new CheckerException("Invalid cookie: no signature found");
		}

		/* get the signature data */
		this.data = new byte[pos];
		System.arraycopy(value, 0, this.data, 0, pos);

		/* get the signature value */
		pos += 3;
		if (pos > value.length) {
			throw new CheckerException("Invalid cookie: truncated signature");
		}
		this.signature = new byte[value.length - pos];
		System.arraycopy(value, pos, this.signature, 0, value.length - pos);

		/* get the fields from the parameters */
		this.user = new String(getParam(IX_USER)).trim();
		this.mandant = new String(getParam(IX_MANDANT)).trim();
		this.workplace = new String(getParam(IX_WORKPLACE)).trim();
		String sts = new String(getParam(IX_CREATION_TIME)).trim();
		byte[] bvp = getParam(IX_VALIDITY_PERIOD);
		if (bvp.length == 0) {
			throw new CheckerException("Invalid cookie: empty validity period");
		}
		// Only the last byte of the validity period is used, as hours. Being signed, it ranges
		// from -128 to 127.
		byte vp = bvp[bvp.length - 1];

		/* create the expiration date */
		if (sts.length() < 12) {
			throw new CheckerException("Invalid cookie: malformed creation time");
		}
		GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		// Clearing zeroes the seconds and milliseconds, so the same cookie always yields the same
		// expiration.
		cal.clear();
		try {
			cal.set(Integer.parseInt(sts.substring(0, 4)), Integer.parseInt(sts.substring(4, 6)) - 1, Integer
					.parseInt(sts.substring(6, 8)), Integer.parseInt(sts.substring(8, 10)), Integer.parseInt(sts
					.substring(10, 12)));
		} catch (NumberFormatException e) {
			throw new CheckerException("Invalid cookie: malformed creation time");
		}
		// add carries over into the date, so hour 20 plus 8 hours becomes 04:00 on the next day,
		// in GMT.
		cal.add(Calendar.HOUR_OF_DAY, vp);
		this.expiration = cal.getTime().getTime();

		if (LC.debugOn()) {
			LC.debug("parseCookie", "User: " + this.user + ", Workplace: " + this.workplace + ", expiration: "
					+ this.expiration);
		}

	} // end parseCookie()

	/**
	 * Turns a missing key into a CheckerException showing the key byte, so callers never receive
	 * null.
	 */
	private byte[] getParam(Byte key) throws CheckerException {
		byte[] param = (byte[]) this.params.get(key);
		if (param == null) {
			throw new CheckerException("Missing parameter in cookie: " + Util.toString(key.byteValue()));
		}
		return param;
	}

} // end class SAPSSOToken
