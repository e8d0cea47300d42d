/*
 * Derives a semantic version string from a Git working tree. The branch name and the working-tree
 * status decide the pre-release label. Tags whose names are a configured prefix plus a valid
 * semver become candidate versions. The log is then walked from HEAD to the first tagged commit,
 * whose version is returned, with a commit-distance label when HEAD is not that commit. With no
 * tagged commit, 0.0.0 is used with the total commit count.
 */
package name.selvaza.building.gradle_plugins.vcs_auto_version

import com.github.zafarkhaja.semver.Version
import java.io.File
import org.eclipse.jgit.api.Git
import org.eclipse.jgit.lib.Constants.R_TAGS
import org.eclipse.jgit.storage.file.FileRepositoryBuilder

class GitAutoVersionSubplugin : VCSAutoVersionSubplugin {

    private companion object {
        /**
         * Any character other than ASCII letters, digits, dots and hyphens becomes a hyphen, so
         * "feature/x" becomes "feature-x".
         */
        val BRANCH_NAME_FORBIDDEN_CHARS_REGEX = Regex("[^a-zA-Z0-9.-]")
        /**
         * Prefix, zero-padded distance, suffix: "feature-x-", 3 and "-SNAPSHOT" give
         * "feature-x-commit-0003-SNAPSHOT".
         */
        const val PRE_RELEASE_FORMAT = "%scommit-%04d%s"
    }

    override fun isDirMatches(repositoryRootDir: File) = repositoryRootDir.resolve(".git").isDirectory

    override fun calculateVersion(repositoryRootDir: File, vcsAutoVersion: VCSAutoVersionExtension): String {
        FileRepositoryBuilder.create(repositoryRootDir.resolve(".git")).use { repository ->
            Git(repository).use { git ->
                val branchName = repository.branch

                val preReleasePrefix = if (vcsAutoVersion.mainBranchName != branchName) {
                    // add branch as a pre-release information:
                    "${branchName.replace(BRANCH_NAME_FORBIDDEN_CHARS_REGEX, "-")}-"
                } else {
                    ""
                }

                // Uncommitted changes take precedence, so a dirty non-main branch gets only
                // "-uncommitted-SNAPSHOT".
                val preReleaseSuffix = when {
                    // uncommitted changes:
                    git.status().call().hasUncommittedChanges() -> {
                        "-uncommitted-SNAPSHOT"
                    }
                    // snapshot version for all non-main branches:
                    vcsAutoVersion.mainBranchName != branchName -> {
                        "-SNAPSHOT"
                    }
                    else -> {
                        ""
                    }
                }

                // Joins with exactly one hyphen: "feature-x-" and "-SNAPSHOT" give
                // "feature-x-SNAPSHOT"; on clean main both parts are empty and the lone hyphen is
                // trimmed, leaving an empty string.
                val preRelease = "${preReleasePrefix.trimEnd('-')}-${preReleaseSuffix.trimStart('-')}"
                    .trim('-')

                // longest prefixes first, so that "version" is matched before "v"
                val versionTagPrefixes = vcsAutoVersion.versionTagPrefixes
                    .toSet()
                    .sortedDescending()

                // Maps each parsable version tag to its peeled ref; duplicate versions keep the
                // later ref, and the map keeps tag-list order.
                val tags = git.tagList().call()
                    .asSequence()
                    .mapNotNull { tagRef ->
                        val name = tagRef.name.substring(R_TAGS.length)

                        val versionTagPrefix = versionTagPrefixes.find { name.startsWith(it) }
                        if (versionTagPrefix != null) {
                            val version = name.substring(versionTagPrefix.length)
                                .trim()
                                .let {
                                    // Tags whose remainder is not valid semver are skipped rather
                                    // than failing the build.
                                    try {
                                        Version.valueOf(it)
                                    } catch (ignored: Exception) {
                                        null
                                    }
                                }

                            if (version != null) {
                                // Peeling gives annotated tags the id of the commit they point to;
                                // lightweight tags match through objectId below.
                                version to repository.refDatabase.peel(tagRef)
                            } else {
                                null
                            }
                        } else {
                            null
                        }
                    }
                    .toMap()

                var commitsCounter = 0
                // commitIndex counts commits between HEAD and the checked one. The return inside
                // the lambda leaves calculateVersion at the first tagged commit; if several
                // version tags mark it, the first in map order wins.
                git.log().call().forEachIndexed { commitIndex, revCommit ->
                    commitsCounter++
                    tags.entries.find { (_, tagRef) ->
                        tagRef.peeledObjectId == revCommit.id || tagRef.objectId == revCommit.id
                    }?.let { (tagVersion, _) ->
                        return if (commitIndex == 0) {
                            // HEAD itself is tagged: v1.2.0 on clean main yields "1.2.0".
                            if (preRelease.isEmpty()) {
                                tagVersion.toString()
                            } else {
                                tagVersion.setPreReleaseVersion(preRelease).toString()
                            }
                        } else {
                            // Tag found 3 commits back on clean main: 1.2.0 becomes
                            // 1.2.0-commit-0003.
                            val preReleaseFull = PRE_RELEASE_FORMAT.format(
                                preReleasePrefix,
                                commitIndex,
                                preReleaseSuffix
                            )
                            tagVersion.setPreReleaseVersion(preReleaseFull).toString()
                        }
                    }
                }

                // No tagged commit was reached, so the counter equals the whole log length: 5
                // commits on clean main give "0.0.0-commit-0005".
                val preReleaseFull = PRE_RELEASE_FORMAT.format(
                    preReleasePrefix,
                    commitsCounter,
                    preReleaseSuffix
                )
                return Version.forIntegers(0, 0, 0)
                    .setPreReleaseVersion(preReleaseFull)
                    .toString()
            }
        }
    }

}
