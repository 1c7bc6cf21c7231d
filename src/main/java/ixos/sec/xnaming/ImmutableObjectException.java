package ixos.sec.xnaming;

import javax.naming.NamingException;

/**
 * This exception is thrown if a class requests modification of an 
 * immutable object.
 */
public class
  ImmutableObjectException
extends NamingException
{
  /**
   * The message is passed to NamingException as the explanation for the rejected modification.
   */
  public
    ImmutableObjectException(String msg)
  {
    super(msg);
  }

  public
    ImmutableObjectException()
  {
    super();
  }
}
