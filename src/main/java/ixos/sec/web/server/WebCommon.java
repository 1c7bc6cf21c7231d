/*
 * Rejects a missing token string, then hands the rest of the token check to CheckerContext.
 */
package ixos.sec.web.server;

import ixos.base.log4j.Log;
import ixos.sec.sso.AccessInfo;
import ixos.sec.sso.CheckerContext;
import ixos.sec.sso.CheckerException;

public class WebCommon {
	/** Log4j Handler */
	private static final transient Log.Context LC = new Log.Context();
	    
	public static AccessInfo checkToken(String tokenString)
		throws CheckerException {
		// An empty string is rejected just like null, with the same "is null" message, and it is
		// logged at error level before it is thrown.
		if (tokenString==null || tokenString.equals("")) {
			String msg = "tokenString is null";
			CheckerException ce = new CheckerException(msg);
			LC.error("checkToken",msg,ce); 
			throw ce;
		}

		return CheckerContext.buildAccessToken(tokenString);
	}

}
