package listener;

/**
 * A screen of ActivityMain that sets its header again when it is back on top after a back-stack
 * change (ActivityMain.onBackStackChanged).
 */
public interface MapItemListener {
    /**
     * Runs each time the screen is back on top, so it may run many times.
     */
    void onPageResumed();
}
