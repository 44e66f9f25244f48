package ke.ric.renderer.api;

import java.util.Objects;

/** Included render levels for a full or derived scene. */
public final class SceneContent {
    private final boolean includeBlocks;
    private final EntitySelector entities;

    private SceneContent(boolean includeBlocks, EntitySelector entities) {
        this.includeBlocks = includeBlocks;
        // Never null, so the methods below use it without checks.
        this.entities = Objects.requireNonNull(entities, "entities");
    }

    /** Includes every captured block and entity. */
    public static SceneContent all() {
        return new SceneContent(true, EntitySelector.all());
    }

    /** Includes only captured blocks. */
    public static SceneContent blocksOnly() {
        return new SceneContent(true, EntitySelector.none());
    }

    /** Includes only captured entities. */
    public static SceneContent entitiesOnly() {
        return new SceneContent(false, EntitySelector.all());
    }

    /** Returns the same block level with only matching entities. */
    public SceneContent entities(EntitySelector selector) {
        // Combines with the existing selector via and rather than replacing it, so repeated calls
        // accumulate.
        return new SceneContent(includeBlocks, entities.and(selector));
    }

    public boolean includeBlocks() {
        return includeBlocks;
    }

    public EntitySelector entities() {
        return entities;
    }

    SceneContent intersect(SceneContent other) {
        // Blocks stay included only when both sides include them.
        return new SceneContent(includeBlocks && other.includeBlocks, entities.and(other.entities));
    }

    boolean isAll() {
        // SceneTransform.isIdentity relies on this.
        return includeBlocks && entities.isAll();
    }
}
