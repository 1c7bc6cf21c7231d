/*
 * Parses or builds a user string of clientele, domain and name joined by backslashes, and keeps
 * both the parts and the joined text. The static overloads build the text from loose parts, from
 * an AccessInfo or from a Principal through the same joiner.
 */
package ixos.sec.util;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.UserMgmtException;

/**
 * The UMSUserString handles user strings of the form clientele\domain\name
 */
public class UMSUserString
{
	protected String clientele;
	protected String domain;
	protected String name;

	protected String us;

    public final static char DELIMITER = '\\';

	public UMSUserString(String us_in)
	throws UserMgmtException
	{
		// A null argument throws NullPointerException here, before any format check is made.
		int rev1 = us_in.indexOf(DELIMITER);
		if (rev1 < 1 || rev1 > us_in.length()-4)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{us_in});

		int rev2 = us_in.indexOf(DELIMITER, rev1+1);
		// The second backslash requires a non-empty domain and a non-empty name. For "C\D\N"
		// (length 5), rev2 is 3, which is exactly rev1+2 and length-2, while "C\\N" fails.
		if (rev2 < rev1+2 || rev2 > us_in.length()-2)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{us_in});

		// A third backslash is rejected, so a four-part principal string is not accepted here.
		if (us_in.indexOf(DELIMITER, rev2+1) != -1)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{us_in});

		this.us = us_in;
		this.clientele = us_in.substring(0,rev1);
		this.domain = us_in.substring(rev1+1,rev2);
		this.name = us_in.substring(rev2+1);
	}

	/**
	 * Parts are joined without checks, so empty parts or parts containing a backslash give text
	 * that this class's parser rejects or splits differently.
	 */
	public UMSUserString(String clientele_in, String domain_in, String name_in)
	{
		this.clientele = clientele_in;
		this.domain = domain_in;
		this.name = name_in;
		this.us = getUserString(clientele_in, domain_in, name_in);
	}

	public String getUserString()
	{
		return us;
	}

	public String getClientele()
	{
		return clientele;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getName()
	{
		return name;
	}

	public static String getUserString(String clientele_in, String domain_in, String name_in)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(clientele_in).append(DELIMITER).append(domain_in).append(DELIMITER).append(name_in);
		return sb.toString();
	}

	/**
	 * returns a userstring based on a AccessInfo object
	 */
	public static String getUserString(AccessInfo _ai)
	{
		// Only the clientele, domain and name getters are used, and a null argument throws
		// NullPointerException.
		return getUserString(_ai.getClientele(),_ai.getDomain(),_ai.getName());
	}

	/**
	 * returns a userstring based on a Principal interfae implementation
	 */
	public static String getUserString(Principal _p)
	{
		return getUserString(_p.getClientele(),_p.getDomain(),_p.getName());
	}
}
