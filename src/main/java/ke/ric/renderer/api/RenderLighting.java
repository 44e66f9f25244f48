/*
 * Immutable lighting for a pass: ambient, sun and block scale factors, an optional sun direction
 * and extra lights. world() is unchanged world lighting and isWorld recognises exactly that setup;
 * everything else is custom lighting that needs provider support.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public record RenderLighting(double ambientFactor, double sunFactor, double blockFactor, LightDirection sunDirection,
							 List<VirtualLight> lights) {

	public RenderLighting {
		LightValidation.factor(ambientFactor);
		LightValidation.factor(sunFactor);
		LightValidation.factor(blockFactor);
		// The list is copied before the checks, so later changes to the caller's list cannot
		// bypass them.
		lights = List.copyOf(lights);
		for (VirtualLight light : lights) {
			// Only PointLight and SpotLight instances are accepted.
			if (!(light instanceof PointLight) && !(light instanceof SpotLight)) {
				throw new IllegalArgumentException("only immutable PointLight and SpotLight are supported");
			}
		}
		// Fixed limits for every provider; a provider's own lower limits are checked later against
		// its capabilities.
		if (lights.size() > 16 || lights.stream().filter(VirtualLight::shadows).count() > 8) {
			throw new IllegalArgumentException("at most 16 lights and 8 shadow lights per pass");
		}

	}


	public static RenderLighting world() {
		return new RenderLighting(1D, 1D, 1D, null, List.of());
	}

	public static RenderLighting studio() {
		return new RenderLighting(0D, 0D, 0D, null, List.of());
	}

	public RenderLighting ambient(double value) {
		return new RenderLighting(value, sunFactor, blockFactor, sunDirection, lights);
	}

	public RenderLighting sun(double value) {
		return new RenderLighting(ambientFactor, value, blockFactor, sunDirection, lights);
	}

	public RenderLighting block(double value) {
		return new RenderLighting(ambientFactor, sunFactor, value, sunDirection, lights);
	}

	public RenderLighting sunDirection(double x, double y, double z) {
		return new RenderLighting(ambientFactor, sunFactor, blockFactor, new LightDirection(x, y, z), lights);
	}

	/**
	 * Built through the constructor, so adding a 17th light or a 9th shadow light throws.
	 */
	public RenderLighting add(VirtualLight light) {
		ArrayList<VirtualLight> next = new ArrayList<>(lights);
		next.add(Objects.requireNonNull(light));
		return new RenderLighting(ambientFactor, sunFactor, blockFactor, sunDirection, next);
	}

	public boolean isWorld() {
		// Exact comparisons: any factor other than exactly 1 counts as custom lighting.
		return ambientFactor == 1D && sunFactor == 1D && blockFactor == 1D && sunDirection == null && lights.isEmpty();
	}
}
