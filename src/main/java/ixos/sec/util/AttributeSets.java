package ixos.sec.util;

import de.fmui.spheon.jsoap.SoapArray;

import ixos.sec.um.PrincipalImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Creates query selectors
 *
 */
public final class AttributeSets {
  /**
   * Only "basic" is recognised by getAttributeSet. principal2ArrayList treats every other name,
   * including "full", as the full set.
   */
  public static final String ATTRIBUTESET_BASIC = "basic";
  public static final String ATTRIBUTESET_FULL = "full";
  private static Map<String, Integer> attrNameMapBasic = null;
  /*
   * 0 _clientele
   * 1 _domain
   * 2 _name
   * 3 ixUniqueIdentifier
   * 4 objectClass
   * 5 ixDisplayName
   * 6 mail
   * 7 description
   * 8 ixState
   */
  private static final String[] BASICINFOSET = { "_clientele",
      "_domain", "_name",
      "ixUniqueIdentifier", "objectClass",
      "ixDisplayName", "mail",
      "description", "ixState" };

  static {
    // Maps each basic attribute name to its position in BASICINFOSET. It is filled once here and
    // used for both membership tests and index lookups.
    attrNameMapBasic = new HashMap<String, Integer>(BASICINFOSET.length);
    for (int i = 0; i < BASICINFOSET.length; i++) {
      attrNameMapBasic.put(BASICINFOSET[i], new Integer(i));
    }
  }

  /**
   * Converts Attributes to a String[]
   * @param attrs attributes
   * @return String representation of attributes in the form
   * ["key","value","key","value"]
   */
  public static String[] attributes2StringArray(final Attributes attrs) {
    // The capacity assumes one value per attribute. Multi-valued attributes simply grow the list.
    final ArrayList<String> res = new ArrayList<String>(attrs.size() * 2);
    appendAttributes2ArrayList(attrs, res);
    return arrayList2StringArray(res);
  }

  /**
   * Converts Attributes to a Map
   * @param attrs attributes
   * @return Map with attribute ids as keys and their first values as values
   */
  public static Map attributes2Map(Attributes attrs) {
    // Only the first value of each attribute is kept. The cast requires every attribute to be a
    // BasicAttribute.
    final Map result = new HashMap(attrs.size());
    final Enumeration attrEn = attrs.getAll();
    BasicAttribute attr;
    while (attrEn.hasMoreElements()) {
      attr = (BasicAttribute) attrEn.nextElement();
      try {
        result.put(attr.getID(), attr.get());
      } catch (final NamingException ne) {
        // skip attributes whose value cannot be read
      }
    }
    return result;
  }

  /**
   * Appends attributes to the arraylist in the form <code>key,value</code>,
   * where key and value are Strings
   * @param attrs attributes
   * @param list list to append to
   */
  private static void appendAttributes2ArrayList(final Attributes attrs,
      final ArrayList list) {
    try {
      // Works on a clone so that removing the handled basic attributes leaves the caller's set
      // unchanged. Attributes.clone does not clone the attributes themselves.
      final Attributes attribsLeft = (Attributes) attrs.clone();
      // handle attributes from basic set first
      final String attrSetBasic[] = getAttributeSet(ATTRIBUTESET_BASIC);
      // Basic attributes come first, in BASICINFOSET order, and only their first value is written.
      // Further values of a basic attribute are dropped.
      for (int i = 0; i < attrSetBasic.length; i++) {
        final String attrName = attrSetBasic[i];
        final Attribute attr = attribsLeft.get(attrName);
        if (attr != null) {
          list.add(attrName);
          // The raw value is stored here. It must be a String, or arrayList2StringArray fails on
          // the cast later.
          list.add(attr.get());
          attribsLeft.remove(attrName);
        }
      }
      // handle other attributes
      final NamingEnumeration attrsEn = attribsLeft.getAll();
      NamingEnumeration valuesEn;
      Attribute attr;
      while (attrsEn.hasMore()) {
        attr = (Attribute) attrsEn.next();
        valuesEn = attr.getAll();
        while (valuesEn.hasMore()) {
          // Remaining attributes produce one key/value pair per value. For example, member with
          // values a and b gives member,a,member,b.
          final String object = (String) valuesEn.next();
          list.add(attr.getID());
          list.add(object);
        }
      }
    } catch (final NamingException e) {
      // Pairs appended before the failure stay in the list, and the rest of this set is skipped.
      e.printStackTrace();
    }
  }

  /**
   * Removes all non-basic attributes from collection of Attributes.
   * The method makes a side effect on the given collection, the non-basic
   * attributes are removed in place.
   * @param collection collection, containing Attributes
   */
  public static void removeNonBasicAttributes(final Collection collection) {
    for (final Iterator it = collection.iterator(); it.hasNext();) {
      final Attributes attrs = (Attributes) it.next();
      // Modifies each Attributes in place. Every element of the collection must be an Attributes.
      for (final Enumeration en = attrs.getIDs(); en.hasMoreElements();) {
        final String id = (String) en.nextElement();
        if (!attrNameMapBasic.containsKey(id))
          attrs.remove(id);
      }
    }
  }

  /**
   * Converts a Collection of Attributes into String[] array
   * @param coll Collection of Attributes
   * @return String[] array with attributes as [KEY1,VAL1,KEY2,VAL2]
   */
  public static String[] attributesCollection2StringArray(final Collection coll) {
    // The capacity assumes every set holds all nine basic attributes.
    final ArrayList<String> result = new ArrayList<String>(coll.size() * 2
        * getAttributeSet(ATTRIBUTESET_BASIC).length);
    for (final Iterator it = coll.iterator(); it.hasNext();) {
      appendAttributes2ArrayList((Attributes) it.next(), result);
    }
    return arrayList2StringArray(result);
  }

  /**
   * Converts a collection of Strings to String[] array
   * @param coll the collection of Strings
   * @return String[] array
   */
  public static String[] collection2StringArray(final Collection coll) {
    final String[] result = new String[coll.size()];
    final Iterator it = coll.iterator();
    int i = 0;
    while (it.hasNext()) {
      result[i++] = (String) it.next();
    }
    return result;
  }

  /**
   * Converts a list of pairs (Strings) from DB to Map
   * @param dbList the List as returned by the database handler
   * @return Map of Strings with key/value pairs
   */
  public static Map<String, String> dbList2Map(final List dbList) {
    // Only the first row is read, and each entry is split at its first '='. "mail=a=b" gives key
    // mail with value "a=b". An entry without '=' throws StringIndexOutOfBoundsException, and a
    // repeated key keeps its last value.
    final Map<String, String> map = new HashMap<String, String>(dbList.size());
    if (dbList.size() != 0) {
      final String[] resultsFromDB = (String[]) dbList.get(0);
      for (int i = 0; i < resultsFromDB.length; i++) {
        final String str = resultsFromDB[i];
        final int mark = str.indexOf("=");
        map.put(str.substring(0, mark), str.substring(mark + 1));
      }
    }
    return map;
  }

  /**
   * Converts the List from DB to a StringArray
   * @param dbList the List as returned by the database handler
   * @return String[] array with the ids from the "entryName=id" results
   */
  public static String[] dbList2StringArray(final List dbList) {
    final String[] result = new String[dbList.size()];
    for (int i = 0; i < dbList.size(); i++) {
      // 0: "entryName=id";
      final String stringFromDB = (String) ((List) dbList.get(i)).get(0);
      // split breaks at every '=', so "x=1=2" yields "1". An entry without '=' throws
      // ArrayIndexOutOfBoundsException.
      final String[] strings = stringFromDB.split("=");
      // 1: id
      result[i] = strings[1];
    }
    return result;
  }

  /**
   * Takes the names (_name) of the Principals returned from DB
   * @param dbList the List as returned by the database handler
   * @return Collection of name-only principals Strings
   */
  public static Collection dbList2NameOnlyCollection(final List dbList) {
    if (dbList.size() == 0) {
      return new ArrayList<String>();
    }
    // Each row must be a String[] in BASICINFOSET order, which puts _name at index 2.
    final int nameIndex = getAttributeIndexInBasicSet("_name");
    final List<String> result = new ArrayList<String>(dbList.size());
    for (int i = 0; i < dbList.size(); i++) {
      final String resultsFromDB[] = (String[]) dbList.get(i);
      result.add(resultsFromDB[nameIndex]);
    }
    return result;
  }

  /**
   * Gets index of the basic attribute selector set
   * @param attributeName the name of the attribute to search
   * @return -1 if attribute not present in this set
   */
  public static int getAttributeIndexInBasicSet(final String attributeName) {
    final Object o = attrNameMapBasic.get(attributeName);
    if (o == null)
      return -1;
    return ((Integer) o).intValue();
  }

  /**
   * Returns the appropriate selector set for the given parameter
   * @param attributeSetName the name of the selector set that should be
   * returned
   * @return the appropriate selector set; i.e. for <code>basic</code> an
   * array with a few principal attributes is returned
   */
  public static String[] getAttributeSet(final String attributeSetName) {
    // Returns the shared array itself, which must not be modified, because attrNameMapBasic would
    // no longer match it. Any other name yields null.
    if (AttributeSets.ATTRIBUTESET_BASIC.equals(attributeSetName)) {
      return BASICINFOSET;
    } else
      return null;
  }

  /**
   * Converts a Map object to a String[]
   * @param map Map with <String,String> objects
   * @return String representation of Map in the form
   * ["key","value","key","value"]
   */
  public static String[] map2StringArray(final Map map) {
    // Keys and values must be Strings. Pair order follows the map's key iteration.
    final String[] result = new String[map.size() * 2];
    int i = 0;
    final Set keys = map.keySet();
    for (final Iterator it = keys.iterator(); it.hasNext();) {
      final String key = (String) it.next();
      final String value = (String) map.get(key);
      result[i++] = key;
      result[i++] = value;
    }
    return result;
  }

  /**
   * Converts the String representation of the principal property selection to
   * the appropriate scheme representation
   * @param array selection, each item in the selection must be either a
   * simple principal attribute or in the form
   * <code>attrName=attrValue</code>
   * @param attrs attributes to append to array
   * @return String[] array with the selection items followed by the
   * attributes as <code>attrName=attrValue</code>
   */
  public static String[] mergeSelectorAndAttributes(final String[] array,
      final Attributes attrs) {
    // Selector items keep their order and come first. After them comes one "key=value" entry per
    // attribute value.
    final ArrayList<String> result = new ArrayList<String>(array.length
        + attrs.size());
    for (int i = 0; i < array.length; i++) {
      result.add(array[i]);
    }
    for (final Enumeration en = attrs.getIDs(); en.hasMoreElements();) {
      final String key = (String) en.nextElement();
      Enumeration ens = null;
      try {
        ens = attrs.get(key).getAll();
      } catch (final NamingException e) {
        e.printStackTrace();
      }
      while (ens.hasMoreElements()) {
        final String value = (String) ens.nextElement();
        result.add(key + "=" + value);
      }
    }
    return arrayList2StringArray(result);
  }

  /**
   * Converts all objects in input array to strings and returns result array
   * @param array input array with (String) objects
   * @return result array with String entries
   */
  public static String[] objectArray2StringArray(final Object[] array) {
    // A null array gives an empty result. Each entry is trimmed, so a null entry throws
    // NullPointerException.
    if (array == null) {
      return new String[0];
    }
    final String[] result = new String[array.length];
    for (int i = 0; i < result.length; i++) {
      result[i] = ((String) array[i]).trim();
    }
    return result;
  }

  /**
   * Converts a Principal to a new list of Strings
   * @param principal Principal to write to a list
   * @param type attribute set that needs to be read
   * @return the list
   */
  public static ArrayList<String> principal2ArrayList(final Principal principal,
      final String type) {
    // handle basic attributes separately using hand-copy
    final ArrayList<String> result = new ArrayList<String>(18);
    // Basic attributes are copied in BASICINFOSET order into a list sized for 9 pairs (18
    // entries). _clientele, _domain, _name and objectClass are always written, even when their
    // value is null.
    result.add("_clientele");
    result.add(principal.getClientele());
    result.add("_domain");
    result.add(principal.getDomain());
    result.add("_name");
    result.add(principal.getName());
    // some of the attributes may be null
    if (principal.getId() != null) {
      result.add("ixUniqueIdentifier");
      result.add(principal.getId().toString());
    }
    result.add("objectClass");
    result.add(principal.getType());
    if (principal.getDisplayName() != null) {
      result.add("ixDisplayName");
      result.add(principal.getDisplayName());
    }
    if (principal.getMail() != null) {
      result.add("mail");
      result.add(principal.getMail());
    }
    if (principal.getDescription() != null) {
      result.add("description");
      result.add(principal.getDescription());
    }
    if (principal.getState() != null) {
      result.add("ixState");
      result.add(principal.getState());
    }
    // Any type other than "basic" also adds the remaining attributes, one pair per value. Basic
    // names are skipped because they were already written.
    if (!ATTRIBUTESET_BASIC.equals(type)) {
      // handle principal attributes
      for (final String key : (Collection<String>) principal.getKeys()) {
        if (getAttributeIndexInBasicSet(key) == -1) {
          final Enumeration ens = principal.get(key).getAll();
          while (ens.hasMoreElements()) {
            final String value = (String) ens.nextElement();
            result.add(key);
            result.add(value);
          }
        }
      }
    }
    return result;
  }

  /**
   * Converts a Principal to a String[] array with [attr1,val1,attr2,val2,...]
   * @param principal Principal to convert
   * @return String[] representation of the principal
   */
  public static String[] principal2StringArray(final Principal principal) {
    return arrayList2StringArray(principal2ArrayList(principal,
        ATTRIBUTESET_FULL));
  }

  /**
   * Converts a Collection of principals to String[]
   * @param principals Collection of principals
   * @param type "basic" for the basic attributes only, any other value for
   * the whole attribute list in the form "[attr1,val1,attr2,val2,...]"
   * @return String[] array
   */
  public static String[] principalCollection2StringArray(
      final Collection principals, final String type) {
    // The capacity assumes basic-only records of 9 pairs each. The full set grows the list as
    // needed.
    final int mapSize = principals.size()
        * getAttributeSet(ATTRIBUTESET_BASIC).length * 2;
    final ArrayList<String> result = new ArrayList<String>(mapSize);
    for (final Iterator it = principals.iterator(); it.hasNext();) {
      result.addAll(principal2ArrayList((Principal) it.next(), type));
    }
    return arrayList2StringArray(result);
  }

  /**
   * Creates Attributes from SoapArray object
   * @param array SoapArray
   * @return Attributes representation of the array
   */
  public static Attributes soapArray2Attributes(final SoapArray array) {
    // Reads the first dimension from lower to upper bound inclusive as key/value pairs. A trailing
    // key without a value gets "", and the text "null" becomes "".
    final Attributes result = new BasicAttributes();
    BasicAttribute lastAttribute = null;
    final int row = 0;
    final int[] lower = array.getLower();
    final int start = lower[row];
    final int[] upper = array.getUpper();
    final int stop = upper[row];
    String key;
    for (int i = start; i <= stop; i += 2) {
      //only handle pairs in this loop
      key = ((String) array.get(i)).trim();
      String val = "";
      // check if value is present
      if (i + 1 <= stop) {
        val = ((String) array.get(i + 1)).trim();
        // make null valued strings empty
        if ("null".equals(val))
          val = "";
      }
      // check if attribute is already present
      if (i > start && key.equals((lastAttribute).getID())) {
        lastAttribute.add(val);
      } else {
        if (lastAttribute != null) {
          result.put(lastAttribute);
        }
        lastAttribute = new BasicAttribute(key, val, true);
      }
    }
    if (lastAttribute != null) {
      result.put(lastAttribute);
    }
    return result;
  }

  /**
   * Create a SoapArray from collection of values
   * @param values value collection
   * @return SoapArray
   */
  public static SoapArray getSoapArrayFromValuesCollection(
      final Collection values) {
    Object[] objectArray = new Object[values.size()];
    objectArray = values.toArray(objectArray);
    // The element type is taken from the first element, so an empty collection throws
    // ArrayIndexOutOfBoundsException.
    return new SoapArray(objectArray[0].getClass(), objectArray);
  }

  /**
   * Creates a SoapArray from given Attributes
   * @param attrs Attributes to translate
   * @return SoapArray object
   */
  public static SoapArray getSoapArrayFromAttributes(final Attributes attrs) {
    final String[] stringArray = attributes2StringArray(attrs);
    return new SoapArray(String.class, stringArray);
  }

  /**
   * Translates String[] array into Attributes
   * @param array the String[] in form [KEY,VALUE,...]
   * @param offset start index
   * @param length number of entries to read
   * @return Attributes object
   */
  public static Attributes stringArray2Attributes(final String[] array,
      final int offset, final int length) {
    final Attributes result = new BasicAttributes();
    if (length == 0)
      return result;
    // The format is chosen by the first entry. If it contains '=', entries are "key=value".
    // Otherwise exactly 9 entries are positional basic values, and any other length is read as
    // key/value pairs.
    if (array[offset].indexOf("=") == -1) {
      final String attrbasic[] = getAttributeSet(ATTRIBUTESET_BASIC);
      BasicAttribute lastAttribute = null;
      if (length == attrbasic.length) {
        // NOTE: for using on basic attribute set only!
        for (int i = offset; i < offset + length; i++) {
          String val = array[i];
          // make null valued strings empty
          if ("null".equals(val))
            val = "";
          // Positional form: array[offset] is _clientele, array[offset+2] is _name, and so on,
          // following BASICINFOSET.
          final String key = attrbasic[i - offset];
          result.put(new BasicAttribute(key, val, true));
        }
      } else {
        // use full selection set
        for (int i = offset; i < offset + length; i += 2) {
          final String key = array[i];
          String val = array[i + 1];
          // make null valued strings empty
          if ("null".equals(val))
            val = "";
          // check if attribute is already present
          if (i > offset && key.equals((lastAttribute).getID())) {
            lastAttribute.add(val);
          } else {
            if (lastAttribute != null) {
              result.put(lastAttribute);
            }
            lastAttribute = new BasicAttribute(key, val, true);
          }
        }
        result.put(lastAttribute);
      }
    } else {
      for (int i = offset; i < offset + length; i++) {
        // The key ends at the first '=', so the value may contain '='. Repeats of a key merge
        // wherever they occur.
        final int markPosition = array[i].indexOf("=");
        final String key = array[i].substring(0, markPosition);
        String val = array[i].substring(markPosition + 1);
        // make null valued strings empty
        if ("null".equals(val))
          val = "";
        // check if attribute is already present
        if (result.get(key) == null) {
          result.put(new BasicAttribute(key, val, true));
        } else {
          result.get(key).add(val);
        }
      }
    }
    return result;
  }

  /**
   * Translates String[] array into Principal form
   * @param array the String[] in form [KEY,VALUE,...]
   * @return Principal object
   */
  public static Principal stringArray2Principal(final String[] array) {
    return new PrincipalImpl(stringArray2Attributes(array, 0, array.length));
  }

  /**
   * Translates String[] array into Principal form
   * @param array the String[] in form [KEY,VALUE,...]
   * @param offset start index
   * @param length number of entries to read
   * @return Principal object
   */
  public static Principal stringArray2Principal(final String[] array,
      final int offset, final int length) {
    return new PrincipalImpl(stringArray2Attributes(array, offset, length));
  }

  /**
   * Transfers a String array to Collecion of Principals
   * @param array the String[] in form [KEY,VALUE,...]
   * @return collection ot principals
   */
  public static Collection stringArray2PrincipalCollection(
      final String[] array) {
    if (array.length == 0) {
      return new ArrayList<Principal>(0);
    }
    final int mapSize = getAttributeSet(ATTRIBUTESET_BASIC).length;
    // The count is only a capacity estimate and is exact just for positional records.
    final int colSize = array.length / mapSize;
    final Collection<Principal> result = new ArrayList<Principal>(colSize);
    Principal p;
    int offset = 0;
    // If the first entry is "_clientele", the array holds variable-length key/value records, each
    // starting with that key. Otherwise it holds fixed positional records of 9 values.
    if (array[0].equals("_clientele")) {
      // key/value records, each starting with _clientele
      int length = 0;
      do {
        length = getFullSetLength(array, offset);
        p = stringArray2Principal(array, offset, length);
        result.add(p);
        offset += length;
      } while (offset < array.length);
    } else {
      for (int i = 0; i < array.length; i += mapSize) {
        p = stringArray2Principal(array, i, mapSize);
        result.add(p);
      }
    }
    return result;
  }

  /**
   * Moves to the end of the array or to a next record in it
   * @param array array to fetch from
   * @param offset start index
   * @return length of the record starting at offset
   */
  private static int getFullSetLength(final String[] array, final int offset) {
    // Steps over keys only, so a value equal to "_clientele" does not start a new record. For
    // [_clientele,c,_domain,d,_name,n,_clientele,...] at offset 0, it returns 6.
    int index = offset + 2;
    while ((index < array.length)
        && !array[index].equals("_clientele")) {
      index += 2;
    }
    return index - offset;
  }

  /**
   * Converts DetailedAttribute collection to a String[] array
   * @param attrCol collection of DetailedAttribute objects to convert
   * @return String[] array
   */
  public static String[] detailedAttributeCollection2StringArray(
      final Collection attrCol) {
    // Writes four entries per value: id, value, type and writable as "true" or "false".
    final ArrayList<String> result = new ArrayList<String>(attrCol.size() * 4);
    for (final Iterator it = attrCol.iterator(); it.hasNext();) {
      final DetailedAttribute attr = (DetailedAttribute) it.next();
      Enumeration ens = null;
      try {
        ens = attr.getAll();
      } catch (final NamingException e) {
        e.printStackTrace();
      }
      while (ens.hasMoreElements()) {
        final String value = (String) ens.nextElement();
        result.add(attr.getID());
        result.add(value);
        result.add(attr.getType());
        result.add(new Boolean(attr.isWritable()).toString());
      }
    }
    return arrayList2StringArray(result);
  }

  /**
   * Parses String[] array and creates Collection of DetailedAttributes
   * @param array the String[] in form
   * [key1,val1,type1,rw1,key1,val2,type1,rw1,...,key2,val1,type2,rw2...]
   * @return Collection of DetailedAttribute
   */
  public static Collection stringArray2DetailedAttributeCollection(
      final String[] array) {
    final Collection result = new ArrayList(array.length / 4);
    String lastId = null;
    Attribute lastAttribute = null;
    String lastType = null;
    boolean lastWritable = false;
    for (int i = 0; i < array.length;) {
      final String key = array[i++];
      if (lastId == null) {
        lastId = key;
        lastAttribute = new BasicAttribute(lastId);
      }
      // Only consecutive groups with the same key merge into one attribute, taking type and
      // writable from the last group. A non-adjacent repeat becomes a separate entry.
      if (!key.equals(lastId)) {
        result.add(new DetailedAttribute(lastAttribute, lastType, lastWritable));
        // switch attributes
        lastId = key;
        lastAttribute = new BasicAttribute(lastId);
      }
      // add value to attribute
      lastAttribute.add(array[i++]);
      lastType = array[i++];
      lastWritable = Boolean.valueOf(array[i++]).booleanValue();
    }
    // write last attribute to result
    if (lastAttribute != null) {
      result.add(new DetailedAttribute(lastAttribute, lastType, lastWritable));
    }
    return result;
  }

  /**
   * Converts result ArrayList to a String[] using <code>intern</code> method
   * @param list arraylist to convert
   * @return String[] array converted from list
   */
  private static String[] arrayList2StringArray(final ArrayList list) {
    final String[] result = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      // Interned so that repeated keys share one instance. Every element must be a non-null
      // String.
      result[i] = ((String) list.get(i)).intern();
    }
    return result;
  }
}
