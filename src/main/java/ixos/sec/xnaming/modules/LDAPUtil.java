package ixos.sec.xnaming.modules;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingException;

/*******************************************************************************
 * This class contains general useful helper methods for the context
 *******************************************************************************/
public final class LDAPUtil {
	/*************************************************************************
	 * No instances
	 *************************************************************************/
	private LDAPUtil() {
	}

	/*************************************************************************
	 * Case insensitive check whether a string ends with a substring.
	 * 
	 * @param srcString The string to search the substring in
	 * @param matchString The substring expected at the end of <tt>srcString</tt>
	 * @return the beginIdx from where on the <tt>matchString</tt> appears
	 *         at the end of <tt>srcString</tt>, else -1
	 *************************************************************************/
	public static int cisIndexOf(final String srcString, final String matchString) {
		int found = -1;
		final String src = srcString.toLowerCase();
		final String match = matchString.toLowerCase();
		// Example: ("CN=A,DC=Ex,DC=com", "dc=COM") gives 17 - 6 = 11, the start of the last "DC".
		if (src.endsWith(match)) {
			found = src.length() - match.length();
		}									   
		return found;
	}
		
	/*************************************************************************
	 * sets up the part "&(attrToMatch=", which is common for all scenarios
	 * <ul>
	 * <li>e.g. being called with a query without enclosing parentheses, then
	 * result is e.g. <tt>(&(objectClass=inetOrgPerson)(attrToMatch=</tt>
	 * <li>e.g. being called with a query in parentheses, then result is 
	 * e.g. <tt>(&(objectClass=inetOrgPerson)(attrToMatch=</tt>
	 * <li>e.g. being called with a query already starting with an AND, then
	 * its closing bracket is removed and the attribute appended, so there is
	 * always only one common AND
	 * </ul> 
	 * @param initialQuery the base query
	 * @param attrToMatch the attribute to match in the target filter
	 * @return the changed query string
	 * @throws NamingException 
	 *************************************************************************/
	public static String addLDAPQuerySpecialization(final String initialQuery, final String attrToMatch) throws NamingException {
		// The result is left open, so the caller appends the value and "))". E.g.
		// ("objectClass=inetOrgPerson", "uid") gives "(&(objectClass=inetOrgPerson)(uid=", and
		// with "jdoe))" appended it is a complete filter.
		final StringBuffer buf = new StringBuffer(256);
		// The "(&" test must stay before the plain "(" test, because every "(&" filter also starts
		// with "(".
		if (!initialQuery.startsWith("(")) { // filter without enclosing parentheses
			buf.append("(&(");
			buf.append(initialQuery);
			buf.append(")(");
			buf.append(attrToMatch);
			buf.append("=");
		} else if (initialQuery.startsWith("(&")) { // original filter is "(&(objectClass=inetOrgPerson)..."
			// drop the closing bracket of the original filter
			buf.append(initialQuery.substring(0, initialQuery.length() - 1));
			// Assumes the last character is the ")" closing the AND; e.g. "(&(a=b)(c=d))" becomes
			// "(&(a=b)(c=d)(uid=".
			buf.append("(");
			buf.append(attrToMatch);
			buf.append("=");
		} else if (initialQuery.startsWith("(")) { // filter is like "(objectClass=inetOrgPerson)..." 
			buf.append("(&");
			buf.append(initialQuery);
			buf.append("(");
			buf.append(attrToMatch);
			buf.append("=");
		}
		return buf.toString();
	}

	/*************************************************************************
	 * helper method to normalize the DN using the {@link #explodeDN(String)}
	 * and {@link #createDN(List)} methods. 
	 * 
	 * @param DN
	 * @return the normalized DN
	 * @throws NamingException
	 *************************************************************************/
	public static String normalize(final String DN) throws NamingException {
		// An empty DN yields an empty list and so "", while a blank or '='-less RDN throws. Case
		// is not changed; e.g. "cn=A , ou=B" becomes "cn=A,ou=B".
		return createDN(explodeDN(DN));
	}
	
	/*************************************************************************
	 * this method replaces the LDAP filter special characters '*', '(', ')'
	 * and '\' by a '\' character followed by their two hexadecimal digits.
	 * 
	 * @param toEscape the string to escape
	 * @return the escaped front end filter value
	 *************************************************************************/
	public static String escapeLDAPValue(final String toEscape) {
		StringBuffer escapedBuffer = new StringBuffer();
		// null gives "" rather than an exception. '\' is escaped too, so input that is already
		// escaped is escaped again: "a*\2a" becomes "a\2a\5c2a".
		if (toEscape != null) {
			char [] toCharArr = toEscape.toCharArray();
			for (int i = 0; i < toCharArr.length; i++) {
				char c = toCharArr[i]; 
				switch (c) {
				case '*':
					escapedBuffer.append("\\2a");
					break;
				case '(':
					escapedBuffer.append("\\28");
					break;
				case ')':
					escapedBuffer.append("\\29");
					break;
				case '\\':
					escapedBuffer.append("\\5c");
					break;
				default:
					escapedBuffer.append(c);
					break;
				}
			}
		}
		return escapedBuffer.toString();
	}
	
	/*************************************************************************
	 * Given a DN in normal canonical form, strip the relative distinguished 
	 * names (RDNs) from the DN String and create a List of the RDN values in
	 * the order they appear in the DN. Commas escaped with '\' do not split
	 * an RDN.
	 * Examples of DN in normal canonical form would be :
	 * <ul>
	 * <li><tt>CN=James Smith,OU=West Coast,O=Ajax,C=US</tt>.
	 * <li><tt>DC=city,DC=node,DC=com</tt>
	 * <li><tt>OU=Production,OU=East Coast,O=Ajax,C=US</tt>.
	 * </ul>
	 * Assume that <tt>DN</tt> is 
	 * <tt>CN=James Smith,OU=West Coast,O=Ajax,C=US</tt>.  
	 * <tt>DN</tt> would be converted in a list with entries 
	 * (<tt>CN=James Smith, OU=West Coast, O=Ajax, C=US</tt>).
	 *
	 * <p><code>DN</code> must be a valid DN in String format.  The components 
	 * of the DN will be stripped and accumulated in the returned
	 * <code>List</code> as the RDNs are separated by commas in 
	 * <code>DN</code>.</p>
	 *
	 * @param DN  String representing the original DN.
	 * @return  A List containing the RDNs as they're separated by commas in
	 * the original <code>DN</code>.
	 *************************************************************************/
	private static List explodeDN(String DN) {
		List rdnList = new ArrayList();
		// StringTokenizer skips empty tokens, so ",," or a leading or trailing comma adds no RDN.
		StringTokenizer st = new StringTokenizer(DN, ",");
		String token;
		while (st.hasMoreTokens()) {
			boolean trailingSpace = false;
			token = st.nextToken();
			// An odd count of trailing backslashes means the comma was escaped. "CN=Smith\, John"
			// splits into "CN=Smith\" and " John" and is rejoined here.
			while (endsWithEscapeCharacter(token) && st.hasMoreTokens()) {
				// we have split a DN component in the middle, so put it back together again
				token = token.concat(",").concat(st.nextToken());
			}
			if (token.endsWith(" ")) {
				trailingSpace = true;
			}
			token = token.trim();
			// trim() would drop an escaped trailing space. If the trimmed text ends in an
			// unescaped '\', one space is restored, so "CN=a\ " keeps its "\ ".
			if (trailingSpace && endsWithEscapeCharacter(token)) {
				token = token.concat(" ");
			}
			rdnList.add(token);
		}

		return rdnList;
	}
	
	/*************************************************************************
	 * Join the relative distinguished names to a String representation of
	 * the DN, in list order, separated by commas. For example, given a List of 
	 * (<code>CN=James Smith, OU=West Coast, O=Ajax, C=US</code>) DN would
	 * become <code>CN=James Smith,OU=West Coast,O=Ajax,C=US</code>.
	 *
	 * <p><code>List</code> is a List where each element is a String representing
	 * an RDN in the form; for example, <code>CN=James Smith</code>.</p>
	 *
	 * <p><code>createDN</code> returns the new DN as a String.</p>
	 *
	 * @param rdns  List of RDNs to join.
	 * @return  A String representation of the new DN.
	 * @throws NamingException if an RDN contains no '=' character
	 *************************************************************************/
	private static String createDN(List rdns) throws NamingException {
		StringBuffer buffer = new StringBuffer();
		Iterator rdnList = rdns.iterator();
		while (rdnList.hasNext()) {
			boolean trailingSpace = false;
			String rdn = ((String) rdnList.next());
			// Also rejects an empty RDN, e.g. one from a blank DN like " ".
			if (rdn.indexOf("=") < 0) {
				throw new NamingException("Invalid relative distinquished name.  Contains no '=' character.");
			}
			if (rdn.endsWith(" ")) {
				trailingSpace = true;
			}
			rdn = rdn.trim();
			// Same escaped trailing space handling as explodeDN, so already normalized RDNs pass
			// through unchanged.
			if (trailingSpace && endsWithEscapeCharacter(rdn)) {
				rdn = rdn.concat(" ");
			}
			buffer.append(rdn);
			if (rdnList.hasNext()) {
				buffer.append(",");
			}
		}

		return buffer.toString();
	}

	/*************************************************************************
	 * This is used to help with DN processing.
	 *
	 * @param inString  String to check.
	 * @return  true if the string ends with an odd number of backslashes,
	 * i.e. with an unescaped escape character, false otherwise.
	 *************************************************************************/
	private static boolean endsWithEscapeCharacter(String inString) {
		boolean result = false;
		int escapeCharacterCount = 0;

		// Counts only the run of backslashes at the end. Two trailing backslashes are an escaped
		// backslash and give false, three give true, and an empty string gives false.
		for (int index = inString.length()-1; index >= 0; index--) {
			if (inString.charAt(index) == '\\') {
				escapeCharacterCount = escapeCharacterCount + 1;
			} else {
				break;
			}
		}

		if (escapeCharacterCount > 0) {
			if (escapeCharacterCount%2 != 0) {
				result = true;
			}
		}

		return result;
	}
}
