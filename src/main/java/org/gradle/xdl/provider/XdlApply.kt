package org.gradle.xdl.provider

import java.io.File
import java.util.Properties
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionException
import java.util.jar.JarFile

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.DependencyResolveDetails
import org.gradle.api.artifacts.dsl.RepositoryHandler
import org.gradle.api.artifacts.repositories.MavenArtifactRepository
import org.gradle.api.artifacts.repositories.RepositoryContentDescriptor
import org.gradle.api.initialization.ProjectDescriptor
import org.gradle.api.initialization.Settings
import org.gradle.api.initialization.resolve.DependencyResolutionManagement
import org.gradle.api.internal.GeneratedSubclasses
import org.gradle.api.internal.SettingsInternal
import org.gradle.api.internal.initialization.ClassLoaderScope
import org.gradle.api.internal.initialization.ScriptHandlerInternal
import org.gradle.api.internal.plugins.PluginManagerInternal
import org.gradle.api.invocation.Gradle
import org.gradle.api.logging.Logging
import org.gradle.api.xdl.BindReaction
import org.gradle.api.xdl.ConfigurationNode
import org.gradle.api.xdl.internal.UniverseCompositionHolder
import org.gradle.internal.installation.CurrentGradleInstallation
import org.gradle.plugin.management.PluginManagementSpec
import org.gradle.plugin.management.internal.DefaultPluginRequest
import org.gradle.plugin.management.internal.PluginHandler
import org.gradle.plugin.management.internal.PluginRequestInternal
import org.gradle.plugin.management.internal.PluginRequests
import org.gradle.plugin.use.internal.DefaultPluginId
import org.gradle.plugin.use.internal.PluginRequestApplicator
import org.gradle.util.GradleVersion

import xdl.classpath.SchemaArtifacts
import xdl.classpath.SchemaRoot
import xdl.data.ParseResult
import xdl.data.Parser
import xdl.data.ast.MapValue
import xdl.defaults.DefaultsComposer
import xdl.defaults.presetResolver
import xdl.eval.DefaultsEnvironment
import xdl.eval.DefaultsRuleResolver
import xdl.eval.EffectiveDefinition
import xdl.eval.EvalError
import xdl.eval.Evaluator
import xdl.eval.PresetResolver
import xdl.eval.RegistryWarning
import xdl.eval.SchemaRegistry
import xdl.gradle.AppliedBuildRef
import xdl.gradle.AssemblyResult
import xdl.gradle.SettingsRegistryAssembler
import xdl.gradle.UniverseComposer
import xdl.gradle.defaults.PluginContribution
import xdl.gradle.defaults.PluginContributions
import xdl.gradle.reaction.EffectiveValueNode
import xdl.gradle.reaction.ReactionDispatcher
import xdl.gradle.reaction.ReactionRegistry
import xdl.gradle.reaction.ReflectiveFacadeBinder
import xdl.text.SourceLocation
import xdl.text.SourceMap

/**
 * Applies a `settings.gradle.xdl` document to a build's [Settings] and evaluates each project's
 * `build.gradle.xdl` against the schema registry assembled at settings time. [requireState] and [dispatch]
 * are shared with the per-project front.
 */
internal class XdlApply(private val problems: XdlProblems) {

	/**
	 * The seam through which the settings front supplies the plugin chain's script handler and target scope,
	 * loads the plugin carriers, and stores the settings-time build state.
	 */
	interface SettingsHost {
		/** The chain's script handler + target `ClassLoaderScope`, or null when there is no plugin chain. */
		fun chainEnvironment(settings: SettingsInternal, requests: List<PluginRequestInternal>): ChainEnvironment?

		/** Loads the carrier classes from the chain's [pluginJars]; `null` when none are available. */
		fun loadCarriers(settings: SettingsInternal, pluginJars: List<File>): CarrierSet?

		/** Stores the settings-time build state for the project phase. */
		fun storeState(settings: SettingsInternal, state: XdlBuildState)
	}

	/** The script handler the plugin chain is applied through, plus the scope it is applied into. */
	class ChainEnvironment(val scriptHandler: ScriptHandlerInternal, val targetScope: ClassLoaderScope)

	/** The loaded carrier classes and the loader they come from. */
	class CarrierSet(val carriers: List<Class<*>>, val loader: ClassLoader)

	/** The plugin chain's output: the chain jars, the parsed schema roots, and the applied-build references. */
	private class PluginClasspath(
		val jars: List<File>,
		val schemaRoots: List<SchemaRoot>,
		val appliedBuilds: List<AppliedBuildRef>,
	)

	/**
	 * Applies [source] (`settings.gradle.xdl` [documentName]) to [settings] via [host]. A first pass evaluates
	 * only `pluginManagement` + `plugins` against the bootstrap registry to bind plugin management and apply the
	 * plugin chain; then the whole document is evaluated against the registry composed from the chain's schemas
	 * and the plugins' defaults. The result is bound to [settings], its reactions dispatched, the build state
	 * stored, and every project's `build.gradle.xdl` pre-evaluated once projects are loaded.
	 */
	fun applySettings(settings: SettingsInternal, documentName: String, source: String, host: SettingsHost) {
		val parsed = parseOrFail(documentName, source)
		val bootstrap = registryOrFail(SettingsRegistryAssembler.assemble(UniverseComposer.compose()))
		/**
		 * The chain's schemas are not known yet, so only `pluginManagement` and `plugins` are
		 * evaluated, against the bootstrap registry.
		 */
		val preChain = Evaluator.evaluateSelectingNested(bootstrap, parsed.file, parsed.sourceMap, PASS1_PROPERTIES)
		/**
		 * This overload never returns normally (it also serves as a `() -> Nothing` block), so
		 * evaluation errors stop the settings phase here.
		 */
		if (preChain.errors.isNotEmpty()) problems.evaluationFailure(documentName, preChain.errors, parsed.sourceMap)
		val preChainResult = preChain.definition?.let { EffectiveValueNode(it.record) }
		preChainResult?.let { bindPluginManagement(settings, it) }
		/**
		 * A missing definition or a missing `plugins` field both yield no requests.
		 */
		val pluginRequests = preChainResult?.findField(PLUGINS_PROPERTY)
			?.map { list -> list.asList { toPluginRequest(it) } }?.orElse(emptyList()) ?: emptyList()
		val environment = host.chainEnvironment(settings, pluginRequests)
		val pluginClasspath = applyPluginChain(settings, pluginRequests, environment)
		applyImpliedPlugins(settings, pluginClasspath.jars, host)
		/**
		 * Installed only after the chain and the implied plugins are applied. `whenObjectAdded`
		 * fires for plugins added from now on, so the plugins applied above are never flagged,
		 * while any declarative plugin applied later is.
		 */
		installDeclarativePluginGuard(settings, documentName, parsed)
		// The registry is assembled off-thread while the plugin carriers load below.
		val composition = UniverseComposer.compose(pluginClasspath.schemaRoots, pluginClasspath.appliedBuilds)
		val registryAsync = CompletableFuture.supplyAsync {
			// With no classpath schema roots, the bootstrap registry is reused instead of being
			// assembled again.
			if (composition.classpathRoots.isEmpty()) AssemblyResult.Assembled(bootstrap)
			else SettingsRegistryAssembler.assemble(composition)
		}
		// A carrier load failure is only rethrown after the registry has been joined, so a registry failure
		// is reported first.
		val carrierProducts = runCatching {
			val loaded = host.loadCarriers(settings, pluginClasspath.jars)
			loaded to (loaded?.let { PluginContributions.extract(it.carriers) } ?: emptyList())
		}
		val registry = registryOrFail(registryAsync.joinUnwrapped())
		/**
		 * Rethrows a carrier load failure only now, after the registry join, so a registry failure
		 * is reported first.
		 */
		val (carrierSet, rawContributions) = carrierProducts.getOrThrow()
		(settings.services.find(UniverseCompositionHolder::class.java) as? UniverseCompositionHolder)
			?.freeze(composition.withPluginDefaults(rawContributions))
		val settingsContributions = DefaultsComposer.contributionsFor(
			documentName, parsed.file, registry, GradleLayers.SETTINGS, GradleLayers.soleAuthor(GradleLayers.SETTINGS),
		)
		// Plugin authority follows the declared `dependsOn` graph; a cycle is only warned about.
		val dependsOnGraph = rawContributions.associate { it.pluginId to it.dependsOn.toSet() }
		GradleLayers.pluginCycle(dependsOnGraph)?.let { surfacePluginCycleWarning(documentName, parsed, it) }
		val pluginAuthority = GradleLayers.pluginAuthority(dependsOnGraph)
		// Source maps of the rehosted plugin documents, so defaults errors resolve against their own document.
		val carrierSourceMaps = HashMap<String, SourceMap>()
		val pluginContributions = rawContributions.flatMap { contribution ->
			if (contribution.defaults.isBlank() && contribution.presets.isBlank()) {
				emptyList()
			} else {
				val pluginDocumentName = pluginDefaultsDocumentName(contribution.pluginId)
				val carrierParsed = parseOrFail(pluginDocumentName, rehostedCarrierSource(contribution))
				carrierSourceMaps[pluginDocumentName] = carrierParsed.sourceMap
				// The presets shape is checked before contributions are read, so a non-map presets
				// value fails with the rebuild message.
				checkCarrierPresetsAreMap(contribution.pluginId, pluginDocumentName, carrierParsed, registry)
				DefaultsComposer.contributionsFor(
					pluginDocumentName, carrierParsed.file, registry, GradleLayers.PLUGIN,
					GradleLayers.pluginAuthor(contribution.pluginId),
				)
			}
		}
		// The build contributions (settings tier + every plugin's) are what each project document builds on.
		val buildContributions = settingsContributions + pluginContributions
		val defaultsResolution = DefaultsComposer.resolve(
			buildContributions, GradleLayers.LADDER, pluginAuthority, registry,
		)
		val defaults = defaultsResolution.environment
		/**
		 * Errors may come from any plugin's rehosted document, so every carrier source map is
		 * passed along. The settings map is added last and wins on a name clash.
		 */
		if (defaults.errors.isNotEmpty()) problems.evaluationFailure(
			defaults.errors,
			carrierSourceMaps + (documentName to parsed.sourceMap),
		)
		surfaceDefaultsWarnings(documentName, parsed, defaults.warnings)
		val result = Evaluator.evaluate(
			registry,
			parsed.file,
			parsed.sourceMap,
			defaults,
			defaultsResolution.ruleResolver,
			presetResolver(defaultsResolution, GradleLayers.SETTINGS.label),
		)
		if (result.errors.isNotEmpty()) problems.evaluationFailure(documentName, result.errors, parsed.sourceMap)
		/**
		 * Only carriers annotated with `BindReaction` take part in reactions; with no carrier set,
		 * there are none.
		 */
		val reactionCarriers = (carrierSet?.carriers ?: emptyList()).filter { bindsReactions(it) }
		// No annotated carrier leaves the registry null, which makes every dispatch a no-op.
		val reactionRegistry = if (reactionCarriers.isEmpty()) null else ReactionRegistry.scan(*reactionCarriers.toTypedArray())
		val state = XdlBuildState(
			registry,
			reactionRegistry,
			if (reactionRegistry == null) null else carrierSet?.loader,
			defaults,
			buildContributions,
			pluginAuthority,
			presetResolver(defaultsResolution, GradleLayers.PROJECT.label),
		)
		/**
		 * The state is stored even when the evaluated definition is null, so project documents can
		 * still evaluate against it.
		 */
		host.storeState(settings, state)
		result.definition?.let {
			// Binding runs before dispatch, so reactions see settings that already carry the
			// repositories, root project name and includes.
			bind(settings, it)
			dispatch(state, settings, it)
		}
		/**
		 * The project tree is complete only once projects are loaded, so pre-evaluation is
		 * deferred to that callback.
		 */
		settings.gradle.projectsLoaded(Action<Gradle> { state.storeProjectConfigurations(preEvaluateProjects(settings, state)) })
	}

	/** Parses [source], reporting the structured parse failure otherwise. */
	private fun parseOrFail(documentName: String, source: String): ParseResult.Valid {
		return when (val pr = Parser.parse(documentName, source)) {
			is ParseResult.Valid -> pr
			is ParseResult.Invalid -> problems.parseFailure(documentName, pr)
		}
	}

	/** Returns the assembled registry, reporting the structured assembly failure otherwise. */
	private fun registryOrFail(assembled: AssemblyResult): SchemaRegistry {
		return when (assembled) {
			is AssemblyResult.Assembled -> assembled.registry
			is AssemblyResult.Failed -> problems.registryFailure(assembled)
		}
	}

	/**
	 * Joins the future, rethrowing the original failure when the supplier threw, not the wrapping
	 * `CompletionException`.
	 */
	private fun <T> CompletableFuture<T>.joinUnwrapped(): T =
		try {
			join()
		} catch (e: CompletionException) {
			// Falls back to the CompletionException itself when it has no cause.
			throw e.cause ?: e
		}

	/** The `plugins` property's location in the settings body, else the body's, else the file's. */
	private fun settingsPluginsLocation(parsed: ParseResult.Valid): SourceLocation {
		// With zero bodies or more than one, the anchor falls back to the file's location.
		val settingsBody = parsed.file.bodies.singleOrNull()
		val anchorLoc = settingsBody?.properties?.firstOrNull { it.name.name == PLUGINS_PROPERTY }?.loc
			?: settingsBody?.loc ?: parsed.file.loc
		return parsed.sourceMap.resolve(anchorLoc)
	}

	/**
	 * Reads and evaluates, in parallel, every declared project's `build.gradle.xdl`, returning each project's
	 * recorded outcome keyed by its project path so [applyProject] can replay it. A project whose file cannot be
	 * read is left out.
	 */
	private fun preEvaluateProjects(
		settings: Settings,
		state: XdlBuildState,
	): Map<String, XdlProjectConfiguration> {
		val targets = ArrayList<ProjectTarget>()
		visitProjects(targets, settings.rootProject)
		if (targets.isEmpty()) return emptyMap()
		// Projects are evaluated concurrently against the same [state]. A read failure drops that
		// project, and `evaluateProject` turns any other throwable into an outcome, so one project
		// never aborts the others.
		return targets.parallelStream()
			.map { target -> runCatching { target.file.readText() }.getOrNull()?.let { target.path to evaluateProject(state, target.file.path, it) } }
			.toList()
			.filterNotNull()
			.toMap()
	}

	/** One declared project's path and `build.gradle.xdl` file. */
	private class ProjectTarget(val path: String, val file: File)

	/** Walks [descriptor] and its [children][ProjectDescriptor.getChildren], collecting the existing `build.gradle.xdl` files. */
	private fun visitProjects(targets: ArrayList<ProjectTarget>, descriptor: ProjectDescriptor) {
		val file = xdlBuildFile(descriptor)
		/**
		 * Children are visited even when this project has no XDL file, so a nested project's file
		 * is still found.
		 */
		if (file.isFile) targets.add(ProjectTarget(descriptor.path, file))
		descriptor.children.forEach { visitProjects(targets, it) }
	}

	/**
	 * The descriptor's configured build file when it already names a `.gradle.xdl` file, else the conventional
	 * `<projectDir>/build.gradle.xdl`.
	 */
	private fun xdlBuildFile(descriptor: ProjectDescriptor): File {
		val configured = descriptor.buildFile
		// Example: a configured `app.gradle.xdl` is kept as is, while `build.gradle.kts` falls
		// back to `<projectDir>/build.gradle.xdl`.
		return if (configured.name.endsWith(XDL_BUILD_FILE_SUFFIX)) configured
		else File(descriptor.projectDir, BUILD_FILE)
	}

	/**
	 * Evaluates one project, capturing any thrown failure as a [XdlProjectOutcome.Failed] value so it is
	 * rethrown later by [applyProject].
	 */
	private fun evaluateProject(state: XdlBuildState, documentName: String, source: String): XdlProjectConfiguration =
		try {
			evaluateProjectOutcome(state, documentName, source)
		} catch (failure: Throwable) {
			// Catches every Throwable, Errors included, so that the parallel stream completes;
			// [applyProject] rethrows it.
			XdlProjectConfiguration(documentName, XdlProjectOutcome.Failed(failure))
		}

	/**
	 * Parses and evaluates one project's `build.gradle.xdl`, returning parse, project-local-plugins and
	 * evaluation failures as outcome values rather than reporting them.
	 */
	private fun evaluateProjectOutcome(state: XdlBuildState, documentName: String, source: String): XdlProjectConfiguration {
		val parsed = Parser.parse(documentName, source)
		// ParseResult is either Valid or Invalid, so this cast cannot fail.
		if (parsed !is ParseResult.Valid) return XdlProjectConfiguration(documentName, XdlProjectOutcome.ParseFailed(parsed as ParseResult.Invalid))

		// A project-local `plugins` block is refused; plugins are declared in the settings.
		val localPluginsBlock = parsed.file.bodies.firstOrNull { it.simpleName?.name == PLUGINS_PROPERTY }
		if (localPluginsBlock != null) {
			return XdlProjectConfiguration(documentName, XdlProjectOutcome.ProjectLocalPlugins(
				location = parsed.sourceMap.resolve(localPluginsBlock.loc),
				message = "project-local plugins are not supported in v1; declare plugins in settings.plugins",
			))
		}

		// A project without its own defaults reuses the build's resolution; otherwise its contributions are
		// resolved on top of the build's.
		val userProjectContributions = DefaultsComposer.contributionsFor(
			documentName, parsed.file, state.registry,
			GradleLayers.PROJECT, GradleLayers.soleAuthor(GradleLayers.PROJECT),
		)
		val defaults: DefaultsEnvironment
		val ruleResolver: DefaultsRuleResolver
		val presets: PresetResolver
		// No project contributions means the build-level environment, rule resolver and project
		// presets are reused unchanged.
		if (userProjectContributions.isEmpty()) {
			defaults = state.defaults
			ruleResolver = DefaultsComposer.ruleResolver
			presets = state.presetResolver
		} else {
			val resolution = DefaultsComposer.resolve(
				state.buildContributions + userProjectContributions,
				GradleLayers.LADDER, state.authority, state.registry,
			)
			defaults = resolution.environment
			ruleResolver = resolution.ruleResolver
			presets = presetResolver(resolution, GradleLayers.PROJECT.label)
			// Only the project's own resolution is checked here; the build-level resolution was
			// already checked at settings time.
			if (defaults.errors.isNotEmpty()) return XdlProjectConfiguration(
				documentName, XdlProjectOutcome.EvaluationFailed(parsed.sourceMap, defaults.errors),
			)
		}
		val result = Evaluator.evaluate(
			state.registry, parsed.file, parsed.sourceMap, defaults, ruleResolver, presets,
		)
		if (result.errors.isNotEmpty()) return XdlProjectConfiguration(documentName, XdlProjectOutcome.EvaluationFailed(parsed.sourceMap, result.errors))

		return XdlProjectConfiguration(documentName, XdlProjectOutcome.Evaluated(result.definition))
	}

	/**
	 * Applies one project's `build.gradle.xdl` outcome to [project]: reports its failure, or dispatches the
	 * evaluated definition's reactions. Under lenient sync the reported failures do not fail the build.
	 */
	fun applyProject(
		project: Project,
		state: XdlBuildState,
		// The pre-evaluated outcome from [preEvaluateProjects], or null to evaluate inline.
		configuration: XdlProjectConfiguration?,
		documentName: String,
		source: String,
	) {
		// A null configuration covers a project that was not pre-evaluated, for example because
		// its file could not be read then.
		val evaluated = configuration ?: evaluateProject(state, documentName, source)
		val lenient = isLenientSync(project)
		when (val outcome = evaluated.outcome) {
			is XdlProjectOutcome.ParseFailed -> reportOrThrow(lenient) {
				problems.parseFailure(evaluated.documentName, outcome.invalid)
			}
			is XdlProjectOutcome.ProjectLocalPlugins -> reportOrThrow(lenient) {
				problems.projectLocalPluginsFailure(evaluated.documentName, outcome.location, outcome.message)
			}
			is XdlProjectOutcome.EvaluationFailed -> reportOrThrow(lenient) {
				problems.evaluationFailure(evaluated.documentName, outcome.errors, outcome.sourceMap)
			}
			is XdlProjectOutcome.Failed -> throw outcome.failure
			is XdlProjectOutcome.Evaluated -> outcome.definition?.let { dispatch(state, project, it) }
		}
	}

	/** Runs the reporting [block]; its [GradleException] is rethrown unless [lenient]. */
	private fun reportOrThrow(lenient: Boolean, block: () -> Nothing) {
		try {
			block()
		} catch (e: GradleException) {
			// Only GradleException is suppressed; any other exception from the block propagates.
			if (!lenient) throw e
		}
	}

	/** True when the build was started with `-Dxdl.sync.lenient=true`. */
	private fun isLenientSync(project: Project): Boolean =
		project.gradle.startParameter.systemPropertiesArgs[LENIENT_SYNC_PROPERTY] == "true"

	/** The document name a plugin's rehosted defaults are parsed under. */
	private fun pluginDefaultsDocumentName(pluginId: String) = "$pluginId (plugin defaults)"

	/** Wraps a plugin's carrier defaults and presets in a bootstrap plugin block so they parse as one document. */
	private fun rehostedCarrierSource(contribution: PluginContribution): String {
		val body = buildString {
			if (contribution.defaults.isNotBlank()) append(contribution.defaults).append('\n')
			if (contribution.presets.isNotBlank()) append(contribution.presets).append('\n')
		}
		// Example: with defaults D and presets P, this gives "xdl.gradle.bootstrap.plugin
		// {\nD\nP\n}\n"; a blank part is left out entirely.
		return "$QUALIFIED_PLUGIN_BLOCK_NAME {\n$body}\n"
	}

	/** Fails when a plugin's carrier ships its presets as anything other than a map. */
	private fun checkCarrierPresetsAreMap(
		pluginId: String,
		documentName: String,
		parsed: ParseResult.Valid,
		registry: SchemaRegistry,
	) {
		val body = parsed.file.bodies.firstOrNull() ?: return
		// Nothing is checked when there is no body or the body has no preset rule property.
		val prop = registry.presetRuleProperty(body) ?: return
		if (prop.value !is MapValue) {
			problems.evaluationFailure(
				documentName,
				listOf(
					EvalError(
						prop.value.loc,
						documentName,
						"plugin '$pluginId' ships its presets in an unexpected shape for '${prop.name.name}'; " +
							"rebuild the plugin against the current xdl-gradle-plugin to regenerate its carrier as " +
							"'${prop.name.name} [ name: Head { … }, … ]'",
						prop.value.endLoc,
					),
				),
				parsed.sourceMap,
			)
		}
	}

	/**
	 * Logs and reports each defaults warning; a warning from another document is anchored at the settings
	 * `plugins` property.
	 */
	private fun surfaceDefaultsWarnings(documentName: String, parsed: ParseResult.Valid, warnings: List<RegistryWarning>) {
		if (warnings.isEmpty()) return
		val pluginsAnchor = settingsPluginsLocation(parsed)
		for (warning in warnings) {
			// A warning from another document, such as plugin defaults, cannot be resolved through
			// this document's source map, so it is anchored at `plugins`.
			val location = if (warning.documentName == documentName) parsed.sourceMap.resolve(warning.loc) else pluginsAnchor
			logger.warn("xdl: {}", warning.message)
			problems.poisonWarning(documentName, location, warning.message)
		}
	}

	/** Logs and reports a cycle in the plugins' declared dependencies. */
	private fun surfacePluginCycleWarning(documentName: String, parsed: ParseResult.Valid, cycle: List<String>) {
		val message = "plugin dependency cycle: ${cycle.joinToString(" → ")}; these applied plugins cyclically " +
			"depend, so their defaults override order is undefined (they are treated as peers)"
		logger.warn("xdl: {}", message)
		problems.pluginCycleWarning(documentName, settingsPluginsLocation(parsed), message)
	}

	/**
	 * Applies the settings `plugins` requests through Gradle's plugin request machinery and returns the
	 * resulting classpath jars, schema roots and applied-build references. A null [environment] yields an empty
	 * classpath.
	 */
	private fun applyPluginChain(
		settings: SettingsInternal,
		requests: List<PluginRequestInternal>,
		environment: ChainEnvironment?,
	): PluginClasspath {
		// No chain environment means no jars, schema roots or applied builds.
		if (environment == null) return PluginClasspath(emptyList(), emptyList(), emptyList())
		val services = settings.services
		val plugins = environment.scriptHandler.dependencies
		// Registered before the plugins are applied, so that the schema artifacts are produced
		// when the classpath resolves.
		SchemaArtifacts.registerTransform(plugins)
		// The version pin and the distribution repository must be in place before `applyPlugins`
		// resolves the chain classpath.
		configureBuiltinEcosystemResolution(settings, environment)
		// The settings requests are merged with the plugin handler's own, and the merged set is
		// what is applied.
		val mergedRequests = services.get(PluginHandler::class.java).getAllPluginRequests(
			PluginRequests.of(requests),
			settings,
		)
		services.get(PluginRequestApplicator::class.java)
			.applyPlugins(
				mergedRequests,
				environment.scriptHandler,
				services.get(PluginManagerInternal::class.java),
				environment.targetScope,
			)
		val classpathConfiguration = getClasspathConfiguration(environment)
		// The jars come from the instrumented script classpath, while schema roots and applied
		// builds are read from the `classpath` configuration.
		val pluginJars = environment.scriptHandler.instrumentedScriptClassPath.asFiles
		val schemaRoots = SchemaArtifacts.schemaRoots(classpathConfiguration)
		val appliedBuilds = UniverseComposer.appliedBuildRefs(classpathConfiguration)
		return PluginClasspath(pluginJars, schemaRoots, appliedBuilds)
	}

	/** The chain script handler's `classpath` configuration. */
	private fun getClasspathConfiguration(environment: ChainEnvironment): Configuration {
		return environment.scriptHandler.configurations.getByName("classpath")
	}

	/**
	 * Applies the plugins that the loaded plugins declare as dependencies (`dependsOn`) and that are not yet
	 * applied, loading each implementation class from its plugin descriptor on the chain jars. Repeats until an
	 * iteration applies nothing new.
	 */
	private fun applyImpliedPlugins(settings: SettingsInternal, pluginJars: List<File>, host: SettingsHost) {
		// No jars means no carriers, so there is nothing to imply.
		if (pluginJars.isEmpty()) return
		val pluginManager = settings.services.get(PluginManagerInternal::class.java)
		// An id is attempted at most once, even if `hasPlugin` still reports it missing
		// afterwards. Each pass that continues adds a new id to this set, and the jars are fixed,
		// so the loop ends.
		val attempted = HashSet<String>()
		while (true) {
			// Carriers are loaded again on each pass; a null carrier set ends the loop.
			val carrierSet = host.loadCarriers(settings, pluginJars) ?: return
			val contributions = PluginContributions.extract(carrierSet.carriers)
			var applied = false
			for (contribution in contributions) {
				for (implied in contribution.dependsOn) {
					if (implied in attempted || pluginManager.hasPlugin(implied)) continue
					attempted.add(implied)
					pluginManager.apply(loadImpliedPluginClass(contribution.pluginId, implied, pluginJars, carrierSet.loader))
					applied = true
				}
			}
			if (!applied) break
		}
	}

	/**
	 * Loads the implementation class of the plugin [implied] (a dependency declared by [plugin]) from
	 * [loader].
	 */
	private fun loadImpliedPluginClass(plugin: String, implied: String, pluginJars: List<File>, loader: ClassLoader): Class<*> {
		// The first jar whose descriptor names a class wins.
		val fqcn = findPluginImplementationClass(pluginJars, implied) ?: throw GradleException(
			"plugin '$plugin' declares a dependency on plugin '$implied', but no '${pluginDescriptorEntry(implied)}' " +
				"descriptor was found on the settings classpath; this points at a version skew between " +
				"'$plugin' and its declared dependency '$implied' — codegen validates the declaration against the " +
				"classpath at '$plugin''s own build, so this should not happen unless the two were built against " +
				"drifted versions of one another",
		)
		return try {
			// The `implementation-class` name is loaded as is, so it must name a top-level class.
			Class.forName(fqcn, false, loader)
		} catch (e: ClassNotFoundException) {
			throw GradleException(
				"plugin '$implied' (implied by '$plugin') declares implementation class '$fqcn', which is not " +
					"loadable from the settings classpath; a ClassRef maps directly to a class by its " +
					"fully-qualified name and is never searched for, so it must name a loadable top-level class — a " +
					"nested class is not loadable here",
				e,
			)
		}
	}

	/**
	 * The `implementation-class` of the Gradle plugin [pluginId], read from its `META-INF/gradle-plugins/<id>.properties`
	 * descriptor in the first jar that carries it, or null when none does. A jar that cannot be read is skipped.
	 */
	private fun findPluginImplementationClass(jars: List<File>, pluginId: String): String? {
		val entry = pluginDescriptorEntry(pluginId)
		for (jar in jars) {
			if (!jar.isFile) continue

			val fqcn = runCatching {
				JarFile(jar).use { jf ->
					val descriptor = jf.getEntry(entry) ?: return@use null
					val props = Properties()
					jf.getInputStream(descriptor).use { props.load(it) }
					props.getProperty(IMPLEMENTATION_CLASS_PROPERTY)
				}
			}.getOrNull()
			if (fqcn != null) return fqcn
		}
		return null
	}

	/** The Gradle plugin-descriptor entry path for [pluginId] (`META-INF/gradle-plugins/<id>.properties`). */
	private fun pluginDescriptorEntry(pluginId: String) = "META-INF/gradle-plugins/$pluginId.properties"

	/**
	 * Pins the built-in `gradle-xdl-*` libraries to the running distribution and lets the chain's classpath
	 * resolve them from the distribution's packaged `repo/` directory.
	 */
	private fun configureBuiltinEcosystemResolution(settings: SettingsInternal, environment: ChainEnvironment) {
		pinBuiltinEcosystemLibraries(environment)
		addDistributionRepository(settings, environment)
	}

	/** Pins every `org.gradle:gradle-xdl-*` dependency to this distribution's version. */
	private fun pinBuiltinEcosystemLibraries(environment: ChainEnvironment) {
		val currentVersion = GradleVersion.current().version
		getClasspathConfiguration(environment).resolutionStrategy.eachDependency(Action<DependencyResolveDetails> { details: DependencyResolveDetails ->
			val requested = details.requested
			// Example: `org.gradle:gradle-xdl-foo` is pinned, while `org.gradle:gradle-api` or
			// `other.group:gradle-xdl-foo` keep their requested version.
			if (requested.group == BUILTIN_ECOSYSTEM_GROUP && requested.name.startsWith(BUILTIN_ECOSYSTEM_MODULE_PREFIX)) {
				details.useVersion(currentVersion)
				details.because(BUILTIN_ECOSYSTEM_PIN_REASON)
			}
		})
	}

	/**
	 * Adds the distribution's packaged `repo/` directory as a Maven repository, limited to the built-in
	 * ecosystem modules and the XDL API group. Skipped when the distribution has no such directory.
	 */
	private fun addDistributionRepository(settings: SettingsInternal, environment: ChainEnvironment) {
		val gradleInstallation = (settings.services.find(CurrentGradleInstallation::class.java) as? CurrentGradleInstallation)
			?.installation ?: return
		val distributionRepo = File(gradleInstallation.gradleHome, DISTRIBUTION_REPOSITORY_DIR)
		if (!distributionRepo.isDirectory) return

		environment.scriptHandler.repositories.maven(Action<MavenArtifactRepository> { repository ->
			repository.name = "gradleDistribution"
			repository.setUrl(distributionRepo.toURI())
			repository.content(Action<RepositoryContentDescriptor> { content ->
				content.includeModuleByRegex(Regex.escape(BUILTIN_ECOSYSTEM_GROUP), "$BUILTIN_ECOSYSTEM_MODULE_PREFIX.*")
				content.includeGroup(XDL_API_GROUP)
			})
		})
	}

	/**
	 * Fails the build when a declarative settings plugin is applied anywhere other than the settings `plugins`
	 * block, identifying the plugin by its unpacked (non-generated) type.
	 */
	private fun installDeclarativePluginGuard(settings: SettingsInternal, documentName: String, parsed: ParseResult.Valid) {
		settings.services.get(PluginManagerInternal::class.java).pluginContainer.whenObjectAdded(
			Action<Plugin<*>> { plugin ->
				val pluginType = GeneratedSubclasses.unpackType(plugin)
				if (DeclarativePlugins.isDeclarative(pluginType))
					problems.declarativePluginAppliedOutsidePluginsBlock(
						documentName,
						settingsPluginsLocation(parsed),
						"the declarative settings plugin '${pluginType.name}' was applied outside the settings plugins block; " +
							"a declarative settings plugin's reactions and defaults are bound while the plugins block is evaluated, " +
							"so applying one imperatively (e.g. from a reaction or another plugin) has no effect on this build's configuration model",
					)
			},
		)
	}

	/** Binds the settings document's `dependencyResolutionManagement` repositories, root project name and includes. */
	private fun bind(settings: Settings, definition: EffectiveDefinition) {
		EffectiveValueNode(definition.record).run {
			findField("dependencyResolutionManagement").ifPresent { drm ->
				drm.findField("repositories").ifPresent { repos ->
					configureDependencyResolutionRepositories(settings, repos)
				}
			}
			findField("rootProject").ifPresent { rp ->
				settings.rootProject.name = rp.field("name").asString()
			}
			findField("include").ifPresent { include ->
				include.asList { it.asString() }.forEach { settings.include(it) }
			}
		}
	}

	/** Binds `pluginManagement { repositories, includedBuilds }` into the live [Settings]. */
	private fun bindPluginManagement(settings: Settings, root: ConfigurationNode) {
		root.findField(PLUGIN_MANAGEMENT_PROPERTY).ifPresent { management ->
			management.findField("repositories").ifPresent { configureRepositories(settings, it) }
			management.findField("includedBuilds").ifPresent { includePluginBuilds(settings, it) }
		}
	}

	/** Binds `pluginManagement { includedBuilds [ … ] }` as plugin-management included builds. */
	private fun includePluginBuilds(settings: Settings, builds: ConfigurationNode) {
		val paths = builds.asList { it.asString() }
		// An empty list leaves plugin management untouched.
		if (paths.isEmpty()) return

		settings.pluginManagement(Action<PluginManagementSpec> { spec ->
			for (path in paths) spec.includeBuild(path)
		})
	}

	/** Binds `pluginManagement { repositories […] }` into the plugin-management repositories. */
	private fun configureRepositories(settings: Settings, repositories: ConfigurationNode) {
		val notations = repositories.asList { it }
		if (notations.isEmpty()) return

		settings.pluginManagement(Action<PluginManagementSpec> { spec ->
			spec.repositories(Action<RepositoryHandler> { handler ->
				addRepositories(handler, notations)
			})
		})
	}

	/**
	 * Registers each repository notation on [handler] by its resolved branch: a built-in repository symbol or
	 * a Maven repository URL string. Shared by plugin management and dependency resolution management.
	 */
	private fun addRepositories(handler: RepositoryHandler, notations: List<ConfigurationNode>) {
		notations.forEach { notation ->
			when (val branch = notation.resolvedBranch()) {
				"BuiltinRepository" -> when (val symbol = notation.asString()) {
					"gradlePluginPortal" -> handler.gradlePluginPortal()
					"mavenCentral" -> handler.mavenCentral()
					else -> error("unhandled builtin repository :$symbol")
				}
				"String" -> handler.maven(Action<MavenArtifactRepository> { it.setUrl(notation.asString()) })
				else -> error("unhandled repository notation branch '$branch'")
			}
		}
	}

	/** Binds `dependencyResolutionManagement { repositories […] }` into the live [Settings]. */
	private fun configureDependencyResolutionRepositories(settings: Settings, repositories: ConfigurationNode) {
		val notations = repositories.asList { it }
		if (notations.isEmpty()) return
		settings.dependencyResolutionManagement(Action<DependencyResolutionManagement> { management ->
			management.repositories(Action<RepositoryHandler> { handler ->
				addRepositories(handler, notations)
			})
		})
	}

	/**
	 * The Kotlin version this Gradle distribution embeds, read reflectively from the `kotlin-dsl` support
	 * class.
	 */
	private fun expectedKotlinDslPluginsVersion(): String =
		Class.forName("org.gradle.kotlin.dsl.support.KotlinDslPluginsKt")
			.getMethod("getExpectedKotlinDslPluginsVersion")
			.invoke(null) as String

	/**
	 * Converts one `plugins` entry to a plugin request. The `embedded-kotlin` alias becomes the
	 * `org.gradle.kotlin.embedded-kotlin` plugin, defaulting its version to the embedded Kotlin version.
	 */
	private fun toPluginRequest(request: ConfigurationNode): PluginRequestInternal {
		var id = request.field("id").asString()
		var version: String? = request.findField("version").map { it.asString() }.orElse(null)
		if (id == EMBEDDED_KOTLIN_ALIAS) {
			id = EMBEDDED_KOTLIN_PLUGIN_ID
			// An explicit version is kept.
			version = version ?: expectedKotlinDslPluginsVersion()
		}
		return DefaultPluginRequest(
			DefaultPluginId.unvalidated(id),
			request.field("apply").asBool(),
			PluginRequestInternal.Origin.OTHER,
			SETTINGS_FILE,
			null,
			version,
			null,
			null,
			null,
		)
	}

	companion object {
		const val SETTINGS_FILE = "settings.gradle.xdl"
		const val BUILD_FILE = "build.gradle.xdl"
		private const val DISTRIBUTION_REPOSITORY_DIR = "repo"
		private const val BUILTIN_ECOSYSTEM_GROUP = "org.gradle"
		private const val BUILTIN_ECOSYSTEM_MODULE_PREFIX = "gradle-xdl-"
		private const val XDL_API_GROUP = "org.xdl"
		const val BUILTIN_ECOSYSTEM_PIN_REASON = "built-in XDL ecosystem libraries are pinned to the running Gradle distribution"
		const val LENIENT_SYNC_PROPERTY = "xdl.sync.lenient"
		private const val XDL_BUILD_FILE_SUFFIX = ".gradle.xdl"
		private const val PLUGIN_MANAGEMENT_PROPERTY = "pluginManagement"
		private const val PLUGINS_PROPERTY = "plugins"

		/** The properties the first settings pass evaluates, before the plugin chain is applied. */
		private val PASS1_PROPERTIES = setOf(PLUGIN_MANAGEMENT_PROPERTY, PLUGINS_PROPERTY)

		/** The block name a plugin's carrier defaults and presets are rehosted under. */
		private const val QUALIFIED_PLUGIN_BLOCK_NAME = "xdl.gradle.bootstrap.plugin"
		private const val IMPLEMENTATION_CLASS_PROPERTY = "implementation-class"
		private const val EMBEDDED_KOTLIN_ALIAS = "embedded-kotlin"
		private const val EMBEDDED_KOTLIN_PLUGIN_ID = "org.gradle.kotlin.embedded-kotlin"
		private val logger = Logging.getLogger(XdlApply::class.java)

		/** Returns [state], failing when the build's settings were not a `settings.gradle.xdl`. */
		fun requireState(state: XdlBuildState?, documentName: String): XdlBuildState =
			state ?: throw GradleException(
				"$documentName: a build.gradle.xdl requires the build's settings to be a settings.gradle.xdl " +
					"(the schema registry is assembled at settings time)",
			)

		private fun bindsReactions(carrier: Class<*>): Boolean =
			carrier.getAnnotationsByType(BindReaction::class.java).isNotEmpty()

		/** Dispatches [definition]'s activations to the build's reaction handlers against [context] (a Settings or Project). */
		fun dispatch(state: XdlBuildState, context: Any, definition: EffectiveDefinition) {
			// Without a reaction registry or its loader, dispatch does nothing.
			val reactions = state.reactions ?: return

			val reflectionLoader = state.reactionLoader ?: return

			// Only Settings and Project are accepted as contexts; anything else throws
			// IllegalStateException.
			val providers = when (context) {
				is Settings -> context.providers
				is Project -> context.providers
				else -> error("unsupported reaction context ${context.javaClass.name}")
			}
			ReactionDispatcher(reactions, ReflectiveFacadeBinder(providers, reflectionLoader)) { qname, ctx ->
				if (state.shouldWarnUnhandled(qname, ctx)) {
					logger.warn("xdl: no reaction handles the activation of '{}' in this context", qname)
				}
			}.dispatch(context, definition)
		}
	}
}
