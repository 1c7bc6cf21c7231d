/*
 * Stand-in for the client settings of the jsoap SOAP library, which no registry serves. It only
 * keeps the actor and the namespaces it is given; the messages written here do not use them.
 */
package de.fmui.spheon.jsoap;

import java.util.ArrayList;
import java.util.List;

public class SoapConfig {
  private String actor;
  private final List<String> namespaces = new ArrayList<String>();

  public void setActor(String actor) {
    this.actor = actor;
  }

  public void addNamespace(String uri) {
    namespaces.add(uri);
  }
}
