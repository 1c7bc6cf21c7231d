package ixos.sec.sso.modules;

import ixos.sec.sso.CheckerException;

/**
 * Splits a signed URL into its parameters. The signed text is the query, i.e. the text after
 * the first '?', up to but not including "&secKey=": the signature and the "_clientele"
 * parameter appended behind it are not signed, and the host part may be rewritten on the way.
 */
public final class SignedUrlUtils {

  private SignedUrlUtils() {
  }

  /**
   * The parameters of the query in order and raw (not URL-decoded); a parameter without '='
   * gets the value "". Throws when secKey, authId or expiration is missing.
   */
  public static SignedUrlInfo getSignedUrlInfo(String tokenString) throws CheckerException {
    String query = tokenString.substring(tokenString.indexOf('?') + 1);
    SignedUrlInfo info = new SignedUrlInfo();
    for (String parameter : query.split("&")) {
      int eq = parameter.indexOf('=');
      info.addParameter(eq < 0 ? parameter : parameter.substring(0, eq),
                        eq < 0 ? "" : parameter.substring(eq + 1));
    }
    int secKey = query.indexOf("&secKey=");
    if (secKey < 0 || info.getAuthId() == null || info.getExpiration() == null) {
      throw new CheckerException("signed URL without secKey, authId or expiration");
    }
    info.setStringToSign(query.substring(0, secKey));
    return info;
  }
}
