package ke.ric.renderer.api;

/** Lease released by {@link #close()}, which throws no checked exceptions. */
public interface CompositionLease extends AutoCloseable {
    /**
     * Narrows AutoCloseable.close so try-with-resources needs no catch for Exception.
     */
    @Override
    void close();
}
