/*
 * Runs a live render loop that samples a camera pose from a source, captures or reuses a scene,
 * renders it through a recipe pipeline, converts pixels to 128-pixel map tiles and publishes each
 * frame to outputs, map sinks and frame consumers. prepare either reframes a reusable scene at
 * once or leaves the pose in waiting for capture, which requests a new scene. Async completions
 * return to the server thread through dispatch, where the mutable fields are changed. finish runs
 * once, guarded by the active flag; it releases pipelines, cancels in-flight work, closes sinks
 * and outputs and completes the completion future.
 */
package ke.ric.renderer.api;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.bukkit.Location;
import org.bukkit.World;

public final class RenderStream implements AutoCloseable {
    /**
     * STARTING until the first publication, LIVE after each published frame, NO_SIGNAL after a
     * second without one, and STOPPED or FAILED once finish runs.
     */
    public enum Status { STARTING, LIVE, NO_SIGNAL, STOPPED, FAILED }

    final Renderer renderer;
    final StreamBuilder config;
    final List<StreamOutput> outputs = new ArrayList<>();
    final String token;
    /**
     * active turns false exactly once, in finish; stopRequested is set by stop or by a failed
     * dispatch, and active() needs both to allow work.
     */
    private final AtomicBoolean active = new AtomicBoolean(true);
    private final AtomicBoolean stopRequested = new AtomicBoolean();
    /**
     * finish completes this future; if anything else completes it first, the callback registered
     * in the constructor runs finish.
     */
    private final CompletableFuture<Void> completion = new CompletableFuture<>();
    private StreamCoordinator coordinator;

    private volatile Status status = Status.STARTING;
    private volatile Throwable lastError;
    private volatile RenderedFrame lastFrame;
    private CompletableFuture<?> captureFuture;
    private CompletableFuture<?> conversionFuture;
    private RecipePipeline pipeline;
    private FrameProgressReporter progress;
    /**
     * Pipeline of the last published frame; it stays unreleased until a newer frame is published
     * or the stream finishes.
     */
    private RecipePipeline retainedFramePipeline;
    private RenderEnvironment environment;
    /**
     * Resampled for each pose by sampleOptions, so it tracks the camera's current world.
     */
    private Set<UUID> hidden = Set.of();
    private final List<MapSink> sinks = new ArrayList<>();

    private Scene scene;
    private Location scenePose;
    /**
     * System.nanoTime values: worldCaptured is the capture evidence of the kept scene, lastUsable
     * the last publication, and nextDue the earliest time the next frame may start.
     */
    private long worldCaptured;
    private long started;
    private long lastUsable;
    private long nextDue;
    /**
     * Each render takes the next ticket; published holds the highest ticket shown, so a frame that
     * finishes after a newer one is dropped.
     */
    private long sequence;
    private long published;
    /**
     * True while a capture or render is in flight; prepare does not start new work while it is
     * set.
     */
    boolean busy;
    private boolean preparing;
    /**
     * Pose queued by prepare for the next capture; capture consumes it and clears it.
     */
    Location waiting;

    /**
     * Must run on the server thread and needs at least one frame consumer, output or sink. If any
     * setup step throws, finish closes whatever was already opened and the failure is rethrown.
     */
    RenderStream(StreamBuilder config) {
        this.config = config;
        renderer = config.renderer;
        if (!renderer.owner().getServer().isPrimaryThread())
            throw new IllegalStateException("stream start requires the server thread");
        if (config.frames.isEmpty() && config.outputs.isEmpty() && config.frameOptions().sinks().isEmpty())
            throw new IllegalStateException("stream needs a frame consumer or output");
        // Owner name plus a random UUID; registered with StreamOutputCleanup.live here and
        // released by finished in finish.
        token = renderer.owner().getName() + '/' + UUID.randomUUID();
        started = System.nanoTime();
        try {
            renderer.client();
            progress = new FrameProgressReporter(renderer, config.frameOptions().progress(),
                    config.frameOptions().recipe().orderedLayers().size());
            progress.bindStream(completion, () -> active() && config.source.available());
            for (MapSink sink : config.frameOptions().sinks()) {
                sinks.add(sink);
                sink.status(Status.STARTING);
            }
            StreamOutputCleanup.install(renderer);
            StreamOutputCleanup.live(token);
            for (StreamBuilder.OutputSpec spec : config.outputs) {
                StreamOutput output = spec.create(renderer, token);
                outputs.add(output);
                output.open();
            }
            coordinator = StreamCoordinator.join(this);
            // Held weakly so the renderer's close hook does not keep the stream reachable; once
            // the stream is collected the hook does nothing.
            WeakReference<RenderStream> reference = new WeakReference<>(this);
            renderer.onClose(() -> {
                RenderStream stream = reference.get();
                if (stream != null) stream.stop();
            });
            renderer.track(completion);
            renderer.bind(completion, coordinator.service);
            // A cancelled completion counts as a normal stop; any other error fails the stream.
            // finish is only scheduled while the stream is still active.
            completion.whenComplete((value, error) -> {
                if (active()) dispatch(() -> finish(error instanceof CancellationException ? null : error));
            });
            // No camera world is known yet, so only the worlds of the outputs are bound.
            bindWorlds(null);
        } catch (Throwable failure) {
            finish(failure);
            throw failure;
        }
    }

    public boolean active() { return active.get() && !stopRequested.get(); }
    public Status status() { return status; }
    public Throwable lastError() { return lastError; }
    public RenderedFrame lastFrame() { return lastFrame; }
    public CompletableFuture<Void> completion() { return completion; }
    /**
     * Setting stopRequested makes active() false at once, even before finish runs on the server
     * thread.
     */
    public void stop() { stopRequested.set(true); dispatch(() -> finish(null)); }
    @Override public void close() { stop(); }

    void prepare(long now) {
        // The preparing flag blocks nested calls while one is already running.
        if (!active() || preparing) return;
        preparing = true;
        try {
            // Stops with PROVIDER_DISABLED if the owner plugin is disabled, the renderer service
            // differs from the one the coordinator joined with, or the client is no longer active.
            if (!renderer.owner().isEnabled() || renderer.service() != coordinator.service
                    || !renderer.client().active()) {
                finish(new RendererException(RenderFailureCode.PROVIDER_DISABLED,
                        "stream owner or renderer provider is no longer active"));
                return;
            }
            if (!config.source.available()) { finish(null); return; }
            // Iterates a copy so that unusable outputs can be closed and removed inside the loop.
            for (StreamOutput output : List.copyOf(outputs)) if (!output.usable()) {
                output.close(); outputs.remove(output);
            }
            if (outputs.isEmpty() && config.frames.isEmpty() && sinks.isEmpty()) { finish(null); return; }
            // Signal is lost after one second (1_000_000_000 ns) without a publication, counted
            // from start if none has happened; for example, no frame by start plus 1.2 s gives
            // NO_SIGNAL. The status test makes this fire only once per loss.
            if (now - (lastUsable == 0L ? started : lastUsable) >= 1_000_000_000L
                    && status != Status.NO_SIGNAL) {
                outputs.forEach(StreamOutput::noSignal);
                status = Status.NO_SIGNAL;
                for (MapSink sink : sinks) sink.status(status);
            }
            // Throttle: the no-signal check above still runs, but no new frame starts while busy
            // or before nextDue.
            if (busy || now < nextDue) return;
            Location current = config.source.sample();
            if (current == null) { finish(null); return; }
            bindWorlds(current.getWorld());
            if (!active()) return;
            // Unless config.fresh is set, a kept scene is reframed to the new pose without a new
            // capture when StreamSource.reusable accepts the old pose, the new pose and the
            // capture time under config.reuse.
            if (scene != null && !config.fresh
                    && StreamSource.reusable(scenePose, current, worldCaptured, now, config.reuse)) {
                waiting = null;
                sampleOptions(current);
                render(reframe(scene, current), current, now, worldCaptured);
                return;
            }
            // Otherwise the old scene is dropped and the pose waits for capture.
            scene = null;
            waiting = current;
        } catch (Throwable failure) {
            failure(failure);
        } finally {
            preparing = false;
        }
    }

    /**
     * Every exit reports coordinator.captured(this): at once when there is nothing to capture, in
     * the completion callback, or in the outer catch.
     */
    void capture(long now) {
        if (!active() || waiting == null) { coordinator.captured(this); return; }
        Location pose = waiting;
        waiting = null;
        busy = true;
        try {
            sampleOptions(pose);
            // The excluded set joins configured exclusions, hidden entities, frame-option entity
            // ids and the source's own entity.
            Set<UUID> excluded = new HashSet<>(config.exclusions);
            excluded.addAll(hidden);
            excluded.addAll(config.frameOptions().entityIds());
            if (config.source.entity != null) excluded.add(config.source.entity.getUniqueId());
            progress.beginFrame();
            // The pipeline is built and validated before the capture request, so bad frame options
            // fail without starting a capture.
            pipeline = new RecipePipeline(renderer, config.settings, config.frameOptions(),
                    environment, pose, hidden, progress);
            pipeline.conversionBytes = conversionBytes();
            pipeline.validate();
            progress.stage(FrameProgress.Stage.CAPTURE, 0);
            CompletableFuture<Scene> future = renderer.client().capture(new CaptureRequest(pose,
                    config.radius, config.settings, config.frameOptions().chunks(), excluded),
                    config.fov, config.frameOptions().roll(), progress::capture).toCompletableFuture();
            pipeline.link(future);
            captureFuture = future;
            future.whenComplete((captured, error) -> dispatch(() -> {
                    coordinator.captured(this);
                    captureFuture = null;
                    if (!active()) return;
                    busy = false;
                    // A pipeline that already failed takes priority: join rethrows its error, and
                    // failure unwraps it before reporting.
                    if (pipeline != null && pipeline.result.isCompletedExceptionally()) {
                        try { pipeline.result.join(); } catch (Throwable original) { failure(original); return; }
                    }
                    if (error != null) { failure(error); return; }
                    // A zero worldCapturedNanos is treated as unknown, and the time this capture
                    // call was made stands in as evidence.
                    long evidence = captured.worldCapturedNanos() == 0L ? now : captured.worldCapturedNanos();
                    scene = captured;
                    scenePose = pose;
                    worldCaptured = evidence;
                    try {
                        // The camera may have moved during the async capture, so it is sampled
                        // again. If reuse no longer holds or the world changed, the new scene and
                        // pipeline are dropped and a later prepare starts over.
                        long sampled = System.nanoTime();
                        Location current = config.source.sample();
                        if (current == null) { finish(null); return; }
                        bindWorlds(current.getWorld());
                        if (!active()) return;
                        if (!config.fresh && !StreamSource.reusable(pose, current, evidence,
                                sampled, config.reuse)) {
                            scene = null;
                            if (pipeline != null) pipeline.result.cancel(true);
                            return;
                        }
                        if (!pose.getWorld().getUID().equals(current.getWorld().getUID())) {
                            scene = null;
                            if (pipeline != null) pipeline.result.cancel(true);
                            return;
                        }
                        // Fresh mode renders the exact captured pose. Otherwise the scene is
                        // reframed only if the pose changed at all, by samePose.
                        if (config.fresh) render(captured, pose, now, evidence);
                        else {
                            Scene target = samePose(pose, current) ? captured
                                    : reframe(captured, current);
                            render(target, current, sampled, evidence);
                        }
                    } catch (Throwable failure) { failure(failure); }
            }));
            // If the stream stopped while the request was being set up, the capture is cancelled
            // right away.
            if (!active()) future.cancel(true);
        } catch (Throwable failure) { coordinator.captured(this); busy = false; failure(failure); }
    }

    private void sampleOptions(Location pose) {
        environment = Objects.requireNonNull(config.frameOptions().environment().get(),
                "environment supplier returned null");
        hidden = config.frameOptions().hidden(pose.getWorld());
    }

    private Scene reframe(Scene source, Location current) {
        return renderer.client().reframeScene(source,
                StreamSource.camera(current, config.fov, config.frameOptions().roll()), config.reuse);
    }

    /**
     * nextDue is counted from the camera time; at 20 fps it is cameraNanos + 50,000,000. The lists
     * and hidden set are copied so that later changes do not affect this frame.
     */
    private void render(Scene target, Location camera, long cameraNanos, long evidenceNanos) {
        busy = true;
        long ticket = ++sequence;
        nextDue = cameraNanos + 1_000_000_000L / config.fps;
        try {
            List<StreamOutput> targets = List.copyOf(outputs);
            List<MapSink> sinkTargets = List.copyOf(sinks);
            Set<UUID> frameHidden = Set.copyOf(hidden);
            RendererService generation = coordinator.service;
            // After a capture the pipeline built in capture is used; on the reuse path none
            // exists, so a new one is made here.
            if (pipeline == null) {
                progress.beginFrame();
                pipeline = new RecipePipeline(renderer, config.settings, config.frameOptions(),
                        environment, camera, frameHidden, progress);
            }
            RecipePipeline current = pipeline;
            current.conversionBytes = conversionBytes();
            CompletableFuture<RecipePipeline.Pixels> rendering = current.render(target);
            CompletableFuture<List<byte[][]>> prepared = new CompletableFuture<>();
            // Kept in conversionFuture so that finish can cancel conversion that is still in
            // flight.
            conversionFuture = prepared;
            current.finishWith(prepared, false);
            Renderer.follow(prepared, rendering);
            AtomicReference<RecipePipeline.Pixels> rendered = new AtomicReference<>();
            // Runs on the server thread. It clears the in-flight pipeline and releases it, unless
            // publish has just kept it as retainedFramePipeline.
            prepared.whenComplete((palettes, error) -> dispatch(() -> {
                    pipeline = null;
                    conversionFuture = null;
                    if (!active()) { current.release(); return; }
                    if (error != null) { busy = false; failure(error); return; }
                    try { publish(ticket, rendered.get(), camera, cameraNanos, evidenceNanos,
                            targets, palettes, sinkTargets, frameHidden, current); }
                    finally {
                        if (retainedFramePipeline != current) current.release();
                    }
                }));
            // This callback may run on any thread. It gives up if prepared is already done (for
            // example after cancellation) or if the stream stopped.
            rendering.whenComplete((pixels, error) -> {
                if (prepared.isDone() || !active()) return;
                if (error != null) { prepared.completeExceptionally(error); return; }
                rendered.set(pixels);
                // With no outputs and no sinks there is nothing to convert, and publish gets an
                // empty palette list.
                if (targets.isEmpty() && sinkTargets.isEmpty()) { prepared.complete(List.of()); return; }
                try {
                    progress.stage(FrameProgress.Stage.CONVERSION, 0);
                    CompletableFuture<List<byte[][]>> conversion = renderer.convert(generation, () -> {
                        List<byte[][]> palettes = new ArrayList<>();
                        Map<String, byte[][]> converted = new HashMap<>();
                        // The palette list holds one entry per target, in order, then one sink
                        // entry at index targets.size(). Outputs with the same size share one
                        // conversion: outputs of 2x1, 2x1 and 3x2 fit the image only twice, to
                        // 256x128 and 384x256 pixels.
                        for (StreamOutput output : targets) {
                            // Checked for each output so that a stopped stream ends a long
                            // conversion early.
                            if (!active()) throw new CancellationException();
                            String key = output.columns + "x" + output.rows;
                            palettes.add(converted.computeIfAbsent(key,
                                    k -> MinecraftMapConverter.tiles(RendererImages.fit(pixels.image(),
                                            output.columns * 128, output.rows * 128),
                                            config.frameOptions().maps().dither())));
                        }
                        if (!sinkTargets.isEmpty())
                            palettes.add(converted.computeIfAbsent("1x1", k ->
                                    new byte[][] { RendererImages.palette(pixels.image(), 128, 128,
                                            config.frameOptions().maps()) }));
                        return palettes;
                    });
                    Renderer.follow(prepared, conversion);
                    conversion.whenComplete((palettes, failure) -> {
                        if (failure == null) {
                            progress.stage(FrameProgress.Stage.CONVERSION, 10_000);
                            prepared.complete(palettes);
                        } else prepared.completeExceptionally(failure);
                    });
                } catch (Throwable failure) { prepared.completeExceptionally(failure); }
            });
        } catch (Throwable failure) { busy = false; failure(failure); }
    }

    /**
     * Estimates 32 bytes per pixel for each distinct output size, plus one 128x128 sink tile
     * unless a 1x1 output already covers it. A 2x1 output costs 2*1*128*128*32 = 1,048,576 bytes,
     * and sinks add 524,288. Overflow is reported as MEMORY_LIMIT.
     */
    private long conversionBytes() {
        long bytes = 0L;
        Set<String> dimensions = new HashSet<>();
        try {
            for (StreamOutput output : outputs) {
                String key = output.columns + "x" + output.rows;
                if (!dimensions.add(key)) continue;
                bytes = Math.addExact(bytes, Math.multiplyExact(
                        (long) output.columns * output.rows * 128L * 128L, 32));
            }
            if (!sinks.isEmpty() && dimensions.add("1x1")) bytes = Math.addExact(bytes, 128L * 128L * 32L);
            return bytes;
        } catch (ArithmeticException error) {
            throw new RendererException(RenderFailureCode.MEMORY_LIMIT,
                    "stream output memory estimate overflow", error);
        }
    }

    /**
     * Needs an active stream and a ticket newer than the last one published. Unless fresh, the
     * evidence age must also lie in [0, maxWorldAge]; with a 2 s limit, evidence 2.5 s old is
     * rejected.
     */
    private boolean publishable(long ticket, long evidence, long now) {
        return active() && ticket > published && (!config.fresh && now - evidence >= 0
                && now - evidence <= config.reuse.maxWorldAge().toNanos() || config.fresh);
    }

    void schedulingFailed(Throwable failure) { failure(failure); }

    /**
     * Runs on the server thread. palettes.get(i) belongs to targets.get(i), and an output is only
     * updated if it is still attached and usable.
     */
    private void publish(long ticket, RecipePipeline.Pixels result, Location camera,
                         long cameraNanos, long evidenceNanos, List<StreamOutput> targets,
                         List<byte[][]> palettes, List<MapSink> sinkTargets,
                         Set<UUID> frameHidden, RecipePipeline current) {
        busy = false;
        if (!config.source.available()) { finish(null); return; }
        try {
            if (renderer.service() != coordinator.service || !renderer.client().active()) {
                finish(new RendererException(RenderFailureCode.PROVIDER_DISABLED,
                        "renderer provider changed before stream publication"));
                return;
            }
            // If the rendered passes fail the visibility check, the frame is dropped and the scene
            // is discarded, forcing a recapture.
            if (!RecipePipeline.visible(config.frameOptions(), camera.getWorld(), result.passes(), frameHidden)) {
                scene = null;
                return;
            }
            long admitted = System.nanoTime();
            if (!publishable(ticket, evidenceNanos, admitted)) { scene = null; return; }
            for (int i = 0; i < targets.size(); i++)
                if (outputs.contains(targets.get(i)) && targets.get(i).usable())
                    targets.get(i).update(palettes.get(i));
            RenderedFrame frame = new RenderedFrame(renderer, result, camera.getWorld(),
                    cameraNanos, evidenceNanos, admitted);
            // The new frame's pipeline is kept and the previous one is released.
            if (retainedFramePipeline != null) retainedFramePipeline.release();
            retainedFramePipeline = current;
            published = ticket;
            lastUsable = admitted;
            // Sinks are sent a status only when it changes into LIVE.
            boolean changed = status != Status.LIVE;
            status = Status.LIVE;
            lastFrame = frame;
            for (MapSink sink : sinkTargets) {
                if (!active()) break;
                if (changed) sink.status(status);
                if (!active()) break;
                // The sink palette sits right after the per-output entries.
                sink.accept(new MapFrame(palettes.get(targets.size())[0], frame));
            }
            for (Consumer<RenderedFrame> consumer : config.frames) {
                if (!active()) break;
                consumer.accept(frame);
            }
            // Fresh mode never reuses a scene, so the next frame is always a new capture.
            if (config.fresh) scene = null;
            // Starts the next cycle at once instead of waiting for another prepare call.
            if (active()) prepare(System.nanoTime());
        } catch (Throwable failure) { failure(failure); }
    }

    /**
     * QUEUE_FULL, MISSING_CHUNK and STALE_SCENE are retried: observers are told, and the next
     * attempt comes 50 ms later (50,000_000 ns). QUEUE_FULL keeps the scene, while the other two
     * force a recapture. If an observer throws, the error becomes terminal, and any other error
     * finishes the stream.
     */
    private void failure(Throwable failure) {
        Throwable cause = unwrap(failure);
        lastError = cause;
        busy = false;
        if (pipeline != null) { pipeline.result.cancel(true); pipeline = null; }
        if (!active()) return;
        if (cause instanceof RendererException typed && (typed.code() == RenderFailureCode.QUEUE_FULL
                || typed.code() == RenderFailureCode.MISSING_CHUNK
                || typed.code() == RenderFailureCode.STALE_SCENE)) {
            try {
                for (Consumer<Throwable> observer : config.errors) observer.accept(cause);
            } catch (Throwable observerFailure) {
                if (observerFailure != cause) cause.addSuppressed(observerFailure);
                finish(cause);
                return;
            }
            if (typed.code() != RenderFailureCode.QUEUE_FULL) scene = null;
            nextDue = System.nanoTime() + 50_000_000L;
            return;
        }
        finish(cause);
    }

    private void finish(Throwable error) {
        // Only the first call gets past this check, so teardown runs once.
        if (!active.compareAndSet(true, false)) return;
        if (progress != null) progress.stop();
        waiting = null;
        scene = null;
        lastFrame = null;
        if (retainedFramePipeline != null) {
            retainedFramePipeline.release();
            retainedFramePipeline = null;
        }
        status = error == null ? Status.STOPPED : Status.FAILED;
        if (error != null) lastError = unwrap(error);
        // Each observer is called even if an earlier one throws; thrown errors are attached to
        // lastError as suppressed.
        if (error != null) for (Consumer<Throwable> observer : config.errors) {
            try { observer.accept(lastError); }
            catch (Throwable observerFailure) {
                if (observerFailure != lastError) lastError.addSuppressed(observerFailure);
            }
        }
        if (pipeline != null) { pipeline.result.cancel(true); pipeline.release(); }
        if (captureFuture != null) captureFuture.cancel(true);
        if (conversionFuture != null) conversionFuture.cancel(true);
        if (coordinator != null) coordinator.remove(this);
        Throwable cleanupFailure = null;
        // Every sink gets its final status and is closed, and every output is closed, even if some
        // of them throw. The first cleanup error is kept and later ones are suppressed into it.
        for (MapSink sink : sinks) {
            try { sink.status(status); }
            catch (Throwable failure) { if (cleanupFailure == null) cleanupFailure = failure; else cleanupFailure.addSuppressed(failure); }
            try { sink.close(); }
            catch (Throwable failure) { if (cleanupFailure == null) cleanupFailure = failure; else cleanupFailure.addSuppressed(failure); }
        }
        sinks.clear();
        for (StreamOutput output : outputs) {
            try { output.close(); }
            catch (Throwable failure) { if (cleanupFailure == null) cleanupFailure = failure; else cleanupFailure.addSuppressed(failure); }
        }
        outputs.clear();
        StreamOutputCleanup.finished(token);
        // With no stream error, a cleanup failure alone still completes the future exceptionally.
        if (error == null && cleanupFailure == null) completion.complete(null);
        else completion.completeExceptionally(error != null ? unwrap(error) : cleanupFailure);
    }

    /**
     * Binds the completion to the camera world and every output world, collected into a set so
     * duplicates are removed.
     */
    private void bindWorlds(World cameraWorld) {
        HashSet<World> affected = new HashSet<>();
        if (cameraWorld != null) affected.add(cameraWorld);
        for (StreamOutput output : outputs) if (output.world != null) affected.add(output.world);
        renderer.bindWorlds(completion, affected);
    }

    /**
     * Runs work inline on the server thread and queues it on the main-thread executor otherwise.
     * If queueing throws, the stream is marked stopped and failed and the completion fails
     * directly; because stopRequested is already set, the completion callback sees active() false
     * and does not schedule finish.
     */
    private void dispatch(Runnable work) {
        if (renderer.owner().getServer().isPrimaryThread()) { work.run(); return; }
        try { renderer.mainThreadExecutor().execute(work); }
        catch (Throwable failure) {
            stopRequested.set(true);
            status = Status.FAILED;
            lastError = failure;
            completion.completeExceptionally(failure);
        }
    }

    /**
     * Strips nested CompletionException and ExecutionException layers as long as each one has a
     * cause.
     */
    private static Throwable unwrap(Throwable failure) {
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) failure = failure.getCause();
        return failure;
    }

    /**
     * Uses exact coordinate and angle equality, so any movement at all counts as a new pose and
     * causes a reframe.
     */
    private static boolean samePose(Location a, Location b) {
        return a.getX() == b.getX() && a.getY() == b.getY() && a.getZ() == b.getZ()
                && a.getYaw() == b.getYaw() && a.getPitch() == b.getPitch();
    }
}
