/*
 * Keeps a static list of listeners, each added at most once, and calls onDataChanged on each one
 * when notifyChanged runs.
 */
package events;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered screens that the favourite articles changed.
 */
public class FavoritesNotifier {

    public interface Listener {
        void onDataChanged();
    }

    private static final List<Listener> listeners = new ArrayList<>();

    public static void register(Listener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(Listener listener) {
        listeners.remove(listener);
    }

    public static void notifyChanged() {
        // Looping over a copy lets a listener register or unregister during its callback without a
        // ConcurrentModificationException.
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onDataChanged();
        }
    }
}
