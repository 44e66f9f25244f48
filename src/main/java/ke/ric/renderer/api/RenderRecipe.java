/*
 * Holds the ordered layers for one render pass, as an immutable list that is never empty.
 */
package ke.ric.renderer.api;

import java.util.List;

/** Ordered stack of layers composed in a render pass. */
public record RenderRecipe(List<RenderLayer> orderedLayers) {
    public RenderRecipe {
        // Copying first freezes the list and rejects null elements before the emptiness check
        // runs.
        orderedLayers = List.copyOf(orderedLayers);
        if (orderedLayers.isEmpty()) {
            throw new IllegalArgumentException("recipe needs at least one layer");
        }
    }

    public static RenderRecipe layers(RenderLayer... layers) {
        return new RenderRecipe(List.of(layers));
    }
}
