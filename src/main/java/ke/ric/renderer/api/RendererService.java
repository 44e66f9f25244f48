package ke.ric.renderer.api;

import org.bukkit.plugin.Plugin;

/** Renderer provider, registered with Bukkit's ServicesManager by the plugin that provides it. */
public interface RendererService {
    /** Creates a session-scoped client owned by {@code owner}. */
    RendererClient createClient(Plugin owner);
}
