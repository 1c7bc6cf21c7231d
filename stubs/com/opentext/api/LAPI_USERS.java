/*
 * Stand-in for the user and group calls of the external directory server's client API
 * (com.opentext.api), which no registry serves. Each call answers from the directory its session
 * read, puts the answer into result and returns 0, or returns the failure status kept on the
 * session. The int parameters name the type of principal (0 user, 1 group).
 */
package com.opentext.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LAPI_USERS {
  private final LLSession session;

  public LAPI_USERS(LLSession session) {
    this.session = session;
  }

  /** The ID of the session's user; fails when the session's user or password was wrong. */
  public int GetCurrentUserID(LLValue result) {
    LLValue user = find("GetCurrentUserID", session.user, 0);
    return answer(result,
        user == null ? null : new LLValue().setAssoc().add("ID", user.toString("ID")));
  }

  public int ListUsers(LLValue result) {
    return answer(result, list("ListUsers", 0));
  }

  public int ListGroups(int type, LLValue result) {
    return answer(result, list("ListGroups", type));
  }

  public int GetUserInfo(String name, LLValue result) {
    return answer(result, find("GetUserInfo", name, 0));
  }

  public int GetGroupInfo(int type, String name, LLValue result) {
    return answer(result, find("GetGroupInfo", name, type));
  }

  /** The direct members of a group, users and groups. */
  public int ListMembers(int type, String group, LLValue result) {
    if (find("ListMembers", group, type) == null) {
      return session.getStatus();
    }
    List<LLValue> found = new ArrayList<>();
    for (String name : session.members.get(group)) {
      found.add(session.entries.get(name));
    }
    return answer(result, LLValue.list(found));
  }

  /** The groups that directly contain the named principal. */
  public int ListMembership(int type, String name, int groupType, LLValue result) {
    if (find("ListMembership", name, type) == null) {
      return session.getStatus();
    }
    List<LLValue> found = new ArrayList<>();
    for (Map.Entry<String, Set<String>> e : session.members.entrySet()) {
      if (e.getValue().contains(name)) {
        found.add(session.entries.get(e.getKey()));
      }
    }
    return answer(result, LLValue.list(found));
  }

  private LLValue find(String api, String name, int type) {
    if (!session.connected(api)) {
      return null;
    }
    LLValue e = name == null ? null : session.entries.get(name);
    if (e == null || !e.toString("Type").equals(String.valueOf(type))) {
      session.fail(LLSession.NOT_FOUND, "No such " + (type == 0 ? "user" : "group"), name, api);
      return null;
    }
    return e;
  }

  private LLValue list(String api, int type) {
    if (!session.connected(api)) {
      return null;
    }
    List<LLValue> found = new ArrayList<>();
    for (LLValue e : session.entries.values()) {
      if (e.toString("Type").equals(String.valueOf(type))) {
        found.add(e);
      }
    }
    return LLValue.list(found);
  }

  private int answer(LLValue result, LLValue value) {
    if (value == null) {
      return session.getStatus();
    }
    result.assign(value);
    return 0;
  }
}
