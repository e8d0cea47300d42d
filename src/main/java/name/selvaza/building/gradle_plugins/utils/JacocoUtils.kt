/*
 * Narrows a JaCoCo report task's class directories to files matching a pattern filter, returning
 * the same task so calls can chain.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Action
import org.gradle.api.tasks.util.PatternFilterable
import org.gradle.testing.jacoco.tasks.JacocoReportBase

public fun <T : JacocoReportBase> T.filterClassDirectories(filter: PatternFilterable.() -> Unit): T {
    // A null collection stays null; otherwise it becomes its own file tree filtered by the block.
    classDirectories = classDirectories?.asFileTree?.matching(Action(filter))
    return this
}

public fun <T : JacocoReportBase> T.filterAdditionalClassDirs(filter: PatternFilterable.() -> Unit): T {
    additionalClassDirs = additionalClassDirs?.asFileTree?.matching(Action(filter))
    return this
}

public fun <T : JacocoReportBase> T.filterAllClassDirectories(filter: PatternFilterable.() -> Unit): T {
    filterClassDirectories(filter)
    filterAdditionalClassDirs(filter)
    return this
}
