// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ke.ric.renderer.api.CaptureProvenance;
import ke.ric.renderer.api.CapturedEntity;
import ke.ric.renderer.api.EntitySelector;
import ke.ric.renderer.api.RenderLighting;
import ke.ric.renderer.api.Scene;
import ke.ric.renderer.api.SceneCamera;
import ke.ric.renderer.api.Weather;
import org.bukkit.Material;

/**
 * A captured scene: solid blocks by packed position, entity nodes, the camera, and what the
 * render takes from the world (time, weather) or from a transform (exposure, lighting, primary
 * entities drawn through blocks).
 */
record StandInScene(Map<Long, Material> blocks, List<StandInEntity> nodes, SceneCamera view,
        CaptureProvenance origin, int width, int height, long worldCapturedNanos, double radius,
        long time, Weather weather, double exposure, RenderLighting lighting, EntitySelector primary)
        implements Scene {

    static long key(int x, int y, int z) {
        return ((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF);
    }

    @Override public int version() { return 1; }
    @Override public Optional<CaptureProvenance> provenance() { return Optional.of(origin); }
    @Override public Optional<SceneCamera> effectiveCamera() { return Optional.of(view); }

    @Override
    public Optional<List<CapturedEntity>> capturedEntities() {
        return Optional.of(nodes.stream().map(StandInEntity::captured).toList());
    }

    StandInScene with(Map<Long, Material> blocks, List<StandInEntity> nodes, SceneCamera view, long time,
            Weather weather, double exposure, RenderLighting lighting, EntitySelector primary) {
        return new StandInScene(blocks, nodes, view, origin, width, height, worldCapturedNanos, radius,
                time, weather, exposure, lighting, primary);
    }
}
