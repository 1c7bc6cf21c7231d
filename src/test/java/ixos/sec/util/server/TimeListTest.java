/*
 * Tests TimeList, which reads semicolon-separated HHMM times of day: the next scheduled Date after
 * now, validation of a list, and the console output of main. Tests whose result depends on the
 * clock use assumeTrue to skip at minutes where the expected answer would differ.
 */
package ixos.sec.util.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

/** The schedule behind domain synchronisation and session cleanup. */
public class TimeListTest {

  private static Calendar at(Date d) {
    Calendar c = Calendar.getInstance();
    c.setTime(d);
    return c;
  }

  /**
   * Minutes since midnight in local time; for example, 14:05 gives 14 * 60 + 5 = 845.
   */
  private static int minuteOfDay() {
    Calendar now = Calendar.getInstance();
    return now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
  }

  @Test
  public void nextTimeIsTheFirstLaterEntryOfToday() {
    // At 23:59 there is no later entry today, so the test is skipped then.
    assumeTrue(minuteOfDay() < 23 * 60 + 59);
    Calendar next = at(TimeList.getNextDate("0000;2359"));
    Calendar today = Calendar.getInstance();
    assertEquals(today.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
    assertEquals(23, next.get(Calendar.HOUR_OF_DAY));
    assertEquals(59, next.get(Calendar.MINUTE));
  }

  @Test
  public void afterTheLastEntryTheFirstEntryOfTomorrowFollows() {
    // At minute 0 the 00:01 entry still lies ahead today, so the test only runs from 00:01 on,
    // when the next time is 00:00 tomorrow.
    assumeTrue(minuteOfDay() >= 1);
    Date next = TimeList.getNextDate("000;001");
    Calendar c = at(next);
    assertEquals(0, c.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, c.get(Calendar.MINUTE));
    long ahead = next.getTime() - System.currentTimeMillis();
    // The next time lies ahead but no more than one day (86,400,000 ms) away.
    assertTrue(ahead > 0 && ahead <= 24L * 3600 * 1000);
  }

  @Test
  public void invalidListsAreRefused() {
    // A three-digit entry such as "930" is accepted as 09:30.
    assertTrue(TimeList.validateTimeList("930;1710"));
    assertFalse("duplicate", TimeList.validateTimeList("0930;0930"));
    assertFalse("minutes out of range", TimeList.validateTimeList("0960"));
    assertFalse("too short", TimeList.validateTimeList("93"));
    assertFalse("not a number", TimeList.validateTimeList("09x0"));
  }

  @Test
  public void mainPrintsTheNextSynchronisation() {
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes main's output reach the buffer; System.out is restored in finally even if
    // main throws.
    System.setOut(new PrintStream(out, true));
    try {
      TimeList.main(new String[0]);
    } finally {
      System.setOut(old);
    }
    String text = out.toString();
    assertTrue(text, text.startsWith("String is valid"));
    assertTrue(text, text.contains("date of next synch = "));
    // (?s) lets .* cross line breaks, since the output spans several lines.
    assertTrue(text, text.matches("(?s).*sleeping for \\d+ms.*"));
  }
}
