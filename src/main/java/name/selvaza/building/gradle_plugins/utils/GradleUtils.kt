package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.DomainObjectCollection
import org.gradle.api.NamedDomainObjectCollection
import org.gradle.api.NamedDomainObjectContainer
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.AppliedPlugin

public fun <T : Plugin<*>> Project.applyPlugin(type: Class<T>): T = plugins.apply(type)

/**
 * Runs [action] once the plugin with this id is applied, at once if it already is.
 */
public fun Project.withPlugin(id: String, action: (AppliedPlugin) -> Unit) {
    pluginManager.withPlugin(id) { action(it) }
}

/**
 * Configures every task of this type, the existing ones and those created later.
 */
public fun <T : Task> Project.configureTasks(type: Class<T>, action: (T) -> Unit) {
    tasks.withType(type) { action(it) }
}

private const val AFTER_EVALUATE_ORDERED_ACTIONS = "afterEvaluateOrderedActions"

/**
 * Queues [action] to run after the project is evaluated; the queue runs sorted by order, and in the
 * order of the calls where orders are equal.
 */
public fun Project.afterEvaluateOrdered(action: ProjectAction) {
    val extra = extensions.extraProperties
    if (!extra.has(AFTER_EVALUATE_ORDERED_ACTIONS)) {
        val actions = mutableListOf<ProjectAction>()
        extra.set(AFTER_EVALUATE_ORDERED_ACTIONS, actions)
        afterEvaluate { project -> actions.sorted().forEach { it.execute(project) } }
    }
    @Suppress("UNCHECKED_CAST")
    (extra.get(AFTER_EVALUATE_ORDERED_ACTIONS) as MutableList<ProjectAction>).add(action)
}

public fun Project.afterEvaluateOrdered(action: (Project) -> Unit) {
    afterEvaluateOrdered(object : ProjectAction {
        override fun execute(project: Project) = action(project)
    })
}

/**
 * Finds an extension or, failing that, a convention object of this type.
 */
public operator fun <T : Any> Project.get(type: Class<T>): T = extensions.findByType(type) ?: convention.getPlugin(type)

public operator fun <T> NamedDomainObjectCollection<T>.get(name: String): T = getByName(name)

/**
 * Configures every element, the existing ones and those added later.
 */
public fun <T> DomainObjectCollection<T>.configure(action: (T) -> Unit) {
    all { action(it) }
}

public fun <T> NamedDomainObjectCollection<T>.configure(name: String, action: (T) -> Unit) {
    getByName(name) { action(it) }
}

/**
 * Configures every element of this type, the existing ones and those added later.
 */
public fun <T, S : T> DomainObjectCollection<T>.configure(type: Class<S>, action: (S) -> Unit) {
    withType(type) { action(it) }
}

/**
 * Creates the element and configures it with [action]; an existing one is returned as it is.
 */
public fun <T> NamedDomainObjectContainer<T>.createIfNotExists(name: String, action: (T) -> Unit): T =
    findByName(name) ?: create(name) { action(it) }
