/*
 * Contract for one version control system: detect whether a directory is its repository root, then
 * compute that repository's version string.
 */
package name.selvaza.building.gradle_plugins.vcs_auto_version

import java.io.File
import name.selvaza.building.gradle_plugins.utils.Ordered

interface VCSAutoVersionSubplugin : Ordered {

    fun isDirMatches(repositoryRootDir: File): Boolean

    fun calculateVersion(repositoryRootDir: File, vcsAutoVersion: VCSAutoVersionExtension): String

}
