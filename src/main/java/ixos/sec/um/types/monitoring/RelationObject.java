package ixos.sec.um.types.monitoring;

import javax.naming.directory.Attributes;

/**
 * Implements a unified representation of the relationship between two 
 * principals. Used for monitoring the relationships.
 * 
 * 
 */

public class RelationObject {
    /** String representation of this object */
    private String relationObjectString;

    /**
     * Creates a new instance of this class
     * @param relation string representation of the relation
     * @param actor principal that causes the change (attributes from DB)
     * @param object object from the relation (attributes from DB)
     */
    public RelationObject(String relation, Attributes actor, Attributes object) {
        // Builds "<relation>" followed by the actor form of each side, i.e.
        // "<relation><actor\id><object\id>".
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(relation);
        sb.append('>');
        sb.append(new ActorObject(actor));
        sb.append(new ActorObject(object));        
        
        relationObjectString = sb.toString();
    }
    
    public String toString() {
        return relationObjectString;
    }
}
