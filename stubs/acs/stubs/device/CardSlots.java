/*
 * Stand-in (device): the card slots of the readers the ACS stand-ins drive, keyed by the reader's
 * USB device name or Bluetooth address. A run inserts or removes a card; an open reader is told.
 */
package stubs.device;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class CardSlots {
    /** An open reader that wants to hear of cards going in and out of its slot. */
    public interface Watcher {
        void onCardChanged(String readerKey, boolean present);
    }

    private static final Map<String, SmartCard> CARDS = new ConcurrentHashMap<>();
    private static final List<Watcher> WATCHERS = new CopyOnWriteArrayList<>();

    private CardSlots() {
    }

    public static void insert(String readerKey, SmartCard card) {
        CARDS.put(readerKey, card);
        for (Watcher watcher : WATCHERS) {
            watcher.onCardChanged(readerKey, true);
        }
    }

    public static void remove(String readerKey) {
        if (CARDS.remove(readerKey) != null) {
            for (Watcher watcher : WATCHERS) {
                watcher.onCardChanged(readerKey, false);
            }
        }
    }

    public static SmartCard card(String readerKey) {
        return readerKey == null ? null : CARDS.get(readerKey);
    }

    public static void watch(Watcher watcher) {
        WATCHERS.add(watcher);
    }

    public static void unwatch(Watcher watcher) {
        WATCHERS.remove(watcher);
    }
}
