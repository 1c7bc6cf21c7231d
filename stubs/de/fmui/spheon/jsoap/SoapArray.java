/*
 * Stand-in for the SOAP-encoded array of the jsoap SOAP library, which no registry serves: a dense
 * one-dimensional array with lower bound 0.
 */
package de.fmui.spheon.jsoap;

import java.lang.reflect.Array;
import java.util.Arrays;

public class SoapArray {
  private final Class componentType;
  private final Object[] values;

  public SoapArray(Class componentType, Object[] values) {
    this.componentType = componentType;
    this.values = values;
  }

  /** The inclusive lower bound per dimension. */
  public int[] getLower() {
    return new int[] {0};
  }

  /** The inclusive upper bound per dimension; -1 for an empty array. */
  public int[] getUpper() {
    return new int[] {values.length - 1};
  }

  public Object get(int index) {
    return values[index];
  }

  public boolean exists(int index) {
    return index >= 0 && index < values.length;
  }

  public int getLength() {
    return values.length;
  }

  public Object[] getJavaArray() {
    return values;
  }

  /** A copy whose run-time type is an array of the component type (String[] for strings). */
  public Object[] toArray() {
    return Arrays.copyOf(values, values.length, (Class<Object[]>) Array.newInstance(componentType, 0).getClass());
  }

  @Override
  public String toString() {
    return Arrays.toString(values);
  }
}
