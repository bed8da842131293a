package app.sync;

/**
 * Lock shared by the resource helpers.
 */
public final class ContextLock {
    public static final Object LOCK = new Object();

    private ContextLock() {
    }
}
