package ke.ric.renderer.api;

import java.util.Set;

/** Capabilities advertised by a renderer provider. */
public record RendererCapabilities(Set<Attachment> supportedAttachments) {
    public RendererCapabilities {
        supportedAttachments = Set.copyOf(supportedAttachments);
    }
}
