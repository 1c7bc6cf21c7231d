package ixos.sec.enrichment;

import static ixos.sec.web.server.WebApp.PRINCIPAL;
import static ixos.sec.web.server.WebApp.USERGROUP;
import static ixos.sec.web.server.WebApp.adminToken;
import static ixos.sec.web.server.WebApp.call;
import static ixos.sec.web.server.WebApp.createDomain;
import static ixos.sec.web.server.WebApp.deleteDomain;
import static ixos.sec.web.server.WebApp.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ixos.sec.xnaming.modules.LLNamingModule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.log4j.LogManager;
import org.junit.Test;

/** Enrichment of principals from LDIF files. */
public class LDIFEnrichmentTest {

  private static void ldif(Path file, String room) throws Exception {
    Files.write(file, ("# rooms\ndn: uid=ann,ou=people\nuid: ann\nroomNumber: " + room + "\n\n"
        + "dn: uid=bob,ou=people\nuid: bob\nroomNumber: 9\n").getBytes());
  }

  /**
   * A domain on the directory stand-in enriched from an LDIF file: the imported user gets the
   * mapped value, and a synchronisation after a change of the file takes over the new one.
   */
  @Test
  public void enrichesAtImportAndSynchronisation() throws Exception {
    System.setProperty("ll.directory.file",
        new File(getClass().getResource("/ll-directory.txt").toURI()).getPath());
    Path file = Files.createTempFile("users", ".ldif");
    ldif(file, "101");
    String admin = adminToken();
    String domain = "enr" + Long.toString(System.currentTimeMillis(), 36);
    String id = createDomain(admin, domain, "NamingModule", LLNamingModule.class.getName(),
        "LLNamingModule.LLServerName", "localhost", "LLNamingModule.LLServerUser", "llAdmin",
        "LLNamingModule.LLServerUserPWD", "adminpw",
        "EnrichmentProviderModule", LDIFEnrichmentProvider.class.getName(),
        "LDIFEnrichment.ixUser.fileName", file.toString(),
        "LDIFEnrichment.ixUser.enrichmentIdAttr", "uid",
        "LDIFEnrichment.ixUser.umsIdAttr", "_name",
        "LDIFEnrichment.ixUser.room", "roomNumber");
    try {
      // the provider has its data after the first synchronisation
      call(PRINCIPAL, "synchronizeExternalDomain", admin, "ROOT", domain);
      String[] ann = call(USERGROUP, "importUser", admin, "ROOT", domain, "ann");
      assertEquals("101", value(ann, "room"));
      assertEquals("room", value(ann, "enrichmentKeys"));

      ldif(file, "202");
      call(PRINCIPAL, "synchronizeExternalDomain", admin, "ROOT", domain);
      assertEquals("202", value(call(USERGROUP, "getUserAttributes", admin, "ROOT", domain, "ann"), "room"));
    } finally {
      deleteDomain(admin, domain, id);
      Files.delete(file);
    }
  }

  /**
   * main reads the file of that Windows name relative to the working directory, prints each record
   * under its own key, wherever the key line stands; a record without a key is dropped; base64
   * values (::) are decoded.
   */
  @Test
  public void mainPrintsTheRecords() throws Exception {
    Path file = Paths.get("d:\\temp2\\users.ldif");
    Files.write(file, ("dn: uid=rex\nhund: Rex\nhund: Bello\nkatz: Tom\n\nhund: Lassie\n\n"
        + "katz: Felix\ndn: uid=carol\n\nhund: Hasso\ndn: uid=dave\n\ndn:: dWlkPWV2ZQ==\nhund:: THV4\n").getBytes());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    LogManager.getRootLogger(); // log4j keeps the System.out it starts with: start it before the swap
    PrintStream stdout = System.out;
    System.setOut(new PrintStream(out, true));
    try {
      LDIFEnrichmentProvider.main(new String[0]);
    } finally {
      System.setOut(stdout);
      Files.delete(file);
    }
    String printed = out.toString();
    assertTrue(printed, printed.contains("uid=rex={") && printed.contains("ums_hund=[Rex, Bello]")
        && printed.contains("ums_katz=[Tom]") && printed.contains("uid=carol={ums_katz=[Felix]}")
        && printed.contains("uid=dave={ums_hund=[Hasso]}") && !printed.contains("Lassie")
        && printed.contains("uid=eve={ums_hund=[Lux]}"));
  }
}
