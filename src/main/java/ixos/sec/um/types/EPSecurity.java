/*
 * Creates a security group with Right and Right2 set to "0" through update, before GroupType's own
 * preCreate runs.
 */
package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class EPSecurity
        extends GroupType {
    /* >> constructor */
    EPSecurity(Attributes newAttrs) throws UserMgmtException {
        super(newAttrs);
    }

    /* >> preCreate - sets direct access rights to 0 on the new group */
    void preCreate() throws UserMgmtException {

        Attributes mod_atts = new BasicAttributes();
        mod_atts.put("Right", "0");
        mod_atts.put("Right2", "0");

        update(mod_atts);

        // The superclass preCreate runs only after the rights are set.
        super.preCreate();
    }

}
