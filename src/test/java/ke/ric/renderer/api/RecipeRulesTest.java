/*
 * Tests rules that need no running server. RecipePipeline.compose blends pass pixels into one
 * frame, and estimate counts memory and fails on overflow. EntitySelector combinators and
 * SceneContent intersection are checked, along with SceneTransform identity, field-by-field
 * inheritance of environment and appearance, and the cap on point lights. pass builds tiny
 * two-pixel passes, and channels reads one pixel back as four unsigned values.
 */
package ke.ric.renderer.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class RecipeRulesTest {
    /**
     * Builds a 2 by 1 pass whose pixels both carry the colour, written R, G, B, A from the int's
     * highest byte down. For example, 0xC8C8C880 becomes 200, 200, 200, 128. ids holds one object
     * id for each pixel, or null.
     */
    static RenderResult pass(int rgba, int[] ids) {
        byte[] pixels = new byte[2 * 4];
        for (int i = 0; i < 8; i += 4) {
            pixels[i] = (byte) (rgba >>> 24); pixels[i + 1] = (byte) (rgba >> 16);
            pixels[i + 2] = (byte) (rgba >> 8); pixels[i + 3] = (byte) rgba;
        }
        return new RenderResult(2, 1, pixels, null, null, ids, null, VisibilityStatistics.empty(2),
                new RenderTimings(-1, -1, -1, -1, -1, -1, -1, -1));
    }

    @Test
    void composeBlendsLayersOverBlackWithOpacityBrightnessAndColour() {
        // Opacity 0.5, pass alpha 128 and value 200 over black give 50; brightness caps at 255.
        RenderResult out = RecipePipeline.compose(RenderRecipe.layers(
                RenderLayer.scene().opacity(0.5), RenderLayer.scene().brightness(3).color(LayerColor.tint(0x00FF00)).opacity(0)),
                List.of(new RenderPassResult(0, pass(0xC8C8C880, null)), new RenderPassResult(1, pass(0xFFFFFFFF, null))));
        // The second layer has opacity 0, so its brightness and tint change nothing and the result
        // keeps the first layer's value.
        assertEquals(List.of(50, 50, 50, 255), channels(out, 0));
        // 0x64646464 | 0xFF is 100 in each colour channel at full alpha. Brightness 3 makes 300,
        // which caps at 255, and the green tint leaves only green, giving 0, 255, 0, 255.
        out = RecipePipeline.compose(RenderRecipe.layers(RenderLayer.scene().brightness(3).color(LayerColor.tint(0x00FF00))),
                List.of(new RenderPassResult(0, pass(0x64646464 | 0xFF, null))));
        assertEquals(List.of(0, 255, 0, 255), channels(out, 0));
    }

    @Test
    void entityLayersPaintOnlyMaskedObjectIdsAndNeedThem() {
        RenderRecipe recipe = RenderRecipe.layers(RenderLayer.scene(),
                RenderLayer.entities(EntitySelector.all()).color(LayerColor.solid(0xFF0000)));
        List<RenderPassResult> passes = List.of(new RenderPassResult(0, pass(0x102030FF, null)),
                new RenderPassResult(1, pass(0xFFFFFFFF, new int[] {7, 8})));
        // The mask list holds one entry per pass: null leaves the scene pass unmasked and
        // Set.of(8) limits the entity layer to id 8. Pixel 0 has id 7, so it keeps the scene
        // colour 0x10, 0x20, 0x30, which is 16, 32, 48. Pixel 1 has id 8 and turns solid red.
        RenderResult out = RecipePipeline.compose(recipe, passes, Arrays.asList(null, Set.of(8)));
        assertEquals(List.of(16, 32, 48, 255), channels(out, 0));
        assertEquals(List.of(255, 0, 0, 255), channels(out, 1));
        // Without masks, every pixel of the entity pass that carries an id is painted, so pixel 0
        // with id 7 turns red too.
        RenderResult unmasked = RecipePipeline.compose(recipe, passes);
        assertEquals(List.of(255, 0, 0, 255), channels(unmasked, 0));
        // An entity layer whose pass has no object ids cannot be composed, and compose refuses it
        // with a capability code.
        RendererException missing = assertThrows(RendererException.class, () -> RecipePipeline.compose(recipe,
                List.of(passes.get(0), new RenderPassResult(1, pass(0xFFFFFFFF, null)))));
        assertEquals(RenderFailureCode.UNSUPPORTED_CAPABILITY, missing.code());
    }

    static List<Integer> channels(RenderResult result, int pixel) {
        byte[] rgba = result.rgba8();
        // Masks with 255 so the signed bytes come back as 0 to 255.
        return List.of(rgba[pixel * 4] & 255, rgba[pixel * 4 + 1] & 255, rgba[pixel * 4 + 2] & 255, rgba[pixel * 4 + 3] & 255);
    }

    @Test
    void memoryEstimateCountsAttachmentsAndOverflowsAsMemoryLimit() {
        RenderSettings settings = RenderSettings.defaults().withResolution(100, 100);
        assertEquals(531_072L, RecipePipeline.estimate(settings, RenderRecipe.layers(RenderLayer.scene())));
        // NORMAL adds 12 bytes a pixel, an entity layer without OBJECT_ID 4 more; both doubled.
        assertEquals(531_072L + 20_000L * 16, RecipePipeline.estimate(settings.withAttachments(Set.of(Attachment.NORMAL)),
                RenderRecipe.layers(RenderLayer.entities(EntitySelector.all()))));
        // Integer.MAX_VALUE squared is already about 4.6e18, and multiplying by more than one byte
        // a pixel goes past Long.MAX_VALUE. estimate reports this as MEMORY_LIMIT.
        RendererException overflow = assertThrows(RendererException.class, () -> RecipePipeline.estimate(
                settings.withResolution(Integer.MAX_VALUE, Integer.MAX_VALUE), RenderRecipe.layers(RenderLayer.scene())));
        assertEquals(RenderFailureCode.MEMORY_LIMIT, overflow.code());
    }

    @Test
    void selectorsCombineAndContentIntersects() {
        UUID id = UUID.randomUUID();
        EntitySelector players = EntitySelector.players();
        // The third argument of matches says whether the entity counts as living, as the
        // and(living()) case below shows.
        assertTrue(players.matches(id, "minecraft:player", true));
        assertFalse(players.not().matches(id, "minecraft:player", true));
        assertTrue(players.or(EntitySelector.ids(id)).matches(id, "minecraft:pig", true));
        assertFalse(players.and(EntitySelector.living()).matches(id, "minecraft:player", false));
        // all() or none() reduces to all, but none().not() is not recognised as all.
        assertTrue(EntitySelector.all().or(EntitySelector.none()).isAll());
        assertFalse(EntitySelector.none().not().isAll());
        // A type name that is not in the lowercase, namespaced form used elsewhere in this test is
        // rejected.
        assertThrows(IllegalArgumentException.class, () -> EntitySelector.types("Player"));
        // Intersection keeps blocks only if both sides include them. An entity must match both
        // selectors, so a pig fails the players selector.
        SceneContent both = SceneContent.all().intersect(SceneContent.entitiesOnly().entities(players));
        assertFalse(both.includeBlocks());
        assertFalse(both.entities().matches(id, "minecraft:pig", true));
        assertTrue(new SceneTransform(SceneContent.all(), RenderEnvironment.captured(), RenderAppearance.defaults()).isIdentity());
        // Adding world lighting is enough to make an otherwise default transform no longer the
        // identity.
        assertFalse(new SceneTransform(SceneContent.all(), RenderEnvironment.captured(), RenderAppearance.defaults(),
                RenderLighting.world(), null, null).isIdentity());
    }

    @Test
    void layerSettingsInheritFieldByField() {
        RenderEnvironment request = RenderEnvironment.captured().timeOfDay(1000).weather(Weather.RAIN);
        // Fields the layer leaves unset come from the request, like time 1000. Fields it sets win,
        // so SNOW overrides RAIN.
        RenderEnvironment layer = RenderEnvironment.captured().weather(Weather.SNOW).inherit(request);
        assertEquals(1000, layer.timeOfDay().getAsInt());
        assertEquals(Weather.SNOW, layer.weather().orElseThrow());
        RenderAppearance dim = RenderAppearance.defaults().exposure(0.5);
        assertEquals(0.5, RenderAppearance.defaults().inherit(dim).exposure().getAsDouble());
        // A value set on the layer (2) beats the inherited 0.5, while an unset exposure takes the
        // inherited one.
        assertEquals(2.0, RenderAppearance.defaults().exposure(2).inherit(dim).exposure().getAsDouble());
        // add returns a new lighting each time. Adding 17 point lights must fail at some step, so
        // the number of lights is bounded.
        assertThrows(IllegalArgumentException.class, () -> {
            RenderLighting lighting = RenderLighting.world();
            for (int n = 0; n < 17; n++) lighting = lighting.add(new PointLight(LightSpace.WORLD, 0, 0, 0, 0, 1, 1, false));
        });
    }
}
