/*
 * Stand-in for the parameter list of the jsoap SOAP library, which no registry serves: the child
 * elements of one RPC element (a call or its response), in document order.
 */
package de.fmui.spheon.jsoap;

import java.util.ArrayList;
import java.util.List;

public class ParamBag {
  private final List<Parameter> parameters = new ArrayList<Parameter>();

  public ParamBag(Entry rpcElement) {
    for (Entry child : rpcElement.getChildren()) {
      parameters.add(new Parameter(child));
    }
  }

  public int size() {
    return parameters.size();
  }

  public Parameter getParameter(int index) {
    return parameters.get(index);
  }
}
