/*
 * Validated progress snapshot: basis points run 0..10000, and only RENDER carries a pass index,
 * within 0..passCount-1; every other stage must use -1.
 */
package ke.ric.renderer.api;

import java.util.Objects;

/** Progress for one frame operation. */
public record FrameProgress(Stage stage, int passIndex, int passCount, int basisPoints) {
    public enum Stage { CAPTURE, RENDER, CONVERSION, SAVING }

    public FrameProgress {
        Objects.requireNonNull(stage, "stage");
        if (passCount < 1 || basisPoints < 0 || basisPoints > 10_000
                || (stage == Stage.RENDER && (passIndex < 0 || passIndex >= passCount))
                || (stage != Stage.RENDER && passIndex != -1))
            throw new IllegalArgumentException("invalid stage progress or pass index");
    }
}
