/*
 * Parses semicolon-separated daily times written as HMM or HHMM, such as "0759;0834".
 * validateTimeList checks the format and strictly ascending order, and getNextDate relies on that
 * order to return the next such time as a Date.
 */
package ixos.sec.util.server;

import java.util.Date;

public class TimeList {
  public static final String SEP = ";";
  
  public static Date getNextDate(String timeList) {
    Date now = new Date( System.currentTimeMillis() );
    
    now.setSeconds(0);
    Date earliest = null;
    Date next = null;

    // Entries are expected to have passed validateTimeList, since an entry shorter than two
    // characters makes substring throw.
    String[] timesToSynch = timeList.split( SEP );
    
    int nowMod = now.getHours()*60 + now.getMinutes();
        
    for(int i=0; i < timesToSynch.length; i++)
    {
      String curr = timesToSynch[i];
      
      int hours = Integer.parseInt( curr.substring( 0, curr.length()-2 ) );
      int minutes = Integer.parseInt( curr.substring( curr.length()-2 ) );
      int newMod = hours * 60 + minutes;
      
      // A time equal to the current minute is skipped. For example, at 08:00 (480) with
      // "0759;0834", 479 is not later but 514 is, so the result is 08:34 today.
      if( newMod > nowMod )
      {
        next = new Date( now.getTime() );
        next.setHours( hours );
        next.setMinutes( minutes );
        
        break;   
      }
      // Only the first entry is recorded, which is the earliest because the list is ascending.
      if( earliest == null )
      {
        earliest = new Date( now.getTime() );
        earliest.setHours( hours );
        earliest.setMinutes( minutes );
      }
      
    }
    // No time remains today, so the earliest one is moved to tomorrow, and setDate rolls over
    // month ends leniently.
    if( next == null && earliest != null )
    {
      // synchronisation should take place tomorrow
      next = earliest;
      next.setDate( next.getDate() + 1 );
    }
    return next;
  }

  /** checks whether a String represents the list of UserSynch-execution times
   *  e.g. 1710 for 5 o'clock pm -- insists on arranging the times in an ascending way
   * 
   * @param timeList the times separated by SEP
   * @return true if the list is valid
   */
  public static boolean validateTimeList(String timeList) {
    String[] times = timeList.split( SEP );
    int currEntry = -1, prevEntry = -1;
    
    for( int i=0; i < times.length; i++  ){
      String curr = times[i];
      if( curr.length() < 3 || curr.length() > 4 )
        return false;
      
      try{ 
        int hours = Integer.parseInt( curr.substring( 0, curr.length()-2 ) );
        int minutes = Integer.parseInt( curr.substring( curr.length()-2 ) );
        if( hours < 0 || hours > 23 || minutes < 0 || minutes > 59 )
          return false;
      
        currEntry = hours*60 + minutes;      
      } catch ( NumberFormatException nfEx )  {
        return false;
      }
      
      // Requires each time to be later than the one before, so "0834;0759" or a repeated time is
      // rejected.
      if( currEntry <= prevEntry || currEntry >= 24*60 )
        return false;
        
      prevEntry = currEntry;
    }
    return true;
  }
  
  public static void main( String[] args ) {
    String curr = "0759" + SEP + "0834"; 
    if( validateTimeList( curr ) )
    {
      System.out.println( "String is valid" );
      
      Date next = getNextDate( curr );
      System.out.println("date of next synch = " + next);
      
      long nowTime = System.currentTimeMillis();
      long diff = next.getTime() - nowTime;
      System.out.println( "sleeping for " + diff + "ms" );
    }
    else  
      System.out.println( "String is not valid: " + curr );
  }
}
