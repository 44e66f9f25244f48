/*
 * Immutable environment override with optional time of day and weather; unset fields keep the
 * world's captured state, and each setter returns a new instance.
 */
package ke.ric.renderer.api;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public final class RenderEnvironment {
	private final Integer time;
	private final Weather weather;

	private RenderEnvironment(Integer time, Weather weather) {
		this.time = time;
		this.weather = weather;
	}


	public static RenderEnvironment captured() {
		return new RenderEnvironment(null, null);
	}

	/**
	 * Accepts 0..23999 ticks; 24000 or more throws rather than wrapping.
	 */
	public RenderEnvironment timeOfDay(int ticks) {
		if (ticks < 0 || ticks >= 24000) {
			throw new IllegalArgumentException("time of day must be 0..23999");
		}

		return new RenderEnvironment(ticks, weather);
	}

	public RenderEnvironment weather(Weather value) {
		return new RenderEnvironment(time, Objects.requireNonNull(value, "weather"));
	}

	public OptionalInt timeOfDay() {
		return time == null ? OptionalInt.empty() : OptionalInt.of(time);
	}

	public Optional<Weather> weather() {
		return Optional.ofNullable(weather);
	}

	/**
	 * Merges field by field: each unset field comes from the request, so a layer that sets only
	 * weather keeps the request's time.
	 */
	RenderEnvironment inherit(RenderEnvironment request) {
		return new RenderEnvironment(time == null ? request.time : time,
				weather == null ? request.weather : weather);
	}

	public boolean isCaptured() {
		return time == null && weather == null;
	}
}
