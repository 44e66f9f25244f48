/*
 * Immutable appearance holding an optional exposure override; null means the default exposure.
 */
package ke.ric.renderer.api;

import java.util.OptionalDouble;

public final class RenderAppearance {
	private final Double exposure;

	private RenderAppearance(Double exposure) {
		this.exposure = exposure;
	}


	public static RenderAppearance defaults() {
		return new RenderAppearance(null);
	}

	/**
	 * Returns a new instance; exposure must be finite and above zero.
	 */
	public RenderAppearance exposure(double value) {
		if (!Double.isFinite(value) || value <= 0) {
			throw new IllegalArgumentException("exposure must be finite and positive");
		}

		return new RenderAppearance(value);
	}

	public OptionalDouble exposure() {
		return exposure == null ? OptionalDouble.empty() : OptionalDouble.of(exposure);
	}

	/**
	 * All or nothing: without exposure the request's appearance is used, otherwise this layer's
	 * own.
	 */
	RenderAppearance inherit(RenderAppearance request) {
		return exposure == null ? request : this;
	}

	public boolean isDefault() {
		return exposure == null;
	}
}
