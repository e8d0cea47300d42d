/*
 * An Ordered action performed on a Gradle task of type TaskType.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Task

public interface TaskAction<TaskType : Task> : Ordered {

    public fun execute(task: TaskType)

}
