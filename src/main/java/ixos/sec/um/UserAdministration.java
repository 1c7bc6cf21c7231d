/*
 * Administers the users and groups of the one clientele fixed at construction, working through
 * UMPrincipalFactory. The create and import methods build a BasicAttributes set with _clientele,
 * _domain, _name and objectClass and pass it to addPrincipal. They then turn the visible
 * attributes of the result into a Principal through UserManagement. The other methods fetch a
 * principal by clientele, domain, name and object class, or a group by its user string. They then
 * change it, delete it, add or remove members, or reset its password. Import refuses the _internal
 * domain, while create always writes to it.
 */
package ixos.sec.um;

import ixos.sec.sso.AccessInfo;
import ixos.sec.um.types.UMPrincipal;
import ixos.sec.um.types.UMPrincipalFactory;
import ixos.sec.um.types.UserType;
import ixos.sec.util.Principal;

import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;

public class UserAdministration
{
    private UMPrincipalFactory factory = null;
    /**
     * Used as _clientele for every created or imported entry and as the clientele of every domain
     * and name lookup; the user strings in the membership calls are passed without it.
     */
    private String clientele;

    /**
     * Package-private, so instances are created only from within ixos.sec.um.
     */
    UserAdministration(String clientele)
    {
        factory = UMPrincipalFactory.getInstance();
        this.clientele = clientele;
    }



    public Principal importGroup( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {
        // _internal is the domain that createUser and createGroup write to, so importing from it
        // is rejected before the factory is called; importUser applies the same check.
        if("_internal".equals( domain ) )
            throw new UserMgmtException("JSEC:03008", "No object can be imported from the _internal domain",  new Object[0]);

         Attributes atts = new BasicAttributes( );

         atts.put( "_clientele", clientele );
         atts.put( "_domain", domain );
         atts.put( "_name", name );
         atts.put( "objectClass", "ixGroup" );

         return UserManagement.convertUMPrincipalToPrincipal( factory.addPrincipal( ai, atts ).getVisibleAttributes() );
    }


    public Principal importUser( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {
        if("_internal".equals( domain ) )
            throw new UserMgmtException("JSEC:03008", "No object can be imported from the _internal domain",  new Object[0]);

         Attributes atts = new BasicAttributes( );

         atts.put( "_clientele", clientele );
         atts.put( "_domain", domain );
         atts.put( "_name", name );
         atts.put( "objectClass", "ixUser" );

         return UserManagement.convertUMPrincipalToPrincipal( factory.addPrincipal( ai, atts ).getVisibleAttributes() );
    }


    public Principal createUser( AccessInfo ai, String name, String password) throws UserMgmtException
    {
        UserType prc;

         Attributes atts = new BasicAttributes( );

         atts.put( "_clientele", clientele );
         atts.put( "_domain", "_internal" );
         atts.put( "_name", name );
         atts.put( "objectClass", "ixUser" );

         // The cast expects addPrincipal to return a UserType for an ixUser entry.
         prc = (UserType) factory.addPrincipal( ai, atts );

         // The password is set only after the entry has been added, because resetPassword works on
         // the created principal; if addPrincipal throws, no password is set.
         prc.resetPassword( ai, password );

         return UserManagement.convertUMPrincipalToPrincipal( prc.getVisibleAttributes() );
    }


    public Principal createGroup( AccessInfo ai, String name ) throws UserMgmtException
    {
         Attributes atts = new BasicAttributes( );

         atts.put( "_clientele", clientele );
         atts.put( "_domain", "_internal" );
         atts.put( "_name", name );
         atts.put( "objectClass", "ixGroup" );

         return UserManagement.convertUMPrincipalToPrincipal( factory.addPrincipal( ai, atts ).getVisibleAttributes() );
    }


    public void deleteUser( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;

        // The lookup passes objectClass ixUser together with the clientele, domain and name, and
        // the principal it returns is removed through its own delete; deleteGroup does the same
        // with ixGroup.
        prc = factory.getPrincipal( ai, clientele, domain, name, "ixUser" );
        prc.delete( ai );
    }




    public void deleteGroup( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;

         prc = factory.getPrincipal( ai, clientele, domain, name, "ixGroup" );

         prc.delete( ai );
    }

    public void addMembership( AccessInfo ai, String userString,
            String groupString ) throws UserMgmtException
    {

        UMPrincipal prc;

            // Membership is stored on the group: the group is fetched by its user string and the
            // user string is added under the MemberRT relation, and removeMembership removes it
            // under the same relation.
            prc = factory.getPrincipal( ai, groupString );

            prc.addMember( ai, userString, "MemberRT" );

    }


    public void removeMembership( AccessInfo ai, String userString,
            String groupString ) throws UserMgmtException
    {

        UMPrincipal prc;

            prc = factory.getPrincipal( ai, groupString );

            prc.removeMember( ai, userString, "MemberRT" );

    }



    public Principal setUserAttributes( AccessInfo ai, String domain, String name, Attributes attrs ) throws UserMgmtException
    {

        UMPrincipal prc;

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixUser" );

        // The returned Principal is built from the visible attributes read after change has
        // applied attrs.
        prc.change( ai, attrs );

        return UserManagement.convertUMPrincipalToPrincipal( prc.getVisibleAttributes() );
    }


    public Principal setGroupAttributes( AccessInfo ai, String domain, String name, Attributes attrs ) throws UserMgmtException
    {

        UMPrincipal prc;

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixGroup" );

        prc.change( ai, attrs );

        return UserManagement.convertUMPrincipalToPrincipal( prc.getVisibleAttributes() );
    }


    public void disableUserAccount( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;
        Attributes  attrs = new BasicAttributes();

        // Disabling only sets ixState to disabled through change. enableUserAccount sets it to
        // enabled, and disableGroup and enableGroup do the same for ixGroup entries.
        attrs.put( "ixState", "disabled" );

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixUser" );

        prc.change( ai, attrs);
    }




    public void enableUserAccount( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;
        Attributes  attrs = new BasicAttributes();

        attrs.put( "ixState", "enabled" );

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixUser" );

        prc.change( ai, attrs);
    }



    public void disableGroup( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;
        Attributes  attrs = new BasicAttributes();

        attrs.put( "ixState", "disabled" );

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixGroup" );

        prc.change( ai, attrs);
    }




    public void enableGroup( AccessInfo ai, String domain, String name ) throws UserMgmtException
    {

        UMPrincipal prc;
        Attributes  attrs = new BasicAttributes();

        attrs.put( "ixState", "enabled" );

        prc = factory.getPrincipal( ai, clientele, domain, name, "ixGroup" );

        prc.change( ai, attrs);
    }



    public void resetPassword( AccessInfo ai, String name, String newPassword) throws UserMgmtException
    {
        UserType prc;

        // The domain is fixed to _internal, so the lookup reaches only internal users, and the
        // cast expects a UserType back.
        prc = (UserType) factory.getPrincipal( ai, clientele, "_internal", name, "ixUser" );

        prc.resetPassword( ai, newPassword );
    }


}
