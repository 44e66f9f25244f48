// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import ke.ric.renderer.api.Attachment;
import ke.ric.renderer.api.FrameProgress;
import ke.ric.renderer.api.RenderFailureCode;
import ke.ric.renderer.api.RenderResult;
import ke.ric.renderer.api.RenderSettings;
import ke.ric.renderer.api.RenderTask;
import ke.ric.renderer.api.RenderTimings;
import ke.ric.renderer.api.RendererException;
import ke.ric.renderer.api.SceneCamera;
import ke.ric.renderer.api.SpotLight;
import ke.ric.renderer.api.VirtualLight;
import ke.ric.renderer.api.LightSpace;
import ke.ric.renderer.api.VisibilityStatistics;
import ke.ric.renderer.api.VisibleEntity;
import ke.ric.renderer.api.Weather;
import org.bukkit.Material;

/**
 * One render on a worker thread: a ray per pixel (per 2 × 2 pixels with the FAST profile) through
 * the scene's blocks and entity boxes, lit by the scene's lighting, with sky for misses.
 */
final class StandInRender implements RenderTask, Runnable {
    private static final Map<Material, Integer> BLOCK_COLORS = Map.of(Material.STONE, 0x7D7D7D,
            Material.DIRT, 0x866043, Material.GRASS_BLOCK, 0x5D9B3A, Material.OAK_PLANKS, 0xA2824E,
            Material.SAND, 0xDBD3A0, Material.SNOW_BLOCK, 0xF0FBFB);
    private static final Map<String, Integer> ENTITY_COLORS = Map.of("minecraft:player", 0x3C5AA0,
            "minecraft:zombie", 0x4E7A3C, "minecraft:pig", 0xF0A0A0, "minecraft:cow", 0x5A4030,
            "minecraft:item_frame", 0x8B5A2B);

    private final StandInScene scene;
    private final RenderSettings settings;
    private final CompletableFuture<RenderResult> result = new CompletableFuture<>();
    private final long submitted = System.nanoTime();
    private volatile int basisPoints;
    private double[] forward, right, up;
    private double daylight;

    StandInRender(StandInScene scene, RenderSettings settings) {
        this.scene = scene;
        this.settings = settings;
    }

    @Override public CompletionStage<RenderResult> completion() { return result; }
    @Override public FrameProgress progress() { return new FrameProgress(FrameProgress.Stage.RENDER, 0, 1, basisPoints); }
    @Override public void cancel() { result.cancel(true); }

    @Override
    public void run() {
        try {
            long started = System.nanoTime();
            int width = settings.width(), height = settings.height(), pixels = width * height;
            int step = settings.profile() == RenderSettings.Profile.FAST ? 2 : 1;
            byte[] rgba = new byte[pixels * 4];
            float[] depth = new float[pixels];
            float[] normals = new float[pixels * 3];
            int[] ids = new int[pixels];
            orient(scene.view());
            long t = scene.time();
            daylight = t < 12_000 ? 1.0 : t < 13_000 ? 1.0 - 0.85 * (t - 12_000) / 1000.0
                    : t < 23_000 ? 0.15 : 0.15 + 0.85 * (t - 23_000) / 1000.0;
            double tan = Math.tan(scene.view().fovRadians() / 2);
            for (int y = 0; y < height; y += step) {
                if (result.isDone()) return;
                if (System.nanoTime() - submitted > settings.timeout().toNanos()) {
                    throw new RendererException(RenderFailureCode.TIMEOUT, "stand-in render exceeded its timeout");
                }
                for (int x = 0; x < width; x += step) {
                    double u = (2 * (x + step / 2.0) / width - 1) * tan * width / height;
                    double v = (1 - 2 * (y + step / 2.0) / height) * tan;
                    double[] dir = normalize(add(forward, add(scale(right, u), scale(up, v))));
                    Hit hit = trace(dir);
                    for (int py = y; py < Math.min(height, y + step); py++) {
                        for (int px = x; px < Math.min(width, x + step); px++) {
                            int i = py * width + px;
                            for (int c = 0; c < 3; c++) {
                                rgba[i * 4 + c] = (byte) hit.rgb[c];
                                normals[i * 3 + c] = (float) hit.normal[c];
                            }
                            rgba[i * 4 + 3] = (byte) 255;
                            depth[i] = (float) hit.distance;
                            ids[i] = hit.objectId;
                        }
                    }
                }
                basisPoints = Math.min(10_000, (y + step) * 10_000 / height);
            }
            Map<Integer, Integer> counts = new HashMap<>();
            for (int id : ids) if (id != 0) counts.merge(id, 1, Integer::sum);
            List<VisibleEntity> visible = new ArrayList<>();
            int entityPixels = 0;
            for (StandInEntity node : scene.nodes()) {
                Integer count = counts.get(node.objectId());
                if (count == null) continue;
                visible.add(new VisibleEntity(node.uuid(), node.objectId(), node.type(), node.name(), count));
                entityPixels += count;
            }
            long done = System.nanoTime();
            result.complete(new RenderResult(width, height, rgba,
                    settings.attachments().contains(Attachment.DEPTH) ? depth : null,
                    settings.attachments().contains(Attachment.NORMAL) ? normals : null,
                    settings.attachments().contains(Attachment.OBJECT_ID) ? ids : null,
                    visible, new VisibilityStatistics(pixels, entityPixels),
                    new RenderTimings(started - submitted, -1, -1, done - started, -1, -1, -1, done - submitted)));
        } catch (Throwable failure) {
            result.completeExceptionally(failure);
        }
    }

    private record Hit(int[] rgb, double[] normal, double distance, int objectId) {}

    private void orient(SceneCamera camera) {
        double yaw = camera.yawRadians(), pitch = camera.pitchRadians(), roll = camera.rollRadians();
        forward = new double[] {Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch)};
        double[] flatRight = {-Math.cos(yaw), 0, Math.sin(yaw)};
        double[] flatUp = cross(flatRight, forward);
        right = add(scale(flatRight, Math.cos(roll)), scale(flatUp, Math.sin(roll)));
        up = add(scale(flatUp, Math.cos(roll)), scale(flatRight, -Math.sin(roll)));
    }

    private Hit trace(double[] dir) {
        SceneCamera cam = scene.view();
        double[] origin = {cam.x(), cam.y(), cam.z()};
        double best = scene.radius();
        double[] normal = null;
        int color = 0, objectId = 0;
        // Voxel walk: step to whichever cell boundary the ray reaches first.
        int[] cell = {(int) Math.floor(origin[0]), (int) Math.floor(origin[1]), (int) Math.floor(origin[2])};
        double[] next = new double[3], delta = new double[3];
        int[] stepDir = new int[3];
        for (int a = 0; a < 3; a++) {
            stepDir[a] = dir[a] > 0 ? 1 : -1;
            delta[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : Math.abs(1 / dir[a]);
            double edge = dir[a] > 0 ? cell[a] + 1 - origin[a] : origin[a] - cell[a];
            next[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : edge * delta[a];
        }
        double travelled = 0;
        int axis = -1;
        while (travelled < best && !scene.blocks().isEmpty()) {
            Material type = scene.blocks().get(StandInScene.key(cell[0], cell[1], cell[2]));
            if (type != null && axis >= 0) {
                best = travelled;
                normal = new double[3];
                normal[axis] = -stepDir[axis];
                color = BLOCK_COLORS.getOrDefault(type, 0xFF00FF);
                break;
            }
            axis = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            travelled = next[axis];
            next[axis] += delta[axis];
            cell[axis] += stepDir[axis];
        }
        double primaryBest = Double.POSITIVE_INFINITY;
        for (StandInEntity node : scene.nodes()) {
            double[] box = {node.minX(), node.minY(), node.minZ(), node.maxX(), node.maxY(), node.maxZ()};
            double near = 0, far = scene.radius();
            int nearAxis = -1;
            for (int a = 0; a < 3 && near <= far; a++) {
                if (dir[a] == 0) {
                    if (origin[a] < box[a] || origin[a] > box[a + 3]) far = -1;
                    continue;
                }
                double t0 = (box[a] - origin[a]) / dir[a], t1 = (box[a + 3] - origin[a]) / dir[a];
                if (t0 > t1) { double swap = t0; t0 = t1; t1 = swap; }
                if (t0 > near) { near = t0; nearAxis = a; }
                far = Math.min(far, t1);
            }
            if (near > far || nearAxis < 0) continue;
            // Primary entities of a SELECTED_ONLY scene are drawn through blocks.
            boolean primary = scene.primary() != null && scene.primary().matches(node.uuid(), node.type(), node.living());
            if (primary ? near < primaryBest : near < best && primaryBest == Double.POSITIVE_INFINITY) {
                if (primary) primaryBest = near;
                best = near;
                normal = new double[3];
                normal[nearAxis] = dir[nearAxis] > 0 ? -1 : 1;
                color = ENTITY_COLORS.getOrDefault(node.type(), node.type().hashCode() & 0xFFFFFF);
                objectId = node.objectId();
            }
        }
        if (normal == null) return new Hit(sky(), new double[3], Double.POSITIVE_INFINITY, 0);
        double[] point = add(origin, scale(dir, best));
        double[] light = light(point, normal);
        int[] rgb = new int[3];
        for (int c = 0; c < 3; c++) {
            rgb[c] = (int) Math.min(255, Math.round((color >> (16 - 8 * c) & 255) * light[c] * scene.exposure()));
        }
        return new Hit(rgb, normal, best, objectId);
    }

    /** Ambient, sun (face shading unless a sun direction is set) and block light, then each virtual light. */
    private double[] light(double[] point, double[] normal) {
        var lighting = scene.lighting();
        double sunTerm = lighting.sunDirection() == null
                ? (normal[1] > 0 ? 1.0 : normal[1] < 0 ? 0.5 : normal[0] != 0 ? 0.65 : 0.8)
                : Math.max(0, dot(normal, normalize(new double[] {lighting.sunDirection().x(),
                        lighting.sunDirection().y(), lighting.sunDirection().z()})));
        double base = 0.3 * lighting.ambientFactor() + 0.6 * lighting.sunFactor() * sunTerm * daylight
                + 0.1 * lighting.blockFactor();
        double[] light = {base, base, base};
        for (VirtualLight source : lighting.lights()) {
            double[] at = source.space() == LightSpace.WORLD ? new double[] {source.x(), source.y(), source.z()}
                    : add(new double[] {scene.view().x(), scene.view().y(), scene.view().z()},
                            add(scale(right, source.x()), add(scale(up, source.y()), scale(forward, source.z()))));
            double[] toLight = add(at, scale(point, -1));
            double distance = Math.sqrt(dot(toLight, toLight));
            if (distance >= source.range() || distance == 0) continue;
            double[] l = scale(toLight, 1 / distance);
            double strength = source.intensity() * (1 - distance / source.range()) * Math.max(0, dot(normal, l));
            if (source instanceof SpotLight spot) {
                double[] aim = normalize(new double[] {spot.direction().x(), spot.direction().y(), spot.direction().z()});
                double angle = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, -dot(l, aim)))));
                strength *= angle <= spot.innerConeDegrees() ? 1 : angle >= spot.outerConeDegrees() ? 0
                        : (spot.outerConeDegrees() - angle) / (spot.outerConeDegrees() - spot.innerConeDegrees());
            }
            for (int c = 0; c < 3; c++) light[c] += strength * (source.rgb() >> (16 - 8 * c) & 255) / 255.0;
        }
        return light;
    }

    /** Blue by day, dark by night, grey in rain and pale in snow. */
    private int[] sky() {
        int[] day = {120, 167, 255}, night = {10, 12, 32};
        int[] weather = scene.weather() == Weather.RAIN ? new int[] {107, 115, 128}
                : scene.weather() == Weather.SNOW ? new int[] {200, 208, 216} : null;
        int[] rgb = new int[3];
        for (int c = 0; c < 3; c++) {
            double value = night[c] + (day[c] - night[c]) * (daylight - 0.15) / 0.85;
            if (weather != null) value = value * 0.4 + weather[c] * 0.6 * daylight;
            rgb[c] = (int) Math.min(255, Math.round(value * scene.exposure()));
        }
        return rgb;
    }

    private static double dot(double[] a, double[] b) { return a[0] * b[0] + a[1] * b[1] + a[2] * b[2]; }
    private static double[] add(double[] a, double[] b) { return new double[] {a[0] + b[0], a[1] + b[1], a[2] + b[2]}; }
    private static double[] scale(double[] a, double s) { return new double[] {a[0] * s, a[1] * s, a[2] * s}; }
    private static double[] normalize(double[] a) { return scale(a, 1 / Math.sqrt(dot(a, a))); }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }
}
