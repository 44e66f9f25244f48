package ke.ric.renderer.api;

/** Provider-defined; a provider implements it. */
public interface AssetPack {}
