package ke.ric.renderer.api;

/** Generic operations advertised without exposing provider internals. */
public enum SceneOperation {
    /**
     * Values reported by RendererClient.supportedSceneOperations, which returns none by default.
     */
    APPEND_ENTITIES,
    REFRAME_CAMERA,
    TRANSFORM_SCENE,
    COMPOSITION_MEMORY
}
