package ke.ric.renderer.api;

import java.util.concurrent.CompletionStage;

/** A submitted render job. */
public interface RenderTask {
    CompletionStage<RenderResult> completion();

    /** Current progress of the render. */
    FrameProgress progress();

    void cancel();
}
