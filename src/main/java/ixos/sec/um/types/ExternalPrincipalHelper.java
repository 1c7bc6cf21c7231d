package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.um.ImmutableObjectException;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Constants;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.server.ExceptionArrayGenerator;
import ixos.sec.xnaming.NamingContext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

/**
 * Helper-class that implements behaviour/logic that differentiates
 * external (imported) UMPrinciples from regular UMPrinciples.
 *
 */
public class ExternalPrincipalHelper {

	/**
	 * One log context shared by all helper instances; debug and dev output below is gated on its
	 * levels.
	 */
	private static final Log.Context LC = new Log.Context();

	/**
	 * base-principal, object whose behaviour is influenced by this helper;
	 * must be non-null;
	 */
	private UMPrincipal fExternalPrince = null;

	/**
	 * constructor for helper-instance;
	 */
	public ExternalPrincipalHelper(UMPrincipal prince) {
		// The helper holds the principal by reference and reads its name, domain, type and
		// attributes at each call, so it always sees the principal's current state.
		fExternalPrince = prince;
	}

	/**
	 * Accesses the user-context through Naming to retrieve
	 * up-to-date informations.
	 */
	NamingContext getExternalContext() throws UserMgmtException {

		// A fresh naming context is looked up per call from the principal's clientele and domain;
		// a NamingException becomes an OperationFailedException, with the stack trace logged only
		// when debug is on.
		try {
			return NamingContext.getInstance
				(fExternalPrince.getClientele(),fExternalPrince.getDomain());
		}
		catch (NamingException nx) {
			if (LC.debugOn()) {
				StringWriter st = new StringWriter();
				nx.printStackTrace(new PrintWriter(st));
				LC.debug("getExternalContext", st.toString());
			}

			throw new OperationFailedException(
				ExceptionArrayGenerator.getOperationFailed
					("getExternalContext", fExternalPrince, nx));
		}
	}

	/**
	 * persists the names of the attributes retrieved from the external
	 * source in the externalKeys-attribute;
	 *
	 * @param retrievedAttrs
	 *					  attributes retrieved from external source
	 * @param update  whether to update or change the external principal
	 * @return attr-keys persisted to externalKeys-account-attribute
	 * @throws UserMgmtException in case of persisting error
	 */
	private Collection persistSynchronizedKeys(Attributes retrievedAttrs, boolean update)
		throws UserMgmtException {

		// Every attribute ID of the retrieved set becomes one value of the multi-valued
		// externalKeys attribute; an empty set writes externalKeys with no values.
		Collection keyList = new ArrayList(10);
		BasicAttribute synchedAttr = new BasicAttribute("externalKeys");
		String key;
		Enumeration myKeys = retrievedAttrs.getIDs();

		while (myKeys.hasMoreElements()) {

			key = (String)myKeys.nextElement();
			synchedAttr.add(key);
			keyList.add(key);
		}

		LC.debug("persistSynchronizedKeys","persisting external keys: " + keyList);

		//set retrieved externally synching attributes-keys
		BasicAttributes updateAttrs = new BasicAttributes();
		updateAttrs.put(synchedAttr);

		// preCreate passes true, while the principal is being created; all other callers pass
		// false.
		if (update) fExternalPrince.update(updateAttrs);
		else fExternalPrince.change(updateAttrs);

		return keyList;
	}

	/**
	 * retrieves keys for external attributes from attribute "externalKeys",
	 * if such an attribute does not exist, attrs from
	 * external source are retrieved and synched-attr created from their keys
	 *
	 * @return Collection of keys of external attributes
	 * @throws UserMgmtException in case of naming error
	 */
	Collection getStoredExternalAttrKeys() throws UserMgmtException {
		Collection syncAttrList = new ArrayList();

		// A missing externalKeys attribute means the keys were never stored; a present one is
		// trusted as is and the external source is not asked.
		Attribute synchedKeysAttr = (Attribute)
			fExternalPrince.getMyAttrs().get("externalKeys");

		if (synchedKeysAttr == null) {
			LC.debug("getStoredExternalAttrKeys", "externalKeys key not yet set for " +
				fExternalPrince.getName());

			//access external attrs and persist names of extern attributes
			//in externalKeys-attribute;
			//repeatedly accessing external source is avoided by this;
			//if null is returned, the external object does not exist and
			//must be flagged as orphaned
			Attributes apiAttrSource = retrieveAttrsFromExternal();
			// Null means the lookup failed, so only isOrphaned is written and an empty list is
			// returned; externalKeys stays unset, so the next call tries the external source
			// again.
			if (apiAttrSource == null) {
				Attributes orphanAttr = new BasicAttributes();
				orphanAttr.put("isOrphaned", Boolean.TRUE.toString());
				fExternalPrince.change(orphanAttr);
			}
			else {
				// isOrphaned is put before the keys are persisted below, so here it is listed
				// among the external keys.
				apiAttrSource.put("isOrphaned", Boolean.FALSE.toString());
				fExternalPrince.change(apiAttrSource);

				syncAttrList = persistSynchronizedKeys(apiAttrSource, false);
			}
		}
		else {
			try {
				String syncedKey;

				// All values of externalKeys are copied; a read error is wrapped as
				// OperationFailedException.
				for (Enumeration keys = synchedKeysAttr.getAll();
					 keys.hasMoreElements();) {

					syncedKey = (String)keys.nextElement();
					syncAttrList.add(syncedKey);
				}
			}
			catch (NamingException nenx) {
				throw new OperationFailedException(
					ExceptionArrayGenerator.getOperationFailed
						("getStoredExternalAttrKeys", fExternalPrince, nenx));
			}
		}

		if (LC.devOn()) {
			LC.devdbg("getStoredExternalAttrKeys", "found in synched-keys-attribute: " +
				syncAttrList);
		}

		return syncAttrList;
	}

	/**
	 * @return a copy of the external attributes, null if they could not be accessed
	 * @throws UserMgmtException in case of naming error
	 */
	private Attributes retrieveAttrsFromExternal() throws UserMgmtException {
		NamingContext context = null;
		Attributes externalAttrs = null;

		try {
			context = getExternalContext();
			// Only the type "ixUser" is read as a user; every other type is read as a group.
			if (fExternalPrince.getType().equals("ixUser")) {
				externalAttrs = context.getUserAttributes(fExternalPrince.getName());
			}
			else externalAttrs = context.getGroupAttributes(fExternalPrince.getName());
		}
		catch (NamingException nemx) {

			// Only a NamingException from the attribute lookup gives null; a failure in
			// getExternalContext propagates as UserMgmtException instead.
			LC.warn("retrieveAttrsFromExternal","Error while accessing external attributes of user " +
				fExternalPrince.getPrincipalString() + ": " + nemx.getMessage());
			return null;
		}

		if (LC.devOn()) {
			LC.devdbg("retrieveAttrsFromExternal", "retrieved attrs: " + externalAttrs);
		}

		// Callers put isOrphaned and other entries into the result; the clone keeps those
		// additions off the object the context returned.
		return (Attributes)externalAttrs.clone();
	}

	/**
	 * @throws UserMgmtException in case of naming error
	 */
	public void preCreate() throws UserMgmtException {
		// External principals must not be created with a given ixUniqueIdentifier.
		if (fExternalPrince.getMyAttrs().get("ixUniqueIdentifier") != null) {
			throw new OperationFailedException
				(new Object[] {"create",fExternalPrince,"cannot give id"});
		}

		//accesses external attrs and persists names of extern attributes
		//in externalKeys-attribute
		Attributes externalAttributes = retrieveAttrsFromExternal();

		if (externalAttributes == null) {
			throw new UserMgmtException(
				"JSEC:02030",
				"The external user/group does not exist: {0} in domain {1}",
				new Object[] {fExternalPrince.getName(), fExternalPrince.getDomain()});
		}
		else {
			// The keys are persisted before isOrphaned is added, so on creation isOrphaned is not
			// listed in externalKeys; the external values are then written with update.
			persistSynchronizedKeys(externalAttributes, true);
			externalAttributes.put("isOrphaned", Boolean.FALSE.toString());
			fExternalPrince.update(externalAttributes);
		}
	}

	/**
	 * checks that no externally synched attribute is given with values
	 * differing from the current ones; names of externally synched
	 * attributes are persisted in the multi-valued externalKeys-attribute
	 *
	 * @throws UserMgmtException if trying to modify external attrs
	 */
	public Attributes preChange(Attributes changeAttrs)
		throws UserMgmtException {

		Collection externAttrs = getStoredExternalAttrKeys();

		// Only stored external keys that also appear in changeAttrs are checked; other attributes
		// pass untouched, and changeAttrs is returned unchanged.
		for (Iterator ext = externAttrs.iterator(); ext.hasNext();) {

			String attrKey = (String)ext.next();
			Attribute attr = changeAttrs.get(attrKey);

			if (attr == null) continue;

			Enumeration values = null;
			PrincipalAttribute expValues = null;

			try {
				values = attr.getAll();
				expValues = fExternalPrince.get(attrKey);
			}
			catch (NamingException nenx) {
				throw new OperationFailedException(
					ExceptionArrayGenerator.getOperationFailed
						("preChange", fExternalPrince, nenx));
			}

			boolean allValuesExpSame = true;

			// The size check rejects a subset or superset that the containment loop alone would
			// accept: with stored mail {a}, {a} passes, while {b} and {a, b} both throw.
			if (attr.size() != expValues.size()) {
				throw new ImmutableObjectException
					(new Object[] {attrKey, fExternalPrince.getPrincipalString()});
			}
			while (values.hasMoreElements()) {
				Object nhValue = values.nextElement();
				if (!expValues.contains(nhValue)) {

					allValuesExpSame = false;
					break;
				}
			}

			if (!allValuesExpSame) {

				throw new ImmutableObjectException
					(new Object[] {attrKey, fExternalPrince.getPrincipalString()});
			}
		}//for

		return changeAttrs;
	}

	/**
	 * synchronize external attributes
	 *
	 * @throws UserMgmtException in case of naming error
	 */
	void synchronizeExternalAttrs() throws UserMgmtException {
		LC.debug("synchronizeExternalAttrs", "synching external attributes of " +
			fExternalPrince.getPrincipalString());

		Attributes externalAttrs = null;
		// On the first sync this call may already read the external source to store the keys; the
		// source is read again below.
		Collection storedKeys = getStoredExternalAttrKeys();

		//check if no stored keys are missing from externalAttrs and
		//no keys are surplus in externalAttrs
		boolean updateStoredExKeys = false;
		externalAttrs = retrieveAttrsFromExternal();

		if (externalAttrs != null) {

			// A differing count, or a stored key missing from the external set, forces the keys to
			// be rewritten; e.g. stored {cn, mail} against external {cn, sn} has equal size but
			// mail is missing.
			if (storedKeys.size() != externalAttrs.size()) {

				updateStoredExKeys = true;
			}
			else {

				for (Iterator keyIt = storedKeys.iterator();
					updateStoredExKeys == false && keyIt.hasNext(); ) {
					if (externalAttrs.get((String)keyIt.next()) == null) {

						updateStoredExKeys = true;
					}
				}
			}

			if (updateStoredExKeys) {

				LC.devdbg("synchronizeExternalAttrs","need to update persisted external keys");
				persistSynchronizedKeys(externalAttrs, false);
			}
		}

		try {
			Attributes synchedAttrs = null;
			//a missing external object is synched as orphaned
			if (externalAttrs == null) {
				externalAttrs = new BasicAttributes();
			}
			synchedAttrs = externalAttrs;

			//orphaned if externalAttrs is empty
			if (externalAttrs.size() == 0) {
				synchedAttrs.put("isOrphaned",Boolean.TRUE.toString());
			}
			else synchedAttrs.put("isOrphaned",Boolean.FALSE.toString());

			// mail and ixDisplayName are reduced to their first value; an empty string value is
			// not written here.
			Attribute mailAttr = externalAttrs.get("mail");
			if (!isNullOrEmpty(mailAttr)) {
				synchedAttrs.put("mail", mailAttr.get());
			}
			Attribute nicknameAttr = externalAttrs.get("ixDisplayName");
			if (!isNullOrEmpty(nicknameAttr)) {
				synchedAttrs.put("ixDisplayName", nicknameAttr.get());
			}

			// Only attributes whose values differ from the stored ones are written; if none
			// differ, change is not called.
			synchedAttrs = getChangedAttrs(synchedAttrs);
			if (synchedAttrs.size() > 0) {

				//persist retrieved externally synching Attrs
				LC.devdbg("synchronizeExternalAttrs", "synching attrs: " +
					synchedAttrs);
				//synched attributes are not allowed to be changed, -> 'EXTERN Modify-Protection'
				fExternalPrince.change(synchedAttrs);
			}
			else LC.devdbg("synchronizeExternalAttrs", "no attrs changed, nothing to synch");
		}
		catch (NamingException ncnx) {

			// A naming error during sync is only logged, so the caller does not see it.
			LC.warn("synchronizeExternalAttrs", "Error while synching attributes of " +
				" " + fExternalPrince.getPrincipalString() + ": " + ncnx.getMessage());
		}
	}

	/**
	 * synchronize external memberships of self
	 *
	 * @throws UserMgmtException in case of naming error
	 */
	void synchronizeExternalMemberships() throws UserMgmtException {
		UMPrincipalFactory factory = UMPrincipalFactory.getInstance();
		PrincipalRepository princRep = PrincipalRepository.getInstance();
		LC.debug("synchronizeExternalMemberships", "synching external memberships of " +
			fExternalPrince.getPrincipalString());

		//retrieve external memberships
		Collection superPrincs = factory.doGetDirectExternalUpOrDown
			(fExternalPrince.getClientele(), fExternalPrince.getDomain(),
			 fExternalPrince.getName(), fExternalPrince.getType(), true);

		//add/merge obtained memberships
		Collection superGroupIds = new ArrayList(superPrincs.size());
		Iterator grIt = superPrincs.iterator();
		while (grIt.hasNext()) {

			Principal superPrinc = (Principal)grIt.next();
			//principals without id are skipped
			if (!superPrinc.getId().equals(Constants.NO_ID)) {

				// Entries with an id are cast to UMPrincipal; the membership is added from the
				// group's side, with this principal as the member.
				UMPrincipal superPrincExt = (UMPrincipal)superPrinc;
				superPrincExt.doAddMember(fExternalPrince.getIdAsString(), "MemberRT");
				superGroupIds.add(superPrinc.getId().toString());
			}
		}

		if (LC.devOn()) {
			LC.devdbg("synchronizeExternalMemberships", "synched external memberships with: " +
				superGroupIds);
		}

		//remove "NOT anymore"-memberships
		Collection internalMembs = new ArrayList(princRep.getInternalMembershipIds
			(fExternalPrince.getIdAsString(), "MemberRT"));

		// Internal memberships minus the external ones are the memberships to remove; e.g.
		// internal {g1, g2, g3} and external {g1, g3} leave g2.
		internalMembs.removeAll(superGroupIds);

		for (Iterator memIt = internalMembs.iterator(); memIt.hasNext();) {
			String id = (String)memIt.next();
			UMPrincipal supPrinc = princRep.getPrincipal(id);

			//_internal domains do not provide external memberships;
			//internal memberships are not allowed to be removed
			if (!supPrinc.getDomain().equals("_internal")) {
				supPrinc.doRemoveMember(fExternalPrince.getIdAsString(),"MemberRT");
			}
			else {
				// Groups in _internal are dropped from the list, so the log below shows only
				// memberships actually removed.
				memIt.remove();
			}
		}

		if (LC.devOn()) {
			LC.devdbg("synchronizeExternalMemberships", "removed external memberships with: " +
				internalMembs);
		}

		//synchronize group-memberships
		String groupType = "ixGroup";

		//only groups have members to synchronize
		if (!groupType.equals(fExternalPrince.getType())) {
			// Users end here, after their memberships are synced.
			return;
		}

		//retrieve external members
		Collection groupMembers = factory.doGetDirectExternalUpOrDown
			(fExternalPrince.getClientele(), fExternalPrince.getDomain(),
			 fExternalPrince.getName(), fExternalPrince.getType(), false);

		//add/merge obtained members
		Collection memberIds = new ArrayList(groupMembers.size());
		grIt = groupMembers.iterator();
		while (grIt.hasNext()) {

			Principal member = (Principal)grIt.next();
			if (!member.getId().equals(Constants.NO_ID)) {

				fExternalPrince.doAddMember(member.getId().toString(),"MemberRT");
				memberIds.add(member.getId().toString());
			}
		}

		LC.devdbg("synchronizeExternalMemberships","synched external members: " + memberIds);
		Collection allMembers = new ArrayList
			(UMPrincipal.repository.getInternalMemberIds
				(fExternalPrince.getIdAsString(), "MemberRT"));
		// Unlike memberships, every internal MemberRT member not reported externally is removed,
		// whatever its domain.
		allMembers.removeAll(memberIds);

		//remove retracted member relationships
		for (Iterator mIt = allMembers.iterator(); mIt.hasNext();) {
			String mId = (String)mIt.next();

			fExternalPrince.doRemoveMember(mId,"MemberRT");
		}

		LC.devdbg("synchronizeExternalMemberships","removed external members: " + allMembers);
	}

	/**
	 * removes from a copy of the passed attrs all attributes whose values
	 * already match the ones of the instance
	 *
	 * @return Attributes with entries of changedAttrs,
	 * 	computed from synchingAttrs and synchedAttrs.
	 */
	private Attributes getChangedAttrs(Attributes chAttrs) {
		// Removals go to the clone while the loop enumerates the original.
		Attributes changedAttrs = (Attributes)chAttrs.clone();

		if (LC.devOn()) {
			LC.devdbg("getChangedAttrs", "start with attrs " + changedAttrs);
		}

		for (Enumeration attrs = chAttrs.getAll(); attrs.hasMoreElements();) {

			Attribute chAttr = (Attribute)attrs.nextElement();

			String aid = chAttr.getID();
			// Attributes the principal lacks, those of different size, or those whose values
			// cannot be read stay in the result as changed; only value-equal ones are removed.
			if (fExternalPrince.getMyAttrs().containsKey(aid)) {

				PrincipalAttribute synchedAttr = fExternalPrince.get(aid);
				if (synchedAttr.size() != chAttr.size()) continue;

				boolean synchedAttrIsEqual = true;
				Enumeration chValues;
				try{
					chValues = chAttr.getAll();
				}
				catch (NamingException e) {
					continue;
				}
				for (; chValues.hasMoreElements();) {
					Object nhValue = chValues.nextElement();
					if (!synchedAttr.contains(nhValue)) {
						synchedAttrIsEqual = false;
						break;
					}
				}

				if (synchedAttrIsEqual) {

					if (LC.devOn()) {
						LC.devdbg("getChangedAttrs","removing " + aid);
					}
					changedAttrs.remove(aid);
				}
			}
		}

		return changedAttrs;
	}

	// Little helper method for the attribute value
    private boolean isNullOrEmpty(Attribute attr) throws NamingException {
        // The first value is cast to String, so a non-String value fails here.
        if (attr == null || ((String)attr.get()).length() == 0) {
            return true;
        } else {
            return false;
        }
    }
}//class
