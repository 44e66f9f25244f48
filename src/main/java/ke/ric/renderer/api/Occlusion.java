package ke.ric.renderer.api;

/** Occlusion policy. */
public enum Occlusion { RESPECT_SCENE, SELECTED_ONLY }
