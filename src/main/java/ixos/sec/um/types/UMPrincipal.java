package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.base.log4j.MonitorCategory;
import ixos.base.log4j.NotLogCategory;
import ixos.sec.crypto.util.EncrypterDecrypter;
import ixos.sec.sso.AccessInfo;
import ixos.sec.um.ImmutableObjectException;
import ixos.sec.um.NoPermissionException;
import ixos.sec.um.OperationFailedException;
import ixos.sec.um.PrincipalAttrImpl;
import ixos.sec.um.UserMgmtException;
import ixos.sec.um.types.monitoring.AccessObject;
import ixos.sec.um.types.monitoring.ActorObject;
import ixos.sec.um.types.monitoring.AttrChangeObject;
import ixos.sec.um.types.monitoring.RelationObject;
import ixos.sec.util.Constants;
import ixos.sec.util.DetailedAttribute;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;
import ixos.sec.util.PrincipalString;
import ixos.sec.util.UMSUserString;
import ixos.sec.util.server.ExceptionArrayGenerator;
import ixos.sec.util.server.ImmutableAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

/**
 * Supertype for all types of principals.
 * <p>All principals need to follow the rules defined by this class. Other than this
 * they're very free in the way they implement the different actions. A good example
 * for this is the implementation of membership operations.</p>
 *
 */
public abstract class UMPrincipal implements Serializable, Principal {

    private static final Log.Context LC = new Log.Context();

    /** An empty collection used as substitute for null */
    protected static final Collection emptyCol = new ArrayList(0);

    /** The set of acceptable data-types */
    protected static Set<String> validTypes = null;

    /** The attribute-keys that should be encrypted during creation of a principal */
    protected static Set<String> attrs2EncryptAtCreation = null;

    /** The repository that used to persist all principals */
    protected static PrincipalRepository repository = null;

    /** The rightchecker we use */
    protected static RightChecker rc = null;

    /** service used for persistence */
    protected static UMSDBAccess dbAccess = null;

    /** service used for enriching attributes of a new principal */
    protected static EnrichmentHelper enrichmentHelper = null;

    static {
        validTypes = new HashSet<String>();
        validTypes.add( "String" );
        validTypes.add( "Number" );
        validTypes.add( "Boolean" );
        validTypes.add( "LongString" );
        validTypes.add( "DateTime" );
        validTypes.add( "Currency" );

        attrs2EncryptAtCreation = new HashSet<String>();
        attrs2EncryptAtCreation.add("capImpersonatorPwd");

        // If any getInstance call fails, the error is only logged and the remaining services stay
        // null. enrichmentHelper is created either way.
        try {
            repository = PrincipalRepository.getInstance();
            rc = RightChecker.getInstance();
            dbAccess = UMSDBAccess.getInstance();
        } catch (UserMgmtException e) {
            LC.fatal("static", "failed to initialize basic-components", e);
        }
        enrichmentHelper = new EnrichmentHelper();
    }

    /** The attributes of this object caches internally */
    protected Map<String, Attribute> myAttrs = null;

    /** free-attributes that are stored in the database */
    protected Map<String, DetailedAttribute> freeAttributes = null;

    // package-private constructor
    UMPrincipal(Attributes attrs) throws UserMgmtException {
        set(attrs);
    }

    // ---------- access to persistent Attributes

    /**
     * @see ixos.sec.util.Principal#get(AccessInfo, java.lang.String)
     */
    public Attribute get(AccessInfo callingUser, String attribute) {
        // This read goes through the visible attributes, so secure keys such as "_password" return
        // null here.
        return getVisibleAttributes().get(attribute);
    }
    
    // for internal use we don't need to pass the access-info
    public PrincipalAttribute get(String attribute){
        // This internal read sees every cached attribute, including the secure ones.
        Attribute attr = myAttrs.get(attribute);
        if ( attr == null ) {
            return null;
        }
        return new PrincipalAttrImpl(attr);
    }   

    /**
     * @see ixos.sec.util.Principal#getKeys()
     */
    public Collection getKeys(){
        // The view is bound to the current map. After set() replaces myAttrs, the view keeps
        // showing the old keys.
        return Collections.unmodifiableCollection(myAttrs.keySet());
    }

    /**
     * @see ixos.sec.util.Principal#size()
     */
    public int size(){
        return myAttrs.size();
    }

    /**
     * @see ixos.sec.util.Principal#getClientele()
     */
    public String getClientele() {
        return getStandardAttr( "_clientele" );
    }

    /**
     * @see ixos.sec.util.Principal#getDomain()
     */
    public String getDomain() {
        return getStandardAttr( "_domain" );
    }

    /**
     * @see ixos.sec.util.Principal#getName()
     */
    public String getName() {
        return getStandardAttr( "_name" );
    }

    public String getLocale(){
        return getStandardAttr( "Language" );
    }

    /**
     * @see ixos.sec.util.Principal#getUserString()
     */
    public String getUserString() {
        return UMSUserString.getUserString(getClientele(), getDomain(), getName());
    }

    /**
     * @see ixos.sec.util.Principal#getType()
     */
    public String getType() {
        return getStandardAttr( "objectClass" );
    }



    /**
     * @see ixos.sec.util.Principal#getId()
     */
    public Long getId() {
        // Without ixUniqueIdentifier, this parses the string form of Constants.NO_ID back into a
        // Long. Any non-numeric id string throws NumberFormatException.
        return new Long( getIdAsString() );
    }

    public String getIdAsString(){
        if (myAttrs.get( "ixUniqueIdentifier" ) != null) {
            try {
                return (String)myAttrs.get( "ixUniqueIdentifier" ).get();
            } catch (NamingException e) {
                e.printStackTrace(); // shouldn't happen
            }
        }
        return Constants.NO_ID.toString();
    }

    /**
     * @see ixos.sec.util.Principal#getDisplayName()
     */
    public String getDisplayName() {
        return getStandardAttr( "ixDisplayName" );
    }

    /**
     * @see ixos.sec.util.Principal#getMail()
     */
    public String getMail() {
        return getStandardAttr( "mail" );
    }

    /**
     * @see ixos.sec.util.Principal#getDescription()
     */
    public String getDescription() {
        return getStandardAttr( "description" );
    }

    /**
     * @see ixos.sec.util.Principal#getState()
     */
    public String getState() {
        return getStandardAttr( "ixState" );
    }

    // ---------- methods an object can have


    /**
     * Create a new principal. This includes running the methods for
     * pre-create, persist, and post-create.
     */
    void create() throws UserMgmtException {
        // These steps run in a fixed order. persistCreate writes the row, and postCreate reads it
        // back, which also brings in the database-assigned id.
        preCreate();
        persistCreate();
        postCreate();
    }

    /**
     * @see ixos.sec.util.Principal#delete(AccessInfo)
     */
    public void delete(AccessInfo callingUser) throws UserMgmtException {
        rc.checkAdminRights(callingUser, getClientele(), "delete", this );
        // A caller may never delete the principal with his own id, even with admin rights.
        if ( callingUser.getUserId().equals(this.getIdAsString()) )
            throw new UserMgmtException( "JSEC:02031", "a user can not delete itself", new Object[0] );

        // save parameters for monitoring
        Attributes attrs = this.getVisibleAttributes();

        // The visible attributes are captured before preDelete, because postDelete clears myAttrs.
        // After that, the audit record could no longer be built.
        preDelete();
        doDelete();
        MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.delete");
        if ( monitor.isInfoEnabled() )
            monitor.admin( new ActorObject(callingUser),
                        new AccessObject(attrs) );
    }

    /**
     * Deletes this object from the system. After this operation,
     * the object is no longer available in the system.
     */
    // synchronized because delete needs to be an atomic operation (no flush allowed)
    synchronized void doDelete() throws UserMgmtException {
        // Persistent deletion and cache cleanup run under one lock, so no other synchronized
        // change can interleave.
        persistDelete();
        postDelete();
    }

    /**
     * @see ixos.sec.util.Principal#change(AccessInfo, Attributes)
     */
    public void change(AccessInfo callingUser, Attributes Attrs) throws UserMgmtException {

        // split value-changes and visibility-changes
        boolean selfChange = getIdAsString().equals(callingUser.getUserId());
        // if we get the same state value again there is no change
        if (selfChange && (Attrs.get("ixState") != null)){
            // A user who sends his own ixState is accepted only if the value equals the cached
            // one. For example, "enabled" to "enabled" passes, while any other new value throws
            // JSEC:02033.
            String oldValue = null;
            String newValue = null;
            try {
                oldValue = (String) myAttrs.get("ixState").get();
            } catch (NamingException e) { 
            }
            try {
                newValue = (String) Attrs.get("ixState").get();
            } catch (NamingException e) { 
            }
            if ( !oldValue.equals(newValue) )
                throw new UserMgmtException( "JSEC:02033", "a user can not change his own state", new Object[0] );
        }
                
        //this implementation searches for identical attributes
        // and an alternative implementation would rely on a rollback in case of an exception
        Attributes changes = preChange(callingUser, Attrs);
        //create a wrapper for secAudit
        AttrChangeObject attrChange = new AttrChangeObject(getVisibleAttributes(), changes);

        // now call persistence and post-change
        change(changes);
        MonitorCategory monitor = null;
        if ( selfChange)
            monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.modify.modify");
        else
            monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.modify");
        if ( monitor.isInfoEnabled() )
            if ( selfChange)
                monitor.modify( new ActorObject(callingUser), attrChange );
            else
                monitor.admin( new ActorObject(callingUser), attrChange );
    }

   /**
    * Adds, removes, or modifies the attributes of this object.
    * All changes in this batch should be handled atomically.
    * This means, that they are either all applied to the object
    * or none of them is applied. This method shall be implemented
    * synchronized (this) to allow the calling of post-modify with
    * flush only when the object is not locked by other threads any
    * more.
    */
   // implementation is for now synchronized because change
   // can have to separate calls that need to be handled atomically
   synchronized void change(Attributes changes) throws UserMgmtException {
        // postChange also runs when persistence fails, so the cache is reloaded from the database
        // before the exception is rethrown. Callers then see the database state, not a
        // half-applied change.
        try {
            persistChange(changes);
        } catch (UserMgmtException e) {
            // re-throw this one after cleaning up
            postChange();
            throw e;
        }
        postChange();
    }

    /**
     * Allows to fill stored attributes with encrypted values.
     * This method should be called by subclasses only because
     * it expects certain data structures to be already filled
     * or be empty (called during create).
     * @param attrs The attributes that have to be checked and the ones that have to be encrypted
     *              have to be put back to this attribute-object
     * @param keysToEncrypt The (Strings) of all attributes that might require to be encrypted
     */
    protected void encryptAtStorage(Attributes attrs, List<String> keysToEncrypt) throws NamingException {
        // find attributes that need to be replaced
        for ( String attrKey : keysToEncrypt ) {
            Attribute attr = attrs.get(attrKey);
            // there are values to be handled
            if ( attr != null ) {
                // find the current encrypted value
                String currentValue = null;
                // The field is read directly, not through getFreeAttributes, so no database load
                // happens here. When nothing is loaded, every listed key is encrypted.
                if ( freeAttributes != null ) {
                    DetailedAttribute freeAttr = freeAttributes.get(attrKey);
                    if ( freeAttr != null ) {
                        currentValue = (String) freeAttr.get();
                    }
                }
                // encrypt if it's not already encrypted
                if ( !attr.get().equals(currentValue) ) {
                    // The value is encrypted only if it differs from the stored free-attribute
                    // value. A value equal to the stored, already encrypted one is left as it is
                    // and is not encrypted twice.
                    attrs.put(attrKey, EncrypterDecrypter.encrypt((String)attr.get()));
                    LC.info("encryptAtStorage", "encrypting "+attrKey);
                }
            }
        }
    }

    // ---------- methods an object can run just for himself

    /**
     * During the creation of an object we need to manipulate some attributes
     * if they do not exist in the initial set.
     */
    void preCreate() throws UserMgmtException {
        // check input-value of name
        String name = getName();
        // The name is checked before enrichment, so enrichment never runs for a rejected name.
        if ( containsIllegalCharacters(name) ) {
            throw new UserMgmtException( "JSEC:02046", "The name of the object contains illegal characters: {0}", new Object[]{name} );
        }
        
        // add default attributes if they're not there
        enrichmentHelper.addEnrichmentAttrs(this);
    }

    /**
     * Checks the given String if it contains illegal characters.
     * @param name The string to check
     * @return true if the string contains illegal characters
     */
    protected boolean containsIllegalCharacters(String name) throws UserMgmtException {
        // A name containing any of these four characters is rejected, so "a*b" fails and "ab"
        // passes.
        String[] illegalchars = {"%", "\\", "*", "["};
        for ( int i=0; i<illegalchars.length; i++) {
            if ( name.indexOf(illegalchars[i]) > -1 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the String is a valid attribute-key.
     * @throws UserMgmtException if the String is not valid
     */
    protected String checkNewAttributeKey(String key) throws UserMgmtException {
        // The key is trimmed before use; for example, " dept " becomes "dept". A key that is empty
        // after trimming is rejected.
        String clean = key.trim();
        if ( clean.length() == 0 || containsIllegalCharacters(clean) ) {
            throw new UserMgmtException("JSEC:02057", "the value {0} is not a legal parameter-key", new Object[]{'"' + key + '"'} );
        }
        return clean;
    }

    // ---------- methods an object needs to run for the higher level

    /**
     * Stores this object with its attributes in the database.
     */
    void persistCreate() throws UserMgmtException {
        //store all attributes
        dbAccess.addPrincipal(this);
    }

    /**
     * When an object is created, some attributes may be changed by the database.
     * There may also be some initialization done my the DB. This is not a problem
     * for high level operations. Lower level operations must use this method
     * to get the values from the DB. This method has to be overwritten if there
     * are certain attributes to be computed on creation.
     */
    void postCreate() throws UserMgmtException {
        // get the new accesss-rights for this object
        Attributes currentValues = getAttributesFromDB();
        // now filter the attributes that should be stored back
        Attributes changes = new BasicAttributes();
        // Keys cached locally but absent from the database row are collected before set() replaces
        // the cache with the database values. After that replacement, change() no longer finds
        // them in myAttrs, so they are stored as free attributes.
        for( String key : myAttrs.keySet() ) {
            if ( currentValues.get(key) == null )
                changes.put(myAttrs.get(key));
        }
        // telling our view of the world that all those attributes are already set
        set(currentValues);
        // and then store all the remaining value back to the database
        if ( changes.size() > 0 )
            change(changes);
    }

    /**
     * Retrieves the attributes of this object from the database.
     */
    private Attributes getAttributesFromDB() throws UserMgmtException {
        Attributes currentValues = null;
        // check the count fields agains the list of matching objects
        // find single object
        Collection attrsColl = null;
        // The lookup is by id when one is set. Otherwise it uses clientele, domain, name and type,
        // as needed right after creation.
        if ( !getId().equals( Constants.NO_ID) ) {
            Collection ids = new ArrayList(1);
            ids.add( this.getIdAsString());
            attrsColl = dbAccess.getAttributeSets(ids, "full");
        }
        else {
            // for get by object-name
            attrsColl = dbAccess.getAttributesSets(getClientele(), getDomain(), getName(), getType());
        }
        // Exactly one row must match. Both zero rows and more than one row throw JSEC:01012.
        if ( attrsColl.isEmpty()) {
            throw new UserMgmtException("JSEC:01012", "Operation {0} on object {1} failed: {2}", ExceptionArrayGenerator.getOperationFailed("getAttributesFromDB", this, "object could not be retrieved") );
        }
        // more then one object was returned from the SQL request
        else if ( attrsColl.size() > 1 ){
            throw new UserMgmtException("JSEC:01012", "Operation {0} on object {1} failed: {2}", ExceptionArrayGenerator.getOperationFailed("getAttributesFromDB", this, "more then one object returned") );
        }
        currentValues = (Attributes) attrsColl.iterator().next();
        return currentValues;
    }

    /**
     * This operations deletes this object from the system. In case there are relations
     * that would become invalid these will be removed before the deletion.
     */
    void preDelete() throws UserMgmtException {
        // external groups are not checked for members
        if ( !(this instanceof ExternalGroupType) )  {
            // first check the # of members
            if ( (this.getInternalMemberIds("%").size() > 0 ) ) {
                // Any member found with relation type "%" blocks deletion. ExternalGroupType
                // instances skip this check.
                throw new UserMgmtException("JSEC:03068", "Object {0} is not empty and cannot be deleted", new Object[]{getUserString()} );
            }
        }
    }

    /**
     * Does the actual deletion of this object from the persistent repository.
     */
    void persistDelete() throws UserMgmtException {
        // delete this object's free attributes
        for ( String key : (Set<String>) getFreeAttributes().keySet() ) {
            this.removeAttribute(key);
        }
        
        // delete all relations that are left
        Collection parentRelations = dbAccess.getAllParents(getIdAsString() );
        // Each relation row is a String array. Element 0 is passed as the member id and element 2
        // as the relation type; the row is deleted in the database and in the cache. The principal
        // row itself is deleted last.
        for (Object parentRelation : parentRelations) {
            String[] prels = (String[]) parentRelation;
            dbAccess.deleteRelation(prels[0], getIdAsString(), prels[2]);
            repository.clearCachedRelation(getIdAsString(), prels[0], prels[2]);
        }

        // delete the object itself
        dbAccess.deletePrincipal(this);
    }

    /**
     * Clean up the cache and clients after a delete.
     */
    void postDelete() {
        // remove this object from cache
        repository.removePrincipalFromCache( getClientele(), getDomain(), getName(), getType(),  getIdAsString() );
        // The cache entry is removed first, because that call needs clientele, domain, name, type
        // and id. Clearing myAttrs afterwards makes every getter on this object return null.
        myAttrs.clear();
    }

    /**
     * Cleans up the incoming set of attributes,
     * does some authorization check (if the user is allowed to do it)
     * and returns the new set of attributes to be stored afterwards.
     */
    Attributes preChange(AccessInfo callingUser, Attributes newAttrs) throws UserMgmtException {
        //create a new map of changes
        boolean selfChange = getIdAsString().equals(callingUser.getUserId());
        // first check if there's something to be done from an admin
        if ( !selfChange &&
              ESignChecker.containsNonESignAttrs(newAttrs) ) {
            rc.checkAdminRights(callingUser, getClientele(), "change", this);
        }
        Collection<String> keysToModify = getModifiableAttributeKeys(callingUser);
        //check all attrs, remove equal-prior ones and check whether calling-user is allowed to change
        for (Enumeration names = newAttrs.getAll(); names.hasMoreElements();) {
            // After an unchanged attribute is removed from newAttrs, the enumeration is restarted
            // from the beginning. Entries already kept are checked again, and since their checks
            // give the same result, the outcome does not change.
            Attribute newAttr = (Attribute) names.nextElement();
            // fetch key and check whether it's new
            String key = checkNewAttributeKey(newAttr.getID());
            // A key passes without a value comparison if it is new to this object or modifiable by
            // the caller. The only further check is that a self-change may not touch admin-only
            // keys.
            if ( !myAttrs.containsKey(key) || keysToModify.contains(key) ) {
                // go ahead if the user is allowed
                if ( selfChange && (AttributeChecker.isForAdminOnly(key)) ) {
                    throw new NoPermissionException( ExceptionArrayGenerator.getNoPermissionObjects("AddAttribute "+key, callingUser, this ));
                }
                // else: no need for any more checks
            }
            // this key is taken already. but that's fine, if
            // values are ok.
            else {
                // first some static checks
                Attribute currentValue = myAttrs.get(key);
                // A key that exists but is not modifiable is accepted only if the values are
                // identical. It must have the same number of values and contain every new value;
                // it is then dropped from the change set. Any difference raises
                // ImmutableObjectException.
                if ( currentValue.size() != newAttr.size() )
                    throw new ImmutableObjectException( new Object[]{key, getUserString()} );

                // now check all the values
                Enumeration valuesToSet=null;
                try {
                    valuesToSet = newAttr.getAll();
                } catch (NamingException e) { e.printStackTrace(); }
                while ( valuesToSet.hasMoreElements() ){
                    if ( !currentValue.contains(valuesToSet.nextElement()) )
                        throw new ImmutableObjectException( new Object[]{key, getUserString()} );
                }
                // ok, this one has a pending change. remove it
                newAttrs.remove(key);
                // fix the reference to the eumeration after the modification
                names = newAttrs.getAll();
            }
        }
        return newAttrs;
    }

    /**
     * The main work of changing something is the real modification of the data.
     * This includes the computation if an attribute is a free attribute
     * or a general one. Free attributes are not modified. Instead they are
     * removed and added and therefore get new timestamps.
     */
    void persistChange(Attributes newAttrs) throws UserMgmtException {
        // get a list of all changes
        Attributes changedAttrs = new BasicAttributes();
        // Core attributes are written into the cache by update before
        // dbAccess.changePrincipal(this) runs, because that call persists this object's current
        // state. Free attributes are handled only after that.
        Attributes removedFreeAttrs = new BasicAttributes();
        for (Enumeration names = newAttrs.getAll(); names.hasMoreElements();) {
            Attribute a = (Attribute) names.nextElement();
            // this is a free attribute
            if ( getFreeAttributes().containsKey(a.getID()) ) {
                // Free attributes are also cached in myAttrs by addAttribute, so the
                // free-attribute test must come before the myAttrs test. Otherwise an existing
                // free attribute would be sent down the core-attribute path.
                removedFreeAttrs.put(a);
            }
            // this attribute is a real one
            else if ( myAttrs.containsKey(a.getID()) ) {
                changedAttrs.put(a);
            }
            // anything else goes to the free-attributes
            else {
                // A key that is neither a known free attribute nor a cached core attribute becomes
                // a new free attribute. In the re-add loop below it gets the type "String".
                removedFreeAttrs.put(a);
            }
        }

        // update the core-attributes of this object
        update( changedAttrs );

        // store all the values to the database
        dbAccess.changePrincipal(this);

        // now remove all free attributes that have changed
        Map<String, DetailedAttribute> changedFreeAttrs = new HashMap<String, DetailedAttribute>( newAttrs.size()*2 );
        // remove all changed free-attributes...
        for (Enumeration names = removedFreeAttrs.getAll(); names.hasMoreElements();) {
            // The stored DetailedAttribute is saved before removeAttribute, so the re-add loop can
            // keep its data-type. A free attribute is always removed and added again, never
            // modified in place.
            Attribute a = (Attribute) names.nextElement();
            if ( getFreeAttributes().containsKey((a).getID()) ) {
                changedFreeAttrs.put(a.getID(), (DetailedAttribute) getFreeAttributes().get(a.getID()));
                removeAttribute(a.getID());
            }
        }
        // ...then add them again
        for (Enumeration names = removedFreeAttrs.getAll(); names.hasMoreElements();) {
            Attribute a = (Attribute) names.nextElement();
            DetailedAttribute dValue = null;
            if ( changedFreeAttrs.containsKey(a.getID()) ) {
                DetailedAttribute storedValue = changedFreeAttrs.get(a.getID());
                // A changed free attribute keeps the type it was stored with. Only keys that were
                // not free attributes before fall back to "String".
                dValue = new DetailedAttribute(a, storedValue.getType(), true);
            }
            // this is a totally new attribute
            else {
                dValue = new DetailedAttribute(a, "String", true);
            }
            addAttribute(dValue);
        }
    }

    /**
     * A change of stored data usually has an influence on how
     * the stored data is interpreted. The rule for the update
     * in this case is to do an update on the internal structure
     * so you have the same view as the other clients that are
     * based on the database only. This method normally does not
     * have to be overwritten by subclasses.
     */
    void postChange() throws UserMgmtException {
        // all free attributes are set
        set(getAttributesFromDB());
        // Dropping freeAttributes makes the next getFreeAttributes reload them from the database.
        // This matters because persistChange and removeAttribute do not update that map
        // themselves.
        freeAttributes = null;
    }

    /**
     * Easy access to the internal map of attributes to do simple
     * modifications to it. All other internal structures are not
     * touched, only the attributes are changed. This is useful for
     * lazy modifications where only the attribute-structure is
     * affected and the rest is not.
     */
    final void update( Attributes newAttrs ) {
        // update also works when set() has cleared myAttrs. The map is sized at twice the incoming
        // count, for example 20 for 10 attributes.
        if ( myAttrs == null )
            myAttrs = new HashMap(newAttrs.size() *2);
        for (Enumeration names = newAttrs.getAll(); names.hasMoreElements();) {
            Attribute attr = (Attribute) names.nextElement();
            // Each value is wrapped in ImmutableAttribute, so the cached attributes cannot be
            // modified in place.
            myAttrs.put(attr.getID(), new ImmutableAttribute(attr) );
        }
    }

    /**
     * Lazy cleanup-method that only takes the new set of attributes
     * instead of the attribute-element-changes.
     * This method does not check anything! It replaces the cached
     * attributes with the incoming ones.
     */
    protected void set(Attributes newAttrs) throws UserMgmtException {
        // The cache is replaced, not merged. Keys missing from newAttrs disappear, free attributes
        // included.
        myAttrs = null;
        update(newAttrs);
    }

    /**
     * @see ixos.sec.util.Principal#getMemberships(String)
     */
    public Collection getMemberships(String relationType) throws UserMgmtException {
        return getInternalMemberships(relationType);
    }

    /**
     * @see ixos.sec.util.Principal#removeMember(AccessInfo, String, String)
     */
    public void removeMember(AccessInfo callingUser, String memberId, String relationType) throws UserMgmtException {
        rc.checkAdminRights( callingUser, getClientele(), "removeMember", this );
        // The variable is true when the caller is removing himself. Combined with "AdminRT", this
        // stops a user from dropping his own admin right.
        boolean removesSelf = callingUser.getUserId().equals( memberId );
        if ( "AdminRT".equals(relationType) && removesSelf ) {
            throw new UserMgmtException("JSEC:02032", "a user can not take the admin right from himself", new Object[0]);
        }

        // do not allow any direct action on the Everyone group
        if ( getName().equals("Everyone") && getDomain().equals("_internal") ) {
            // The "Everyone" group of domain "_internal" refuses any direct member removal. This
            // check runs after the admin-rights check.
            throw new UserMgmtException("JSEC:02050", "No direct action on a Everyone group is allowed.", new Object[0]);
        }

        doRemoveMember(memberId, relationType);

        // The member is fetched again for the audit record after the relation has been deleted.
        MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.removemember");
        if ( monitor.isInfoEnabled() )
            monitor.admin( new ActorObject(callingUser), new RelationObject(relationType, this.getVisibleAttributes(), repository.getPrincipal(memberId).getVisibleAttributes()) );
    }

    /**
     * This method performs no rights check. The order is: delete the database relation, notify the
     * member, then clear the cached relation.
     */
    void doRemoveMember(String memberId, String relationType) throws UserMgmtException {
        // modify the current datastore
        dbAccess.deleteRelation(memberId, getIdAsString(), relationType);
        // set that lazy, because all cache-cleaning is based on the database
        repository.getPrincipal(memberId).acceptRemoveMembership(this, relationType);
        // don't forget to clean up the cache
        repository.clearCachedRelation(memberId, getIdAsString(), relationType);
    }

    /**
     * @see ixos.sec.util.Principal#addMember(AccessInfo, String, String)
     */
    public void addMember(AccessInfo callingUser, String memberId, String relationType) throws UserMgmtException {
        rc.checkAdminRights(callingUser, getClientele(), "addMember", this);
        UMPrincipal principal = doAddMember(memberId, relationType);
        MonitorCategory monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.addmember");
        if ( monitor.isInfoEnabled() )
            monitor.admin( new ActorObject(callingUser), new RelationObject(relationType, this.getVisibleAttributes(), principal.getVisibleAttributes()) );
    }

    /**
     * Adds the given member to this object without any rights check.
     * @return the member principal
     */
    UMPrincipal doAddMember(String newMember, String relationType) throws UserMgmtException {
        // The member must belong to the same clientele as this object, and RelationChecker must
        // allow the type combination. Otherwise JSEC:03072 is thrown.
        UMPrincipal member = repository.getPrincipal(newMember);
        // should be true because this exception should be thrown if the member does not exist
        // member can not be created from another organization
        if ( !member.getClientele().equals(getClientele()) )
            throw new UserMgmtException( "JSEC:03072", "Member of other organization {0} not allowed in object {1}", new Object[]{member.getUserString(), getUserString()});


        if( RelationChecker.getInstance().isAllowed(getType(), member.getType(), relationType)) {
            // check if the relation already exists
            Collection memberIds = getInternalMemberIds(relationType);
            for (Object memberId : memberIds) {
                if ( ((String)memberId).equals(newMember) ) {
                    // An existing relation of this type is not added twice. The member is returned
                    // unchanged, and addMember still writes its monitoring record.
                    return member;
                }
            }
            // principals that don't know about the other yet
            member.acceptAddMembership(this, relationType);
            // Both sides run their checks and cache cleanup before dbAccess.addRelation. A cycle
            // detected in acceptMember therefore aborts before anything is stored.
            acceptMember(member, relationType);
            // modify the current datastore
            dbAccess.addRelation(newMember, getIdAsString(), relationType);
            // don't forget to clean up the cache
            repository.clearCachedRelation(newMember, getIdAsString(), relationType);
            return member;
        }
        throw new UserMgmtException("JSEC:03072","Member of type {0} not allowed in object {1} with relation type {2}", new Object[]{member.getType(), this.getUserString(), relationType} );
    }

    /**
     * This method is called before the database stores the new relation.
     * @param newMember The member that is added to this object
     */
    void acceptMember(UMPrincipal newMember, String relationType) throws UserMgmtException {
        // is this a cyclic membership ?
        // Check only with Memberships
        if ( relationType.equals("MemberRT")) {
            // The cycle check applies only to "MemberRT". Other relation types may form cycles.
            Set addedSet= new HashSet();
            addedSet.add(this);
            // The set holds this object and every enabled ancestor reached through MemberRT. If
            // the new member is already among them, adding it would close a cycle. Example: if A
            // is a member of B, adding B to A is rejected, and so is adding A to itself.
            Set allMembers = getFlattendMemberships( addedSet );
            Object[] allMembersArray = allMembers.toArray();
            for (int i=0; i<allMembersArray.length; i++) {
                Object c = allMembersArray[i];
                if ( c.equals(newMember) )
                    throw new UserMgmtException("JSEC:01013", "Membership cycle: {0} is already member of {1}", new Object[]{getUserString(), newMember.getUserString()} );
            }
        }

        // clean up the cache
        repository.clearCachedRelation((newMember).getIdAsString(), getIdAsString(), relationType);
    }

    /**
     * Adds the new parent to the cache. This method is called by
     * the parent as soon as a new membership was added through
     * the current object. When this method returns, the membership
     * is allowed to be stored by the database.
     */
    void acceptAddMembership(UMPrincipal parent, String relationType) throws UserMgmtException{
        // clean up the cache
        repository.clearCachedRelation(getIdAsString(), parent.getIdAsString(), relationType);
    }

    void acceptRemoveMembership( UMPrincipal oldParent, String relationType) throws UserMgmtException {
        // clean up the cache
        repository.clearCachedRelation(getIdAsString(), oldParent.getIdAsString(), relationType);
    }

    /**
     * @see ixos.sec.util.Principal#getMembers(String)
     */
    public Collection getMembers(String relationType) throws UserMgmtException {
        Collection memberIds = getInternalMemberIds(relationType);
        Collection members = repository.getPrincipals(memberIds, true);
        // Members that are disabled are left out of the result.
        members = repository.removeAllDisabled(members);
        return members;
    }

    /**
     * This method returns all IDs of the members for this object in a certain relation.
     * @return A collection<String> with all IDs of members of this object.
     */
    Collection getInternalMemberIds( String relationType ) throws UserMgmtException {
        return repository.getInternalMemberIds(this.getIdAsString(), relationType);
    }

    /**
     * This method returns the set of flattend memberships.
     * The result set contains the given objects and every object they
     * are directly or indirectly a member of.
     * @param addedSet The set of objects
     * @return The set of memberhships for the objects in the set
     */
    Set<UMPrincipal> getFlattendMemberships( Set<UMPrincipal> addedSet ) throws UserMgmtException {
        return getFlattendMemberships( addedSet, new HashSet<UMPrincipal>(addedSet) );
    }

    private Set<UMPrincipal> getFlattendMemberships( Set<UMPrincipal> addedSet, Set<UMPrincipal> visited ) throws UserMgmtException {
    Iterator it = addedSet.iterator();
    Set<UMPrincipal> resultSet = new HashSet<UMPrincipal>(addedSet);
        // now add a list of all sub-memberships
        while ( it.hasNext() ) {
            UMPrincipal member = (UMPrincipal) it.next();
            Collection parents = member.getInternalMemberships( "MemberRT");
            
// remove locked members 
Iterator iter = parents.iterator();
String strState;
while (iter.hasNext()) 
{
  // Parents whose state is "disabled" are dropped, together with everything reachable only through
  // them. This applies both to the flattened result and to the cycle check in acceptMember.
  strState = ((UMPrincipal)iter.next()).getState();
  if ("disabled".equals(strState)) 
  {
    iter.remove();
  }
}
            
            // check if there are memberships
            parents.removeAll( visited );
            if ( !parents.isEmpty() ) {
                // Parents already visited are not followed again, so a cycle of memberships (made
                // while one of its groups was disabled) ends the walk too.
                visited.addAll( parents );
                Set<UMPrincipal> parentSet = new HashSet<UMPrincipal>(parents);
                parentSet = getFlattendMemberships( parentSet, visited );
                resultSet.addAll(parentSet);
            }
        }
        return resultSet;
    }

    /**
     * This method returns the parents of this object in a certain relation.
     * @return A collection with all enabled parents of this object.
     */
    Collection getInternalMemberships( String relationType ) throws UserMgmtException {
        // When there are no parents, the shared emptyCol is returned, and callers must not modify
        // it.
        Collection resultSet = emptyCol;
        // get a list of principal-ids that are parents
        // this operation is only done for performance issues (to prevent double-cache)
        Collection memberIds = repository.getInternalMembershipIds(this.getIdAsString(), relationType );
        if ( memberIds.size() > 0 ){
            // get the actual set of members...
            resultSet = repository.getPrincipals(memberIds , true);

            resultSet = repository.removeAllDisabled(resultSet);
        }else if ( relationType.equals("MemberRT") && getType().equals("ixUser") ){
            // A user ("ixUser") is expected to have at least one MemberRT parent. Having none is
            // reported as a failed operation.
            throw new OperationFailedException( ExceptionArrayGenerator.getOperationFailed("getInternalMemberships", this, "no memberships???") );
        }
        return resultSet;
    }

    /**
     * Returns a new attribute-set containing all cached attributes
     * of this object.
     */
    public Attributes getAttributes() {
        // A new BasicAttributes holds the cached Attribute objects. Adding or removing entries in
        // it does not touch the cache.
        Attributes attrs = new BasicAttributes();
        Collection allAttrs = myAttrs.values();
        Iterator it = allAttrs.iterator();
        while (it.hasNext()) {
            attrs.put((Attribute) it.next());
        }
        return attrs;
    }

    public Collection getAll() {
        // Like getKeys, this view belongs to the map current at the time of the call.
        return Collections.unmodifiableCollection(myAttrs.values());
    }

    /**
     * @return This object's attributes without the secure ones.
     */
    public Attributes getVisibleAttributes() {
        Attributes attrs = getAttributes();

        // Set Display name if not yet set.
        Attribute attr = attrs.get("ixDisplayName");
        try {
            // If ixDisplayName is absent or has no value, _name is used in its place.
            if (attr == null || attr.get() == null) {
                attrs.put("ixDisplayName", attrs.get("_name").get());    
            }
        } catch (NamingException e) {
            e.printStackTrace();
        }
        
        // remove secure-attributes
        attrs.remove("_password");
        // Together with _password, these keys are never part of the visible set. The visible set
        // feeds monitoring records, toString and get(AccessInfo, String).
        attrs.remove("ixPwdHistory");
        attrs.remove("Extern");
        attrs.remove("_auto_unlock_time");

        return attrs;
    }

    /**
     * All keys that can be modifies by the given modifier.
     * This list filters all non-modifiable keys and all admin-
     * only keys.
     * @param modifier The person who wants to modify the attributes
     * @return A set of (String) keys
     */
    public Collection<String> getModifiableAttributeKeys(AccessInfo modifier) throws UserMgmtException {
        // A caller who is neither this principal nor an admin gets an empty list, so preChange
        // treats every existing key as immutable.
        boolean isAdmin = rc.hasAdminRights(modifier, getClientele());
        // no list  of accessible attributes if it's not the user himself
        if ( !getIdAsString().equals( modifier.getUserId() ) && !isAdmin ) {
        	// return an empty collection to prevent any incoming changes
            return new ArrayList(0);
        }

        // now remove the non-modifiable ones
        Set<String> vAttrs = new HashSet<String>( myAttrs.size() );
        vAttrs.addAll(myAttrs.keySet());

        vAttrs.removeAll( AttributeChecker.getNonModifiableKeys() );
        // Admin-only keys stay modifiable for admins. Non-modifiable keys and keys listed in
        // "enrichmentKeys" are removed for everyone.
        if ( !isAdmin )
            vAttrs.removeAll( AttributeChecker.getAdminOnlyKeys() );

        // there may be attributes that shouldn't be changeable,
        // e.g. enriched attributes
        Attribute enrichmentListAttr = myAttrs.get("enrichmentKeys");
        // If reading enrichmentKeys throws, the keys read so far are still removed and the rest
        // stay modifiable.
        if ( enrichmentListAttr != null ) {
            try {
                NamingEnumeration e = enrichmentListAttr.getAll();
                while ( e.hasMore() ) {
                    vAttrs.remove((String)e.next());
                }
            } catch (NamingException e) {
            }
        }

        return vAttrs;
    }

    /**
     * This operation is overloaded to make the object printable.
     */
    public String toString() {
        return getVisibleAttributes().toString();
    }

    /**
     * @see ixos.sec.util.Principal#getDetailedAttributes(AccessInfo)
     */
    public Collection getDetailedAttributes(AccessInfo callingUser) throws UserMgmtException {
        Attributes attrs = getVisibleAttributes();
        Collection modifiableKeys = getModifiableAttributeKeys(callingUser);
        Map<String, DetailedAttribute> result = new HashMap<String, DetailedAttribute>(attrs.size());
        for (Enumeration names = attrs.getAll(); names.hasMoreElements();) {
            Attribute a = (Attribute) names.nextElement();
            String type = getTypeForAttributeId(a.getID());
            DetailedAttribute dValue = new DetailedAttribute(a, type, false );
            result.put(a.getID(), dValue);
        }
        // Every attribute starts read-only. Only keys returned by getModifiableAttributeKeys are
        // marked writable.
        for ( Object key : modifiableKeys) {
            result.get(key).setWritable(true);
        }
        return result.values();
    }

    /**
     * Retrieves the data-type for the given attribute.
     * Note that this is a detail-only operation which
     * might make sense for client-applications in order
     * to allow the creation of Strings-representations
     * of the different data-types.
     */
    private String getTypeForAttributeId(String attrKey) throws UserMgmtException {
        // The type is looked up in this order: the attribute definitions, then the free
        // attribute's stored type, then "String".
        String dataType = null;
        // first; search the static list of all attributes
        if ( getAttributeDefinitions().containsKey(attrKey) ) {
            dataType =  (String) getAttributeDefinitions().get(attrKey);
        }
        // then; try to find it in the free attributes of this object
        else if ( getFreeAttributes().containsKey(attrKey) ) {
            dataType = ((DetailedAttribute)getFreeAttributes().get(attrKey)).getType();
        }
        // return the default
        else
            dataType = "String";
        return dataType;
    }

    /**
     * Returns the free attributes of this object
     * @return A copy of the free attributes of this object
     */
    Map getFreeAttributes() throws UserMgmtException {
        // Free attributes are loaded once, on first use, and kept until postChange. Every call
        // returns a new HashMap copy, so changes to the returned map do not reach the cache.
        if (freeAttributes == null) {
            // go to the database for the initial treatment of the free attributes
            Collection freeAttrs = dbAccess.getAttributes( this.getIdAsString() );
            // convert free attrs to map for fast access
            freeAttributes = new HashMap<String, DetailedAttribute>(freeAttrs.size()*2);
            // put them to the map
            for ( Object o : freeAttrs) {
                DetailedAttribute freeAttr = (DetailedAttribute) o;
                freeAttributes.put(freeAttr.getID(), freeAttr);
            }
        }
        return new HashMap<String, DetailedAttribute>( freeAttributes );
    }

    /**
     * Adds a new attribute to the attribute-set.
     * @param callingUser        The user who calls the operation
     * @param attrKey The key of the new attribute
     * @param attrType The data-type of the attribute
     * @param values The values for this attribute
     */
    public void addAttribute(AccessInfo callingUser, String attrKey, String attrType, String[] values) throws UserMgmtException {
        String key = checkNewAttributeKey(attrKey);

        // check whether this key already exists...
        if ( myAttrs.get(key) != null )
            throw new UserMgmtException("JSEC:03071", "Attribute {0} already exists in object {1}", new Object[]{key, getUserString()} );

        // at least one value is required
        if ( values.length == 0 )
            throw new UserMgmtException("JSEC:02042", "values required for free attribute", new Object[0] );

        // check if the user is allowed to continue this operation
        boolean selfChange = getIdAsString().equals(callingUser.getUserId());
        if ( selfChange ) {
            if ( AttributeChecker.isForAdminOnly(key) ) {
                throw new NoPermissionException( ExceptionArrayGenerator.getNoPermissionObjects("addAttribute "+key, callingUser, this ));
            }
            // else: continue
        }
        // the user can only go on if he's an administrator
        else {
            // A caller changing another principal needs admin rights. ESign attributes are the
            // exception and are checked by ESignChecker against the first value.
            if ( ESignChecker.isESignAttr(key) ) {
                ESignChecker.checkUserChanges(callingUser, this, new BasicAttributes(key, values[0]) );
            }
            else
                rc.checkAdminRights(callingUser, getClientele(), "addAttribute", this);
        }
        // now all is checked and we can create the object
        if ( attrs2EncryptAtCreation.contains(attrKey) ) {
            try {
                // Only values[0] is encrypted, and the array is replaced by that single element.
                // Any further values are not stored for such keys.
                values = new String[] {EncrypterDecrypter.encrypt(values[0])};
            } catch (NamingException e) {}
        }
        DetailedAttribute newAttr = new DetailedAttribute(key);
        newAttr.setType(attrType);
        // set the attribute as being writable, because we just added it
        // the next transaction might only be allowed to write again, but
        // at least this one was ok.
        newAttr.setWritable(true);
        newAttr.setValues(values);

        // The pre-state is taken before the attribute is added, so the audit record shows the
        // before and after.
        Attributes preState = null;
        // save attributes for monitoring
        preState = this.getVisibleAttributes();

        addAttribute(newAttr);

        MonitorCategory monitor = null;
        if (selfChange ) {
            monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.modify.modify");
        }
        else {
            monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.modify");
        }
        if ( monitor.isInfoEnabled() ) {
            Attributes postState = new BasicAttributes();
            postState.put(newAttr);
            AttrChangeObject attrChange = new AttrChangeObject(preState, postState);
            if (selfChange ) {
                monitor.modify( new ActorObject(callingUser), attrChange );
            }
            else {
                monitor.admin( new ActorObject(callingUser), attrChange );
            }
        }
        // The cache is reloaded from the database, and cached free attributes are discarded.
        postChange();
    }

    /**
     * Adds a new free-attribute to this object's attribute-set.
     * @param newAttribute the free-attribute to be added
     * @throws UserMgmtException if the new attribute cannot be added
     *    because of a wrong data-type or a reserved key.
     */
    private void addAttribute(DetailedAttribute newAttribute) throws UserMgmtException {
        // The type must be one of the six names in validTypes, such as "String" or "DateTime".
        // Reserved keys can never be added as free attributes.
        if (! validTypes.contains(newAttribute.getType())) {
            throw new UserMgmtException("JSEC:02041", "datatype is unknown: {0}", new Object[]{newAttribute.getType()} );
        }
        // no static attributes can be added this way
        if ( AttributeChecker.isReservedKey(newAttribute.getID()) ) {
            throw new UserMgmtException("JSEC:02043", "Attribute name is reserved: {0}", new Object[]{newAttribute.getID()} );
        }

        // The database write comes first. If it throws, the cache is left unchanged.
        dbAccess.addAttribute( this, newAttribute );

        // done, the attribute is added to the database
        // add it to the cached attributes
        myAttrs.put(newAttribute.getID(), newAttribute);
    }

    /**
     * Removes a free-attribute from this object's attribute-set.
     */
    public void removeAttribute(AccessInfo callingUser, String key) throws UserMgmtException {
        // reserved attributes can't be removed
        if ( AttributeChecker.isReservedKey(key) ) {
            throw new UserMgmtException("JSEC:02043", "Attribute name is reserved: {0}", new Object[]{key} );
        }

        // check if we have the attribute cached...
        if ( !myAttrs.containsKey(key) )
            throw new UserMgmtException("JSEC:03073", "Attribute {0} of object {1} doesn't exist", new Object[]{key, getUserString()} );

        // check if the calling user is allowed to do the deleting
        boolean selfChange = getIdAsString().equals(callingUser.getUserId());
        // ESign attributes are checked only by ESignChecker and skip the admin and modifiable-key
        // checks below.
        if ( ESignChecker.isESignAttr(key) ) {
            ESignChecker.checkAttrRemove(callingUser, this, key);
        }
        // the user can only go on if he's an administrator
        else {
            // A self-change skips the admin check, but the key must still be in the caller's
            // modifiable keys.
            if ( !selfChange ) {
                rc.checkAdminRights(callingUser, getClientele(), "removeAttribute", this);
            }

            // the user is modifying his own attributes...
            if ( !getModifiableAttributeKeys(callingUser).contains(key) ) {
                // ...but this one is not allowed to do that
                throw new ImmutableObjectException( new Object[]{key, getUserString()} );
            }
        }
        Attributes preState = null;
        // save parameters for monitoring
        preState = this.getVisibleAttributes();

        // The pre-state is captured above, before removal. The audit post-state records the key
        // with the value "deleted".
        removeAttribute(key);
        MonitorCategory monitor;
        if ( selfChange)
            monitor= (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.modify.removeattr");
        else
            monitor = (MonitorCategory) NotLogCategory.getInstance("MONITOR.ums.admin.removeattr");
        if ( monitor.isInfoEnabled() ) {
            Attributes postState = new BasicAttributes();
            postState.put( key, "deleted" );
            AttrChangeObject attrChange = new AttrChangeObject(preState, postState);
            if ( selfChange)
                monitor.modify( new ActorObject(callingUser), attrChange );
            else
                monitor.admin( new ActorObject(callingUser), attrChange );
        }
        postChange();
    }

public boolean equals( Object obj )
{
  boolean result = false;
  try {
      // Equality rests on clientele, domain, name and type, not on the id. A non-UMPrincipal
      // argument gives false.
      if (((UMPrincipal) obj).getPrincipalString().equals(this.getPrincipalString()))
      {
        result = true;
      } else {
        result = false;
      }
  } catch (ClassCastException cce) {
      result = false;
  }
  return result;
}

public int hashCode()
{
// The hash code uses the same principal string as equals, so HashSet membership in
// getFlattendMemberships follows that identity.
return this.getPrincipalString().hashCode();
}

    /**
     * Removes an attribute from this object.
     */
    void removeAttribute(String key) throws UserMgmtException {
        // remove it from the database
        dbAccess.removeAttribute(this, key);
        // remove it from the cache
        getFreeAttributes().remove(key);
        // The free-attribute removal just above acts on the copy returned by getFreeAttributes,
        // not on the cached freeAttributes map. That map is only discarded in postChange.
        myAttrs.remove(key);
    }

    // ---------- helper methods for internal use

    /**
     * @param objectType The type of the object whose schema is requested.
     */
    Map<String, String> getInternalSchema(String objectType) throws UserMgmtException {
        // The result maps each schema key of the given type to its data-type.
        Collection schema = dbAccess.getAttributeKeysForType( objectType );
        
        // put the datatypes into a materialized object
        Map<String, String> result = new HashMap(schema.size()*2);
        for (Object aSchema : schema) {
            String key = (String) aSchema;
            result.put(key, dbAccess.getAttributeType(objectType, key));
        }
        return result;
    }

    /**
     * Returns a BasicAttributes object containing all the attributes
     * cached by this class in a modifiable form.
     */
    Attributes getInternalAttributes() {
        return getAttributes();
    }

    /**
     * @return The default-attributes for this object.
     */
    abstract Map getAttributeDefinitions() throws UserMgmtException;

    Map getMyAttrs() {
        // This returns the live cache map itself, not a copy.
        return myAttrs;
    }

        public String getPrincipalString() {
            return PrincipalString.getPrincipalString( this.getClientele(), this.getDomain(), this.getName(), this.getType());
        }

    /**
     * This method returns the attribute with the given key with the assumption
     * that this attribute is available in all objects. This is a fast access to
     * those attributes and has one converting step less than the standard way.
     */
    private String getStandardAttr( String attrId ) {
        // This returns null when the attribute is not cached, for example after postDelete.
        String result = null;
        Attribute attr = myAttrs.get(attrId);
        if ( attr != null ) {
            try {
                result = (String) attr.get();
            } catch (NamingException e) {
                e.printStackTrace(); // never happens
            }
        }
        return result;
    }

}
