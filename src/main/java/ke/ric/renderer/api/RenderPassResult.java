/*
 * Pairs a render result with its nonnegative layer index; the result must be non-null.
 */
package ke.ric.renderer.api;

import java.util.Objects;

public record RenderPassResult(int index, RenderResult result) {
	public RenderPassResult {
		if (index < 0) {
			throw new IllegalArgumentException("negative pass index");
		}

		Objects.requireNonNull(result);
	}

}
