/*
 * Keeps objects under string ids, each with a time to live, so that later RPC calls can address
 * them by id. Three structures are kept in step under the instance's monitor: names maps id to
 * item, items sorts the same items by expiry time, and countByIP counts items per remote address.
 * Reading an object through get pushes its expiry forward, and a daemon timer removes expired
 * items every minute, disposing those marked for it. One lazily created instance is shared, and it
 * registers itself under OBJECT_MANAGER_UUID.
 */
package com.caltenia.xplatform.rpc;

import com.caltenia.log.Log;
import com.caltenia.util.Disposable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

/**
 * An Out-of-Band Naming Service for RPC requests.
 *
 * <p>
 * Registered objects expire after their time to live and are removed by a periodic cleanup task.
 * The number of objects registered from one remote address is limited.
 * </p>
 */
public final class RPCNamingService {
    private static Log log = new Log("RPCNamingService");

    static RPCNamingService singleton;

    /**
     * touch turns this ttl into a death of Long.MAX_VALUE, so such items never expire.
     */
    public static final long TTL_INFINITY = -1;

    // UUID of the naming service itself.
    public static final String OBJECT_MANAGER_UUID = "0000000000000000";

    /**
     * Thrown inside the lock only to carry the count and address out of it, where putByUUID logs
     * it and throws IllegalStateException instead.
     */
    private static final class TooManyRegisteredObjectsException extends Exception {
        private static final long serialVersionUID = 1L;
        Integer count;
        String remoteAddress;

        private TooManyRegisteredObjectsException(Integer count, String remoteAddress) {
            this.count = count;
            this.remoteAddress = remoteAddress;
        }
    }

    private static class Item {
        private String name;
        private Object object;
        /**
         * Milliseconds, counted from the last touch.
         */
        private long ttl;      // time to live
        private long death;   // time of death
        private boolean toDispose = false;
        /**
         * Shared by all items, and ids only grow, so the newest item sorts last among items with
         * the same death; the cleanup sentinel depends on this.
         */
        private static AtomicLong idCounter = new AtomicLong();
        private long id = idCounter.incrementAndGet(); // unique per item
        private String remoteAddress;

        Item(String name, Object object, long ttl) {
            this.name = name;
            this.object = object;
            this.ttl = ttl;
            touch();
            // Null when no HTTP context is set; such items are counted under a null key and are
            // exempt from the per-address limit.
            remoteAddress = HttpContextBridge.getRemoteAddr();
        }

        /**
         * Recomputes death from now: ttl 30000 at time 1000 gives 31000. The item must be out of
         * items while this runs, since the sorted set's order depends on death.
         */
        final void touch() {
            death = ttl == TTL_INFINITY ? Long.MAX_VALUE : System.currentTimeMillis() + ttl;
        }

        @Override
        public String toString() {
            return this.name + "=" + (object == null ? "null" : object.getClass())
                    + "@" +  remoteAddress
                    + " ttl " + (death - System.currentTimeMillis());
        }
    }

    private static class ItemDeathComparator implements java.util.Comparator<Item>, Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * The id tiebreak keeps distinct items with equal death from comparing as equal, which
         * TreeSet would treat as duplicates and drop.
         */
        public int compare(Item o1, Item o2) {
            // Sort by death time, then by ID
            if (o1 == o2)
                return 0;
            if (o1.death != o2.death)
                return o1.death < o2.death ? -1 : 1;
            return o1.id < o2.id ? -1 : 1;
        }
    }

    protected final SortedSet<Item> items = new TreeSet<>(new ItemDeathComparator());
    protected final Map<String, Item> names = new HashMap<>();
    protected final Map<String, Integer> countByIP = new HashMap<>();

    private class CleanupTask extends TimerTask {
        @Override
        public void run() {
            int itemsSize = 0, toDeleteSize = 0;
            String countByIPString = null, toDeleteString = "not evaluated", itemsString = "not evaluated";
            int logLevel = log.getLogLevel();
            Exception eToLog = null;
            synchronized (RPCNamingService.this) {
                // The sentinel has death equal to now and an id above every existing item, so
                // headSet yields every item whose death is at or before now. The view is copied
                // because remove changes items during the loop.
                List<Item> toDelete = new ArrayList<>(items.headSet(new Item(null, "", 0)));
                for (Item item : toDelete) {
                    try {
                        RPCNamingService.this.remove(item.name);
                    } catch (Exception e) {
                        eToLog = e;
                    }
                }

                // Gather all data required for the logging inside the lock so that they are consistent
                if (logLevel >= 0) {
                    itemsSize = items.size();
                    toDeleteSize = toDelete.size();
                    countByIPString = countByIP.toString();
                }
                if (logLevel >= 4) {
                    toDeleteString = toDelete.toString();
                }
                if (logLevel >= 5) {
                    itemsString = items.toString();
                }
            }
            // Only the last removal failure is kept and logged.
            if (eToLog != null) {
                log.exception(null, eToLog);
            }
            log.note("l(0)", "Objects: %s, removed %s, by IP: %s", itemsSize, toDeleteSize, countByIPString);
            log.note("l(4)", "Removed objects: %s", toDeleteString);
            log.note("l(5)", "Objects: %s", itemsString);
        }
    }
    /**
     * A daemon thread, so the timer does not keep the JVM alive.
     */
    private final Timer timer = new Timer("RPCNamingService", true);

    private RPCNamingService() {
        // Infinite ttl, so the cleanup never removes the service itself.
        putByUUID(OBJECT_MANAGER_UUID, this);
        // First cleanup after one minute, then one every minute.
        timer.scheduleAtFixedRate(new CleanupTask(), 60000, 60000);
    }

    public synchronized static RPCNamingService getInstance() {
        if (singleton == null) {
            singleton = new RPCNamingService();
        }
        return singleton;
    }

    public String put(Object object) {
        return put(object, TTL_INFINITY);
    }

    public String putByUUID(String uuid, Object object) {
        return putByUUID(uuid, object, TTL_INFINITY);
    }

    public String put(Object object, long ttl) {
        // Null objects are not registered and give null instead of an id.
        if (object == null) {
            return null;
        }
        String name;
        synchronized (this) {
            name = UUID.randomUUID().toString();
        }
        return putByUUID(name, object, ttl);
    }

    public String putByUUID(String uuid, Object object, long ttl) {
        String name = uuid;
        Item item = new Item(name, object, ttl);
        Integer countIP = null;
        TooManyRegisteredObjectsException eToLog = null;

        try {
            synchronized (this) {
                // first remove the previous object with the given uuid
                remove(uuid);
                // Replacing an id first releases its old entry, so re-registering from the same
                // address does not raise the count.
                countIP = countByIP.get(item.remoteAddress);
                if (countIP == null) {
                    countIP = 0;
                }
                // An address with 99 items may register one more, making 100; the next put from it
                // throws.
                if (item.remoteAddress != null && countIP >= 100) {
                    throw new TooManyRegisteredObjectsException(countIP, item.remoteAddress);
                }

                items.add(item);
                names.put(item.name, item);
                countByIP.put(item.remoteAddress, countIP + 1);
            }
        } catch (TooManyRegisteredObjectsException e) {
            eToLog = e;
        }
        // Logged and rethrown only after the monitor is released.
        if (eToLog != null) {
            log.error(null, "Too many registered objects (%s) for IP %s", eToLog.count, eToLog.remoteAddress);
            throw new IllegalStateException("Too many registered objects for one IP " + eToLog.remoteAddress);
        }
        log.note("l(2)", "Added item %s", item);
        // Returns the id it was given; for put that is the generated random UUID.
        return uuid;
    }

    public synchronized Object get(String uuid) {
        Item item = names.get(uuid);
        if (item == null) {
            return null;
        }
        // Remove, touch, re-add: changing death in place would leave the item misplaced in the
        // sorted set, so later removal or cleanup could miss it.
        items.remove(item);
        item.touch();
        items.add(item);
        log.note("l(2)", "Touched item %s", item);
        return item.object;
    }

    public synchronized Object remove(String uuid) {
        try {
            Item item = names.get(uuid);
            if (item == null) {
                return null;
            }
            names.remove(uuid);
            items.remove(item);
            Integer countIP = countByIP.get(item.remoteAddress) - 1;
            if (countIP > 0) {
                countByIP.put(item.remoteAddress, countIP);
            } else {
                countByIP.remove(item.remoteAddress);
            }
            // Disposed only when setToDispose marked it and it implements Disposable; the object
            // is still returned.
            if (item.toDispose && item.object instanceof Disposable) {
                ((Disposable)item.object).dispose();
            }
            log.note("l(2)", "Removed item %s", item);
            return item.object;
        } catch (Exception e) {
            // Any exception, including one from dispose, is logged here and gives a null result.
            log.exception(null, e);
            return null;
        }
    }

    /**
     * Unknown ids are ignored; the flag takes effect when the item is later removed by expiry,
     * replacement or remove.
     */
    public synchronized void setToDispose(String uuid, boolean toDispose) {
        Item item = names.get(uuid);
        if (item == null) {
            return;
        }
        item.toDispose = toDispose;
    }

    public synchronized String toUserString() {
        return "RPCNamingService " + items.size() + " items";
    }

}
