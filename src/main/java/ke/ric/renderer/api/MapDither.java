package ke.ric.renderer.api;

/** How colours are matched to the map palette. */
public enum MapDither { NONE, FLOYD_STEINBERG }
