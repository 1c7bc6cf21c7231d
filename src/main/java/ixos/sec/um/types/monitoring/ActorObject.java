package ixos.sec.um.types.monitoring;

import ixos.sec.sso.AccessInfo;
import ixos.sec.util.PrincipalString;
import ixos.sec.util.UMSUserString;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;

/**
 * Implements a unified representation of the principal that causes the change 
 * in the object. Used for monitoring the attribute changes.
 * 
 *  
 * 
 */
public class ActorObject {
    /** String representation of this object */
    private String actorString;
    
    /**
     * Creates a new instance of this class for specified user.
     * @param accinf user access info
     */
    public ActorObject(AccessInfo accinf) {
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(UMSUserString.getUserString(accinf));
        sb.append('\\');
        sb.append(accinf.getUserId());
        sb.append('>');
        actorString = sb.toString();
    }
    
    /**
     * Creates a new instance of this class from specified attributes.
     * @param attrs attributes from DB, containing "_clientele","_domain",
     * "_name","objectClass","ixUniqueIdentifier" data. 
     */ 
    public ActorObject(Attributes attrs) {
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        // Attributes.get returns null for an absent id, so a missing attribute fails with a
        // NullPointerException, which is not caught here. Only a NamingException is caught.
        try {
            sb.append(PrincipalString.getPrincipalString(
                    (String) attrs.get("_clientele").get(),
                    (String) attrs.get("_domain").get(),
                    (String) attrs.get("_name").get(),
                    (String) attrs.get("objectClass").get()));
            sb.append('\\');
            sb.append((String) attrs.get("ixUniqueIdentifier").get());
        } catch (NamingException e) {
            // unreadable attributes leave the representation incomplete
        }
        // The closing bracket is appended even after a NamingException. A failure while reading
        // the principal parts gives "<>", and a failure on ixUniqueIdentifier gives
        // "<principal\>".
        sb.append('>');
        actorString = sb.toString();
    }
    
    /**
     * Returns a String representation of this object.
     */
    public String toString() {
        return actorString;
    }
}
