/*
 * Copies attributes from an EnrichmentProvider onto UMS principals of six eligible types.
 * addEnrichmentAttrs handles one principal: it finds the provider by clientele and domain, then
 * looks up the principal's data by the id attribute named in the per-type settings.
 * enrichPrincipals walks every stored principal of each configured type in a domain and removes
 * enriched attributes whose values differ. It then writes back only new or changed ones. Both skip
 * keys in forbiddenAttrKeys and record the copied keys in an enrichmentKeys attribute, which the
 * next run reads to tell enriched attributes apart and compare them through isChanged.
 */
package ixos.sec.um.types;

import ixos.base.log4j.Log;
import ixos.sec.enrichment.Enricher;
import ixos.sec.enrichment.EnrichmentProvider;
import ixos.sec.enrichment.ProviderException;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;
import ixos.sec.util.PrincipalAttribute;

import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;

import org.apache.commons.collections.MultiMap;

/**
 * EnrichmentHelper
 *
 * Helper class to enrich a UMS principal with additional data.
 *
 */
public class EnrichmentHelper {

    private static final Log.Context LC = new Log.Context();

    /**
     * Principal types that can receive enrichment data; other types are ignored by
     * addEnrichmentAttrs and skipped with a warning by enrichPrincipals.
     */
    protected static Set<String> types4Enrichment = new HashSet<String>();
    /**
     * Union of AttributeChecker's reserved, admin-only and non-modifiable keys, built once in the
     * static block; enrichment never writes these keys.
     */
    protected static Set<String> forbiddenAttrKeys;

    static {
        types4Enrichment.add("ixDepartment");
        types4Enrichment.add("ixGroup");
        types4Enrichment.add("ixPosition");
        types4Enrichment.add("ixPosInDept");
        types4Enrichment.add("ixRole");
        types4Enrichment.add("ixUser");

        forbiddenAttrKeys = new HashSet<String>();
        forbiddenAttrKeys.addAll(AttributeChecker.getReservedKeys());
        forbiddenAttrKeys.addAll(AttributeChecker.getAdminOnlyKeys());
        forbiddenAttrKeys.addAll(AttributeChecker.getNonModifiableKeys());
    }

    /**
     * Returns without change when the type is not eligible, there is no provider, the provider has
     * no settings for the type, the id attribute is missing, or the provider has no entry; a
     * ProviderException is logged and treated as no data.
     */
    void addEnrichmentAttrs(UMPrincipal uPrinc)
            throws UserMgmtException {

        if (!types4Enrichment.contains(uPrinc.getType())) {
            return;
        }

        // find provider
        EnrichmentProvider provider =
                Enricher.getInstance().getProvider(uPrinc.getClientele(), uPrinc.getDomain());
        if (provider == null) {
            return;
        }
        // check provider mapping because there may be only assigned providers for certain types ...
        if (provider.getPerTypeSettings().get(uPrinc.getType()) == null) {
            return;
        }

        // get enrichment mapping for the given principal
        Attribute enrichmentKeys = new BasicAttribute("enrichmentKeys");
        MultiMap enrichedPrinc = null;
        try {
            String idAttrName =
                    (String) ((Map) provider.getPerTypeSettings().get(uPrinc.getType())).get(
                            "EnrichmentProvider.umsIdAttr");
            PrincipalAttribute umsIdAttr = uPrinc.get(idAttrName);
            Object umsId = null;
            // A missing id attribute and an id attribute with a null value both abort enrichment
            // for this principal.
            if ((umsIdAttr == null) || (umsIdAttr.get() == null)) {
                LC.warn("addEnrichmentAttrs", "no id attribute " + idAttrName + " found in new principal "
                        + uPrinc.getUserString());
                return;
            }
            Map allPrincips = provider.getAllPrincipals(uPrinc.getType());
            umsId = umsIdAttr.get();
            // the new principal might already exist in the datafile that is checked for enrichment data
            enrichedPrinc = (MultiMap)allPrincips.get(umsId);

        } catch (ProviderException e) {
            LC.warn("addEnrichmentAttrs", "error while reading enrichment data for " + uPrinc.getType()
                    + " for " + uPrinc.getDomain());
            // user without additional data, just go ahead ...
        }

        if (enrichedPrinc == null) {
            return;
        }

        // Each allowed key becomes a new BasicAttribute holding all provider values and replaces
        // any same-named attribute directly in myAttrs, without calling change.
        for (String enAttrKey : (Set<String >)enrichedPrinc.keySet()) {
            // do not overwrite reserved keys, admin-only keys and non-modifiable keys
            if (!forbiddenAttrKeys.contains(enAttrKey)) {
                Collection enAttrValue = (Collection)enrichedPrinc.get(enAttrKey);
                Attribute umpAttr = new BasicAttribute(enAttrKey);
                for (Object aStr : enAttrValue) {
                    umpAttr.add(aStr);
                }
                uPrinc.myAttrs.put(enAttrKey, umpAttr);
                enrichmentKeys.add(enAttrKey);

            } else {
                LC.warn("addEnrichmentAttrs", "illegal enrichment attribute " + enAttrKey);
            }
        }
        // add the enrichment keys last
        uPrinc.myAttrs.put("enrichmentKeys", enrichmentKeys);
    }

    /**
     * Unlike addEnrichmentAttrs, a ProviderException from getAllPrincipals is not caught and ends
     * the whole run.
     */
    void enrichPrincipals(String umsClientele, String umsDomain)
            throws UserMgmtException,
                   ProviderException {

        EnrichmentProvider provider =
                Enricher.getInstance().getProvider(umsClientele, umsDomain);
        if (provider == null) {
            return;
        }

        for (Map.Entry enrichmentSettings : provider.getPerTypeSettings().entrySet()) {
            String umsType = (String) enrichmentSettings.getKey();
            if (!types4Enrichment.contains(umsType)) {
                LC.warn("enrichmentPrincipals", "objects of principalType " + umsType
                        + " can not be enriched");
                continue;
            }
            LC.debug("enrichmentPrincipals", "enriching " + umsType + "s of " + umsDomain);
            // get known principals
            Collection uPrincipals = PrincipalRepository.getInstance().getAllInternal(umsClientele,
                    umsDomain,
                    umsType);

            LC.debug("enrichmentPrincipals", "found " + uPrincipals.size() + " known principals");
            if (uPrincipals.size() == 0) {
                continue;
            }

            // Name of the attribute whose value keys the provider data for this type, taken from
            // the per-type settings.
            String umsIdAttr = (String)((Map) enrichmentSettings.getValue()).get("EnrichmentProvider.umsIdAttr");

            // get enrichment data from provider ...
            Map enrichedPrincips = provider.getAllPrincipals(umsType);
            LC.debug("enrichmentPrincipals", "got enrichment data of " + enrichedPrincips.size() + " principals");

            for (Principal uPrinc : (Collection<Principal>)uPrincipals) {

                PrincipalAttribute umsIdPAttr = uPrinc.get(umsIdAttr);
                // Principals without the id attribute are left untouched.
                if (umsIdPAttr == null) {
                    if (LC.devOn()) {
                        LC.devdbg("enrichmentPrincipals", "principal " + uPrinc.getId()
                                + " does not have a " + umsIdAttr + " attribute for enrichment-id-mapping");
                    }
                    continue;
                }
                // Null when the provider has no entry for this id; isChanged then reports every
                // stored enriched key as changed, so all of them are removed, and the else branch
                // below drops enrichmentKeys.
                MultiMap enrichmentData = (MultiMap)enrichedPrincips.get((String)umsIdPAttr.get());

                // compare each enr-attr of the stored principal with current data and update,
                // if necessary
                UMPrincipal storedPrinc = (UMPrincipal)uPrinc;
                // get collection of keys of enriched attrs ...
                Set unchanged = new HashSet();
                PrincipalAttribute enrichmentKeys = storedPrinc.get("enrichmentKeys");
                if (enrichmentKeys != null) {
                    if (LC.devOn()) {
                        LC.devdbg("enrichmentPrincipals", "current enriched attrs store: " + enrichmentKeys);
                    }

                    for(Enumeration ekEnum = enrichmentKeys.getAll(); ekEnum.hasMoreElements();) {
                        String key = (String)ekEnum.nextElement();
                        if (LC.devOn()) {
                            LC.devdbg("enrichmentPrincipals", "checking key: " + key);
                        }

                        // Changed attributes are removed at once; unchanged keys are remembered so
                        // they are not written again.
                        if (isChanged(key, storedPrinc, enrichmentData)) {
                            if (LC.devOn()) {
                                LC.devdbg("enrichmentPrincipals", "removing changed attr " + key);
                            }
                            storedPrinc.removeAttribute(key);
                        } else {
                            unchanged.add(key);
                        }
                    }
                }

                if ((enrichmentData != null) && (enrichmentData.size() > 0)) {
                    Attributes uAttrs = new BasicAttributes();
                    Attribute uAttrKeys = new BasicAttribute("enrichmentKeys");

                    for (String attrName : (Set<String>)enrichmentData.keySet()) {
                        if (!forbiddenAttrKeys.contains(attrName)) {
                            // Every allowed key in the current data is listed, unchanged ones
                            // included, so the stored enrichmentKeys covers all enriched
                            // attributes.
                            uAttrKeys.add(attrName);

                            // With stored keys {dept, phone}, phone changed and room new, uAttrs
                            // gets phone and room, and enrichmentKeys becomes {dept, phone, room}.
                            if (!unchanged.contains(attrName)) {
                                BasicAttribute ua = new BasicAttribute(attrName);
                                Collection enrAttrData = (Collection)enrichmentData.get(attrName);
                                for (Object valObj : enrAttrData) {
                                    ua.add(valObj);
                                }
                                uAttrs.put(ua);
                            } else {
                                if (LC.devOn()) {
                                    LC.devdbg("enrichmentPrincipals", "attribute " + attrName + " is unchanged");
                                }
                            }
                        } else {
                            LC.warn("enrichmentPrincipals", "illegal enrichment attribute " + attrName);
                        }
                    }

                    // change is called only when some attribute is new or changed, and the key
                    // list is written only together with it.
                    if (uAttrs.size() > 0) {
                        if (LC.devOn()) {
                            LC.devdbg("enrichmentPrincipals",
                                    "modified enrichment attrs of " + storedPrinc.getName() + ": " + uAttrs);
                        }
                        uAttrs.put(uAttrKeys);
                        // store changed principal
                        storedPrinc.change(uAttrs);
                    }
                } else {
                    // Without provider data the principal keeps no enrichmentKeys attribute.
                    if (enrichmentKeys != null) {
                        storedPrinc.removeAttribute("enrichmentKeys");
                    }
                }
            }
        }
    }

    /**
     * Reports unchanged only when both the stored attribute and the provider values exist, their
     * counts match, and every stored value is among the provider values; stored {a,b} against
     * {b,a} is unchanged, while stored {a} against {a,b} is changed.
     */
    private boolean isChanged(String key,
                              UMPrincipal storedPrinc,
                              MultiMap enrichmentData) {

        boolean changed = true;

        PrincipalAttribute relPAttr = storedPrinc.get(key);

        if (enrichmentData != null) {
            Collection relData = (Collection)enrichmentData.get(key);
            if ((relData != null) && (relPAttr != null)) {
                if (relPAttr.size() == relData.size()) {
                    changed = false;
                    for (Enumeration attrEnum = relPAttr.getAll(); attrEnum.hasMoreElements();) {
                        Object aStr = attrEnum.nextElement();
                        if (!relData.contains(aStr)) {
                            changed = true;
                            break;
                        }
                    }
                }
            }
        }
        return changed;
    }

}
