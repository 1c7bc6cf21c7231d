package ixos.sec.web.server;

import de.fmui.spheon.jsoap.SoapArray;
import de.fmui.spheon.jsoap.SoapFaultException;
import de.fmui.spheon.jsoap.util.Util;

import ixos.base.log4j.Log;
import ixos.sec.um.PrincipalServiceImpl;
import ixos.sec.um.UserManagement;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.AttributeSets;
import ixos.sec.util.PrincipalString;
import ixos.sec.util.server.UMSLock;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * SOAP-facing wrapper around PrincipalServiceImpl. Every call follows the same shape: take a UMS
 * lock (read lock for queries, change lock for writes), check the token, delegate, flatten the
 * result to strings, and release the lock in finally. Any Throwable raised inside the try block
 * leaves as a SoapFaultException.
 */
public class ServiceInterfacePrincipalServerImpl {
	/** Log4j Handler */
	private static final transient Log.Context LC = new Log.Context();

	static {
		// Runs once when the class is loaded, so the ROOT clientele's user management is set up
		// before the first request. A failure is only logged; the class still loads and its
		// methods stay callable.
		try {
			UserManagement.getInstance("ROOT"); // initializes the user management of the ROOT clientele
		} catch (UserMgmtException e) {
			LC.error("static", "Could not get UserManagement instance", e);
		}
	}
	
	/**
	 * While the method <code>getPrincipalByName(...)</code> takes as identification arguments 
	 * the name attributes of the principal, the method <code>getPrincipal(String tokenString, String id)</code>
	 * is called by passing the <em>id</em> (UMS internal id, usually DN) of a principal.
	 *  
	 * @param tokenString	encrypted access token for checking
	 * @param id		Internal UMS id
	 * @return			a String[], containing all user readable attributes of the principal
	 */
	public String[] getPrincipal(String tokenString, String id)
		throws SoapFaultException {
		LC.debug("getPrincipal", "id="+id);
		try {
			// Read lock, because this only looks up the principal. The lock is taken before
			// checkToken runs, since the token is checked while the arguments are evaluated. A
			// rejected token is therefore reported with the lock held, and finally releases it.
			UMSLock.acquireReadLock();
			// Checked before the token is read. The error text shows "null" for an empty id as
			// well as for a real null.
			if (id == null || id.length() == 0){ 
				throw new UserMgmtException(
					"JSEC:02051",
					"No object found with the id {0}",
					new Object[] { "null" });
			}				
			
			return AttributeSets.attributes2StringArray(PrincipalServiceImpl.getInstance().getPrincipal(WebCommon.checkToken(tokenString), id));
		} catch (Throwable t) {
			// Catching Throwable means token, user-management and unexpected runtime errors all
			// reach the client as a SOAP fault with a key at the start of its fault string.
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}


	/**
	 * @param tokenString         encrypted access token for checking
	 * @param clientele           clientele of the principal
	 * @param domain              domain of the principal within the clientele
	 * @param principalName       name of the principal
	 * @param principalType       the type of the principal
	 * @return                    an array of user readable attributes of the principal the method was called with
	 */
	public String[] getPrincipalByName(String tokenString,
		String clientele,
		String domain, 
		String principalName,
		String principalType) 
		throws SoapFaultException {
		// Logs under the name getPrincipal, so both lookup methods share one log tag. The
		// principal is shown as the string PrincipalString builds from its four name parts.
		LC.debug("getPrincipal", "id="+PrincipalString.getPrincipalString(clientele, domain, principalName, principalType));
		try {
			UMSLock.acquireReadLock();
			return AttributeSets.attributes2StringArray(
				PrincipalServiceImpl.getInstance().getPrincipal(
					WebCommon.checkToken(tokenString),
					clientele, domain, principalName, principalType));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}	


	/**
	 * @param tokenString         encrypted access token for checking
	 * @param id                  AGG id of the principal
	 * @return                    a String[], containing all modifiable attribute keys
	 */
	public String[] getModifiableAttributeKeys(String tokenString, String id) 
		throws SoapFaultException {
		LC.debug("getModifiableAttributeKeys", "id="+id);
		try {
			UMSLock.acquireReadLock();
			// The keys come back as a plain Collection, so they are converted with
			// collection2StringArray, not attributes2StringArray.
			return AttributeSets.collection2StringArray(
				PrincipalServiceImpl.getInstance().getModifiableAttributeKeys(
					WebCommon.checkToken(tokenString),
					id));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}		

	/**
	 * @param tokenString   encrypted access token for checking
	 * @param id            AGG id of the principal
	 * @param name          name of attribute
	 * @param type          type of attribute
	 * @param value         value of the new attribute
	 * @return              a String[], containing all user readable attributes after the attribute was added
	 */
	public String[] addAttribute(String tokenString,
		String id,
		String name, 
		String type, 
		SoapArray value) 
		throws SoapFaultException {
		// The debug line runs before the try block, so it reads the length only of a non-null
		// value array; a null array throws inside the try and becomes a SOAP fault.
		LC.debug("addAttribute", "id="+id+", key="+name+", type="+type+", "+(value == null ? "no" : String.valueOf(value.getLength()))+" values");

		try {		
			// Change lock, because the principal is written. The updated attributes are read back
			// and returned under the same lock.
			UMSLock.acquireChangeLock();
			// The attribute name is trimmed, so " mail" and "mail" address the same attribute;
			// type and values are passed on unchanged. A null name throws inside the try and
			// becomes a SOAP fault.
			return AttributeSets.attributes2StringArray(
				PrincipalServiceImpl.getInstance().addAttribute(
					WebCommon.checkToken(tokenString),
					id, name.trim(), type,
					AttributeSets.objectArray2StringArray(value.getJavaArray())));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param id	        AGG id of the principal
	 * @param key           name of attribute
	 * @return              a String[], containing all user readable attributes minus the removed attribute
	 */
	public String[] removeAttribute(String tokenString, String id, String key) 
		throws SoapFaultException {		LC.debug("removeAttribute", "id="+id+", key="+key);
		try {
			UMSLock.acquireChangeLock();
			// The returned array holds the principal's attributes after the key is gone.
			return AttributeSets.attributes2StringArray(
				PrincipalServiceImpl.getInstance().removeAttribute(WebCommon.checkToken(tokenString),
					id, key));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param id	        AGG id of the principal
	 * @return              a String[] containing the details of every attribute of the principal:
	 *                      the key, the value, the type and whether the attribute is modifiable
	 */
	public String[] getAttributeDetails(String tokenString, String id)
		throws SoapFaultException {
		LC.debug("getAttributeDetails", "id="+id);
		try {
			UMSLock.acquireReadLock();
			// Flattens four items per attribute: the key, the value, the type and the modifiable
			// flag.
			return AttributeSets.detailedAttributeCollection2StringArray(
				PrincipalServiceImpl.getInstance().getAttributeDetails(
					WebCommon.checkToken(tokenString),
					id));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}		
	}
	
	/**
	 * @param tokenString	encrypted access token for checking
	 * @param ids	        AGG ids of the wanted principals
	 * @return	            a String[], containing the user readable attributes of every 
	 * 			            requested principal
	 */
	public String[] getPrincipals(String tokenString, SoapArray ids)
		throws SoapFaultException {
		LC.debug("getPrincipals", "ids="+ids);
		try {
			// The SOAP array elements are converted to strings and looked up in one call. A null
			// ids array throws inside the try and becomes a SOAP fault.
			UMSLock.acquireReadLock();
			return  AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getPrincipals(
					WebCommon.checkToken(tokenString),
					AttributeSets.objectArray2StringArray(ids.getJavaArray())));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param clientele	    the new clientele of the principal
	 * @param principalName	the new principalName of the principal
	 * @param principalType	the principalType of the new principal.
	 * 			            This must be one of possible principalTypes which are returned by the service providers
	 * 			            '<b>getRegisteredPrincipalTypes()</b>' method.
	 * @param arguments     the arguments required to get an AccessKnowledge like a password, an certificate or nothing
	 * 			            an empty soapArray is permitted if no arguments are needed.
	 * @return              a String[], containing the user readable attributes of the created principal.
	 */
	public String[] createPrincipal(String tokenString,
		String clientele,
		String principalName, 
		String principalType, 
		SoapArray arguments)
		throws SoapFaultException {
		LC.debug("createPrincipal", "clientele="+clientele+", name="+principalName+", type="+principalType);
		try {
			// The arguments SoapArray becomes one Attributes set. An empty array is allowed when
			// the principal type needs no access knowledge.
			UMSLock.acquireChangeLock();
			return AttributeSets.attributes2StringArray(
				PrincipalServiceImpl.getInstance().createPrincipal(
					WebCommon.checkToken(tokenString),
					clientele, principalName, principalType,
					AttributeSets.soapArray2Attributes(arguments)));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * @param tokenString	encrypted access token for checking
	 * @param id	        AGG id of the principal
	 * @param attrs         Array of arguments which should be set
	 * @return	            a String[], containing the user readable attributes after the given
	 * 			            arguments are set.
	 */
	public String[] modifyPrincipal(String tokenString,
		String id, 
		SoapArray attrs)
		throws SoapFaultException {
		LC.debug("modifyPrincipal", "id="+id);
		try {
			// Same conversion as in createPrincipal; the resulting Attributes set is applied to
			// the principal under the change lock.
			UMSLock.acquireChangeLock();
			return AttributeSets.attributes2StringArray(
				PrincipalServiceImpl.getInstance().modifyPrincipal(
					WebCommon.checkToken(tokenString),
					id,
					AttributeSets.soapArray2Attributes(attrs)));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param id	        AGG id of the principal
	 */
	public void deletePrincipal(String tokenString, String id)
		throws SoapFaultException {
		LC.debug("deletePrincipal", "id="+id);
		try {
			// Nothing is returned, so success shows only as the absence of a SOAP fault.
			UMSLock.acquireChangeLock();
			PrincipalServiceImpl.getInstance().deletePrincipal(
				WebCommon.checkToken(tokenString),
				id);
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param parentId	    AGG id of the principal for which the members should be retreived
	 * @param type	        Value of _relationName from the relation record in the ldap
	 * @return	            a String[] which contains the user readable attributes of every child of the parent
	 */
	public String[] getMembers(String tokenString,
		String parentId,
		String type)
		throws SoapFaultException {
		LC.debug("getMembers", "parentId=" + parentId + ", relationType=" + type);
		try {
			// type selects the relation (_relationName) whose children are listed under parentId.
			UMSLock.acquireReadLock();
			return AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getMembers(
					WebCommon.checkToken(tokenString),
					parentId,
					type));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
			}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param childId	    Id of the child whose memberships should be returned
	 * @param type	        Value of _relationName from the relation record in the ldap
	 * @return	            a String[] which contains the user readable attributes of parent -> child relations
	 */
	public String[] getMemberships(String tokenString,
		String childId,
		String type)
		throws SoapFaultException {
		LC.debug("getMemberships", "childId=" + childId + ", relationType=" + type);
		try {
			// The reverse direction of getMembers: lists the parent relations of childId for the
			// given relation type.
			UMSLock.acquireReadLock();
			return AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getMemberships(
					WebCommon.checkToken(tokenString),
					childId,
					type));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
}

	/**
	 * Returns the members of the given group
	 *
	 * @param tokenString	    encrypted access token for checking
	 * @param clientele         clientele name
	 * @param domain            the domain the group resides in
	 * @param groupName	        name of the group
	 * @return	                a String[] which contains the attributes of every found principal
	 */
	public String[] getDirectExternalMembers(String tokenString, String clientele, String domain, String groupName)
		throws SoapFaultException {
		LC.debug("getDirectExternalMembers", "clientele=" + clientele + ", domain=" + domain + ", groupName=" + groupName);
		try {
			UMSLock.acquireReadLock();
			// Unlike getMembers, the result is a principal collection, rendered in the "full" mode
			// of principalCollection2StringArray.
			return AttributeSets.principalCollection2StringArray(
			PrincipalServiceImpl.getInstance().getDirectExternalMembers(
					WebCommon.checkToken(tokenString),
					clientele, domain, groupName),
					"full");
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * Returns the direct external memberships of the principal given by
	 * <code>principalName</code> and <code>principalType</code>.
	 * 
	 * @param tokenString encrypted access token for checking
	 * @param _clientele clientele of the principal
	 * @param _domain domain of the principal
	 * @param _principalName name of the principal
	 * @param _principalType type of the principal
	 * @return a String[] which contains the attributes of every found membership
	 */
	public String[] getDirectExternalMemberships(String tokenString,
		String _clientele, String _domain,  String _principalName, String _principalType)
		throws SoapFaultException {
		LC.debug("getDirectExternalMemberships",
			"clientele=" + _clientele + ", domain=" + _domain + ", principalName=" + _principalName + ", principalType=" + _principalType);
		try {
			UMSLock.acquireReadLock();
			return AttributeSets.principalCollection2StringArray(
			PrincipalServiceImpl.getInstance().getDirectExternalMemberships(
					WebCommon.checkToken(tokenString),
					_clientele, _domain,  _principalName, _principalType),
					"full");
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param parentId	    AGG id of the parent which should get a new child
	 * @param childId	    AGG id of the principal which should be added as child to the parent
	 * @param type	        Value of _relationName from the relation record in the ldap
	 */
	public void addMember(String tokenString,
		String parentId,
		String childId,
		String type)
		throws SoapFaultException {
		LC.debug("addMember", "parentId=" + parentId + ", childId=" + childId + ", relationType=" + type);
		try {
			// Change lock around adding the parent-child relation of the given type.
			UMSLock.acquireChangeLock();
			PrincipalServiceImpl.getInstance().addMember(
				WebCommon.checkToken(tokenString),
				parentId, childId, type);
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * @param tokenString	encrypted access token for checking
	 * @param parentId	    AGG id of the parent from which the child should be removed
	 * @param childId	    AGG id of the child which should be removed from the parent
	 * @param type	        Value of _relationName from the relation record in the ldap
	 */
	public void removeMember(String tokenString,
		String parentId,
		String childId,
		String type)
		throws SoapFaultException {
		LC.debug("removeMember", "parentId=" + parentId + ", childId=" + childId + ", relationType=" + type);
		try {
			// Change lock around removing the parent-child relation of the given type.
			UMSLock.acquireChangeLock();
			PrincipalServiceImpl.getInstance().removeMember(
				WebCommon.checkToken(tokenString),
				parentId, childId, type);
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * Get all internal Principals from the given clientele. The principalType
	 * gives additional filter possibilities.
	 * @param tokenString    encrypted access token for checking
	 * @param clientele
	 * @param type           the wanted type of returned principals
	 * @return               a String[], containing the user readable
	 * 			             attributes of every found principal
	 */
	public String[] getAllInternal(String tokenString,
		String clientele, String type)
		throws SoapFaultException  {
		LC.debug("getAllInternal", "clientele=" + clientele + ", principalType=" + type);
		try {
			UMSLock.acquireReadLock();
			return AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getAllInternal(
					WebCommon.checkToken(tokenString),
					clientele,
					type));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * returns all principals in this domain
	 *
	 * @param tokenString	encrypted access token for checking
	 * @param type	        the wanted type of returned principals
	 * @return	            a String[], which contains the user readable attributes of every found principal
	 */
	public String[] getAll(String tokenString,
		String clientele,
		String domain,
		String type)
		throws SoapFaultException  {
		LC.debug("getAll", "clientele=" + clientele + ", domain=" + domain + ", principalType=" + type);
		try {
			UMSLock.acquireReadLock();
			return AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getAll(
					WebCommon.checkToken(tokenString),
					clientele, domain, type));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * returns all principals in this domain which were imported.
	 *
	 * @param tokenString	encrypted access token for checking
	 * @param clientele
	 * @param domain
	 * @param principalType	               the wanted type of returned principals
	 * @return	            a String[], which contains the user readable attributes of 
	 *                      every found principal
	 */
	public String[] getAllImported(String tokenString,
		String clientele,
		String domain,
		String principalType)
		throws SoapFaultException  {
		LC.debug("getAllImported", "clientele=" + clientele + ", domain=" + domain + ", principalType=" + principalType);
		try {
			UMSLock.acquireReadLock();
			return  AttributeSets.attributesCollection2StringArray(
				PrincipalServiceImpl.getInstance().getAllImported(
					WebCommon.checkToken(tokenString),
					clientele,
					domain,
					principalType));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * Synchronizes all Principals of the given external domain
	 * 
	 * @param tokenString encrypted access token for checking
	 * @param clientele
	 * @param domain The domain of formerly imported and shall be synchronized
	 */
	public void synchronizeExternalDomain(String tokenString,
		String clientele, String domain)
		throws SoapFaultException {
		LC.debug("synchronizeExternalDomain", "clientele=" + clientele + ", domain=" + domain);
		// Since no lock is taken, there is no finally block either; only the token check and the
		// synchronization itself go through the fault conversion.
		try {
			/* no UMS lock is taken here */
			PrincipalServiceImpl.getInstance().synchronizeExternalDomain(
				WebCommon.checkToken(tokenString),
				clientele, domain);
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}
	}

	/**
	 * Searches groups and users by a search string. The search string may be 
	 * either a fully named (no wildcards or regular expressions allowed!) or a
	 * prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param clientele search for groups within this clientele
	 * @param domain search for groups within this domain  
	 * @param principalType the wanted type of returned principals
	 * @param attr2match name of the attribute the prefix is compared with
	 * @param prefix groups may be filtered by prefix (startsWith), a leading '*' matches anywhere
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 *    <clientele name='a'>
	 *      <domains>
	 *        <domain name='Internal'>
	 *          <users objectClass='user'>
	 *            <user>
	 *              <description>clientele a admin</description>
	 *              <id>cn=jsec_a_admin,ou=users,o=Internal,ou=a,o=ROOT</id>
	 *              <_gid>96bf0460-9cd9-11de-82eb-a86a5c616bfb</_gid>
	 *              <sn>a admin</sn>
	 *              <userPassword></userPassword>
	 *              <_collectedGroups></_collectedGroups>
	 *              <_uid>jsec_a_admin</_uid>
	 *            </user>
	 *            ...
	 *          </users>
	 *        </domain>
	 *      </domains>
	 *    </clientele>
	 * </result>
	 * </code></pre>
	 */
	public String getAllWithMatch(String tokenString, String clientele, 
		String domain, String principalType, String attr2match, String prefix) 
		throws SoapFaultException {
		LC.debug("getAllWithMatch", "clientele=" + clientele + ", domain=" + domain + ", principalType=" + principalType 
				+ ", attr2Match=" + attr2match + ", prefix=" + prefix);
		try {
			// The whole chain runs under one read lock: fetch all principals, filter them by
			// attr2match and prefix, then render XML.
			UMSLock.acquireReadLock();
			return principalAttributesCollection2XMLString( selectWithMatch(
				PrincipalServiceImpl.getInstance().getAll(
					WebCommon.checkToken(tokenString),
					clientele, domain, principalType),
				attr2match, prefix));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * Searches groups and users by a search string. The search string may be 
	 * either a fully named (no wildcards or regular expressions allowed!) or a
	 * prefix group or user name.  
	 *
	 * @param tokenString encrypted access token for checking
	 * @param clientele search for disabled groups within this clientele
	 * @param domain search for disabled groups within this domain  
	 * @param principalType the wanted type of returned principals
	 * @param attr2match name of the attribute the prefix is compared with
	 * @param prefix groups may be filtered by prefix (startsWith), a leading '*' matches anywhere
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * 	<clientele name='a'>
	 * 	  <domains>
	 * 	    <domain name='b'>
	 * 	      <users objectClass='user'>
	 * 	        <user>
	 * 	          <_gid>d4e19800-adb6-11de-98f0-d3f7fe7f2480</_gid>
	 * 	          <sn>User</sn>
	 * 	          <_uid>FirstUser</_uid>
	 * 	          <_displayName>Joe User (User id: FirstUser, Domain: b)</_displayName>
	 * 	          <description/>
	 * 	          <mail>joe.user@mail.example</mail>
	 * 	          <userPassword/>
	 * 	        </user>
	 * 	      </users>
	 * 	    </domain>
	 * 	  </domains>
	 * 	</clientele>
	 * </result>
	 * </code></pre>
	 */	
	public String getAllDisabledWithMatch(String tokenString, String clientele, 
		String domain, String principalType, String attr2match, String prefix) 
		throws SoapFaultException {
		LC.debug("getAllDisabledWithMatch", "clientele=" + clientele + ", domain=" + domain + ", principalType=" + principalType 
				+ ", attr2Match=" + attr2match + ", prefix=" + prefix);
		try {
			// Same chain as getAllWithMatch, but it starts from the disabled principals.
			UMSLock.acquireReadLock();
			return principalAttributesCollection2XMLString( selectWithMatch( 
				PrincipalServiceImpl.getInstance().getAllDisabled(
					WebCommon.checkToken(tokenString),
					clientele, domain, principalType),
				attr2match, prefix));			
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * Searches groups and users by a search string. The search string may be 
	 * either a fully named (no wildcards or regular expressions allowed!) or a
	 * prefix group or user name. 
	 *
	 * @param token encrypted access token for checking
	 * @param clientele search for groups within this clientele
	 * @param domain search for groups within this domain  
	 * @param principalType the wanted type of returned principals
	 * @param attr2match name of the attribute the prefix is compared with
	 * @param prefix groups may be filtered by prefix (startsWith), a leading '*' matches anywhere
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getAllImportedWithMatch(String token, String clientele, 
		String domain, String principalType, String attr2match, String prefix) 
		throws SoapFaultException {
		LC.debug("getAllImportedWithMatch", "clientele=" + clientele + ", domain=" + domain + ", principalType=" + principalType 
				+ ", attr2Match=" + attr2match + ", prefix=" + prefix);
		try {
			// Same chain as getAllWithMatch, but it starts from the imported principals.
			UMSLock.acquireReadLock();
			return principalAttributesCollection2XMLString( selectWithMatch(
				PrincipalServiceImpl.getInstance().getAllImported(
					WebCommon.checkToken(token),
					clientele, domain, principalType),
				attr2match, prefix));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}
	
	/**
	 * Searches members of a group using a search string. The search string may be 
	 * either a fully named (no wildcards or regular expressions allowed!) or a
	 * prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param parentId AGG id of the group whose members are searched
	 * @param type Value of _relationName from the relation record in the ldap
	 * @param attr2match name of the attribute the prefix is compared with
	 * @param prefix members may be filtered by prefix (startsWith), a leading '*' matches anywhere
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getMembersWithMatch(String tokenString,
		String parentId,
		String type,
		String attr2match, String prefix) 
		throws SoapFaultException
	{
		LC.debug("getMembersWithMatch", "parentId=" + parentId + ", relationType=" + type 
				+ ", attr2Match=" + attr2match + ", prefix=" + prefix);
		try {
			// Same filtering and rendering as the other match searches, applied to the members of
			// parentId for the given relation type.
			UMSLock.acquireReadLock();
			return principalAttributesCollection2XMLString( selectWithMatch(
				PrincipalServiceImpl.getInstance().getMembers(
					WebCommon.checkToken(tokenString),
					parentId,type),
				attr2match, prefix));
		} catch (Throwable t) {
			throw SoapFaultCreator.convert2SoapFaultException(t);
		}finally{
			UMSLock.releaseCurrentLock();
		}
	}

	/**
	 * Searches groups and users by a search string. The search string may be either a fully named
	 *  (no wildcards or regular expressions allowed!) or a prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param clientele search for groups within this clientele
	 * @param domain search for groups within this domain  
	 * @param principalType the wanted type of returned principals
	 * @param prefix groups may be filtered by prefix (startsWith)  
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getAllWithPrefix(String tokenString,
		String clientele, String domain, 
		String principalType,
		String prefix) throws SoapFaultException {

		// Prefix search always compares against the _name attribute. A leading '*' in prefix still
		// reaches selectWithMatch unchanged and switches it to a substring match.
		return getAllWithMatch(tokenString, clientele, domain, principalType, "_name", prefix);
	}

	/**
	 * Searches groups and users by a search string. The search string may be either a fully named
	 * (no wildcards or regular expressions allowed!) or a prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param clientele search for disabled groups within this clientele
	 * @param domain search for disabled groups within this domain  
	 * @param principalType the wanted type of returned principals
	 * @param prefix groups may be filtered by prefix (startsWith)  
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getAllDisabledWithPrefix(String tokenString,
		String clientele, 
		String domain,
		String principalType,
		String prefix) throws SoapFaultException {

		return getAllDisabledWithMatch(tokenString, clientele, domain, principalType, "_name", prefix);
	}

	/**
	 * Searches groups and users by a search string. The search string may be either a fully named
	 * (no wildcards or regular expressions allowed!) or a prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param clientele search for groups within this clientele
	 * @param domain search for groups within this domain
	 * @param principalType the wanted type of returned principals
	 * @param prefix groups may be filtered by prefix (startsWith)
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getAllImportedWithPrefix(String tokenString,
		String clientele, String domain, 
		String principalType,
		String prefix) throws SoapFaultException {

		return getAllImportedWithMatch(tokenString, clientele, domain, principalType, "_name", prefix);
	}
	
	/**
	 * Searches members of a group using a search string. The search string may be 
	 * either a fully named (no wildcards or regular expressions allowed!) or a prefix group or user name.
	 *
	 * @param tokenString encrypted access token for checking
	 * @param parentId AGG id of the group whose members are searched
	 * @param type Value of _relationName from the relation record in the ldap
	 * @param prefix members may be filtered by prefix (startsWith)  
	 * @return XML string like in the following example: <br/>
	 * <pre><code>
	 * <result>
	 * </result>
	 * </code></pre>
	 */
	public String getMembersWithPrefix(String tokenString,
		String parentId,
		String type,
		String prefix) throws SoapFaultException
	{
		return getMembersWithMatch(tokenString, parentId, type, "_name", prefix);
	}

	/**
	 * Keeps the entries whose attr2match value matches prefix, ignoring case. A prefix starting
	 * with '*' matches anywhere in the value; any other prefix matches only at the start. For the
	 * value "jsec_a_admin", "JSEC" and "*_ADM" match, while "admin" does not. An empty prefix or a
	 * lone "*" keeps every entry that has the attribute.
	 */
	private Collection selectWithMatch(Collection hits, String attr2match, String prefix) 
	{
		Attributes attrs;
		Attribute attr;
		String value;
		// Only a leading '*' is special; a '*' anywhere else is compared as a literal character. A
		// null prefix throws here, and the calling method reports it as a SOAP fault.
		boolean anyMatch = prefix.startsWith("*");
		// Both sides are lower-cased with the default locale, which is what makes the match
		// case-insensitive.
		String filter = (anyMatch ? prefix.substring(1) : prefix).toLowerCase();
		// hits itself is not modified; the selected entries are collected in their original order.
		Collection result = new ArrayList(hits.size());
			
		for(Iterator it=hits.iterator(); it.hasNext();) {
			attrs = (Attributes)it.next();
			// An entry whose attribute cannot be read is dropped silently instead of failing the
			// search.
			try {
				attr = attrs.get(attr2match);
				if(attr != null) { // entries without the attribute are skipped
					// Only the first value of a multi-valued attribute is compared. A non-String
					// value throws ClassCastException, which the NamingException catch does not
					// cover, so it ends the whole search with a SOAP fault.
					value = ((String)attr.get()).toLowerCase();
					if((!anyMatch && value.startsWith(filter))
						|| (anyMatch && value.indexOf(filter) > -1))
					result.add(attrs);
				}
			} catch (NamingException nex) {}
		}

		// Applied only to the selected entries, so the XML built from them carries just the basic
		// attributes.
		AttributeSets.removeNonBasicAttributes(result);

		return result;
	}
	
	/**
	 * returns always one clientele: <result><clientele name=''> ... </clientele></result>
	 * result and clientele might be empty. The clientele will be disolved by splitting into
	 * domain sections: <result><clientele name=''><domains><domain name='x'>y=<classname>s...</domain>...</domains></clientele></result>
	 */
	private String principalAttributesCollection2XMLString(Collection entities) {

		// Consumes entities: every entry is removed from the collection once written, so the
		// caller's collection ends up empty unless a NamingException stops the loops early. The
		// output groups entries first by domain, then by objectClass. Each class becomes one
		// element named with an "s" suffix, so objectClass "user" gives <users
		// objectClass="user"><user>...</user></users>. The collection must support
		// Iterator.remove.
		StringBuffer buffer = new StringBuffer("<result>");
		String clientele, classname, domain, name, value;
		Attributes attrs;
		NamingEnumeration ids, all;
		Iterator iterator;
		boolean newDomain, newClassname;
		
		if(entities.size() == 0) // return empty result
			return buffer.append("</result>").toString();
		
			try {
				// assume all entities have the same clientele
				clientele = (String)((Attributes)entities.iterator().next()).get("_clientele").get();
				buffer.append("<clientele name=\"").append(Util.normalize(clientele)).append("\">");
				buffer.append("<domains>");
				
				domain = null;
				// Starts true so that the first pass opens a domain element for the first entry.
				newDomain = true;
				
				// all enties of a domain
				do {
					// This is always the first entry still in the collection. Since written
					// entries are removed, it is the first one not yet rendered.
					attrs = (Attributes)entities.iterator().next();
					
					if(newDomain) {
						domain = (String)attrs.get("_domain").get();
						buffer.append("<domain name=\"").append(Util.normalize(domain)).append("\">");
						newDomain = false; // break it if we switch to the next domain in the iteration below
					}
					
					classname = null;
					
					// all entities of the same type and domain
					do {
						// Reset on each pass. It is set again only if the scan meets an entry of
						// the current domain with a different objectClass.
						newClassname = false;
				
						// The class of this group is taken from the first remaining entry of the
						// current domain.
						iterator = entities.iterator();
						do {
							attrs = (Attributes)iterator.next();
						} while(!((String)attrs.get("_domain").get()).equals(domain));
						classname = (String)attrs.get("objectClass").get();
						buffer.append("<").append(classname).append("s objectClass=\"").append(classname).append("\">");
				
					    // find all entities of this type within the domain
						iterator = entities.iterator();
						// One scan over all remaining entries writes and removes those that match
						// both the current domain and the current class. The others stay in the
						// collection for later passes and raise newDomain or newClassname.
						while(iterator.hasNext()) {
					    attrs = (Attributes)iterator.next();
					    // An entry without objectClass or _domain makes get() return null. The
					    // NullPointerException that follows is not caught here and reaches the
					    // caller's fault conversion.
					    value = (String)attrs.get("objectClass").get();
					    // Domain is tested before class, so an entry from another domain only
					    // raises newDomain, never newClassname.
					    if(!((String)attrs.get("_domain").get()).equals(domain)) {
					    	newDomain = true;
					    	continue;
					    }
					    if(!value.equals(classname)) {
					    	newClassname = true;
					    	continue;
					    }
					    
					    // dump entity
						buffer.append("<").append(classname).append(">");
						ids = attrs.getIDs();
					    while(ids.hasMore()) {
					    name = (String)ids.next();
					    // _clientele, _domain and objectClass are already shown as XML attributes
					    // of the enclosing elements, so they are not repeated as child elements.
					    if(!"_clientele".equals(name)
							&& !"_domain".equals(name)
							&& !"objectClass".equals(name)) {
						    	// Each value of a multi-valued attribute becomes its own element:
						    	// two mail values give two <mail> elements.
						    	all = attrs.get(name).getAll();
						    	while(all.hasMore()) {
						    		value = (String)all.next();
						    		buffer.append("<").append(Util.normalize(name)).append(">").append(Util.normalize(value)).append("</").append(Util.normalize(name)).append(">");
					    		}
						    }
						}
						buffer.append("</").append(classname).append(">");
						// Removing the written entry keeps it out of later scans and out of the
						// "first remaining entry" picks above.
						iterator.remove();
			    	} 
					buffer.append("</").append(classname).append("s>");
					} while(newClassname);
				buffer.append("</domain>");
				} while(newDomain);
			buffer.append("</domains>");
			buffer.append("</clientele>");
			buffer.append("</result>");
			} catch(NamingException nex) {
				// the part built so far is returned
			}

		// Reached both on success and after a NamingException; in the second case the text can end
		// without its closing tags.
		return buffer.toString();
}
}
