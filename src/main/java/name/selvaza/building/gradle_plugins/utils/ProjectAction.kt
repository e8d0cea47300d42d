/*
 * An Ordered action performed on a Gradle Project.
 */
package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Project

public interface ProjectAction : Ordered {

    public fun execute(project: Project)

}
