package ixos.sec.web.server;

import ixos.sec.um.UserMgmtException;
import ixos.sec.web.SoapFaultConverter;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * This class has no other task than to encapsulate the handling to create a
 * details string of a given throwable. The details String uses a '#'
 * seperated list of encoded values.
 * 
 * Be aware that this class can't be used for decoding purposes.
 */
class SFCDetailString
{
  /**
   * A '#' seperated list of encoded values.
   * <p>
   * For a UserMgmtException it is build up like this: format #parm1 #parm2
   * #..#parmn #details, otherwise: message #wholeJavaStack
   */
  private String detailString = null;

  /**
   * Primary constructor ...
   */
  SFCDetailString (Throwable t)
  {
    if (t instanceof UserMgmtException)
    {
      handleUserMgmtException ((UserMgmtException) t);
    }
    else
    {
      handleCheckerExceptionOrOther (t);
    }
  }

  /**
   * Builds up a string with the following schema: format #parm1 #parm2 #..#parmn #details
   * <p>
   * where format is the default message format of the raised exception.
   */
  void handleUserMgmtException (UserMgmtException ume)
  {
    Object[] params = ume.getParameters ();
    StringBuffer buff = new StringBuffer (SoapFaultCreator.encode (ume.getDefaultFormat ()));// message format

    buff.append (SoapFaultConverter.SEP);// Seperator
    for (int i = 0; i < params.length; i++)// parameter list
    {
      buff.append (SoapFaultCreator.encode (params[i].toString ()));// value of the parameter
      buff.append (SoapFaultConverter.SEP);// Seperator
    }

    buff.append (SoapFaultCreator.encode (ume.getDetails ()));
    this.detailString = buff.toString ();
  }

  /**
   * Builds up a string with the following schema:
   * <p>
   * <code>message #stackTrace</code>
   * <p>
   * where message is the exception message (or its class name if there is no
   * message) and stackTrace is the whole stackTrace of the throwable.
   */
  void handleCheckerExceptionOrOther (Throwable t)
  {
    String clazz;
    String errMsg = t.getMessage ();

    if (((errMsg == null) || errMsg.equals (""))
        && ((clazz = t.getMessage ()) == null || clazz.equals ("")))
    {
      clazz = t.getClass ().getName ();
    }
    else
    {
      clazz = errMsg;
    }

    StringBuffer buff = new StringBuffer (SoapFaultCreator.encode (clazz));// message
    buff.append (SoapFaultConverter.SEP);
    buff.append (SoapFaultCreator.encode (getStackTrace (t)));// details
    this.detailString = buff.toString ();
  }

  /**
   * Return the detail string.
   */
  String getDetailString ()
  {
    return detailString;
  }

  /**
   * Utility method: get stacktrace for a throwable
   */
  private static String getStackTrace (Throwable t)
  {
    try
    {
      StringWriter sw = new StringWriter ();
      t.printStackTrace (new PrintWriter (sw));
      return sw.toString ();
    }
    catch (Exception ex)
    {
      // report no stack trace
      return null;
    }
  }
}
