/*
 * Builds composable predicates over an entity's UUID, namespaced type and living flag, checked
 * through matches without touching live objects. Factories wrap a lambda; and, or and not build
 * new selectors whose lambdas call back into the operands' matches. The shared ALL instance
 * carries an all flag that lets and/or skip nesting.
 */
package ke.ric.renderer.api;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Immutable, side-effect-free entity predicate. */
public final class EntitySelector {
    @FunctionalInterface private interface Match { boolean test(UUID id, String type, boolean living); }
    /**
     * Only this instance is created with the all flag set, so isAll is true only for ALL itself,
     * including when and/or return it.
     */
    private static final EntitySelector ALL = new EntitySelector((id, type, living) -> true, true);
    private final Match predicate;
    private final boolean all;

    private EntitySelector(Match predicate, boolean all) { this.predicate = predicate; this.all = all; }

    public static EntitySelector all() { return ALL; }
    public static EntitySelector none() { return new EntitySelector((id, type, living) -> false, false); }
    public static EntitySelector living() { return new EntitySelector((id, type, living) -> living, false); }
    public static EntitySelector players() { return types("minecraft:player"); }
    public static EntitySelector types(String... namespacedTypes) {
        Set<String> types = new HashSet<>();
        for (String type : Objects.requireNonNull(namespacedTypes, "namespacedTypes")) {
            // Each key must be a lowercase namespace, a colon, then a path; "minecraft:player"
            // passes, while "Minecraft:Player" or "player" throws. A null element also throws
            // instead of being skipped.
            if (type == null || !type.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
                throw new IllegalArgumentException("entity type must be a lowercase namespaced key");
            types.add(type);
        }
        // The immutable copy fixes the predicate's contents once the method returns, and duplicate
        // keys collapse.
        Set<String> copy = Set.copyOf(types);
        return new EntitySelector((id, type, living) -> copy.contains(type), false);
    }
    public static EntitySelector ids(Collection<UUID> ids) {
        // Set.copyOf throws on a null collection or a null element.
        Set<UUID> copy = Set.copyOf(ids);
        return new EntitySelector((id, type, living) -> copy.contains(id), false);
    }
    public static EntitySelector ids(UUID... ids) { return ids(Arrays.asList(ids.clone())); }

    public EntitySelector and(EntitySelector other) {
        Objects.requireNonNull(other, "other");
        // ALL is the identity for and, so ALL.and(x) returns x itself without wrapping.
        if (all) return other;
        if (other.all) return this;
        return new EntitySelector((id, type, living) -> matches(id, type, living)
                && other.matches(id, type, living), false);
    }

    public EntitySelector or(EntitySelector other) {
        Objects.requireNonNull(other, "other");
        // ALL absorbs or, so if either operand is ALL the result is the shared ALL.
        if (all || other.all) return ALL;
        return new EntitySelector((id, type, living) -> matches(id, type, living)
                || other.matches(id, type, living), false);
    }

    /**
     * The result is never flagged all, even none().not(), which matches everything, so and/or
     * treat it as an ordinary predicate.
     */
    public EntitySelector not() {
        return new EntitySelector((id, type, living) -> !matches(id, type, living), false);
    }

    /** Evaluates source-entity identity without touching live Bukkit objects. */
    public boolean matches(UUID id, String namespacedType, boolean living) {
        return predicate.test(Objects.requireNonNull(id, "id"),
            Objects.requireNonNull(namespacedType, "namespacedType"), living);
    }

    boolean isAll() { return all; }
}
