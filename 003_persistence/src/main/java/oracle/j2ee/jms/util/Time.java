package oracle.j2ee.jms.util;

/**
 * Waiting helpers for the engine's threads.
 */
public final class Time {

    private Time() {}

    /**
     * Waits until o is notified. The caller holds o's monitor and tests its condition again
     * after each return, so an interrupt only ends this wait early.
     */
    public static void wait(Object o) {
        try {
            o.wait();
        } catch (InterruptedException e) {
        }
    }

}
