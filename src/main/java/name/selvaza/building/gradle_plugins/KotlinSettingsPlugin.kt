/*
 * Names of the Kotlin source generation and compile tasks of a source set, built by Gradle's own
 * task naming for source sets.
 */
package name.selvaza.building.gradle_plugins

import org.gradle.api.tasks.SourceSet

/**
 * E.g. "main" gives "generateKotlinSources", "test" gives "generateTestKotlinSources".
 */
val SourceSet.generateKotlinSourcesTaskName: String get() = getTaskName("generate", "KotlinSources")
val SourceSet.compileKotlinTaskName: String get() = getCompileTaskName("Kotlin")
/**
 * E.g. "main" gives "compileKotlin2Js" and "test" gives "compileTestKotlin2Js", as with
 * compileKotlinTaskName.
 */
val SourceSet.compileKotlin2JSTaskName: String get() = getCompileTaskName("Kotlin2Js")
