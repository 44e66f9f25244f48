// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.time.Instant;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import ke.ric.renderer.api.AssetHandle;
import ke.ric.renderer.api.AssetPack;
import ke.ric.renderer.api.Attachment;
import ke.ric.renderer.api.CaptureProvenance;
import ke.ric.renderer.api.CaptureRequest;
import ke.ric.renderer.api.CompositionLease;
import ke.ric.renderer.api.FrameProgress;
import ke.ric.renderer.api.LightingCapabilities;
import ke.ric.renderer.api.Occlusion;
import ke.ric.renderer.api.RenderFailureCode;
import ke.ric.renderer.api.RenderJob;
import ke.ric.renderer.api.RenderLighting;
import ke.ric.renderer.api.RenderTask;
import ke.ric.renderer.api.RenderedMap;
import ke.ric.renderer.api.RendererCapabilities;
import ke.ric.renderer.api.RendererClient;
import ke.ric.renderer.api.RendererException;
import ke.ric.renderer.api.Scene;
import ke.ric.renderer.api.SceneBuilder;
import ke.ric.renderer.api.SceneCamera;
import ke.ric.renderer.api.SceneEntity;
import ke.ric.renderer.api.SceneOperation;
import ke.ric.renderer.api.SceneReusePolicy;
import ke.ric.renderer.api.SceneTransform;
import ke.ric.renderer.api.Weather;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Biome;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.ItemStack;
import org.bukkit.scheduler.BukkitTask;

/** One plugin's client of the stand-in provider. */
final class StandInClient implements RendererClient {
    private final StandInRenderer service;
    private final Set<StandInRender> running = java.util.concurrent.ConcurrentHashMap.newKeySet();
    private volatile boolean open = true;

    StandInClient(StandInRenderer service) { this.service = service; }

    @Override public boolean active() { return open && service.isEnabled(); }

    @Override
    public RendererCapabilities capabilities() { return new RendererCapabilities(EnumSet.allOf(Attachment.class)); }

    @Override public LightingCapabilities lightingCapabilities() { return LightingCapabilities.standard(); }
    @Override public Set<SceneOperation> supportedSceneOperations() { return EnumSet.allOf(SceneOperation.class); }

    @Override
    public SceneBuilder newSceneBuilder() {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY, "the stand-in has no staged scenes");
    }

    @Override
    public AssetHandle registerAsset(AssetPack pack) {
        throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY, "the stand-in has no asset packs");
    }

    @Override
    public CompletionStage<Scene> capture(CaptureRequest request) { return capture(request, 70.0D, 0.0D, p -> {}); }

    @Override
    public CompletionStage<Scene> capture(CaptureRequest request, double fovDegrees) {
        return capture(request, fovDegrees, 0.0D, p -> {});
    }

    /**
     * Reads the solid blocks and entities within the radius, at most chunksPerTick chunks a tick on
     * the server thread; a chunk in range that is not loaded fails with MISSING_CHUNK.
     */
    @Override
    public CompletionStage<Scene> capture(CaptureRequest request, double fovDegrees, double rollDegrees,
            Consumer<FrameProgress> progress) {
        requireActive();
        Location camera = request.camera();
        SceneCamera view = new SceneCamera(camera.getX(), camera.getY(), camera.getZ(),
                Math.toRadians(-camera.getYaw()), Math.toRadians(camera.getPitch()),
                Math.toRadians(rollDegrees), Math.toRadians(fovDegrees));
        World world = camera.getWorld();
        double r = request.radius();
        List<int[]> chunks = new ArrayList<>();
        for (int cx = (int) Math.floor(camera.getX() - r) >> 4; cx <= (int) Math.floor(camera.getX() + r) >> 4; cx++) {
            for (int cz = (int) Math.floor(camera.getZ() - r) >> 4; cz <= (int) Math.floor(camera.getZ() + r) >> 4; cz++) {
                chunks.add(new int[] {cx, cz});
            }
        }
        int total = chunks.size();
        long started = System.nanoTime();
        Map<Long, Material> blocks = new HashMap<>();
        List<StandInEntity> nodes = new ArrayList<>();
        CompletableFuture<Scene> result = new CompletableFuture<>();
        BukkitTask[] timer = new BukkitTask[1];
        timer[0] = service.getServer().getScheduler().runTaskTimer(service, () -> {
            try {
                if (result.isDone()) return;
                requireActive();
                for (int n = 0; n < request.chunksPerTick() && !chunks.isEmpty(); n++) {
                    int[] at = chunks.removeFirst();
                    if (!world.isChunkLoaded(at[0], at[1])) {
                        throw new RendererException(RenderFailureCode.MISSING_CHUNK,
                                "chunk " + at[0] + "," + at[1] + " is not loaded");
                    }
                    read(world, at[0], at[1], camera, r, request, blocks, nodes);
                }
                progress.accept(new FrameProgress(FrameProgress.Stage.CAPTURE, -1, 1,
                        (total - chunks.size()) * 10_000 / total));
                if (!chunks.isEmpty()) return;
                long completed = System.nanoTime();
                Biome biome = world.getBiome(camera.getBlockX(), camera.getBlockY(), camera.getBlockZ());
                Weather weather = !world.hasStorm() ? Weather.CLEAR
                        : biome == Biome.SNOWY_PLAINS ? Weather.SNOW : Weather.RAIN;
                CaptureProvenance origin = new CaptureProvenance(world.getUID(), world.getName(),
                        world.getEnvironment().name(), view, Instant.now(), started, completed,
                        world.getFullTime(), world.getTime(), weather, world.isThundering(),
                        biome.getKey().toString());
                result.complete(new StandInScene(Map.copyOf(blocks), List.copyOf(nodes), view, origin,
                        request.settings().width(), request.settings().height(), completed, r,
                        world.getTime(), weather, 1.0D, RenderLighting.world(), null));
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        }, 1L, 1L);
        result.whenComplete((scene, failure) -> timer[0].cancel());
        return result;
    }

    private static void read(World world, int cx, int cz, Location camera, double r, CaptureRequest request,
            Map<Long, Material> blocks, List<StandInEntity> nodes) {
        int minY = (int) Math.floor(camera.getY() - r);
        int maxY = (int) Math.floor(camera.getY() + r);
        for (int x = cx << 4; x < (cx << 4) + 16; x++) {
            for (int z = cz << 4; z < (cz << 4) + 16; z++) {
                for (int y = minY; y <= maxY; y++) {
                    double dx = x + 0.5 - camera.getX(), dy = y + 0.5 - camera.getY(), dz = z + 0.5 - camera.getZ();
                    if (dx * dx + dy * dy + dz * dz > r * r) continue;
                    Material type = world.getBlockAt(x, y, z).getType();
                    if (type.isSolid()) blocks.put(StandInScene.key(x, y, z), type);
                }
            }
        }
        Chunk chunk = world.getChunkAt(cx, cz);
        for (Entity entity : chunk.getEntities()) {
            if (!entity.isValid() || request.excluded().contains(entity.getUniqueId())) continue;
            Location at = entity.getLocation();
            double dx = at.getX() - camera.getX(), dy = at.getY() - camera.getY(), dz = at.getZ() - camera.getZ();
            if (dx * dx + dy * dy + dz * dz <= r * r) nodes.add(StandInEntity.of(entity).numbered(nodes.size() + 1));
        }
    }

    /** Keeps what the content keeps and applies the transform's environment, appearance and lighting. */
    @Override
    public Scene deriveScene(Scene source, SceneTransform transform) {
        StandInScene scene = own(source);
        List<StandInEntity> nodes = scene.nodes().stream().filter(node -> transform.content().entities()
                .matches(node.uuid(), node.type(), node.living())).toList();
        return scene.with(transform.content().includeBlocks() ? scene.blocks() : Map.of(), nodes, scene.view(),
                transform.environment().timeOfDay().orElse((int) scene.time()),
                transform.environment().weather().orElse(scene.weather()),
                transform.appearance().exposure().orElse(scene.exposure()),
                transform.lighting() == null ? scene.lighting() : transform.lighting(),
                transform.occlusion() == Occlusion.SELECTED_ONLY ? transform.primaryEntities() : null);
    }

    /** The same content seen from another camera within the policy's displacement; the library checks its age. */
    @Override
    public Scene reframeScene(Scene source, SceneCamera camera, SceneReusePolicy policy) {
        StandInScene scene = own(source);
        SceneCamera from = scene.view();
        double dx = camera.x() - from.x(), dy = camera.y() - from.y(), dz = camera.z() - from.z();
        if (dx * dx + dy * dy + dz * dz > policy.maxCameraDisplacement() * policy.maxCameraDisplacement()) {
            throw new RendererException(RenderFailureCode.STALE_SCENE, "scene is outside the reuse policy");
        }
        return scene.with(scene.blocks(), scene.nodes(), camera, scene.time(), scene.weather(), scene.exposure(),
                scene.lighting(), scene.primary());
    }

    /** Adds StandInEntity nodes, numbered after the scene's own. */
    @Override
    public Scene appendEntities(Scene source, List<SceneEntity> entities) {
        StandInScene scene = own(source);
        List<StandInEntity> nodes = new ArrayList<>(scene.nodes());
        for (SceneEntity entity : entities) {
            if (!(entity instanceof StandInEntity node)) {
                throw new RendererException(RenderFailureCode.INVALID_REQUEST, "entities must come from StandInEntity.of");
            }
            nodes.add(node.numbered(nodes.size() + 1));
        }
        return scene.with(scene.blocks(), List.copyOf(nodes), scene.view(), scene.time(), scene.weather(),
                scene.exposure(), scene.lighting(), scene.primary());
    }

    @Override
    public CompositionLease reserveComposition(long bytes) {
        if (bytes < 0) throw new IllegalArgumentException("bytes must be nonnegative");
        if (service.reserved.addAndGet(bytes) > StandInRenderer.COMPOSITION_BUDGET) {
            service.reserved.addAndGet(-bytes);
            throw new RendererException(RenderFailureCode.MEMORY_LIMIT, "composition budget exhausted");
        }
        AtomicBoolean held = new AtomicBoolean(true);
        return () -> { if (held.getAndSet(false)) service.reserved.addAndGet(-bytes); };
    }

    @Override
    public CompletionStage<ItemStack> saveMap(World world, byte[] palette) {
        requireActive();
        return CompletableFuture.completedFuture(StandInMaps.item(StandInMaps.create(palette), null));
    }

    @Override
    public RenderedMap createTemporaryMap(World world, byte[] palette) {
        requireActive();
        return StandInMaps.temporary(palette);
    }

    @Override
    public RenderTask submit(RenderJob job) {
        requireActive();
        StandInRender render = new StandInRender(own(job.scene()), job.settings());
        running.add(render);
        render.completion().whenComplete((result, failure) -> running.remove(render));
        service.workers.execute(render);
        return render;
    }

    @Override
    public void close() {
        open = false;
        running.forEach(StandInRender::cancel);
    }

    private void requireActive() {
        if (!active()) throw new RendererException(RenderFailureCode.CLIENT_CLOSED, "stand-in client is closed");
    }

    private static StandInScene own(Scene scene) {
        if (scene instanceof StandInScene own) return own;
        throw new RendererException(RenderFailureCode.INVALID_REQUEST, "scene is not from this provider");
    }
}
