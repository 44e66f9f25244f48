/*
 * Holds one finished render with its pass results, capture timestamps, world and the provider
 * generation current when it was built, and turns it into images, PNG files or map items. Each
 * output method returns a future tracked by the Renderer and bound to that generation. The work
 * hops between the server thread and the single conversion worker through Renderer.dispatch and
 * Renderer.convert. The server thread does the generation checks, map saving and completion. The
 * worker does PNG or palette encoding and file writes. A provider change or a renderer close fails
 * the outputs instead of completing them, and map output also fails when its world unloads.
 */
package ke.ric.renderer.api;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.inventory.ItemStack;

public final class RenderedFrame {
    private final Renderer renderer;
    private final RenderResult result;
    private final List<RenderPassResult> passes;
    private final Optional<CaptureProvenance> provenance;
    private final Optional<SceneCamera> effectiveCamera;
    private final FrameProgressReporter progress;
    private final World world;
    private final RendererService generation;
    private final long cameraCapturedNanos;
    private final long worldCapturedNanos;
    private final long publishedNanos;

    /**
     * Wraps a single result as pass 0 so that result() accepts it, and the same result also serves
     * as the final pixels.
     */
    RenderedFrame(Renderer renderer, RenderResult result, World world, long cameraCapturedNanos,
                  long worldCapturedNanos) {
        this(
                renderer,
                new RecipePipeline.Pixels(result, List.of(new RenderPassResult(0, result))),
                world,
                cameraCapturedNanos,
                worldCapturedNanos
        );
    }

    RenderedFrame(Renderer renderer, RecipePipeline.Pixels pixels, World world, long cameraCapturedNanos,
                  long worldCapturedNanos) {
        // Stamps publication time with System.nanoTime(), so publishedNanos is only meaningful
        // against other nanoTime readings.
        this(renderer, pixels, world, cameraCapturedNanos, worldCapturedNanos, System.nanoTime());
    }

    RenderedFrame(Renderer renderer, RecipePipeline.Pixels pixels, World world, long cameraCapturedNanos,
                  long worldCapturedNanos, long publishedNanos) {
        this.renderer = Objects.requireNonNull(renderer, "renderer");
        this.result = pixels.image();
        this.passes = pixels.passes();
        this.progress = pixels.progress();
        this.provenance = pixels.provenance();
        this.effectiveCamera = pixels.camera();
        this.world = Objects.requireNonNull(world, "world");
        // Snapshots the renderer's current provider generation, and every output re-checks against
        // this value. A frame built while no provider was bound (null) fails each output with
        // PROVIDER_DISABLED.
        this.generation = renderer.generation();
        this.cameraCapturedNanos = cameraCapturedNanos;
        this.worldCapturedNanos = worldCapturedNanos;
        this.publishedNanos = publishedNanos;
    }

    public Optional<CaptureProvenance> provenance() { return provenance; }

    public Optional<SceneCamera> effectiveCamera() { return effectiveCamera; }

    /**
     * Returns the lone pass's result, which may differ from finalPixels(). With zero or several
     * passes it throws rather than pick one, so a two-pass frame must be read through passes().
     */
    public RenderResult result() {
        if (passes.size() != 1) {
            throw new IllegalStateException("multi-pass evidence is ambiguous; use passes()");
        }
        return passes.getFirst().result();
    }

    public List<RenderPassResult> passes() { return passes; }

    /**
     * Final image of the pipeline, available whatever the pass count; every image, PNG and map
     * output encodes this rather than result().
     */
    RenderResult finalPixels() { return result; }

    public long cameraCapturedNanos() {
        return cameraCapturedNanos;
    }

    public long worldCapturedNanos() {
        return worldCapturedNanos;
    }

    public long publishedNanos() {
        return publishedNanos;
    }

    /**
     * Goes through result(), so a multi-pass frame throws IllegalStateException before identity
     * support is even checked.
     */
    public List<VisibleEntity> getVisibleEntities() {
        RenderResult evidence = result();
        if (!evidence.hasEntityIdentities()) {
            throw new RendererException(
                RenderFailureCode.UNSUPPORTED_CAPABILITY,
                "this provider result does not include visible entity identities"
            );
        }
        return evidence.visibleEntities();
    }

    public List<VisibleEntity> getVisiblePlayers() {
        return getVisibleEntities().stream().filter(VisibleEntity::player).toList();
    }

    /**
     * Converts the final pixels anew on each call; image() is only an alias.
     */
    public BufferedImage toBufferedImage() {
        return RendererImages.toBufferedImage(result);
    }

    public BufferedImage image() { return toBufferedImage(); }

    /**
     * The returned future completes with the given destination, not its absolute form, only after
     * the PNG has atomically replaced the target. Failing or cancelling it cancels the conversion
     * and interrupts a running write.
     */
    public CompletableFuture<Path> savePng(Path destination) {
        Objects.requireNonNull(destination, "destination");
        CompletableFuture<Path> output = renderer.track(new CompletableFuture<>());
        renderer.bind(output, generation);
        renderer.dispatch(output, () -> {
            // Runs on the server thread, so a provider swapped between frame creation and this
            // dispatch fails the save here.
            renderer.requireGeneration(generation);
            FrameProgressReporter outputProgress = progress == null ? null : progress.fork(output, world);
            if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.CONVERSION, 0);
            // Everything in this callable runs on the conversion worker, so it uses
            // checkWorkerGeneration, which makes no server calls.
            CompletableFuture<Path> write = renderer.convert(generation, () -> {
                byte[] png = PngConverter.encode(result);
                if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.SAVING, 0);
                renderer.checkWorkerGeneration(generation);
                Path absolute = destination.toAbsolutePath();
                // The temporary file is created in the destination's own directory so the move
                // below stays on one file system and can be atomic; that directory must already
                // exist.
                Path temporary = Files.createTempFile(absolute.getParent(), ".renderer-photo-", ".png.tmp");
                try {
                    Files.write(temporary, png);
                    // Checked again after the write so that a provider change or close during disk
                    // I/O leaves the old destination untouched.
                    renderer.checkWorkerGeneration(generation);
                    try {
                        Files.move(temporary, absolute, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
                    } catch (AtomicMoveNotSupportedException failure) {
                        throw new IOException("destination does not support atomic PNG replacement", failure);
                    }
                    if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.SAVING, 10_000);
                    return destination;
                } finally {
                    // After a successful move the temporary path no longer exists, so this only
                    // removes leftovers from a failed write or move.
                    Files.deleteIfExists(temporary);
                }
            });
            // If output fails or is cancelled first, the pending write is cancelled.
            Renderer.follow(output, write);
            // Success goes back to the server thread for a final generation check before
            // completing, while failures complete straight from the worker with wrappers stripped.
            write.whenComplete((path, failure) -> {
                if (failure == null) {
                    renderer.dispatch(output, () -> {
                        renderer.requireGeneration(generation);
                        output.complete(path);
                    });
                } else {
                    output.completeExceptionally(Renderer.unwrap(failure));
                }
            });
        });
        return output;
    }

    public CompletableFuture<ItemStack> toMapItem() {
        return toMapItem(MapOutputOptions.defaults());
    }

    /**
     * Runs in three hops: the server thread binds the world and checks the generation, the worker
     * builds the 128 by 128 palette, and the server thread saves the map through the client and
     * completes.
     */
    public CompletableFuture<ItemStack> toMapItem(MapOutputOptions options) {
        Objects.requireNonNull(options, "options");
        CompletableFuture<ItemStack> output = renderer.track(new CompletableFuture<>());
        renderer.bind(output, generation);
        renderer.dispatch(output, () -> {
            renderer.bindWorlds(output, List.of(world));
            // bindWorlds has already failed the output if the world is unloaded, so nothing
            // further is queued.
            if (output.isDone()) return;
            renderer.requireGeneration(generation);
            FrameProgressReporter outputProgress = progress == null ? null : progress.fork(output, world);
            if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.CONVERSION, 0);
            CompletableFuture<byte[]> conversion = renderer.convert(
                generation,
                () -> RendererImages.palette(result, 128, 128, options)
            );
            Renderer.follow(output, conversion);
            conversion.whenComplete((palette, failure) -> {
                if (failure != null) {
                    output.completeExceptionally(Renderer.unwrap(failure));
                    return;
                }
                renderer.dispatch(output, () -> {
                    renderer.requireGeneration(generation);
                    if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.SAVING, 0);
                    // client() also refreshes the renderer's current generation as a side effect
                    // before saveMap is called.
                    CompletableFuture<ItemStack> save = renderer.client().saveMap(world, palette).toCompletableFuture();
                    Renderer.follow(output, save);
                    save.whenComplete((item, saveFailure) -> {
                        if (saveFailure != null) {
                            output.completeExceptionally(Renderer.unwrap(saveFailure));
                        } else {
                            renderer.dispatch(output, () -> {
                                renderer.requireGeneration(generation);
                                if (outputProgress != null) outputProgress.stage(FrameProgress.Stage.SAVING, 10_000);
                                output.complete(item);
                            });
                        }
                    });
                });
            });
        });
        return output;
    }

    public CompletableFuture<ItemStack> toMapItem(Consumer<ItemStack> success) {
        return toMapItem(MapOutputOptions.defaults(), success, null);
    }

    public CompletableFuture<ItemStack> toMapItem(Consumer<ItemStack> success, Consumer<Throwable> error) {
        return toMapItem(MapOutputOptions.defaults(), success, error);
    }

    public CompletableFuture<ItemStack> toMapItem(MapOutputOptions options, Consumer<ItemStack> success) {
        return toMapItem(options, success, null);
    }

    /**
     * success is required and error may be null; the consumer wrapper invokes at most one of them,
     * once, on the server thread.
     */
    public CompletableFuture<ItemStack> toMapItem(
            MapOutputOptions options,
            Consumer<ItemStack> success,
            Consumer<Throwable> error) {
        return renderer.consumer(toMapItem(options), Objects.requireNonNull(success), error);
    }
}
