/*
 * Splits a backslash-joined clientele, domain, name and type string into its four parts, or joins
 * four given parts into that string. Each instance keeps both the parts and the joined text, and
 * the four-argument constructor uses the static joiner.
 */
package ixos.sec.util;

import ixos.sec.um.UserMgmtException;

/**
 * The principal string object is used to pass Strings of CIIUTT(Clientele, Domain, Name, Type)
 * combination from one methode to another
 */
public class PrincipalString
{
	protected String clientele;
	protected String domain;
	protected String name;
	protected String type;

	protected String ps;

    public final static char DELIMITER			= '\\';

	public PrincipalString(String ps_in)
	throws UserMgmtException
	{
		// The first backslash must leave a non-empty clientele and at least three characters after
		// it. For "C\D\N\T" (length 7), rev1 is 1, which lies within 1..3.
		int rev1 = ps_in.indexOf(DELIMITER);
		if (rev1 < 1 || rev1 > ps_in.length()-4)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{ps_in});

		int rev2 = ps_in.indexOf(DELIMITER, rev1+1);
		if (rev2 == -1 || rev2 > ps_in.length()-2)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{ps_in});

		// Only a third backslash is searched for. The type keeps any later backslashes, and the
		// domain or name may be empty.
		int rev3 = ps_in.indexOf(DELIMITER, rev2+1);
		if (rev3 == -1)
			throw new UserMgmtException("JSEC:02036","{0} does not have correct UserStringFormat",new Object[]{ps_in});

		this.ps = ps_in;
		this.clientele = ps_in.substring(0,rev1);
		this.domain = ps_in.substring(rev1+1,rev2);
		this.name = ps_in.substring(rev2+1, rev3);
		this.type = ps_in.substring(rev3+1);
	}

	/**
	 * No check is done here, so a part containing a backslash gives text that parses back into
	 * different parts.
	 */
	public PrincipalString(String clientele_in, String domain_in, String name_in, String type_in)
	{
		this.clientele = clientele_in;
		this.domain = domain_in;
		this.name = name_in;
		this.type = type_in;
		this.ps = getPrincipalString(clientele_in, domain_in, name_in, type_in);
	}

	public String getPrincipalString()
	{
		return this.ps;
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

	public String getType()
	{
		return type;
	}

	public static String getPrincipalString(String clientele_in, String domain_in, String name_in, String type_in)
	{
		StringBuffer sb = new StringBuffer();
		sb.append(clientele_in).append(DELIMITER).append(domain_in).append(DELIMITER).append(name_in);
		sb.append(DELIMITER).append(type_in);
		return sb.toString();
	}
}
