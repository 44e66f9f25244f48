/*
 * Configures and runs a one-shot capture of the scene, producing either a RenderedFrame or a map
 * ItemStack. The viewpoint is a fixed camera location or a live entity. Each setter returns a new
 * builder through copy or options, and all fields are final, so one configured builder can be
 * reused for many captures. capture and captureMap both go through captureFor. It defers world and
 * entity reads to a task given to renderer.dispatch, then hands a CaptureRequest to a
 * RecipePipeline. A second dispatched task publishes the frame only if the renderer generation and
 * hidden-entity visibility still hold.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Snapshot builder. */
public final class SnapshotBuilder {
    private final Renderer renderer;
    /**
     * Exactly one of camera and source is non-null. Each public constructor sets one and passes
     * null for the other, and captureFor takes the pose from source whenever it is present.
     */
    private final Location camera;
    private final Entity source;
    private final RenderSettings settings;
    private final FrameOptions options;
    private final double fov;
    private final double radius;
    private final int chunksPerTick;
    private final Set<UUID> excludedIds;
    /**
     * Entities added through excluding(Entity...) are stored here and turned into UUIDs only
     * inside captureFor. Ids passed directly go into excludedIds.
     */
    private final List<Entity> excludedEntities;

    /**
     * Both entry points start from a 70 degree vertical FOV, a 16 block radius, a budget of 2
     * chunks per tick and no exclusions.
     */
    SnapshotBuilder(Renderer renderer, Location camera) {
        this(renderer, Objects.requireNonNull(camera, "camera"), null, RenderSettings.defaults(),
                70.0D, 16.0D, 2, Set.of(), List.of(), FrameOptions.defaults());
    }

    SnapshotBuilder(Renderer renderer, Entity source) {
        this(renderer, null, Objects.requireNonNull(source, "source"), RenderSettings.defaults(),
                70.0D, 16.0D, 2, Set.of(), List.of(), FrameOptions.defaults());
    }

    /**
     * Every builder passes through this constructor, so its checks run on each setter call and a
     * bad value fails at the setter, not at capture. For example, fov(180) or radius(0) throws
     * IllegalArgumentException at once. Set.copyOf and List.copyOf also reject null elements.
     */
    private SnapshotBuilder(Renderer renderer, Location camera, Entity source,
                            RenderSettings settings, double fov, double radius, int chunksPerTick,
                            Set<UUID> excludedIds, List<Entity> excludedEntities,
                            FrameOptions options) {
        this.renderer = renderer;
        // Location is mutable, so the camera is cloned; later changes to the caller's object do
        // not move it.
        this.camera = camera == null ? null : camera.clone();
        this.source = source;
        this.settings = Objects.requireNonNull(settings, "settings");
        if (!Double.isFinite(fov) || fov <= 0.0D || fov >= 180.0D) {
            throw new IllegalArgumentException("vertical FOV must be in (0, 180) degrees");
        }
        if (!Double.isFinite(radius) || radius <= 0.0D || chunksPerTick <= 0) {
            throw new IllegalArgumentException("radius and chunk budget must be positive");
        }
        this.fov = fov;
        this.radius = radius;
        this.chunksPerTick = chunksPerTick;
        this.excludedIds = Set.copyOf(excludedIds);
        this.excludedEntities = List.copyOf(excludedEntities);
        this.options = options;
    }

    /** Sets the output dimensions. */
    public SnapshotBuilder resolution(int width, int height) {
        return settings(settings.withResolution(width, height));
    }

    /** Sets the vertical camera FOV. */
    public SnapshotBuilder fov(double degrees) {
        return copy(settings, degrees, radius, chunksPerTick, excludedIds, excludedEntities);
    }

    /** Selects the detail profile. */
    public SnapshotBuilder profile(RenderSettings.Profile profile) {
        return settings(settings.withProfile(profile));
    }

    public SnapshotBuilder radius(double blocks) {
        return copy(settings, fov, blocks, chunksPerTick, excludedIds, excludedEntities);
    }

    public SnapshotBuilder chunksPerTick(int chunks) {
        return copy(settings, fov, radius, chunks, excludedIds, excludedEntities);
    }

    public SnapshotBuilder settings(RenderSettings settings) {
        return copy(settings, fov, radius, chunksPerTick, excludedIds, excludedEntities);
    }

    public SnapshotBuilder excluding(UUID... ids) {
        // Set.of throws IllegalArgumentException if the same id appears twice in one call, and
        // NullPointerException for a null id.
        return excluding(Set.of(ids));
    }

    public SnapshotBuilder excluding(Set<UUID> ids) {
        var combined = new HashSet<>(excludedIds);
        combined.addAll(Set.copyOf(ids));
        return copy(settings, fov, radius, chunksPerTick, combined, excludedEntities);
    }

    public SnapshotBuilder excluding(Entity... entities) {
        var combined = new ArrayList<>(excludedEntities);
        // Entities accumulate in call order. A repeated entity is harmless because its UUID
        // collapses in the exclusion set at capture time.
        combined.addAll(List.of(entities));
        return copy(settings, fov, radius, chunksPerTick, excludedIds, combined);
    }

    /** Captures one frame from the configured camera or source entity. */
    public CompletableFuture<RenderedFrame> capture() {
        return captureFor(null);
    }

    /**
     * owner is the future the caller finally sees. captureMap passes its ItemStack future here, so
     * the pipeline finishes with that future rather than the inner frame future.
     */
    private CompletableFuture<RenderedFrame> captureFor(CompletableFuture<?> owner) {
        var output = renderer.track(new CompletableFuture<RenderedFrame>());
        // The pose, exclusion set and environment are read inside this task, so they reflect the
        // moment the capture runs, not the moment the builder was configured.
        renderer.dispatch(output, () -> {
            // A new set is built for each capture, so repeated captures from one builder never
            // share or grow the same set.
            var exclusions = new HashSet<>(excludedIds);
            Location pose;
            if (source != null) {
                // A source that has despawned, died, or is a player who has gone offline fails
                // with INVALID_REQUEST instead of rendering from its last position.
                if (!source.isValid() || source.isDead()
                        || (source instanceof Player player && !player.isOnline())) {
                    throw new RendererException(
                            RenderFailureCode.INVALID_REQUEST,
                            "snapshot source is no longer available");
                }
                // Living entities are viewed from eye height and other entities from their base
                // location. The clone fixes the pose while the entity keeps moving.
                pose = source instanceof LivingEntity living
                        ? living.getEyeLocation().clone() : source.getLocation().clone();
                // The entity the camera sits in is excluded so it does not appear in its own
                // frame.
                exclusions.add(source.getUniqueId());
            } else {
                pose = camera.clone();
            }
            for (var entity : excludedEntities) {
                exclusions.add(entity.getUniqueId());
            }
            var world = Objects.requireNonNull(pose.getWorld(), "snapshot camera world");
            // hidden is kept because the publication check below tests visibility against this
            // same set.
            var hidden = options.hidden(world);
            exclusions.addAll(hidden);
            exclusions.addAll(options.entityIds());
            // The supplier runs once per capture. A value from environment(RenderEnvironment)
            // yields the same instance every time, and a null result fails with this message.
            var environment = Objects.requireNonNull(options.environment().get(), "environment supplier returned null");
            renderer.bindWorlds(output, List.of(world));
            // If output is already done by this point, the task stops before any request or
            // pipeline is created.
            if (output.isDone()) return;
            var request = new CaptureRequest(pose, radius, settings, chunksPerTick, exclusions);
            renderer.client();
            // This generation is bound to the future and checked again by requireGeneration before
            // the frame is published.
            var generation = renderer.generation();
            renderer.bind(output, generation);
            // requestedAt is taken before the pipeline starts. It is the frame's request time and
            // the fallback capture time.
            var requestedAt = System.nanoTime();
            var pipeline = new RecipePipeline(renderer, settings, options, environment, pose, Set.of());
            pipeline.finishWith(owner == null ? output : owner);
            var pass = pipeline.capture(request, fov);
            Renderer.follow(output, pass);
            // Publication is dispatched again rather than done inside this callback, so the
            // generation and visibility checks go through the same dispatch path as the setup.
            pass.whenComplete((passes, failure) -> {
                if (failure != null) {
                    output.completeExceptionally(Renderer.unwrap(failure));
                    return;
                }
                renderer.dispatch(output, () -> {
                    renderer.requireGeneration(generation);
                    // If RecipePipeline.visible reports that the hidden entities no longer match
                    // the rendered passes, the frame fails with STALE_SCENE.
                    if (!RecipePipeline.visible(options, world, passes.passes(), hidden)) {
                        throw new RendererException(RenderFailureCode.STALE_SCENE,
                                "visibility changed before snapshot publication");
                    }
                    // Only the first pass's world timestamp is used. A value of 0 means none was
                    // recorded, so with requestedAt at 5000 and captured at 0, both frame times
                    // become 5000.
                    var captured = passes.passes().getFirst().result().worldCapturedNanos();
                    output.complete(new RenderedFrame(renderer, passes, world, requestedAt,
                            captured == 0L ? requestedAt : captured));
                });
            });
        });
        return output;
    }

    public CompletableFuture<RenderedFrame> capture(Consumer<RenderedFrame> success) {
        return capture(success, null);
    }

    /**
     * success is required and failure may be null. renderer.consumer attaches the handlers to the
     * future returned by capture().
     */
    public CompletableFuture<RenderedFrame> capture(Consumer<RenderedFrame> success, Consumer<Throwable> failure) {
        Objects.requireNonNull(success, "success");
        return renderer.consumer(capture(), success, failure);
    }

    /** Captures a frame and converts it to a map {@link ItemStack}. */
    public CompletableFuture<ItemStack> captureMap() {
        // output is tracked before the inner capture starts and is passed as its owner.
        var output = renderer.track(new CompletableFuture<ItemStack>());
        var capture = captureFor(output);
        Renderer.follow(output, capture);
        capture.whenComplete((frame, failure) -> {
            // If the map future has already been completed, for example by cancellation, the frame
            // is not converted.
            if (output.isDone()) return;
            if (failure != null) {
                output.completeExceptionally(Renderer.unwrap(failure));
                return;
            }
            var map = frame.toMapItem(options.maps());
            Renderer.follow(output, map);
            map.whenComplete((item, mapFailure) -> {
                if (mapFailure == null) output.complete(item);
                else output.completeExceptionally(Renderer.unwrap(mapFailure));
            });
        });
        return output;
    }

    public CompletableFuture<ItemStack> captureMap(Consumer<ItemStack> success) {
        return captureMap(success, null);
    }

    public CompletableFuture<ItemStack> captureMap(Consumer<ItemStack> success, Consumer<Throwable> failure) {
        Objects.requireNonNull(success, "success");
        return renderer.consumer(captureMap(), success, failure);
    }

    /**
     * Renderer, camera, source and options carry over unchanged. The private constructor validates
     * the values passed in.
     */
    private SnapshotBuilder copy(RenderSettings settings, double fov, double radius,
                                 int chunksPerTick, Set<UUID> excludedIds,
                                  List<Entity> excludedEntities) {
        return new SnapshotBuilder(renderer, camera, source, settings, fov, radius,
                chunksPerTick, excludedIds, excludedEntities, options);
    }

    public SnapshotBuilder roll(double degrees) {
        // roll, lighting and onProgress each replace one of the three controls and carry the other
        // two from the current options.
        return options(options.controls(options.lighting(), degrees, options.progress()));
    }

    public SnapshotBuilder lighting(RenderLighting value) {
        return options(options.controls(Objects.requireNonNull(value), options.roll(), options.progress()));
    }

    public SnapshotBuilder onProgress(Consumer<FrameProgress> value) {
        return options(options.controls(options.lighting(), options.roll(), Objects.requireNonNull(value)));
    }

    FrameOptions frameOptions() { return options; }
    private SnapshotBuilder options(FrameOptions value) {
        return new SnapshotBuilder(renderer, camera, source, settings, fov, radius,
                chunksPerTick, excludedIds, excludedEntities, value);
    }

    public SnapshotBuilder content(SceneContent value) {
        // content, appearance, recipe, mapOptions and visibleTo each rebuild the frame options
        // with one value replaced and the other eight copied.
        return options(options.with(Objects.requireNonNull(value), options.environment(),
                options.appearance(), options.recipe(), options.viewer(), options.maps(),
                options.entities(), options.chunks(), options.sinks()));
    }
    public SnapshotBuilder appearance(RenderAppearance value) {
        return options(options.with(options.content(), options.environment(), Objects.requireNonNull(value),
                options.recipe(), options.viewer(), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    public SnapshotBuilder recipe(RenderRecipe value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                Objects.requireNonNull(value), options.viewer(), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    public SnapshotBuilder mapOptions(MapOutputOptions value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), Objects.requireNonNull(value),
                options.entities(), options.chunks(), options.sinks()));
    }
    public SnapshotBuilder visibleTo(Player value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), Objects.requireNonNull(value), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    /** Uses a fixed environment for this snapshot. */
    public SnapshotBuilder environment(RenderEnvironment value) {
        Objects.requireNonNull(value);
        // The fixed value is wrapped in a supplier that returns the same instance on each capture.
        return environmentValue(() -> value);
    }
    private SnapshotBuilder environmentValue(Supplier<RenderEnvironment> value) {
        return options(options.with(options.content(), value, options.appearance(), options.recipe(),
                options.viewer(), options.maps(), options.entities(), options.chunks(), options.sinks()));
    }
    public SnapshotBuilder excluding(Collection<? extends Entity> values) {
        // Unlike excluding(Entity...), this appends to the frame options' entity list rather than
        // to excludedEntities. List.copyOf rejects null elements.
        var next = new ArrayList<Entity>(options.entities()); next.addAll(List.copyOf(values));
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), options.maps(), next, options.chunks(), options.sinks()));
    }

    public SnapshotBuilder excludingIds(Collection<UUID> values) {
        // Copying into a HashSet selects the excluding(Set<UUID>) overload and drops repeated ids.
        return excluding(new HashSet<UUID>(values));
    }
}
