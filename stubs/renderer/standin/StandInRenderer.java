// Stand-in renderer provider: a plain ray caster over the stand-in world, not a real renderer.
package standin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

import ke.ric.renderer.api.RendererClient;
import ke.ric.renderer.api.RendererService;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/** The provider plugin: registers itself as the RendererService when enabled. */
public class StandInRenderer extends JavaPlugin implements RendererService {
    /** Composition memory all clients share. */
    static final long COMPOSITION_BUDGET = 256L << 20;

    final AtomicLong reserved = new AtomicLong();
    final ExecutorService workers = Executors.newFixedThreadPool(2, task -> {
        Thread thread = new Thread(task, "standin-renderer");
        thread.setDaemon(true);
        return thread;
    });

    @Override
    public void onEnable() {
        getServer().getServicesManager().register(RendererService.class, this, this, ServicePriority.Normal);
    }

    @Override
    public RendererClient createClient(Plugin owner) {
        return new StandInClient(this);
    }
}
