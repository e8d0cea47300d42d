package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.Plugin
import org.gradle.api.Project

/**
 * Base of the project plugins, applied by class: `apply plugin: name.selvaza...JavaSettingsPlugin`.
 */
public abstract class ProjectPlugin : Plugin<Project>
