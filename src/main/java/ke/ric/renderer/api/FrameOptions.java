/*
 * Holds every setting for one frame as an immutable record. with returns a copy that replaces the
 * content, environment, output and entity fields while keeping lighting, roll and progress, and
 * controls does the reverse. defaults supplies the starting values, and entityIds and hidden turn
 * the entity list and viewer into UUID sets.
 */
package ke.ric.renderer.api;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/** Immutable expression of one complete Bukkit-to-map frame. */
record FrameOptions(SceneContent content, Supplier<RenderEnvironment> environment,
        RenderAppearance appearance, RenderRecipe recipe, Player viewer,
        MapOutputOptions maps, List<Entity> entities, int chunks, List<MapSink> sinks,
        RenderLighting lighting, double roll, Consumer<FrameProgress> progress) {
    /**
     * viewer and progress are not checked, so both may be null; copying entities and sinks into
     * immutable lists throws on a null list or element.
     */
    FrameOptions {
        Objects.requireNonNull(lighting);
        if (!Double.isFinite(roll)) throw new IllegalArgumentException("roll must be finite");
        Objects.requireNonNull(content); Objects.requireNonNull(environment);
        Objects.requireNonNull(appearance); Objects.requireNonNull(recipe); Objects.requireNonNull(maps);
        entities = List.copyOf(entities); sinks = List.copyOf(sinks);
        if (chunks < 1) throw new IllegalArgumentException("chunk budget must be positive");
    }

    /**
     * Defaults have no viewer, no progress observer, no extra entities or sinks, zero roll and a
     * chunk budget of 4.
     */
    static FrameOptions defaults() {
        return new FrameOptions(SceneContent.all(), RenderEnvironment::captured,
            RenderAppearance.defaults(), RenderRecipe.layers(RenderLayer.scene()),
            null, MapOutputOptions.defaults(), List.of(), 4, List.of(), RenderLighting.world(),
            0.0, null);
    }

    FrameOptions with(SceneContent content, Supplier<RenderEnvironment> environment, RenderAppearance appearance,
            RenderRecipe recipe, Player viewer, MapOutputOptions maps, List<Entity> entities, int chunks,
            List<MapSink> sinks) {
        return new FrameOptions(content, environment, appearance, recipe, viewer, maps, entities, chunks, sinks,
            lighting, roll, progress);
    }
    FrameOptions controls(RenderLighting lighting, double roll, Consumer<FrameProgress> progress) {
        return new FrameOptions(content, environment, appearance, recipe, viewer, maps,
            entities, chunks, sinks, lighting, roll, progress);
    }

    Set<UUID> entityIds() {
        Set<UUID> ids = new HashSet<>();
        for (Entity entity : entities) ids.add(entity.getUniqueId());
        return ids;
    }

    /**
     * Without a viewer the set is empty; with one, every entity in the world is scanned for
     * visibility.
     */
    Set<UUID> hidden(World world) {
        Set<UUID> hidden = new HashSet<>();
        if (viewer != null) for (Entity e : world.getEntities()) if (!viewer.canSee(e)) hidden.add(e.getUniqueId());
        return hidden;
    }
}
