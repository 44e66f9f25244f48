/*
 * Immutable description of one recipe pass: whether it draws only selected entities, how its
 * pixels are scaled and blended, and optional per-layer overrides of content, environment,
 * appearance and lighting. A null override means the frame-level value is used. Each with-method
 * copies all fields and changes one, so the compact constructor checks every result again.
 */
package ke.ric.renderer.api;

import java.util.Objects;

public record RenderLayer(boolean entityOnly, EntitySelector selector, double brightness, double opacity,
						  SceneContent content, RenderEnvironment environment, RenderAppearance appearance,
						  RenderLighting lighting, Occlusion occlusion, LayerColor color) {

	/**
	 * Short form with no overrides, RESPECT_SCENE occlusion and original color.
	 */
	public RenderLayer(boolean entityOnly, EntitySelector selector, double brightness, double opacity) {
		this(entityOnly, selector, brightness, opacity, null, null, null, null, Occlusion.RESPECT_SCENE, LayerColor.original());
	}

	/**
	 * Content, environment, appearance and lighting may stay null, but selector, occlusion and
	 * color must be set.
	 */
	public RenderLayer {
		Objects.requireNonNull(selector, "selector");
		Objects.requireNonNull(occlusion, "occlusion");
		Objects.requireNonNull(color, "color");
		// Brightness has no upper bound here; compose caps scaled channels at 255.
		if (!Double.isFinite(brightness) || brightness < 0) {
			throw new IllegalArgumentException("brightness must be finite and nonnegative");
		}

		// Opacity is used directly as a blend weight, so it is limited to 0..1.
		if (!Double.isFinite(opacity) || opacity < 0 || opacity > 1) {
			throw new IllegalArgumentException("opacity must be 0..1");
		}
	}


	/**
	 * Full-scene layer with identity blending; as a recipe's only layer it needs no compositing.
	 */
	public static RenderLayer scene() {
		return new RenderLayer(false, EntitySelector.all(), 1D, 1D);
	}

	/**
	 * Entity-only layer; rendering it requires OBJECT_ID support.
	 */
	public static RenderLayer entities(EntitySelector selector) {
		return new RenderLayer(true, selector, 1D, 1D);
	}

	public RenderLayer brightness(double value) {
		return new RenderLayer(entityOnly, selector, value, opacity, content, environment, appearance, lighting, occlusion, color);
	}

	public RenderLayer opacity(double value) {
		return new RenderLayer(entityOnly, selector, brightness, value, content, environment, appearance, lighting, occlusion, color);
	}

	public RenderLayer content(SceneContent value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, value, environment, appearance, lighting, occlusion, color);
	}

	public RenderLayer environment(RenderEnvironment value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, content, value, appearance, lighting, occlusion, color);
	}

	public RenderLayer appearance(RenderAppearance value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, content, environment, value, lighting, occlusion, color);
	}

	public RenderLayer lighting(RenderLighting value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, content, environment, appearance, value, occlusion, color);
	}

	public RenderLayer occlusion(Occlusion value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, content, environment, appearance, lighting, value, color);
	}

	public RenderLayer color(LayerColor value) {
		return new RenderLayer(entityOnly, selector, brightness, opacity, content, environment, appearance, lighting, occlusion, value);
	}
}
