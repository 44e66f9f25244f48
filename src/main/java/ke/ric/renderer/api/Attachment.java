package ke.ric.renderer.api;

/** Per-pixel evidence a render can carry beside its colours. */
public enum Attachment { DEPTH, NORMAL, OBJECT_ID }
