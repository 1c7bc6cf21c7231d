package ixos.sec.um.types.monitoring;

import javax.naming.directory.Attributes;

/**
 * Implements a unified representation of the object that's accessed/modified by
 * an user. Used for monitoring the resource access.
 * 
 *  
 * 
 */
public class AccessObject {
    /** String representation of this object */
    private String accessedObjectString;
    
    /**
     * Constructor
     * @param attributes attributes from DB, containing "_clientele","_domain",
     * "_name","objectClass","ixUniqueIdentifier" data. 
     */
    public AccessObject(Attributes attributes) {
        // Delegates to ActorObject, so the result has the same "<principal\id>" form and the same
        // handling of unreadable attributes.
        accessedObjectString = new ActorObject(attributes).toString();
    }
    
    /**
     * Constructor for a server, session or portal
     * @param type principal type of the accessed object
     * @param objectName name of the object
     * @param clientele client
     * @param domain domain
     */
    public AccessObject(String type, String objectName, String clientele,
            String domain) {
        // Builds "<type\name\clientele\domain>". For example, type "server", name "s1", clientele
        // "c" and domain "d" give "<server\s1\c\d>". A null part is appended as "null".
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(type);
        sb.append('\\');
        sb.append(objectName);
        sb.append('\\');
        sb.append(clientele);
        sb.append('\\');
        sb.append(domain);
        sb.append('>');
        accessedObjectString = sb.toString();
    }

    /**
     * Constructor for an object from the specified domain
     * @param type principal type of the accessed object
     * @param objectName name of the object
     * @param domain domain
     */
    public AccessObject(String type, String objectName, String domain) {
        // Three-part form "<type\name\domain>". Parts are not escaped, so only the number of
        // separators tells it apart from the other forms.
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(type);
        sb.append('\\');
        sb.append(objectName);
        sb.append('\\');
        sb.append(domain);
        sb.append('>');
        accessedObjectString = sb.toString();
    }

    /**
     * Constructor for a fully specified object
     * @param type principal type of the accessed object
     * @param objectName name of the object
     * @param id unique id of the object
     * @param clientele client
     * @param domain domain
     */
    public AccessObject(String type, String objectName, String id,
            String clientele, String domain) {
        // Five-part form "<type\name\id\clientele\domain>".
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(type);
        sb.append('\\');
        sb.append(objectName);
        sb.append('\\');
        sb.append(id);
        sb.append('\\');
        sb.append(clientele);
        sb.append('\\');
        sb.append(domain);
        sb.append('>');
        accessedObjectString = sb.toString();
    }

    /**
     * Returns a String id of this object.
     */
    public String toString() {
        return accessedObjectString;
    }
}
