package ixos.sec.um.types;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for checking whether a relation request is feasible.
 */
class RelationChecker {

    /**
     * The unique instance of RelationChecker. "Singleton" pattern.
     */
    private static RelationChecker instance = null;

    /**
     * For each owner type, maps each relation type to the set of allowed member types.
     */
    Map allowedTypes;

    /**
     * This holds every known principal type, including ixConfiguration, ixDomain and ixPosition,
     * which have no entry in allowedTypes and so can never own a relation.
     */
    Set allTypes;

    /**
     * To restrict the creation of RelationChecker in Singleton pattern.
     */
    RelationChecker() {

        // The table has three levels: owner type, then relation type, then allowed member types. A
        // relation type that is not listed for an owner is refused.
        allowedTypes = new HashMap(20);

        // clientele
        Map clienteleRT = new HashMap(5);

        Set ids = new HashSet(10);
        ids.add("ixUser");
        ids.add("ixGroup");
        ids.add("ixDepartment");
        ids.add("ixPosInDept");
        ids.add("ixRole");
        clienteleRT.put("AdminRT", ids);

        ids = new HashSet(5);
        ids.add("ixDepartment");
        clienteleRT.put("DeptRootRT", ids);

        ids = new HashSet(5);
        ids.add("ixProject");
        clienteleRT.put("ProjRootRT", ids);

        allowedTypes.put("ixClientele", clienteleRT);
        // ixClientele

        // ixGroup
        Map groupRT = new HashMap(5);
        ids = new HashSet(6);
        ids.add("ixUser");
        ids.add("ixGroup");
        groupRT.put("MemberRT", ids);
        allowedTypes.put("ixGroup", groupRT);
        // ixGroup

        // ixDepartment
        Map departmentRT = new HashMap(5);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        ids.add("ixDepartment");
        departmentRT.put("MemberRT", ids);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        departmentRT.put("BossRT", ids);
        allowedTypes.put("ixDepartment", departmentRT);
        // ixDepartment

        // ixProject
        Map projectRT = new HashMap(5);
        ids = new HashSet(5);
        ids.add("ixPosDeptInProj");
        ids.add("ixProject");
        projectRT.put("MemberRT", ids);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        ids.add("ixPosDeptInProj");
        projectRT.put("BossRT", ids);
        allowedTypes.put("ixProject", projectRT);
        // ixProject

        // ixPosInDept
        Map posInDeptRT = new HashMap(6);
        ids = new HashSet(5);
        ids.add("ixUser");
        posInDeptRT.put("PositionUserRT", ids);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        posInDeptRT.put("BossRT", ids);
        allowedTypes.put("ixPosInDept", posInDeptRT);
        // ixPosInDept

        // ixPosDeptInProj
        Map posDeptInProjRT = new HashMap(6);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        posDeptInProjRT.put("PositionUserRT", ids);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        ids.add("ixPosDeptInProj");
        posDeptInProjRT.put("BossRT", ids);
        allowedTypes.put("ixPosDeptInProj", posDeptInProjRT);
        // ixPosDeptInProj

        // ixSecurity
        Map securityRT = new HashMap(5);
        ids = new HashSet(6);
        ids.add("ixUser");
        securityRT.put("MemberRT", ids);
        allowedTypes.put("ixSecurity", securityRT);
        // ixSecurity

        // ixRole
        Map roleRT = new HashMap(5);
        ids = new HashSet(5);
        ids.add("ixPosInDept");
        ids.add("ixPosDeptInProj");
        ids.add("ixUser");
        ids.add("ixGroup");
        roleRT.put("RoleRT", ids);
        allowedTypes.put("ixRole", roleRT);
        // ixRole

        // all types and root type
        allTypes = new HashSet(20);
        // existsPrincipalType checks against this set only, not against allowedTypes.
        allTypes.add("ixClientele");
        allTypes.add("ixConfiguration");
        allTypes.add("ixDepartment");
        allTypes.add("ixDomain");
        allTypes.add("ixGroup");
        allTypes.add("ixPosDeptInProj");
        allTypes.add("ixPosInDept");
        allTypes.add("ixPosition");
        allTypes.add("ixProject");
        allTypes.add("ixRole");
        allTypes.add("ixSecurity");
        allTypes.add("ixUser");
    }

    /**
     * Get the unique instance of RelationChecker.
     * 
     * @return the unique instance of RelationChecker.
     */
    static RelationChecker getInstance() {
        // The instance is created lazily on first request and reused afterwards.
        if (instance == null) {
            instance = new RelationChecker();
        }
        return instance;
    }

    boolean existsPrincipalType(String principalType) {
        return allTypes.contains(principalType);
    }

    /**
     * Checks whether a relation of the relation type <code>relationType</code> between
     * owner and member is allowed. The check is done based on their type.
     * 
     * @param ownerType the type of the owner of the relation e.g. <code>ixClientele</code>
     * @param memberType the type of the member of the relation to be added
     * @param relationType the relation type of the relation (one of the supported
     *        types)
     * @return <code>true</code> if and only
     * if the relation is allowed according to the types of the participating principals.
     */
    boolean isAllowed(String ownerType, String memberType, String relationType) {
        boolean result;

        // An unknown owner type, an unknown relation type or an unlisted member type all give
        // false. Example: ("ixGroup", "ixUser", "MemberRT") is true, while ("ixGroup",
        // "ixDepartment", "MemberRT") is false.
        Map allowedRT = (Map) allowedTypes.get(ownerType);
        if (allowedRT == null) {
            result = false;
        }
        else {
            // This local set hides the field of the same name within this block.
            Set allowedTypes = (Set) allowedRT.get(relationType);
            if (allowedTypes == null) {
                result = false;
            }
            else if (!allowedTypes.contains(memberType)) {
                result = false;
            }
            else {
                result = true;
            }
        }
        return result;
    }
}
