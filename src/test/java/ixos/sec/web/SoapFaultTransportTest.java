/*
 * Checks that exceptions survive the SOAP fault round trip the clients rely on. transport converts
 * a throwable to a fault with SoapFaultCreator, serialises it in an Envelope as UTF-8 bytes,
 * parses those bytes back with SoapParser, and turns the fault into a UserMgmtException with
 * SoapFaultConverter. UserMgmtException and its subclasses must come back with the same class, key
 * and message. Other throwables come back as a plain UserMgmtException with a generic key and
 * their own message.
 */
package ixos.sec.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import de.fmui.spheon.jsoap.Envelope;
import de.fmui.spheon.jsoap.SoapConfig;
import de.fmui.spheon.jsoap.SoapParser;

import ixos.sec.sso.CheckerException;
import ixos.sec.um.FailedLoginException;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.web.server.SoapFaultCreator;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** The error transport the clients rely on: exception, SOAP fault message, the same exception. */
public class SoapFaultTransportTest {

  /** Server side to fault message, message to client side. */
  private static UserMgmtException transport(Throwable t) throws Exception {
    byte[] message = new Envelope(SoapFaultCreator.convert2SoapFaultException(t)).toString()
        .getBytes(StandardCharsets.UTF_8);
    // The charset given here matches the UTF-8 encoding above, so non-ASCII parameters such as
    // "Jörg" parse back unchanged.
    Envelope received = SoapParser.read(new SoapConfig(), message, "text/xml; charset=utf-8");
    return SoapFaultConverter.getUserMgmtException(received.getFault());
  }

  private static void assertSameException(UserMgmtException sent, UserMgmtException back) {
    // assertSame on the classes fails if a subclass comes back as its base class.
    assertSame(sent.getClass(), back.getClass());
    assertEquals(sent.getKey(), back.getKey());
    assertEquals(sent.getMessage(), back.getMessage());
  }

  @Test
  public void userMgmtExceptionWithParametersAndCauseComesBack() throws Exception {
    UserMgmtException sent = new UserMgmtException(UserMgmtException.ERROR_OPERATION_FAILED,
        UserMgmtException.ERROR_OPERATION_FAILED_STR, new Object[] {"delete", "4711", "in use"},
        new IllegalStateException("db down"));
    UserMgmtException back = transport(sent);
    assertSameException(sent, back);
    // The three parameters are filled into the message in order: "delete", "4711", "in use".
    assertEquals("Operation delete on object 4711 failed: in use", back.getMessage());
    assertEquals(sent.getDetails(), back.getDetails());
  }

  @Test
  public void failedLoginAndNoPermissionKeepTheirClasses() throws Exception {
    // The parameter holds <, >, & and ' as well as a non-ASCII letter, so it tests the escaping of
    // the fault text.
    UserMgmtException login = new FailedLoginException(new Object[] {"Jörg <jdoe> & 'co'", "dom#1"});
    assertSameException(login, transport(login));
    UserMgmtException permission = new NoPermissionException(new Object[] {"jdoe", "delete", "4711"});
    assertSameException(permission, transport(permission));
  }

  @Test
  public void otherThrowablesComeBackWithGenericKeysAndTheirMessages() throws Exception {
    // An exception that is not a UserMgmtException comes back as the base class, with key
    // JSEC:05001 and its message unchanged.
    UserMgmtException back = transport(new IllegalArgumentException("bad id"));
    assertSame(UserMgmtException.class, back.getClass());
    assertEquals("JSEC:05001", back.getKey());
    assertEquals("bad id", back.getMessage());
    // A CheckerException is mapped to a key of its own, JSEC:03078, not to the generic one.
    back = transport(new CheckerException("no token invalidTokenForConnectTest"));
    assertEquals("JSEC:03078", back.getKey());
    assertEquals("no token invalidTokenForConnectTest", back.getMessage());
  }
}
