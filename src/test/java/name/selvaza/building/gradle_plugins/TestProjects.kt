package name.selvaza.building.gradle_plugins

import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import name.selvaza.building.gradle_plugins.utils.classToResourcePath
import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.testfixtures.ProjectBuilder

/**
 * A project in [dir] with the given plugins applied by [apply], configured by [script] as a build
 * script would, then evaluated.
 */
fun evaluatedProject(dir: File, apply: Project.() -> Unit, script: Project.() -> Unit = {}): Project {
    val project = ProjectBuilder.builder().withProjectDir(dir).build()
    project.apply()
    project.script()
    (project as ProjectInternal).evaluate()
    return project
}

/**
 * A jar holding empty entries for these classes.
 */
fun classesJar(file: File, vararg classNames: String): File {
    ZipOutputStream(file.outputStream()).use { zip ->
        classNames.forEach { zip.putNextEntry(ZipEntry(classToResourcePath(it))) }
    }
    return file
}
