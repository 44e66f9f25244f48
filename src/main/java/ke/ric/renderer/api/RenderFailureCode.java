package ke.ric.renderer.api;

/** Why a renderer operation failed. */
public enum RenderFailureCode {
    UNSUPPORTED_CAPABILITY,
    CLIENT_CLOSED,
    PROVIDER_DISABLED,
    TIMEOUT,
    INVALID_REQUEST,
    STALE_SCENE,
    QUEUE_FULL,
    MEMORY_LIMIT,
    MISSING_CHUNK
}
