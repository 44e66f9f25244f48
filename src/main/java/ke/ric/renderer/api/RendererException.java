/*
 * A runtime exception that always carries a failure code. Both constructors go through the
 * three-argument one, which throws a NullPointerException for a null code.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** Unchecked renderer failure carrying its {@link RenderFailureCode}. */
public class RendererException extends RuntimeException {
    private final RenderFailureCode code;

    public RendererException(RenderFailureCode code, String message) {
        this(code, message, null);
    }

    public RendererException(RenderFailureCode code, String message, Throwable cause) {
        super(message, cause);
        this.code = Objects.requireNonNull(code, "code");
    }

    public RenderFailureCode code() { return code; }
}
