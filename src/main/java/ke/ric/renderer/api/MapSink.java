package ke.ric.renderer.api;

/** Consumer of converted map frames, with optional status and close callbacks. */
@FunctionalInterface
public interface MapSink {
    /**
     * Only accept is abstract, so a lambda can serve as a sink; status and close default to
     * no-ops.
     */
    void accept(MapFrame frame);
    default void status(RenderStream.Status status) {}
    default void close() {}
}
