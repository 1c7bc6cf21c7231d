/*
 * Checks a password against a minimum length and against minimum counts of digits, uppercase ASCII
 * letters, lowercase ASCII letters and all other characters. Each character class is counted with
 * an Oro Perl5 regular expression.
 */
package ixos.sec.util.server;

import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternCompiler;
import org.apache.oro.text.regex.PatternMatcher;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class PWDChecker {
	public static boolean hasRequiredStrength(String password,
																						long minLength,
																						long minNumSpecial,
																						long minNumNumber,
																						long minNumCharUpper,
																						long minNumCharLower) {
		if (password.length() < minLength)
			return false;
		
		// All four counts must be met. For example, "abC1!x" has 1 digit, 1 uppercase, 3 lowercase
		// and 1 other character, so it passes any minimums up to those counts, and a minimum of 0
		// always passes.
		if( hasRequiredNumber( password, "[0-9]", minNumNumber ) &&
			  hasRequiredNumber( password, "[A-Z]", minNumCharUpper ) &&
			  hasRequiredNumber( password, "[a-z]", minNumCharLower ) &&
			  hasRequiredNumber( password, "[^0-9a-zA-Z]", minNumSpecial ) )
       return true;
    else
    	return false;
	}
  private static boolean hasRequiredNumber( String password, String pattern,
	  		                                    long minNum )
	{
    PatternMatcher matcher = new Perl5Matcher();
  	PatternCompiler patternCompiler = new Perl5Compiler();
  	Pattern patternObject = null;
  	
  	try
  	{
			patternObject = patternCompiler.compile( pattern );
		}
		catch (MalformedPatternException e)
		{
			return false;
		}

    PatternMatcherInput inputObject = new PatternMatcherInput( password );

    int numMatches = 0;

    // Each contains call continues after the previous match, so the loop counts every matching
    // character once.
    while ( matcher.contains( inputObject , patternObject ) )
    {
      matcher.getMatch();
      numMatches++;
    }

    if( numMatches < minNum )
      return false;
    else
      return true;
  }
}
