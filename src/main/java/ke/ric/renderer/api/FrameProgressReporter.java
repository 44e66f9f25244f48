/*
 * Collects progress from frame operations sharing one Hub and forwards at most one value per
 * server tick to one observer. Each reporter keeps its latest value with a revision taken from the
 * hub's counter. The hub's timer, started on the first bind, polls live render tasks, delivers the
 * undelivered value with the highest revision and drops operations whose lifetime future has
 * finished. Values offered before bind are stored but not delivered, since only bound operations
 * are scanned.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.bukkit.World;
import org.bukkit.scheduler.BukkitTask;

/**
 * Progress sampler for frame operations sharing one observer. Once per tick the most recently
 * changed, not yet delivered value is passed to the observer.
 */
final class FrameProgressReporter {
    private static final class Hub {
        final Renderer renderer; final RendererService generation; final Consumer<FrameProgress> observer;
        final List<FrameProgressReporter> operations = new ArrayList<>();
        /**
         * Set only by bindStream; while streamLifetime is null, streamAvailable() reports true.
         */
        CompletableFuture<?> streamLifetime; BooleanSupplier streamAvailable;
        BukkitTask timer; long revision; boolean stopped;

        Hub(Renderer renderer, Consumer<FrameProgress> observer) {
            this.renderer = renderer; generation = renderer.generation(); this.observer = observer;
        }
        /**
         * The timer is created once and fires every tick; cancelTimer resets it to null so a later
         * bind starts it again.
         */
        void start() { if (timer == null) timer = renderer.owner().getServer().getScheduler()
                .runTaskTimer(renderer.owner(), this::tick, 1, 1); }
        void stop() { stopped = true; operations.clear(); cancelTimer(); }
        void cancelTimer() { if (timer != null) { timer.cancel(); timer = null; } }
        boolean streamAvailable() { return streamLifetime == null
                || (!streamLifetime.isDone() && streamAvailable.getAsBoolean()); }

        private synchronized void tick() {
            if (stopped) return;
            try {
                if (!streamAvailable()) { stop(); return; }
                // Failed operations are dropped before selection, so their last value is not sent.
                operations.removeIf(p -> p.lifetime.isCompletedExceptionally());
                renderer.requireGeneration(generation);
                FrameProgressReporter next = null;
                for (FrameProgressReporter operation : operations) {
                    if (!operation.worldAvailable()) continue;
                    // While a watched render task is unfinished its live basis points are
                    // re-offered each tick; offer bumps the revision only when the value changes.
                    if (operation.rendering != null && !operation.rendering.completion().toCompletableFuture().isDone())
                        operation.offer(new FrameProgress(FrameProgress.Stage.RENDER, operation.passIndex,
                            operation.passCount, operation.rendering.progress().basisPoints()));
                    // With undelivered values at revisions 7 and 9, the one at 9 is sent and the
                    // other waits for a later tick.
                    if (operation.latest != null && !operation.latest.equals(operation.delivered)
                            && (next == null || operation.revision > next.revision)) next = operation;
                }
                if (!streamAvailable()) { stop(); return; }
                if (next != null && !next.lifetime.isCompletedExceptionally() && next.worldAvailable()) {
                    next.delivered = next.latest;
                    // An observer failure fails only that operation's lifetime, not the hub.
                    try { observer.accept(next.latest); }
                    catch (Throwable failure) { next.lifetime.completeExceptionally(failure); }
                }
                // Normally completed operations are removed only after selection, so one may still
                // deliver its last value on this tick.
                operations.removeIf(p -> p.lifetime.isDone());
                if (operations.isEmpty()) cancelTimer();
            } catch (Throwable failure) {
                for (FrameProgressReporter operation : List.copyOf(operations))
                    operation.lifetime.completeExceptionally(failure);
                stop();
            }
        }
    }

    private final Hub hub; private final int passCount;
    private CompletableFuture<?> lifetime; private World sourceWorld; private FrameProgress latest;
    private FrameProgress delivered; private RenderTask rendering; private int passIndex; private long revision;

    FrameProgressReporter(Renderer renderer, Consumer<FrameProgress> observer, int passCount) {
        this(new Hub(renderer, observer), passCount);
    }
    private FrameProgressReporter(Hub hub, int passCount) { this.hub = hub; this.passCount = passCount; }

    void bind(CompletableFuture<?> lifetime) { synchronized (hub) {
        if (hub.observer == null || hub.stopped) return;
        // Binding the same future again is allowed; a different future throws.
        if (this.lifetime != null && this.lifetime != lifetime)
            throw new IllegalStateException("progress lifetime already bound");
        this.lifetime = Objects.requireNonNull(lifetime);
        if (!hub.operations.contains(this)) hub.operations.add(this);
        hub.start();
    } }

    void bindStream(CompletableFuture<?> lifetime, BooleanSupplier available) { synchronized (hub) {
        hub.streamLifetime = lifetime; hub.streamAvailable = Objects.requireNonNull(available);
        bind(lifetime);
    } }
    void sourceWorld(World world) { synchronized (hub) { sourceWorld = Objects.requireNonNull(world); } }
    FrameProgressReporter fork(CompletableFuture<?> lifetime) { synchronized (hub) { return fork(lifetime,
            sourceWorld); } }
    /** Attaches a sibling operation with its own source world to this hub. */
    FrameProgressReporter fork(CompletableFuture<?> lifetime, World world) { synchronized (hub) {
        FrameProgressReporter child = new FrameProgressReporter(hub, passCount);
        child.sourceWorld = world; child.bind(lifetime); return child;
    } }
    private boolean worldAvailable() { return sourceWorld == null || hub.renderer.worldAvailable(sourceWorld); }

    void offer(FrameProgress progress) { synchronized (hub) {
        if (hub.observer == null || hub.stopped) return;
        // An equal value keeps its old revision, so repeated identical offers do not make an
        // operation look newest.
        if (!Objects.requireNonNull(progress).equals(latest)) { latest = progress; revision = ++hub.revision; }
    } }

    void stage(FrameProgress.Stage stage, int basisPoints) { synchronized (hub) {
        // Clearing rendering stops the tick from polling the previous render task.
        rendering = null; offer(new FrameProgress(stage, -1, passCount, basisPoints));
    } }

    void watch(RenderTask task, int index) { synchronized (hub) {
        if (hub.observer == null || hub.stopped) return;
        rendering = task; passIndex = index;
        offer(new FrameProgress(FrameProgress.Stage.RENDER, index, passCount,
                task.progress().basisPoints()));
    } }

    void rendered(int index) { synchronized (hub) {
        rendering = null; offer(new FrameProgress(FrameProgress.Stage.RENDER, index, passCount, 10_000));
    } }

    /** Records capture progress; ignored once a later stage has been reported. */
    void capture(FrameProgress progress) { synchronized (hub) {
        // Once a later stage is latest, capture updates are dropped so progress cannot move
        // backwards.
        if (progress.stage() != FrameProgress.Stage.CAPTURE
                || (latest != null && latest.stage() != FrameProgress.Stage.CAPTURE)) return;
        offer(new FrameProgress(FrameProgress.Stage.CAPTURE, -1, passCount, progress.basisPoints()));
    } }
    /**
     * Clearing delivered lets a value equal to the previous frame's last delivered one be sent
     * again.
     */
    void beginFrame() { synchronized (hub) { latest = null; delivered = null; rendering = null; } }
    void stop() { synchronized (hub) { hub.stop(); } }
}
