/*
 * Groups render streams by their renderer service, so one repeating server task drives them all
 * and only one stream per service captures at a time. join registers a stream and starts the timer
 * on the first stream's plugin. Each tick prepares every stream, then gives the capture turn to
 * the next ready stream. captured and remove give that turn back and drop the coordinator from the
 * shared map once it has no streams and no active capture.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.scheduler.BukkitTask;

final class StreamCoordinator {
    /**
     * Keyed by the identity of the service, not by equals.
     */
    private static final Map<RendererService, StreamCoordinator> GENERATIONS = new IdentityHashMap<>();

    final RendererService service;
    final List<RenderStream> streams = new ArrayList<>();
    final StreamCaptureQueue<RenderStream> captures = new StreamCaptureQueue<>();
    private BukkitTask timer;
    private RenderStream timerOwner;

    private StreamCoordinator(RendererService service) {
        this.service = service;
    }

    static StreamCoordinator join(RenderStream stream) {
        var service = stream.renderer.service();
        var coordinator = GENERATIONS.computeIfAbsent(service, StreamCoordinator::new);
        coordinator.streams.add(stream);
        coordinator.captures.add(stream);
        // If the timer cannot be scheduled, the stream is taken back out, the failure is rethrown,
        // and the coordinator is dropped if nothing else uses it.
        try {
            coordinator.ensureTimer();
            return coordinator;
        } catch (Throwable failure) {
            coordinator.streams.remove(stream);
            coordinator.captures.remove(stream);
            coordinator.timerOwner = null;
            coordinator.discardIfIdle();
            throw failure;
        }
    }

    private void ensureTimer() {
        if (timer != null || streams.isEmpty()) {
            return;
        }
        // The task runs on the first stream's plugin and fires every tick, starting one tick
        // later. That stream is remembered so that removing it cancels the task and schedules it
        // again under the new first stream.
        timerOwner = streams.getFirst();
        timer = timerOwner.renderer.owner().getServer().getScheduler().runTaskTimer(
                timerOwner.renderer.owner(), () -> tick(System.nanoTime()), 1L, 1L);
    }

    void tick(long now) {
        // A snapshot is iterated, so changes to streams during prepare do not disturb the loop.
        for (var stream : List.copyOf(streams)) {
            stream.prepare(now);
        }
        // A stream is ready when it is active, has a pending request and is not busy. The queue
        // then rotates among only those streams.
        var ready = streams.stream().filter(stream -> stream.active()
                && stream.waiting != null && !stream.busy).toList();
        var next = captures.begin(ready);
        if (next != null) {
            next.capture(now);
        }
    }

    void captured(RenderStream stream) {
        captures.release(stream);
        discardIfIdle();
    }

    void remove(RenderStream stream) {
        streams.remove(stream);
        captures.remove(stream);
        // If rescheduling throws, each remaining stream is told through schedulingFailed, and no
        // timer is left running.
        if (stream == timerOwner || streams.isEmpty()) {
            if (timer != null) {
                timer.cancel();
            }
            timer = null;
            timerOwner = null;
            try {
                ensureTimer();
            } catch (Throwable failure) {
                timerOwner = null;
                for (var remaining : List.copyOf(streams)) {
                    remaining.schedulingFailed(failure);
                }
            }
        }
        discardIfIdle();
    }

    private void discardIfIdle() {
        if (streams.isEmpty() && captures.idle()) {
            // The two-argument remove drops the entry only while it still maps to this instance.
            GENERATIONS.remove(service, this);
        }
    }
}
