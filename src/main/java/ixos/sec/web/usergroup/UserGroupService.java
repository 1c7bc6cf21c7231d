package ixos.sec.web.usergroup;

import ixos.sec.sso.AccessToken;
import ixos.sec.um.UserMgmtException;
import ixos.sec.util.Principal;

import java.util.Collection;

/**
 * The user/group operations that a client application lends to
 * SignedUrlCheckerModule.checkTokenOnUMSClient, e.g. a proxy that sends tok's token string to
 * the user/group service of the server. The principal is clientele\domain\name.
 */
public interface UserGroupService {

  /** The user with its attributes (userCertificateBinary among them). */
  Principal getUserAttributes(AccessToken tok, String clientele, String domain, String name)
      throws UserMgmtException;

  /** The account state, e.g. "enabled" or "disabled". */
  String getAccountState(AccessToken tok, String clientele, String domain, String name)
      throws UserMgmtException;

  /** The groups of the user, as Principals. */
  Collection getGroupsForUser(AccessToken tok, String clientele, String domain, String name)
      throws UserMgmtException;
}
