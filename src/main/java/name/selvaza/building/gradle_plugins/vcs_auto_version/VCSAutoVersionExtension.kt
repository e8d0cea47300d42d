/*
 * Build settings: the main branch name and accepted version tag prefixes.
 */
package name.selvaza.building.gradle_plugins.vcs_auto_version

open class VCSAutoVersionExtension {

    var mainBranchName: String = "master"

    var versionTagPrefixes: Set<String> = mutableSetOf("v", "ver", "version")

}
