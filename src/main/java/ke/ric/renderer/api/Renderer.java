/*
 * Owns a plugin's renderer lifecycle: a session, one daemon conversion thread with a bounded
 * queue, and event listeners that fail in-flight work. Every asynchronous operation is registered
 * through track, bound to the provider service it expects and optionally to worlds. Close,
 * provider unregistration and world unload look those registrations up under the lifecycle lock
 * and complete the matching futures exceptionally outside it. Work moves between the server thread
 * via dispatch and the worker via convert, re-checking open state and generation on each hop, and
 * consumer turns a future into once-only callbacks.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.event.world.WorldUnloadEvent;
import org.bukkit.plugin.Plugin;

public final class Renderer implements AutoCloseable {
    private final Plugin owner;
    private final Server server;
    private final RendererSession session;
    /**
     * Single worker with a queue of 32: with one task running and 32 waiting, the next execute is
     * rejected and convert reports QUEUE_FULL.
     */
    private final ThreadPoolExecutor conversions;
    private final Listener events = new Events();
    private final Object lifecycle = new Object();
    /**
     * Live operations keyed by future, each valued with the service it expects. A null value means
     * no generation was bound, and invalidate then fails it on any unregistration.
     */
    private final Map<CompletableFuture<?>, RendererService> pending = new HashMap<>();
    /**
     * Worlds each live operation depends on, filled by bindWorlds and scanned when a world
     * unloads.
     */
    private final Map<CompletableFuture<?>, Set<World>> worlds = new HashMap<>();
    /**
     * Worlds seen unloading; only close clears entries, so such a world stays refused by
     * bindWorlds and worldAvailable afterwards.
     */
    private final Set<World> unloadedWorlds = new HashSet<>();
    private final List<Runnable> closeHooks = new ArrayList<>();
    /**
     * Volatile so the conversion worker can compare against it without the lock; client() sets it
     * and invalidate clears it.
     */
    private volatile RendererService generation;
    private volatile boolean closed;

    private Renderer(Plugin owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.server = owner.getServer();
        // Daemon threads keep the worker from holding the JVM open. AbortPolicy makes a full queue
        // throw RejectedExecutionException back into convert.
        this.conversions = new ThreadPoolExecutor(
                1, 1, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(32),
                command -> {
                    Thread thread = new Thread(command, "renderer-image-conversion");
                    thread.setDaemon(true);
                    return thread;
                },
                new ThreadPoolExecutor.AbortPolicy()
        );
        // This listener is registered before the session's, so on provider unregistration tracked
        // work fails with PROVIDER_DISABLED before the session closes the client. If either
        // registration fails, the worker and listener are released before rethrowing, so nothing
        // is left running.
        try {
            server.getPluginManager().registerEvents(events, owner);
            this.session = new RendererSession(owner);
        } catch (Throwable failure) {
            conversions.shutdownNow();
            HandlerList.unregisterAll(events);
            throw failure;
        }
    }

    public static Renderer forPlugin(Plugin owner) {
        return new Renderer(owner);
    }

    public RendererSession session() {
        requireOpen();
        return session;
    }

    /**
     * Besides returning the client, this refreshes generation to whatever service is loaded now.
     * Because service() needs the server thread, this call does too.
     */
    public RendererClient client() {
        requireOpen();
        RendererClient client = session.client();
        this.generation = service();
        return client;
    }

    public SnapshotBuilder snapshot(Location camera) {
        requireOpen();
        return new SnapshotBuilder(this, camera);
    }

    public SnapshotBuilder snapshot(Entity source) {
        requireOpen();
        return new SnapshotBuilder(this, source);
    }

    public StreamBuilder stream(Location camera) {
        requireOpen();
        return new StreamBuilder(this, camera);
    }

    public StreamBuilder stream(Entity source) {
        requireOpen();
        return new StreamBuilder(this, source);
    }

    public StreamBuilder stream(Supplier<Location> source) {
        requireOpen();
        return new StreamBuilder(this, source);
    }

    /**
     * Server thread only and idempotent. State is snapshotted and cleared under the lock, then
     * outside it hooks run, tracked futures fail with CLIENT_CLOSED, the worker is interrupted,
     * listeners are removed and the session closes.
     */
    @Override
    public void close() {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("close requires the server thread");
        }
        List<Runnable> hooks;
        Set<CompletableFuture<?>> operations;
        synchronized (lifecycle) {
            if (closed) return;
            closed = true;
            hooks = List.copyOf(closeHooks);
            closeHooks.clear();
            operations = Set.copyOf(pending.keySet());
            pending.clear();
            worlds.clear();
            unloadedWorlds.clear();
        }
        for (Runnable hook : hooks) {
            try {
                // A failing hook is logged by class name only and does not stop later hooks or the
                // rest of the shutdown.
                hook.run();
            } catch (Throwable failure) {
                if (owner.getLogger() != null) {
                    owner.getLogger().warning(
                            "Renderer cleanup failed: " + failure.getClass().getSimpleName()
                    );
                }
            }
        }
        fail(operations, RenderFailureCode.CLIENT_CLOSED);
        conversions.shutdownNow();
        HandlerList.unregisterAll(events);
        session.close();
    }

    Plugin owner() { return owner; }
    Executor mainThreadExecutor() { requireOpen(); return session.mainThreadExecutor(); }
    Executor conversionExecutor() { return conversions; }

    /**
     * Looks up the currently registered provider; generations are compared with this result by
     * identity.
     */
    RendererService service() {
        if (!server.isPrimaryThread()) throw new IllegalStateException("service discovery requires the server thread");
        return server.getServicesManager().load(RendererService.class);
    }

    RendererService generation() { return generation; }

    void requireOpen() {
        // Off the server thread the owner's enabled state is not consulted, and only the closed
        // flag counts.
        if (closed || (server.isPrimaryThread() && !owner.isEnabled())) {
            throw unavailable(RenderFailureCode.CLIENT_CLOSED);
        }
    }

    <T> CompletableFuture<T> track(CompletableFuture<T> future) {
        // Registers the future with the current generation unless closed, in which case it is
        // failed after the lock is released. Either way, its completion later removes it from
        // pending and worlds.
        boolean rejected;
        synchronized (lifecycle) {
            rejected = closed;
            if (!rejected) pending.put(future, generation);
        }
        future.whenComplete((value,failure) -> {
            synchronized (lifecycle) { pending.remove(future); worlds.remove(future); }
        });
        if (rejected) future.completeExceptionally(unavailable(RenderFailureCode.CLIENT_CLOSED));
        return future;
    }

    void bind(CompletableFuture<?> future, RendererService expected) {
        // Only rebinds futures still registered, so one already completed, failed by invalidate or
        // dropped by close is not re-added.
        synchronized (lifecycle) { if (pending.containsKey(future)) pending.put(future, expected); }
    }

    void bindWorlds(CompletableFuture<?> future, Collection<World> affected) {
        if (!server.isPrimaryThread()) throw new IllegalStateException("world binding requires the server thread");
        // Set.copyOf rejects null worlds with NullPointerException and decouples the binding from
        // later changes to the caller's collection.
        Set<World> copied = Set.copyOf(affected);
        boolean unavailable;
        synchronized (lifecycle) {
            // A world that already unloaded fails the operation at once with INVALID_REQUEST,
            // because the unload event that would have failed it has already passed.
            unavailable = copied.stream().anyMatch(unloadedWorlds::contains);
            if (!unavailable && pending.containsKey(future)) worlds.put(future, copied);
        }
        if (unavailable) future.completeExceptionally(worldUnavailable());
    }

    boolean worldAvailable(World world) {
        synchronized (lifecycle) { return !closed && !unloadedWorlds.contains(world); }
    }

    private static RendererException worldUnavailable() {
        return new RendererException(
                RenderFailureCode.INVALID_REQUEST,
                "camera or output world unloaded; start a new operation after the world is loaded"
        );
    }

    void onClose(Runnable hook) {
        Objects.requireNonNull(hook, "hook");
        synchronized (lifecycle) {
            // Checked under the lock so that a hook cannot be added after close has taken its
            // snapshot, where it would never run.
            requireOpen();
            closeHooks.add(hook);
        }
    }

    /**
     * Server thread only: the expected service must be the very instance now loaded and its client
     * still active, otherwise PROVIDER_DISABLED.
     */
    void requireGeneration(RendererService expected) {
        requireOpen();
        if (expected == null || expected != service()) throw unavailable(RenderFailureCode.PROVIDER_DISABLED);
        RendererClient client = session.client();
        if (!client.active()) throw unavailable(RenderFailureCode.PROVIDER_DISABLED);
    }

    /**
     * Worker-side counterpart that reads only volatile fields. An interrupt from cancellation
     * becomes CancellationException, and the expected service is compared to the cached generation
     * instead of a services lookup.
     */
    void checkWorkerGeneration(RendererService expected) {
        if (Thread.currentThread().isInterrupted()) throw new CancellationException();
        if (closed) {
            throw unavailable(RenderFailureCode.CLIENT_CLOSED);
        }
        if (expected == null || expected != generation) {
            throw unavailable(RenderFailureCode.PROVIDER_DISABLED);
        }
    }

    <T> void dispatch(CompletableFuture<T> output, Runnable action) {
        // Skips outputs already completed; the check repeats on the server thread because the
        // output may finish while the task waits in the queue.
        if (output.isDone()) return;
        try {
            // mainThreadExecutor itself throws once closed, and the outer catch turns that into a
            // failed output.
            mainThreadExecutor().execute(() -> {
                if (output.isDone()) return;
                try {
                    requireOpen();
                    action.run();
                } catch (Throwable failure) {
                    output.completeExceptionally(failure);
                }
            });
        } catch (Throwable failure) {
            output.completeExceptionally(failure);
        }
    }

    <T> CompletableFuture<T> convert(RendererService expected, Callable<T> action) {
        CompletableFuture<T> output = track(new CompletableFuture<>());
        bind(output, expected);
        if (output.isDone()) return output;
        // Checks run before and after the action so that a generation change or close during a
        // long conversion discards the value.
        FutureTask<Void> task = new FutureTask<>(() -> {
            if (output.isDone()) return null;
            try {
                checkWorkerGeneration(expected);
                T value = action.call();
                checkWorkerGeneration(expected);
                output.complete(value);
            } catch (Throwable failure) {
                output.completeExceptionally(failure);
            }
            return null;
        });
        // Any failure of the output, including cancellation through follow, interrupts a running
        // task and removes a queued one.
        output.whenComplete((value, failure) -> {
            if (failure != null) { task.cancel(true); conversions.remove(task); }
        });
        try {
            if (!output.isDone()) conversions.execute(task);
        } catch (RejectedExecutionException failure) {
            // shutdownNow in close also causes rejection, so the closed flag decides between
            // CLIENT_CLOSED and QUEUE_FULL.
            output.completeExceptionally(closed
                    ? unavailable(RenderFailureCode.CLIENT_CLOSED)
                    : new RendererException(RenderFailureCode.QUEUE_FULL, "renderer conversion queue is full", failure));
        }
        return output;
    }

    <T> CompletableFuture<T> consumer(
            CompletableFuture<T> source, Consumer<? super T> success, Consumer<? super Throwable> error) {
        Objects.requireNonNull(success, "success");
        CompletableFuture<T> output = new CompletableFuture<>();
        // lifetime is tracked in place of output so that close and invalidation reach this
        // callback pair. Output's completion completes it normally, which unregisters it.
        CompletableFuture<Void> lifetime = track(new CompletableFuture<>());
        AtomicBoolean delivered = new AtomicBoolean();
        follow(output, source);
        output.whenComplete((value, failure) -> lifetime.complete(null));
        class Delivery {
            /**
             * Runs on the server thread, and the first scheduled delivery to arrive wins through
             * delivered, so success or error runs at most once.
             */
            void schedule(T value, Throwable failure, RendererService expected) {
                dispatch(output, () -> {
                    Throwable actual = failure == null ? null : unwrap(failure);
                    // A lifetime failed by close or provider unregistration overrides the source's
                    // outcome, even a successful value.
                    if (lifetime.isCompletedExceptionally()) {
                        try { lifetime.join(); }
                        catch (Throwable lost) { actual = unwrap(lost); }
                    }
                    if (actual == null) {
                        // expected is the generation current when the source finished, so a
                        // provider swapped before delivery turns a success into an error.
                        try { requireGeneration(expected); } catch (Throwable stale) { actual = unwrap(stale); }
                    }
                    if (!delivered.compareAndSet(false, true)) return;
                    if (actual != null) {
                        if (error != null) error.accept(actual);
                        output.completeExceptionally(actual);
                    } else {
                        // requireOpen after the callback means a close performed inside success
                        // fails the output with CLIENT_CLOSED instead of completing it.
                        success.accept(value);
                        requireOpen();
                        output.complete(value);
                    }
                });
            }
        }
        Delivery delivery = new Delivery();
        // Close or invalidation of lifetime schedules an error delivery with no value and no
        // generation.
        lifetime.whenComplete((ignored,failure) -> { if (failure != null) delivery.schedule(null, failure, null); });
        source.whenComplete((value, failure) -> {
            RendererService expected = generation;
            // Rebinding lifetime to the generation seen now lets unregistration of that service
            // fail it before delivery runs.
            bind(lifetime, expected);
            delivery.schedule(value, failure, expected);
        });
        return output;
    }

    /**
     * Propagates failure one way only: a failed or cancelled output cancels source, and a source
     * failure is left to the caller's own handlers.
     */
    static void follow(CompletableFuture<?> output, CompletableFuture<?> source) {
        output.whenComplete((ignored, failure) -> { if (failure != null) source.cancel(true); });
    }

    /**
     * For example, a CompletionException wrapping an ExecutionException wrapping an IOException
     * yields the IOException, and a wrapper without a cause is returned as is.
     */
    static Throwable unwrap(Throwable failure) {
        while ((failure instanceof CompletionException || failure instanceof ExecutionException)
                && failure.getCause() != null) {
            failure = failure.getCause();
        }
        return failure;
    }

    /**
     * Removes from pending and fails every operation bound to the unregistered service or to none,
     * and clears generation only if it was that same service.
     */
    private void invalidate(RendererService invalidated) {
        Set<CompletableFuture<?>> operations;
        synchronized (lifecycle) {
            operations = new HashSet<>();
            pending.forEach((future, expected) -> {
                if (expected == null || expected == invalidated) operations.add(future);
            });
            operations.forEach(pending::remove);
            if (generation == invalidated) generation = null;
        }
        fail(operations, RenderFailureCode.PROVIDER_DISABLED);
    }

    private static void fail(Set<CompletableFuture<?>> operations, RenderFailureCode code) {
        for (CompletableFuture<?> operation : operations) {
            operation.completeExceptionally(unavailable(code));
        }
    }

    static RendererException unavailable(RenderFailureCode code) {
        return new RendererException(code, "renderer: " + code);
    }

    private final class Events implements Listener {
        @EventHandler
        private void onDisable(PluginDisableEvent event) {
            if (event.getPlugin() == owner) close();
        }

        @EventHandler
        private void onUnregister(ServiceUnregisterEvent event) {
            // Any RendererService being unregistered invalidates work bound to that instance,
            // whichever plugin registered it.
            if (event.getProvider().getProvider() instanceof RendererService invalidated) invalidate(invalidated);
        }

        /**
         * Runs at MONITOR for uncancelled unloads, after other handlers had the chance to cancel,
         * then records the world and fails every operation bound to it.
         */
        @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
        private void onWorldUnload(WorldUnloadEvent event) {
            if (event.isCancelled()) return;
            List<CompletableFuture<?>> affected;
            synchronized (lifecycle) {
                unloadedWorlds.add(event.getWorld());
                affected = worlds.entrySet().stream()
                        .filter(entry -> entry.getValue().contains(event.getWorld()))
                        .map(Map.Entry::getKey).toList();
            }
            for (CompletableFuture<?> future : affected) {
                future.completeExceptionally(worldUnavailable());
            }
        }
    }
}
