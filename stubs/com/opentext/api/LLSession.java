/*
 * Stand-in for the session class of the external directory server's client API
 * (com.opentext.api), which no registry serves. Opening a session reads the directory from the
 * text file named by the system property ll.directory.file (format in the README) and logs in
 * with the given user and password; host, port, database and config are not checked. A failure
 * shows in the status of the first call. Names of users and groups are found without regard to
 * case.
 */
package com.opentext.api;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class LLSession {
  public static final String DIRECTORY_FILE = "ll.directory.file";

  static final int NO_SERVER = 101;
  static final int LOGIN_FAILED = 102;
  static final int NOT_FOUND = 103;

  /** Users and groups by name: records with Name, Type (0 user, 1 group), ID and the fields. */
  final Map<String, LLValue> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  /** The direct members of each group. */
  final Map<String, Set<String>> members = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  private final Map<String, String> passwords = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  final String user;

  private boolean connected;

  private int status;

  private String statusMessage = "";

  private String errMsg = "";

  private String apiError = "";

  public LLSession(String host, int port, String database, String user, String password,
      LLValue config) {
    this.user = user;
    String file = System.getProperty(DIRECTORY_FILE);
    try {
      List<String> lines = Files.readAllLines(Paths.get(file));
      for (int i = 0; i < lines.size(); i++) {
        String line = lines.get(i).trim();
        if (!line.isEmpty() && !line.startsWith("#") && !read(line.split("\\s*\\|\\s*"))) {
          throw new IllegalArgumentException("line " + (i + 1) + " is not understood: " + line);
        }
      }
    } catch (Exception e) {
      fail(NO_SERVER, "Could not connect to the server", "directory file " + file + ": " + e,
          "LLSession");
      return;
    }
    String pw = user == null ? null : passwords.get(user);
    if (pw == null || !pw.equals(password)) {
      fail(LOGIN_FAILED, "Login failed", "wrong user name or password for " + user, "LLSession");
      return;
    }
    connected = true;
  }

  /** One line split at "|": user | name | password | fields, group | name | fields,
   *  member | group | name (both defined above). */
  private boolean read(String[] p) {
    if (p[0].equals("user") && p.length >= 3 && add(p, 3, "0")) {
      passwords.put(p[1], p[2]);
      return true;
    }
    if (p[0].equals("group") && add(p, 2, "1")) {
      members.put(p[1], new TreeSet<>(String.CASE_INSENSITIVE_ORDER));
      return true;
    }
    if (p[0].equals("member") && p.length == 3 && members.containsKey(p[1])
        && entries.containsKey(p[2])) {
      members.get(p[1]).add(entries.get(p[2]).toString("Name"));
      return true;
    }
    return false;
  }

  /** Adds the record named p[1] with the Field=Value parts from p[from] on. */
  private boolean add(String[] p, int from, String type) {
    if (p.length < 2 || p[1].isEmpty() || entries.containsKey(p[1])) {
      return false;
    }
    LLValue rec = new LLValue().setAssoc();
    for (int i = from; i < p.length; i++) {
      int eq = p[i].indexOf('=');
      if (eq < 1) {
        return false;
      }
      rec.add(p[i].substring(0, eq).trim(), p[i].substring(eq + 1).trim());
    }
    rec.add("Name", p[1]).add("Type", type).add("ID", String.valueOf(1000 + entries.size()));
    entries.put(p[1], rec);
    return true;
  }

  /** False, with the failure kept, when the session did not open. */
  boolean connected(String api) {
    if (!connected) {
      apiError = api;
    }
    return connected;
  }

  /** Keeps a failure and returns its status. */
  int fail(int status, String statusMessage, String errMsg, String apiError) {
    this.status = status;
    this.statusMessage = statusMessage;
    this.errMsg = errMsg;
    this.apiError = apiError;
    return status;
  }

  public int getStatus() {
    return status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public String getErrMsg() {
    return errMsg;
  }

  public String getApiError() {
    return apiError;
  }
}
