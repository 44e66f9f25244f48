/*
 * Renders a layered recipe. It checks that the provider supports what the recipe needs, optionally
 * captures a scene, then renders each layer as its own pass, starting each pass from the
 * completion of the one before. At the end it returns the single pass directly or composites all
 * passes into one RGBA image. Every asynchronous step reports into the shared result future. A
 * deadline timer fails that future on timeout, and any exceptional completion cancels the
 * in-flight future and task and closes the composition leases.
 */
package ke.ric.renderer.api;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.World;

final class RecipePipeline {

	/**
	 * Shared single-thread scheduler used only to fire timeout completions; its thread is a
	 * daemon, so it does not keep the JVM running.
	 */
	private static final ScheduledThreadPoolExecutor CLOCK = new ScheduledThreadPoolExecutor(1, r -> {
		Thread t = new Thread(r, "renderer-recipe-deadline");
		t.setDaemon(true);
		return t;
	});

	static {
		// cancelled deadline timers are dropped from the queue instead of lingering until they expire
		CLOCK.setRemoveOnCancelPolicy(true);
	}

	/**
	 * Final output: the composited or single-pass image plus every pass. Passes are copied so
	 * later changes to the pipeline's list do not show. Provenance and camera must be non-null
	 * Optionals, but progress may be null, as the two-argument form shows.
	 */
	record Pixels(RenderResult image, List<RenderPassResult> passes, Optional<CaptureProvenance> provenance,
				  Optional<SceneCamera> camera, FrameProgressReporter progress) {
		Pixels {
			passes = List.copyOf(passes);
			Objects.requireNonNull(provenance);
			Objects.requireNonNull(camera);
		}

		Pixels(RenderResult image, List<RenderPassResult> passes) {
			this(image, passes, Optional.empty(), Optional.empty(), null);
		}
	}

	final FrameProgressReporter progress;
	final Renderer renderer;
	final RendererService generation;
	final RendererClient client;
	final RenderSettings settings;
	final FrameOptions options;
	final RenderEnvironment environment;
	final Location pose;
	final Set<UUID> excluded;
	/**
	 * Start of the overall deadline; next and finishWith measure the remaining budget from here,
	 * so later steps get only what is left of settings.timeout.
	 */
	final long started = System.nanoTime();
	final CompletableFuture<Pixels> result;
	/**
	 * Kept in step with masks by layer index; masks holds one entry per submitted pass, with null
	 * meaning no object-id filter.
	 */
	final List<RenderPassResult> passes = new ArrayList<>();
	final List<Set<Integer>> masks = new ArrayList<>();
	/**
	 * Guarded by its own monitor because release, run from a completion handler, can iterate while
	 * next adds a reservation.
	 */
	final List<CompositionLease> maskLeases = new ArrayList<>();
	/**
	 * Extra bytes added to the per-layer estimate when reserving composition memory.
	 */
	long conversionBytes;
	/**
	 * Makes validate run its checks and lease reservation at most once.
	 */
	boolean validated;
	/**
	 * Volatile because the result's failure handler, which may run on the deadline thread, reads
	 * these to cancel in-flight work.
	 */
	volatile CompletableFuture<?> pending;
	volatile RenderTask task;
	volatile CompositionLease lease;
	RecipePipeline(Renderer renderer, RenderSettings settings, FrameOptions options,
				   RenderEnvironment environment, Location pose, Set<UUID> excluded) {
		this(renderer, settings, options, environment, pose, excluded, null);
	}

	/**
	 * A shared reporter lets several pipelines report into one; otherwise a new one is sized by
	 * the recipe's layer count. The pose is cloned and the exclusions copied, so later caller
	 * changes do not affect the render.
	 */
	RecipePipeline(Renderer renderer, RenderSettings settings, FrameOptions options,
				   RenderEnvironment environment, Location pose, Set<UUID> excluded,
				   FrameProgressReporter sharedProgress) {
		this.renderer = renderer;
		this.settings = settings;
		this.options = options;
		this.environment = Objects.requireNonNull(environment, "environment supplier returned null");
		this.pose = pose.clone();
		this.excluded = Set.copyOf(excluded);
		client = renderer.client();
		generation = renderer.generation();
		progress = sharedProgress == null ? new FrameProgressReporter(renderer, options.progress(),
				options.recipe().orderedLayers().size()) : sharedProgress;
		progress.sourceWorld(pose.getWorld());
		result = renderer.track(new CompletableFuture<>());
		renderer.bind(result, generation);
		renderer.bindWorlds(result, List.of(pose.getWorld()));
		// Fails the whole recipe once settings.timeout has passed since construction.
		ScheduledFuture<?> timeout = CLOCK.schedule(() -> result.completeExceptionally(
				new RendererException(RenderFailureCode.TIMEOUT, "recipe deadline exceeded")),
				settings.timeout().toNanos(), TimeUnit.NANOSECONDS);
		// Cancels the timer on any completion; only on failure, cancellation or timeout does it
		// also stop pending work and release leases. On success the leases stay held until
		// finishWith's output completes.
		result.whenComplete((v, e) -> { timeout.cancel(false);
			if (e != null) {
				if (pending != null) {
					pending.cancel(true);
				}
				if (task != null) {
					task.cancel();
				}
				release();
			}
		});
	}

	void release() {
		if (lease != null) {
			lease.close();
		}
		synchronized (maskLeases) {
			for (CompositionLease l : maskLeases) {
				l.close();
			}
		}
	}

	void finishWith(CompletableFuture<?> output) {
		finishWith(output, true);
	}

	/**
	 * Attaches a downstream future to the same deadline. The timer gets whatever remains of the
	 * budget, clamped at 0, so an overdue pipeline fails at once: with a 10 s timeout and 7 s
	 * elapsed, it fires after 3 s. A failed output cancels result. Leases are released on failure,
	 * or also on success when releaseOnSuccess is true, which is also the only case that binds
	 * progress.
	 */
	void finishWith(CompletableFuture<?> output, boolean releaseOnSuccess) {
		if (releaseOnSuccess) {
			progress.bind(output);
		}
		long remaining = settings.timeout().toNanos() - (System.nanoTime() - started);
		ScheduledFuture<?> timer = CLOCK.schedule(() -> output.completeExceptionally(new RendererException(
				RenderFailureCode.TIMEOUT, "recipe conversion deadline exceeded")),
				Math.max(0, remaining), TimeUnit.NANOSECONDS);
		output.whenComplete((v, e) -> { timer.cancel(false);
			if (e != null) {
				result.cancel(true);
			}

			if (e != null || releaseOnSuccess) {
				release();
			}
		});
	}

	/**
	 * Throws UNSUPPORTED_CAPABILITY before any capture or rendering starts if the provider cannot
	 * meet the recipe.
	 */
	void validate() {
		if (validated) {
			return;
		}
		validated = true;
		for (RenderLayer layer : options.recipe().orderedLayers()) {
			RenderLighting lighting = layer.lighting() == null ? options.lighting() : layer.lighting();
			// Provider lighting limits are consulted only for layers with non-world lighting or
			// SELECTED_ONLY occlusion.
			if ((!lighting.isWorld() || layer.occlusion() == Occlusion.SELECTED_ONLY)) {
				var caps = client.lightingCapabilities();
				if (!caps.supported() || lighting.lights().size() > caps.maxLights()
						|| lighting.lights().stream().filter(VirtualLight::shadows).count()
						> caps.maxShadowLights()
						|| lighting.lights().stream().anyMatch(l -> l.range() > caps.maxRange()
						|| l.intensity() > caps.maxIntensity())) {
					throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
							"lighting or primary visibility exceeds provider capabilities");
				}
			}
		}

		// Scene transformation is needed whenever any content, environment, appearance, exclusion
		// or per-layer override differs from a plain world capture.
		boolean transform = !options.content().isAll() || !environment.isCaptured()
				|| !options.appearance().isDefault() || !excluded.isEmpty()
				|| options.recipe().orderedLayers().stream().anyMatch(l -> l.entityOnly()
				|| l.content() != null || l.environment() != null || l.appearance() != null
				|| l.lighting() != null || l.occlusion() != Occlusion.RESPECT_SCENE)
				|| !options.lighting().isWorld();
		if (transform && !client.supportedSceneOperations()
				.contains(SceneOperation.TRANSFORM_SCENE)) {
			throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
					"recipe needs scene transformation support");
		}
		// Entity layers are cut out by object id, so the provider must produce OBJECT_ID.
		if (options.recipe().orderedLayers().stream().anyMatch(RenderLayer::entityOnly)
				&& !client.capabilities().supportedAttachments().contains(Attachment.OBJECT_ID)) {
			throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
					"entity layers require native OBJECT_ID evidence");
		}
		// Memory is reserved only when compose will run.
		if (composite()) {
			lease = client.reserveComposition(totalEstimate());
			// If the result completed while the lease was being reserved, the failure handler may
			// already have called release before lease was set, so the lease is closed here.
			if (result.isDone()) {
				lease.close();
			}

		}
	}

	long totalEstimate() {
		try {
			// An overflow in adding conversionBytes is reported as MEMORY_LIMIT, like overflow in
			// the estimate itself.
			return Math.addExact(estimate(settings, options.recipe()), conversionBytes);
		} catch (ArithmeticException e) {
			throw new RendererException(RenderFailureCode.MEMORY_LIMIT,
					"recipe output memory estimate overflow", e);
		}
	}

	/**
	 * Passthrough is possible only for exactly one full-scene layer with brightness 1, opacity 1
	 * and original color; any other recipe is composited.
	 */
	boolean composite() {
		return options.recipe().orderedLayers().size() != 1
				|| options.recipe().orderedLayers().getFirst().entityOnly()
				|| options.recipe().orderedLayers().getFirst().brightness() != 1.0
				|| options.recipe().orderedLayers().getFirst().opacity() != 1.0
				|| options.recipe().orderedLayers().getFirst().color().mode()
				!= LayerColor.Mode.ORIGINAL;
	}

	/**
	 * Each layer keeps 4 bytes per pixel for RGBA, plus 12 for NORMAL and 4 for each other
	 * attachment, plus 4 when an entity layer must add OBJECT_ID. The total is twice that, plus 32
	 * bytes per pixel, plus 128 KiB. For example, 100x100 with one layer and {NORMAL} gives b = 16
	 * and retained = 160000, so 320000 + 320000 + 131072 = 771072.
	 */
	static long estimate(RenderSettings settings, RenderRecipe recipe) {
		try {
			long pixels = Math.multiplyExact((long) settings.width(), settings.height());
			long retained = 0;
			for (RenderLayer layer : recipe.orderedLayers()) {
				long b = 4L;
				for (Attachment a : settings.attachments()) {
					b += a == Attachment.NORMAL ? 12L : 4L;
				}
				if (layer.entityOnly() && !settings.attachments().contains(Attachment.OBJECT_ID)) {
					b += 4L;
				}
				retained = Math.addExact(retained, Math.multiplyExact(pixels, b));
			}

			return Math.addExact(Math.multiplyExact(retained, 2),
					Math.addExact(Math.multiplyExact(pixels, 32), 128L * 1024L));
		} catch (ArithmeticException e) {
			throw new RendererException(RenderFailureCode.MEMORY_LIMIT,
					"recipe memory estimate overflow", e);
		}
	}

	/**
	 * Any synchronous failure, including failed validation, completes result exceptionally instead
	 * of throwing, and result is always returned.
	 */
	CompletableFuture<Pixels> capture(CaptureRequest request, double fov) {
		try {
			validate();
			// Skips the capture when the recipe already timed out or was cancelled during
			// validation.
			if (result.isDone()) {
				return result;
			}

			progress.stage(FrameProgress.Stage.CAPTURE, 0);
			CompletableFuture<Scene> capture = client.capture(request, fov, options.roll(),
					progress::capture).toCompletableFuture();
			link(capture);
			// Pass 0 starts through renderer.dispatch rather than on the capture's completing
			// thread.
			capture.whenComplete((source, error) -> renderer.dispatch(result, () -> {
				if (error != null) {
					result.completeExceptionally(Renderer.unwrap(error));
				} else {
					next(source, 0);
				}
			}));
		} catch (Throwable e) {
			result.completeExceptionally(e);
		}

		return result;
	}

	/**
	 * Same as capture, but starts pass 0 directly from an existing scene.
	 */
	CompletableFuture<Pixels> render(Scene source) {
		try {
			validate();
			next(source, 0);
		} catch (Throwable e) {
			result.completeExceptionally(e);
		}
		return result;
	}

	void link(CompletableFuture<?> future) {
		pending = future;
		Renderer.follow(result, future);
		// If result finished before pending was assigned, the failure handler could not see this
		// future, so it is cancelled here.
		if (result.isDone()) {
			future.cancel(true);
		}
	}

	/**
	 * Renders layer index and, from that pass's completion, calls itself for index + 1 until every
	 * layer has been rendered.
	 */
	void next(Scene source, int index) {
		if (result.isDone()) return;
		renderer.requireGeneration(generation);
		RenderLayer layer = options.recipe().orderedLayers().get(index);
		// Per-layer content only narrows the frame content, and excluded entities are always
		// removed.
		SceneContent content = layer.content() == null ? options.content()
				: options.content().intersect(layer.content());
		if (!excluded.isEmpty()) {
			content = content.entities(EntitySelector.ids(excluded).not());
		}

		EntitySelector selector = content.entities().and(layer.selector());
		Set<Integer> mask = null;
		// A mask is built only for entity layers whose selector is not all; it holds the object
		// ids of the captured entities that match.
		if (layer.entityOnly() && !selector.isAll()) {
			List<CapturedEntity> entities = source.capturedEntities().orElseThrow(
					() -> new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
							"selective entity layers require captured entity metadata"));
			if (!entities.isEmpty()) {
				// Reserves 128 bytes per captured entity and registers the lease before checking
				// result, so either release closes it or this branch does.
				CompositionLease reservation = client
						.reserveComposition(Math.multiplyExact(entities.size(), 128L));
				synchronized (maskLeases) {
					maskLeases.add(reservation);
				}
				if (result.isDone()) {
					reservation.close();
					return;
				}
			}

			Set<Integer> selected = new HashSet<>();
			for (var entity : entities) {
				if (selector.matches(entity.uuid(), entity.type(), entity.living())) {
					selected.add(entity.objectId());
				}
			}

			mask = Set.copyOf(selected);
		}

		// Null is added too, so masks.get(n) always matches pass n in compose.
		masks.add(mask);
		RenderEnvironment passEnvironment = layer.environment() == null ? environment
				: layer.environment().inherit(environment);
		RenderAppearance appearance = layer.appearance() == null ? options.appearance()
				: layer.appearance().inherit(options.appearance());
		RenderLighting lighting = layer.lighting() == null ? options.lighting() : layer.lighting();
		// Lighting, occlusion and selector go into the transform only when the lighting is not
		// world or the occlusion is not RESPECT_SCENE.
		SceneTransform transform = lighting.isWorld()
				&& layer.occlusion() == Occlusion.RESPECT_SCENE
				? new SceneTransform(content, passEnvironment, appearance)
				: new SceneTransform(content, passEnvironment, appearance, lighting,
				layer.occlusion(), selector);
		Scene target = transform.isIdentity() ? source : client.deriveScene(source, transform);
		Set<Attachment> attachments = new HashSet<>(settings.attachments());
		// Entity layers always request OBJECT_ID so that compose can cut them out.
		if (layer.entityOnly()) {
			attachments.add(Attachment.OBJECT_ID);
		}

		// Each pass gets only the remaining budget as its own timeout, and an overdue pipeline
		// fails before submitting.
		long remaining = settings.timeout().toNanos() - (System.nanoTime() - started);
		if (remaining <= 0)
			throw new RendererException(RenderFailureCode.TIMEOUT, "recipe deadline exceeded");
		task = client.submit(new RenderJob(1, target, settings
				.withAttachments(attachments).withTimeout(Duration.ofNanos(remaining))));
		// Local copy, because task is overwritten when the next pass is submitted.
		RenderTask current = task;
		progress.watch(current, index);
		// Covers a failure that happened before task was assigned, which the failure handler could
		// not cancel.
		if (result.isDone()) {
			current.cancel();
			return;
		}

		current.completion().whenComplete((frame, error) -> {
			Runnable completed = () -> {
				if (result.isDone()) {
					return;
				}

				if (error != null) {
					result.completeExceptionally(Renderer.unwrap(error));
					return;
				}

				progress.rendered(index);
				// Each pass frame is stamped with the scene's world capture time.
				passes.add(new RenderPassResult(index, frame.withWorldCapturedNanos(source.worldCapturedNanos())));
				if (index + 1 < options.recipe().orderedLayers().size()) {
					next(source, index + 1);
					return;
				}

				if (!composite()) {
					result.complete(new Pixels(frame, passes, source.provenance(),
							source.effectiveCamera(), progress));
					return;
				}

				progress.stage(FrameProgress.Stage.CONVERSION, 0);
				// Composition runs through renderer.convert. It is linked so that a timeout or
				// cancel interrupts it, and compose polls for that interrupt.
				CompletableFuture<RenderResult> conversion = renderer.convert(generation,
						() -> compose(options.recipe(), passes, masks));
				link(conversion);
				conversion.whenComplete((image, failure) -> {
					if (failure != null) {
						result.completeExceptionally(Renderer.unwrap(failure));
					} else {
						progress.stage(FrameProgress.Stage.CONVERSION, 10000);
						result.complete(new Pixels(image, passes, source.provenance(),
								source.effectiveCamera(), progress));
					}
				});
			};
			// Intermediate passes continue through renderer.dispatch. The final pass runs inline
			// after the worker generation check, and any throw fails result.
			if (index + 1 < options.recipe().orderedLayers().size()) {
				renderer.dispatch(result, completed);
			} else {
				try {
					renderer.checkWorkerGeneration(generation);
					completed.run();
				} catch (Throwable failure) {
					result.completeExceptionally(failure);
				}
			}
		});
	}

	/**
	 * Without masks, every nonzero object-id pixel of an entity layer is kept.
	 */
	static RenderResult compose(RenderRecipe recipe, List<RenderPassResult> passes) {
		return compose(recipe, passes, Collections.nCopies(passes.size(), null));
	}

	/**
	 * Alpha-blends passes in layer order over an opaque black canvas sized by the first pass;
	 * output alpha stays 255. Each pixel's weight is opacity × srcAlpha / 255, and each channel is
	 * color.channel(...) × brightness, capped at 255. For example, a channel value of 200 at
	 * brightness 1.5 caps to 255, and at weight 0.5 over 0 it gives round(127.5) = 128.
	 */
	static RenderResult compose(RenderRecipe recipe, List<RenderPassResult> passes,
								List<Set<Integer>> masks) {
		RenderResult first = passes.getFirst().result();
		byte[] output = new byte[Math.multiplyExact(
				Math.multiplyExact(first.width(), first.height()), 4)];
		for (int i = 3; i < output.length; i += 4) {
			output[i] = (byte) 0xff;
		}
		for (int n = 0; n < passes.size(); n++) {
			RenderLayer layer = recipe.orderedLayers().get(n);
			RenderResult pass = passes.get(n).result();
			byte[] pixels = pass.rgba8();
			int[] ids = layer.entityOnly() ? pass.objectIds() : null;
			if (layer.entityOnly() && ids == null) {
				throw new RendererException(RenderFailureCode.UNSUPPORTED_CAPABILITY,
						"entity layer omitted required OBJECT_ID evidence");
			}
			for (int i = 0; i < output.length; i += 4) {
				// i & 0xffff is zero once every 65536 bytes, that is every 16384 pixels, so a
				// cancelled conversion stops promptly without checking every pixel.
				if ((i & 0xffff) == 0 && Thread.currentThread().isInterrupted()) {
					throw new CancellationException();
				}
				// Object id 0 means no entity; such pixels, and ids outside the mask, leave the
				// canvas unchanged.
				if (ids != null && (ids[i / 4] == 0 || masks.get(n) != null
						&& !masks.get(n).contains(ids[i / 4]))) {
					continue;
				}

				double alpha = (layer.opacity() * (pixels[i + 3] & 255)) / 255.0;
				for (int c = 0; c < 3; c++) {
					double value = Math.min(255.0, layer.color().channel(
							pixels[i + c] & 255, c) * layer.brightness());
					output[i + c] = (byte) Math.round((output[i + c] & 255) * (1 - alpha)
							+ value * alpha);
				}
			}
		}

		// The composite carries only color; attachments are null and timings are -1.
		return new RenderResult(first.width(), first.height(), output, null, null, null, null,
				VisibilityStatistics.empty(first.width() * first.height()),
				new RenderTimings(-1, -1, -1, -1, -1, -1, -1, -1));
	}

	/**
	 * With no viewer this is always true. Otherwise it is false if the viewer now hides entities
	 * in this world that were not hidden at start, or if any pass shows a hidden entity.
	 */
	static boolean visible(FrameOptions options, World world, List<RenderPassResult> passes,
						   Set<UUID> hiddenAtStart) {
		if (options.viewer() == null) {
			return true;
		}

		Set<UUID> hidden = options.hidden(world);
		if (!hiddenAtStart.containsAll(hidden)) {
			return false;
		}
		for (RenderPassResult pass : passes) {
			for (VisibleEntity entity : pass.result().visibleEntities()) {
				if (hidden.contains(entity.uuid())) {
					return false;
				}
			}
		}

		return true;
	}
}
