/*
 * Derives Java build facts from a Gradle project: a package-safe name from its group and name, the
 * scheduled tasks that feed one source set's classes task, and, by reflection, whether a Test
 * task's framework is set.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.plugins.JavaPluginConvention
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.testing.Test

public val Project.java: JavaPluginConvention
    get() = get(JavaPluginConvention::class.java)


public val Project.javaPackageName: String
    get() {
        val parts = mutableListOf<String>()
        if (group != null) parts += group.toString()
        parts += name
        // Example: group "org" and name ":1-lib" become "org..1-lib", then "org.1-lib", then
        // "org.1_lib", and finally "org._1_lib".
        return parts
            .joinToString(".")
            .replace(':', '.')
            .replace("..", ".")
            .replace("..", ".")
            .trim('.')
            .replace("[^.\\w]".toRegex(), "_")
            .replace("\\.([^A-Za-z_])".toRegex(), "._$1")
    }


public fun Project.computeClassesTaskHierarchy(sourceSet: SourceSet): List<Task> {
    val allExecutingProjectTasks = gradle.taskGraph.allTasks.filter { it.project == this@computeClassesTaskHierarchy }

    val classesTaskPositions: Map<String, Int> = java.sourceSets
        .asSequence()
        .map(SourceSet::getClassesTaskName)
        .filterNotNull()
        .map { classesTaskName ->
            val position = allExecutingProjectTasks.indexOfFirst { it.name == classesTaskName }
            if (0 <= position) classesTaskName to position else null
        }
        .filterNotNull()
        .toMap()
    // The result is empty when this source set's classes task is not scheduled.
    val currentClassesTaskPosition = classesTaskPositions[sourceSet.classesTaskName] ?: return emptyList()
    var maxEarlierTaskPosition = 0
    classesTaskPositions.forEach { _, pos ->
        if (pos < currentClassesTaskPosition) {
            // The slice starts just after the latest earlier classes task, or at 0 if there is
            // none.
            maxEarlierTaskPosition = Integer.max(maxEarlierTaskPosition, pos + 1)
        }
    }

    // Example: with main classes at 3 and test classes at 7, the test source set gets tasks 4 to
    // 7.
    return allExecutingProjectTasks.subList(maxEarlierTaskPosition, currentClassesTaskPosition + 1)
}

/**
 * Accessibility is set once, when this file's top-level properties are initialized.
 */
private val testFrameworkField = Test::class.java
    .getDeclaredField("testFramework")
    .also { it.isAccessible = true }

public val Test.isTestFrameworkSet: Boolean get() = null != testFrameworkField.get(this)
