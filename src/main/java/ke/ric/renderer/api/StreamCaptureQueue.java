/*
 * Round-robin picker that lets at most one member be active at a time and resumes after the member
 * it picked last. Every method is synchronized on the queue, so add, remove, begin and release may
 * be called from different threads.
 */
package ke.ric.renderer.api;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

final class StreamCaptureQueue<T> {
    private final LinkedHashSet<T> members = new LinkedHashSet<>();
    private T active;
    private T previous;

    synchronized void add(T value) {
        members.add(value);
    }

    synchronized void remove(T value) {
        members.remove(value);
    }

    /**
     * Returns null while a pick is still active. Example: members [A, B, C], previous B and ready
     * [A, C] give C. A previous that is null or was removed gives index -1, so the scan starts at
     * the first member.
     */
    synchronized T begin(List<T> ready) {
        if (active != null) {
            return null;
        }
        var ordered = new ArrayList<>(members);
        var after = ordered.indexOf(previous);
        for (var n = 1; n <= ordered.size(); n++) {
            var candidate = ordered.get((after + n) % ordered.size());
            if (ready.contains(candidate)) {
                return active = previous = candidate;
            }
        }
        return null;
    }

    /**
     * Only the active member can clear itself, so a late release from another member does not free
     * the turn.
     */
    synchronized void release(T value) {
        if (Objects.equals(active, value)) {
            active = null;
        }
    }

    synchronized boolean idle() {
        return active == null;
    }
}
