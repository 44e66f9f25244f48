/*
 * Runs renderer work for one enabled plugin on the server thread and ties it to the plugin's
 * lifetime. client() lazily loads the registered RendererService and replaces its client whenever
 * the service instance changes or the client reports inactive. captureAndRender tracks each
 * request as an Operation: the capture starts on the server thread, each provider callback is
 * hopped back to the server thread through dispatch, entities are appended, and a render job is
 * submitted with whatever is left of the one deadline. A single daemon thread fails operations at
 * their deadline, plugin disable closes the session, and unregistering the service invalidates the
 * client and fails every tracked operation.
 */
package ke.ric.renderer.api;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Server;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;

/** Server-thread wrapper that owns renderer work for one plugin lifetime. */
public final class RendererSession implements AutoCloseable {
    private final Plugin owner;
    private final Server server;
    /**
     * Concurrent because operations remove themselves from completion callbacks, which can run on
     * the deadline thread or provider threads.
     */
    private final Set<Operation> operations = ConcurrentHashMap.newKeySet();
    private final ScheduledThreadPoolExecutor deadlines;
    private final Listener events = new Events();

    /**
     * Volatile because mainThreadExecutor reads it from whatever thread completes a provider
     * stage.
     */
    private volatile boolean closed;
    /**
     * service and client are paired: client was created by service, and both are cleared together
     * in invalidate.
     */
    private RendererService service;
    private RendererClient client;

    /** Creates a session only while {@code owner} is enabled. */
    public RendererSession(Plugin owner) {
        this.owner = Objects.requireNonNull(owner, "owner");
        this.server = owner.getServer();
        // Runs after server is assigned because the thread check reads it.
        requireMainThread();
        if (!owner.isEnabled()) throw unavailable(RenderFailureCode.CLIENT_CLOSED);
        deadlines = new ScheduledThreadPoolExecutor(1, command -> {
            Thread thread = new Thread(command, "renderer-session-deadline");
            thread.setDaemon(true);
            return thread;
        });
        // Removes cancelled deadlines from the queue at once, so finished operations do not pile
        // up as pending timers.
        deadlines.setRemoveOnCancelPolicy(true);
        server.getPluginManager().registerEvents(events, owner);
    }

    /** Returns or creates the current provider's session-scoped client. */
    public RendererClient client() {
        requireMainThread();
        requireOpen();
        RendererService current = server.getServicesManager().load(RendererService.class);
        // Services are compared by identity, so a re-registered provider forces a fresh client;
        // invalidate also fails all tracked operations and closes the old client.
        if (service != current || (client != null && !client.active())) invalidate();
        requireOpen();
        if (current == null) throw unavailable(RenderFailureCode.PROVIDER_DISABLED);
        if (client == null) {
            // The client is stored only after createClient returns, so a throwing provider leaves
            // both fields null.
            RendererClient acquired = current.createClient(owner);
            service = current;
            client = acquired;
        }
        return client;
    }

    /** Captures on the server thread, renders asynchronously, and completes on the server thread. */
    public CompletableFuture<RenderResult> captureAndRender(CaptureRequest request) {
        return captureAndRender(request, 70.0D, List.of());
    }

    /** Captures at the requested field of view and renders with the request's viewport. */
    public CompletableFuture<RenderResult> captureAndRender(CaptureRequest request, double fovDegrees) {
        return captureAndRender(request, fovDegrees, List.of());
    }

    /**
     * Captures blocks, composes entities, and renders as one operation bounded by the request's
     * shared deadline.
     */
    public CompletableFuture<RenderResult> captureAndRender(CaptureRequest request, List<SceneEntity> entities) {
        return captureAndRender(request, 70.0D, entities);
    }

    /** Captures blocks at the requested field of view and renders the composed entity scene. */
    public CompletableFuture<RenderResult> captureAndRender(CaptureRequest request, double fovDegrees,
            List<SceneEntity> entities) {
        requireMainThread();
        // Copied before anything else so later changes to the caller's list cannot reach the
        // composed scene.
        List<SceneEntity> copied = List.copyOf(entities);
        Objects.requireNonNull(request, "request");
        Operation operation = new Operation(request);
        // Registered first so every completion path, including timeout and close, removes the
        // operation and cancels its timer; a failed result also cancels any capture or render in
        // flight.
        operation.result.whenComplete((frame, failure) -> operation.release(failure != null));
        try {
            // client() may throw, and the catch below turns that into a failed result instead of a
            // thrown exception.
            operation.client = client();
            operation.service = service;
            operations.add(operation);
            // remaining() throws TIMEOUT when the request's timeout is already used up, which the
            // catch also turns into a failed result.
            operation.timer = deadlines.schedule(() -> operation.fail(
                    unavailable(RenderFailureCode.TIMEOUT)),
                    operation.remaining(), TimeUnit.NANOSECONDS);
            // The release triggered by completion may have run before capture or task was
            // assigned; repeating the check after each assignment makes sure that late work is
            // still cancelled.
            operation.cancelIfFinished();
            if (!operation.result.isDone()) {
                // With the default client methods, any field of view other than 70 throws
                // UNSUPPORTED_CAPABILITY here.
                CompletionStage<Scene> capture = operation.client.capture(request, fovDegrees);
                operation.capture = capture.toCompletableFuture();
                operation.cancelIfFinished();
                capture.whenComplete((scene, failure) -> dispatch(operation, () -> {
                    if (failure != null) {
                        operation.fail(failure);
                        return;
                    }
                    Scene composed = copied.isEmpty() ? scene
                            : operation.client.appendEntities(scene, copied);
                    // Checked again because appending entities takes time during which the
                    // deadline or a close may have finished the operation.
                    if (operation.result.isDone()) return;
                    // The render gets only the time left of the shared deadline: with a 5 second
                    // timeout and a 2 second capture, about 3 seconds remain.
                    RenderSettings settings = request.settings().withTimeout(
                            Duration.ofNanos(operation.remaining()));
                    operation.task = operation.client.submit(new RenderJob(1, composed, settings));
                    operation.cancelIfFinished();
                    if (!operation.result.isDone()) {
                        operation.task.completion().whenComplete((frame, renderFailure) -> dispatch(operation, () -> {
                            if (renderFailure == null) {
                                // The frame is stamped with the composed scene's world capture
                                // time.
                                operation.result.complete(frame.withWorldCapturedNanos(
                                        composed.worldCapturedNanos()));
                            } else operation.fail(renderFailure);
                        }));
                    }
                }));
            }
        } catch (Throwable failure) {
            // Only the first completion counts, so this has no effect once the result is already
            // done.
            operation.fail(failure);
        }
        return operation.result;
    }

    /** Executes accepted operation continuations on the owning server thread. */
    public Executor mainThreadExecutor() {
        // Runs inline when already on the server thread, otherwise schedules through the Bukkit
        // scheduler; a throw from scheduling or the closed check is caught by dispatch.
        return command -> {
            Objects.requireNonNull(command, "command");
            if (closed) throw new RejectedExecutionException("renderer session is closed");
            if (server.isPrimaryThread()) command.run();
            else server.getScheduler().runTask(owner, command);
        };
    }

    /** Closes the session; additional calls after a successful close are ignored. */
    @Override
    public void close() {
        requireMainThread();
        if (closed) return;
        closed = true;
        // Failing operations with CLIENT_CLOSED before invalidate means that code wins over the
        // PROVIDER_DISABLED that invalidate would set.
        for (Operation operation : operations) {
            operation.fail(unavailable(RenderFailureCode.CLIENT_CLOSED));
        }
        // shutdownNow drops pending deadline tasks; the operations are already failed.
        deadlines.shutdownNow();
        HandlerList.unregisterAll(events);
        invalidate();
    }

    private final class Events implements Listener {
        @EventHandler
        private void onDisable(PluginDisableEvent event) {
            if (event.getPlugin() == owner) close();
        }

        @EventHandler
        private void onUnregister(ServiceUnregisterEvent event) {
            // Only the provider instance this session is using triggers invalidation.
            if (event.getProvider().getProvider() == service) invalidate();
        }
    }

    private void invalidate() {
        RendererClient old = client;
        // The set is snapshotted and cleared before failing so the next client() starts from
        // nothing while the failed operations remove themselves.
        Set<Operation> invalidated = Set.copyOf(operations);
        operations.clear();
        service = null;
        client = null;
        for (Operation operation : invalidated) {
            operation.fail(unavailable(RenderFailureCode.PROVIDER_DISABLED));
        }
        // The old client is closed last, after its operations have been failed.
        if (old != null) old.close();
    }

    private void dispatch(Operation operation, Runnable command) {
        // Skips the hop to the server thread when the operation is already finished.
        if (operation.result.isDone()) return;
        try {
            mainThreadExecutor().execute(() -> {
                if (operation.result.isDone()) return;
                try {
                    requireOpen();
                    // Fails the step when the provider was swapped or its client went inactive
                    // between the callback and this run on the server thread.
                    if (operation.service != server.getServicesManager()
                            .load(RendererService.class)
                            || operation.client != client || !operation.client.active()) {
                        throw unavailable(RenderFailureCode.PROVIDER_DISABLED);
                    }
                    // Throws TIMEOUT if the deadline has passed but the timer has not yet fired.
                    operation.remaining();
                    command.run();
                } catch (Throwable failure) {
                    operation.fail(failure);
                }
            });
        } catch (Throwable failure) {
            operation.fail(failure);
        }
    }

    private void requireMainThread() {
        if (!server.isPrimaryThread()) {
            throw new IllegalStateException("operation requires the server thread");
        }
    }

    private void requireOpen() {
        // A session counts as closed once its plugin is disabled, even before the disable event
        // reaches close.
        if (!closed && owner.isEnabled()) return;
        throw unavailable(RenderFailureCode.CLIENT_CLOSED);
    }

    private static RendererException unavailable(RenderFailureCode code) {
        return new RendererException(code, "renderer session: " + code);
    }

    private final class Operation {
        final CompletableFuture<RenderResult> result = new CompletableFuture<>();
        final long started = System.nanoTime();
        final long timeout;
        RendererClient client;
        RendererService service;
        volatile CompletableFuture<Scene> capture;
        volatile RenderTask task;
        volatile ScheduledFuture<?> timer;

        Operation(CaptureRequest request) {
            // The timeout is read once; with 2,000,000,000 ns and 500,000,000 ns elapsed,
            // remaining() returns 1,500,000,000.
            timeout = request.settings().timeout().toNanos();
        }

        long remaining() {
            long remaining = timeout - (System.nanoTime() - started);
            if (remaining <= 0L) throw unavailable(RenderFailureCode.TIMEOUT);
            return remaining;
        }

        void fail(Throwable failure) {
            result.completeExceptionally(failure);
        }

        void cancelIfFinished() {
            if (result.isDone()) release(true);
        }

        void release(boolean cancel) {
            operations.remove(this);
            ScheduledFuture<?> deadline = timer;
            // Cancels the timer without interrupting it.
            if (deadline != null) deadline.cancel(false);
            if (cancel) {
                CompletableFuture<Scene> captured = capture;
                // Capture is cancelled with interruption allowed, then any submitted render task
                // is cancelled.
                if (captured != null) captured.cancel(true);
                RenderTask rendering = task;
                if (rendering != null) rendering.cancel();
            }
        }
    }
}
