package ixos.sec.um.types;

import ixos.sec.um.UserMgmtException;

import java.util.Map;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Class containing properties and logic specific for groups.
 *
 */
public class GroupType extends UMPrincipal {
	/**
	 * Shared by all groups; loaded lazily on first use.
	 */
	private static Map attributeDefinitions = null;

	/**
	 * constructor for object when being reloaded,
	 * data is filled up via set method;
	 */
	GroupType(Attributes myAttrs) throws UserMgmtException {
		super(myAttrs);
	}

	/**
	 * Notification that this object is about to be created.
	 */
	void preCreate() throws UserMgmtException {
		super.preCreate();

		Attributes attr = new BasicAttributes();
		attr.put("ixState", "enabled");
		update(attr);
	}

	/**
	 * Provides the internal attribute/logic implementation type to the
	 * superclass for internal purposes
	 */
	Map getAttributeDefinitions() throws UserMgmtException {
		if (attributeDefinitions == null) {
			attributeDefinitions = getInternalSchema("ixGroup");
		}
		return attributeDefinitions;
	}

	/**
	 * removes the mail attr from the avail. attrs of a group
	 */
	protected void set(Attributes attrs) throws UserMgmtException {
		super.set(attrs);
		// mail is removed after every set, so a group never carries mail even if the stored data
		// has it.
		myAttrs.remove("mail");
	}
}//class
