/*
 * Turns a SOAP Fault into a UserMgmtException. It chooses a specific subclass by the JSEC code at
 * the start of the fault string and carries the format, parameters and details read from the
 * fault's first detail entry. SEP is the separator SFCDetailString places between those entries,
 * and decode reverses the base64 encoding of each entry.
 */
package ixos.sec.web;

import de.fmui.spheon.jsoap.Fault;
import de.fmui.spheon.jsoap.encoding.base64;

import ixos.base.log4j.Log;
import ixos.sec.um.AccountDisabledException;
import ixos.sec.um.AccountLockedException;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.ImmutableObjectException;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.PasswordExpiredException;
import ixos.sec.um.PasswordReuseException;
import ixos.sec.um.PasswordWeaknessException;
import ixos.sec.um.UserMgmtException;

import java.io.UnsupportedEncodingException;

/**
 * Converts Soap-faults to Ums-Exceptions of type <code>JSEC:xxxxx</code>.
 */
public class SoapFaultConverter
{

  private static final Log.Context LC = new Log.Context ();

  /**
   * separator for detail-document's entry-values
   */
  public static final String SEP = "#";

  public static UserMgmtException getUserMgmtException (Fault cause)
  {
    // The code is the text before the first blank; for example, "JSEC:04001 account locked" gives
    // "JSEC:04001", while a message without blanks is its own code.
    String causeMessage = cause.getFaultstring ();

    int blank = causeMessage.indexOf (" ");
    String causeCode = blank < 0 ? causeMessage : causeMessage.substring (0, blank);

    // faults without a JSEC error code are wrapped into a generic JSEC error

    if (!causeCode.startsWith ("JSEC:"))
    {
      // The generic code JSEC:05001 with format "{0}" puts the whole fault string back as the only
      // parameter.
      return new UserMgmtException ("JSEC:05001", "{0}", new Object[] { causeMessage });
    }

    // JSEC faults must carry a detail entry with a first child; the parsed chunks supply the
    // format, parameters and details.
    SFCChunks data = new SFCChunks (cause.getDetailEntry ().getFirstChild ().getValue ());

    return getPreciseExceptionType (causeCode, data.messageFormat, data.params, data.details);
  }

  private static UserMgmtException getPreciseExceptionType (String causeCode,
      String messageFormat,
      Object[] formatParams,
      String details)
  {
    UserMgmtException exception = null;

    // The codes are distinct, so at most one branch matches; the specific subclasses receive only
    // the parameters, and messageFormat is used only by the fallback.
    if ("JSEC:04002".equals (causeCode))
    {
      exception = new AccountDisabledException (formatParams);
    }
    if ("JSEC:04001".equals (causeCode))
    {
      exception = new AccountLockedException (formatParams);
    }
    if ("JSEC:02009".equals (causeCode))
    {
      exception = new FailedLoginException (formatParams);
    }
    if ("JSEC:04003".equals (causeCode))
    {
      exception = new PasswordExpiredException (formatParams);
    }
    if ("JSEC:03037".equals (causeCode))
    {
      exception = new PasswordReuseException (formatParams);
    }
    if ("JSEC:03038".equals (causeCode))
    {
      exception = new PasswordWeaknessException (formatParams);
    }
    if ("JSEC:01054".equals (causeCode))
    {
      exception = new NoPermissionException (formatParams);
    }
    if ("JSEC:03070".equals (causeCode))
    {
      exception = new ImmutableObjectException (formatParams);
    }
    if (exception == null)
    {
      //
      // fallback
      //

      exception = new UserMgmtException (causeCode, messageFormat, formatParams);
    }

    //
    // set details
    //

    exception.setDetails (details);

    return exception;
  }

  static String decode (String encodedString)
  {
    String result = null;
    try
    {
      // The base64 bytes are read as UTF-8; only if UTF-8 is unsupported does it log a warning and
      // fall back to the platform default charset.
      result = new String (base64.decode (encodedString), "UTF-8");
    }
    catch (UnsupportedEncodingException ex)
    {
      //
      // fall back to platform default settings
      //

      LC.warn ("decode(String)", "Encoding UTF-8 not supported, using default!");
      result = new String (base64.decode (encodedString));
    }
    return result;
  }
}
