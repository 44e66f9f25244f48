package ke.ric.renderer.api;

/** Coordinate space of a light position: world or camera-relative. */
public enum LightSpace { WORLD, CAMERA }
