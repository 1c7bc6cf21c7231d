package ixos.sec.util.server;

import java.util.LinkedList;

/**
 * This class handles the synchronisation issues concerning
 * access in a multithreaded environment.
 * It grants three different types of lock.
 * * Multiple read access
 * * Single write access in login procedure
 * * Single write access in all other change-access
 * In case of access by different tickets, they are finished
 * in the order of entering acquire().
 * The handling is completely nonrecursive: Thus same thread,
 * which successfully acquires the lock will block on the next
 * acquire until this one is released, too.
 */
public class UMSLock
{

    //
    // Constants
    //
    private static final int TYPE_NONE = 0;
    private static final int TYPE_READER = 1;
    private static final int TYPE_LOGIN = 2;
    private static final int TYPE_CHANGER = 3;

    //
    // Static fields
    //
    private static UMSLock instance = new UMSLock();

    //
    // Members
    //
    private LinkedList<UMSTicket> waitingTickets;
    private int currentType;
    private int numActive;

    //
    // Constructors
    //

    /**
     * Standard default constructor
     * Just do some initialisations ...
     */
    private UMSLock()
    {
        waitingTickets = new LinkedList<UMSTicket>();
        currentType = TYPE_NONE;
        numActive = 0;
    }

    //
    // Public static methods
    //

    /**
     * Acquire a read lock
     */
    public static void acquireReadLock()
    {
        // Readers share the lock: while a reader is active, a reader at the head of the queue
        // proceeds without waiting.
        instance.acquire(TYPE_READER);
    }

    /**
     * Acquire a login lock
     */
    public static void acquireLoginLock()
    {
        // Use a change lock in any case...
        instance.acquire(UMSLock.TYPE_CHANGER);
    }

    /**
     * Acquire a change lock
     */
    public static void acquireChangeLock()
    {
        // A changer only proceeds when nobody holds the lock, and it excludes everyone until
        // released.
        instance.acquire(UMSLock.TYPE_CHANGER);
    }

    /**
     * Release the current Lock
     */
    public static void releaseCurrentLock()
    {
        // Each call must pair with exactly one earlier acquire, because release only decrements
        // the holder count.
        instance.release();
    }

    //
    // private methods ...
    //

    /**
     * Release the current Lock
     */
    private synchronized void release()
    {
        numActive--;

        // Only the last holder resets the type and wakes waiters; every waiter then rechecks
        // whether it is now first in the queue.
        if (numActive == 0)
        {
            currentType = TYPE_NONE;
            notifyAll();
        }
    }

    /**
     * wait for the proper type of lock ...
     */
    private synchronized void acquire(int type)
    {
        // UMSTicket does not override equals, so each call's ticket is told apart by identity in
        // hasToWait.
        UMSTicket ticket = new UMSTicket(type);
        // Appending at the tail makes acquisition first come, first served.
        waitingTickets.add(ticket);

        boolean interrupted = false;

        // is lock already acquired by other thread ???
        while (hasToWait(ticket))
        {
            try
            {
                // wait gives up the monitor, so release can run and call notifyAll.
                wait();
            }

            catch (InterruptedException e)
            {
                // The interrupt is remembered and restored once the lock is acquired, and the
                // loop keeps waiting; an interrupt never aborts acquisition.
                interrupted = true;
            }
        }

        if (interrupted)
        {
            Thread.currentThread().interrupt();
        }

        // This is always the caller's own ticket, because hasToWait lets only the head of the
        // queue through.
        waitingTickets.removeFirst();
        currentType = type;
        numActive++;
    }

    /**
     * check if ticket has to wait
     */
    private boolean hasToWait(UMSTicket ticket)
    {
        // Any ticket that is not at the head of the queue waits, whatever its type.
        boolean result = true;

        //
        // only the first ticket in the queue may proceed
        //
        if (waitingTickets.getFirst().equals(ticket))
        {
            //
            // proceed if nobody is active, or if the active type equals
            // mine and I am not a changer
            //
            if ((numActive == 0) || ((currentType == ticket.type) && (currentType != TYPE_CHANGER)))
            {
                result = false;
            }
        }

        return result;
    }

    /**
     * This class is only used internally to distinguish waiting tickets.
     *
     */
    private class UMSTicket
    {

        //
        // Members
        //
        int type;

        //
        // Constructors
        //

        /**
         * construct ticket of according type ...
         *
         * @param type the lock type
         */
        UMSTicket(int type)
        {
            this.type = type;
        }
    }
}
