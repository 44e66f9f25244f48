/*
 * Gives a stream its camera position from one of three sources: a fixed location, an entity or a
 * caller-supplied function. sample reads the current location, returns null once an entity source
 * is gone, and rejects positions with no world or non-finite values. reusable decides whether a
 * scene captured at one position and time can still serve a later one. camera turns a location
 * into a SceneCamera with angles in radians.
 */
package ke.ric.renderer.api;

import java.util.Objects;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

final class StreamSource {
    private final Supplier<Location> camera;
    final Entity entity;

    StreamSource(Location location) {
        var copy = Objects.requireNonNull(location, "location").clone();
        // Each call returns its own clone, so callers cannot change the stored location.
        camera = copy::clone;
        entity = null;
    }

    StreamSource(Entity entity) {
        this.entity = Objects.requireNonNull(entity, "entity");
        // Living entities use their eye location. An invalid or dead entity, or a player who is
        // offline, gives null.
        camera = () -> {
            if (!entity.isValid() || entity.isDead() || entity instanceof Player player && !player.isOnline()) {
                return null;
            }
            return entity instanceof LivingEntity living ? living.getEyeLocation() : entity.getLocation();
        };
    }

    StreamSource(Supplier<Location> camera) {
        this.camera = Objects.requireNonNull(camera, "camera");
        entity = null;
    }

    /**
     * Fixed and supplied cameras always count as available.
     */
    boolean available() {
        return entity == null
                || entity.isValid() && !entity.isDead()
                && (!(entity instanceof Player player) || player.isOnline());
    }

    Location sample() {
        var value = camera.get();
        if (value == null) {
            return null;
        }
        if (value.getWorld() == null
                || !Double.isFinite(value.getX()) || !Double.isFinite(value.getY())
                || !Double.isFinite(value.getZ()) || !Float.isFinite(value.getYaw())
                || !Float.isFinite(value.getPitch())) {
            throw new IllegalArgumentException("stream camera must have a world and finite coordinates");
        }
        return value.clone();
    }

    /**
     * Needs the same world, an age between zero and maxWorldAge, a displacement within
     * maxCameraDisplacement (compared as squares) and the same chunk column. Example: x of 15.9
     * and 16.1 differ by only 0.2, but they lie in chunks 0 and 1, so the scene is not reused.
     */
    static boolean reusable(Location original, Location current, long captured, long now, SceneReusePolicy policy) {
        if (original.getWorld() == null || current.getWorld() == null
                || !Objects.equals(original.getWorld().getUID(), current.getWorld().getUID())) {
            return false;
        }
        var age = now - captured;
        var dx = original.getX() - current.getX();
        var dy = original.getY() - current.getY();
        var dz = original.getZ() - current.getZ();
        return age >= 0 && age <= policy.maxWorldAge().toNanos()
                && dx * dx + dy * dy + dz * dz <= policy.maxCameraDisplacement() * policy.maxCameraDisplacement()
                && original.getBlockX() >> 4 == current.getBlockX() >> 4
                && original.getBlockZ() >> 4 == current.getBlockZ() >> 4;
    }

    static SceneCamera camera(Location value, double fov) {
        return camera(value, fov, 0);
    }

    static SceneCamera camera(Location value, double fov, double roll) {
        // Yaw is negated before conversion, so a yaw of 90 gives -π/2. The two-argument form
        // passes a roll of 0.
        return new SceneCamera(value.getX(), value.getY(), value.getZ(), Math.toRadians(-value.getYaw()),
                Math.toRadians(value.getPitch()), Math.toRadians(roll), Math.toRadians(fov));
    }
}
