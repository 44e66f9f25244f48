/*
 * Collects the settings, callbacks and output targets for a continuous capture stream, and start()
 * hands the builder to RenderStream. Each setter builds a new instance. copy keeps the source and
 * frame options, and options keeps every other field. The package-private fields are what the
 * stream reads. Outputs are stored as OutputSpec factories that are turned into StreamOutput
 * objects once the stream has a token. Ranges are checked in the setters, not in the constructor.
 */
package ke.ric.renderer.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Builds a capture stream and its composable outputs. */
public final class StreamBuilder {
    private final FrameOptions options;
    final Renderer renderer;
    /**
     * Wraps a fixed location, an entity or a location supplier, one per package-private
     * constructor.
     */
    final StreamSource source;
    final RenderSettings settings;
    final double radius, fov;
    final int fps;
    final SceneReusePolicy reuse;
    /**
     * fresh() sets fresh to true and either reuse(...) sets it back to false, so the last call
     * wins. explicitResolution becomes true once settings or resolution is called, and from then
     * on toScreen keeps the size as it is.
     */
    final boolean fresh, explicitResolution;
    final Set<UUID> exclusions;
    /**
     * Callbacks keep registration order; onFrame and onError append rather than replace.
     */
    final List<Consumer<RenderedFrame>> frames;
    final List<Consumer<Throwable>> errors;
    final List<OutputSpec> outputs;

    /**
     * Outputs are recorded as factories and built only when the stream supplies its token.
     */
    interface OutputSpec {
        StreamOutput create(Renderer renderer, String token);
    }

    StreamBuilder(Renderer renderer, Location source) {
        this(renderer, new StreamSource(source));
    }

    StreamBuilder(Renderer renderer, Entity source) {
        this(renderer, new StreamSource(source));
    }

    StreamBuilder(Renderer renderer, Supplier<Location> source) {
        this(renderer, new StreamSource(source));
    }

    /**
     * Defaults are a 16 block radius, a 70 degree FOV and 20 fps. Scenes are reused within 500 ms
     * and a 2.0 camera displacement. There are no exclusions, callbacks or outputs, and the
     * resolution is not yet explicit.
     */
    private StreamBuilder(Renderer renderer, StreamSource source) {
        this(renderer, source, RenderSettings.defaults(), 16.0, 70.0, 20,
                new SceneReusePolicy(Duration.ofMillis(500), 2.0), false, false,
                Set.of(), List.of(), List.of(), List.of(), FrameOptions.defaults());
    }

    /**
     * The collections are copied into unmodifiable ones, so a builder never shares a mutable list
     * with the builder derived from it.
     */
    private StreamBuilder(Renderer renderer, StreamSource source,
                          RenderSettings settings, double radius, double fov,
                          int fps, SceneReusePolicy reuse, boolean fresh,
                          boolean explicitResolution, Set<UUID> exclusions,
                          List<Consumer<RenderedFrame>> frames,
                          List<Consumer<Throwable>> errors,
                          List<OutputSpec> outputs, FrameOptions options) {
        this.renderer = renderer; this.source = source; this.settings = settings;
        this.radius = radius; this.fov = fov; this.fps = fps; this.reuse = reuse;
        this.fresh = fresh; this.explicitResolution = explicitResolution;
        this.exclusions = Set.copyOf(exclusions); this.frames = List.copyOf(frames);
        this.errors = List.copyOf(errors); this.outputs = List.copyOf(outputs);
        this.options = options;
    }

    private StreamBuilder copy(RenderSettings settings, double radius, double fov,
            int fps, SceneReusePolicy reuse, boolean fresh, boolean explicitResolution,
            Set<UUID> exclusions,
            List<Consumer<RenderedFrame>> frames, List<Consumer<Throwable>> errors,
            List<OutputSpec> outputs) {
        return new StreamBuilder(renderer, source, settings, radius, fov, fps,
                reuse, fresh, explicitResolution, exclusions, frames, errors, outputs, options);
    }

    public StreamBuilder fps(int fps) {
        // 20 is both the upper bound and the default.
        if (fps < 1 || fps > 20) throw new IllegalArgumentException("stream fps must be 1..20");
        return copy(settings, radius, fov, fps, reuse, fresh, explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder resolution(int width, int height) {
        // Routed through settings(...), so the size is recorded as explicit and a later toScreen
        // keeps it.
        return settings(settings.withResolution(width, height));
    }

    /**
     * Changes only the detail profile and leaves explicitResolution as it was, so toScreen may
     * still resize.
     */
    public StreamBuilder profile(RenderSettings.Profile profile) {
        return copy(settings.withProfile(profile), radius, fov, fps, reuse, fresh,
                explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder settings(RenderSettings settings) {
        // Marks the resolution as explicit even when the new settings carry the same size.
        return copy(Objects.requireNonNull(settings), radius, fov, fps, reuse, fresh,
                true, exclusions, frames, errors, outputs);
    }

    public StreamBuilder fov(double degrees) {
        if (!Double.isFinite(degrees) || degrees <= 0.0 || degrees >= 180.0)
            throw new IllegalArgumentException("fov must be in (0,180)");
        return copy(settings, radius, degrees, fps, reuse, fresh, explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder radius(double blocks) {
        if (!Double.isFinite(blocks) || blocks <= 0.0)
            throw new IllegalArgumentException("radius must be finite and positive");
        return copy(settings, blocks, fov, fps, reuse, fresh, explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder fresh() {
        return copy(settings, radius, fov, fps, reuse, true,
                explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder reuse(SceneReusePolicy policy) {
        return copy(settings, radius, fov, fps, Objects.requireNonNull(policy),
                false, explicitResolution, exclusions, frames, errors, outputs);
    }

    public StreamBuilder reuse(Duration maxWorldAge, double maxCameraDisplacement) {
        return reuse(new SceneReusePolicy(maxWorldAge, maxCameraDisplacement));
    }

    public StreamBuilder excluding(Set<UUID> ids) {
        // Merges with earlier ids; Set.copyOf throws NullPointerException on a null element.
        var all = new HashSet<>(exclusions); all.addAll(Set.copyOf(ids));
        return copy(settings, radius, fov, fps, reuse, fresh, explicitResolution, all, frames, errors, outputs);
    }

    public StreamBuilder excluding(Entity... entities) {
        // List.of yields a List<Entity>, which selects the Collection overload. These entities go
        // into the frame options, not into exclusions.
        return excluding(List.of(entities));
    }

    public StreamBuilder onFrame(Consumer<RenderedFrame> consumer) {
        var next = new ArrayList<>(frames); next.add(Objects.requireNonNull(consumer));
        return copy(settings, radius, fov, fps, reuse, fresh, explicitResolution, exclusions, next, errors, outputs);
    }

    public StreamBuilder onError(Consumer<Throwable> consumer) {
        var next = new ArrayList<>(errors); next.add(Objects.requireNonNull(consumer));
        return copy(settings, radius, fov, fps, reuse, fresh, explicitResolution, exclusions, frames, next, outputs);
    }

    public StreamBuilder toPlayer(Player player) {
        Objects.requireNonNull(player);
        var next = new ArrayList<>(outputs);
        // The factory captures the player. The output itself is built only when the stream calls
        // create with its token.
        next.add((renderer, token) -> new StreamPlayerOutput(renderer, token, player));
        return copy(settings, radius, fov, fps, reuse, fresh, explicitResolution, exclusions, frames, errors, next);
    }

    public StreamBuilder toScreen(Location topLeft, BlockFace facing, int columns, int rows) {
        // The anchor is cloned now so later changes to the caller's Location do not shift the
        // screen.
        var anchor = Objects.requireNonNull(topLeft).clone();
        var screenFacing = Objects.requireNonNull(facing);
        // Validate the supported screen-facing assumption immediately rather than
        // after the stream begins.
        StreamScreenOutput.backingPosition(0, 0, 0, screenFacing, 0, 0);
        // The grid is 1 to 16 maps on each side; zero or negative sizes are rejected.
        if (columns < 1 || rows < 1 || columns > 16 || rows > 16 || columns * rows > 256)
            throw new IllegalArgumentException("screen grid must be 1..16 per side, at most 256 maps");
        var next = new ArrayList<>(outputs);
        next.add((renderer, token) -> new StreamScreenOutput(renderer, token, anchor, screenFacing, columns, rows));
        // Each map is 128 pixels square, so a 4 by 3 grid becomes 512 by 384 unless the resolution
        // was set explicitly. explicitResolution stays false, so a later resolution call overrides
        // this size, and a later toScreen recomputes it.
        var adapted = explicitResolution ? settings
                : settings.withResolution(columns * 128, rows * 128);
        return copy(adapted, radius, fov, fps, reuse, fresh, explicitResolution, exclusions,
                frames, errors, next);
    }

    /** Starts a stream from this configuration. */
    public RenderStream start() { renderer.requireOpen(); return new RenderStream(this); }

    /**
     * roll, lighting and onProgress replace one control in the frame options and carry the other
     * two.
     */
    public StreamBuilder roll(double degrees) {
        return options(options.controls(options.lighting(), degrees, options.progress()));
    }
    public StreamBuilder lighting(RenderLighting value) {
        return options(options.controls(Objects.requireNonNull(value), options.roll(), options.progress()));
    }
    public StreamBuilder onProgress(Consumer<FrameProgress> value) {
        return options(options.controls(options.lighting(), options.roll(), Objects.requireNonNull(value)));
    }
    FrameOptions frameOptions() { return options; }
    private StreamBuilder options(FrameOptions value) {
        return new StreamBuilder(renderer, source, settings, radius, fov, fps,
                reuse, fresh, explicitResolution, exclusions, frames, errors, outputs, value);
    }

    /**
     * Each of these setters rebuilds the frame options with one value replaced and the other eight
     * copied.
     */
    public StreamBuilder content(SceneContent value) {
        return options(options.with(Objects.requireNonNull(value), options.environment(),
                options.appearance(), options.recipe(), options.viewer(), options.maps(),
                options.entities(), options.chunks(), options.sinks()));
    }
    public StreamBuilder appearance(RenderAppearance value) {
        return options(options.with(options.content(), options.environment(), Objects.requireNonNull(value),
                options.recipe(), options.viewer(), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    public StreamBuilder recipe(RenderRecipe value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                Objects.requireNonNull(value), options.viewer(), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    public StreamBuilder mapOptions(MapOutputOptions value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), Objects.requireNonNull(value),
                options.entities(), options.chunks(), options.sinks()));
    }
    public StreamBuilder visibleTo(Player value) {
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), Objects.requireNonNull(value), options.maps(), options.entities(),
                options.chunks(), options.sinks()));
    }
    /** Uses a fixed environment. */
    public StreamBuilder environment(RenderEnvironment value) {
        Objects.requireNonNull(value);
        // The fixed value is wrapped as a supplier returning the same instance.
        // environment(Supplier) passes a caller's supplier through unchanged.
        return environmentValue(() -> value);
    }
    private StreamBuilder environmentValue(Supplier<RenderEnvironment> value) {
        return options(options.with(options.content(), value, options.appearance(), options.recipe(),
                options.viewer(), options.maps(), options.entities(), options.chunks(), options.sinks()));
    }
    public StreamBuilder excluding(Collection<? extends Entity> values) {
        // Entities are appended to the frame options' entity list, separate from the UUID
        // exclusions. List.copyOf rejects null elements.
        var next = new ArrayList<Entity>(options.entities()); next.addAll(List.copyOf(values));
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), options.maps(), next, options.chunks(), options.sinks()));
    }

    public StreamBuilder excludingIds(Collection<UUID> values) {
        // Copying into a HashSet<UUID> selects excluding(Set<UUID>), which adds to exclusions.
        return excluding(new HashSet<UUID>(values));
    }

    public StreamBuilder excluding(UUID... values) {
        // List.of accepts repeated ids, which then collapse in the HashSet; a null id throws
        // NullPointerException.
        return excludingIds(List.of(values));
    }
    public StreamBuilder environment(Supplier<RenderEnvironment> value) {
        return environmentValue(value);
    }
    public StreamBuilder chunksPerTick(int value) {
        // The budget is capped at 4: chunksPerTick(10) stores 4, while 3 is kept as given.
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), options.maps(), options.entities(),
                Math.min(4, value), options.sinks()));
    }
    public StreamBuilder toMapSink(MapSink value) {
        // Sinks accumulate in call order in the frame options.
        var next = new ArrayList<MapSink>(options.sinks()); next.add(Objects.requireNonNull(value));
        return options(options.with(options.content(), options.environment(), options.appearance(),
                options.recipe(), options.viewer(), options.maps(), options.entities(),
                options.chunks(), next));
    }
}
