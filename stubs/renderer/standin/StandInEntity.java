// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.util.UUID;

import ke.ric.renderer.api.CapturedEntity;
import ke.ric.renderer.api.SceneEntity;
import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;

/** An entity node of a scene: its identity and its box; objectId 0 until a scene numbers it. */
public record StandInEntity(UUID uuid, String type, boolean living, String name, int objectId,
        double minX, double minY, double minZ, double maxX, double maxY, double maxZ) implements SceneEntity {

    /** A node made from a live entity, for RendererSession.captureAndRender(request, entities). */
    public static StandInEntity of(Entity entity) {
        Location at = entity.getLocation();
        double half = entity.getWidth() / 2;
        return new StandInEntity(entity.getUniqueId(), entity.getType().getKey().toString(),
                entity instanceof LivingEntity, entity.getName(), 0, at.getX() - half, at.getY(),
                at.getZ() - half, at.getX() + half, at.getY() + entity.getHeight(), at.getZ() + half);
    }

    StandInEntity numbered(int id) {
        return new StandInEntity(uuid, type, living, name, id, minX, minY, minZ, maxX, maxY, maxZ);
    }

    CapturedEntity captured() { return new CapturedEntity(uuid, type, living, objectId); }
}
