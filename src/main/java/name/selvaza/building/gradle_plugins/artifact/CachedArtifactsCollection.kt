package name.selvaza.building.gradle_plugins.artifact

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipFile
import name.selvaza.building.gradle_plugins.utils.concurrentSetOf
import name.selvaza.building.gradle_plugins.utils.forEachClassFile
import name.selvaza.building.gradle_plugins.utils.isZipFile
import name.selvaza.building.gradle_plugins.utils.resourcePathToClassName

/**
 * The classes held by the jars, zips and class directories of a classpath. What each file holds is
 * read once and cached, keyed by the file, until [clearCache] (see ArtifactsCacheCleanerPlugin).
 */
class CachedArtifactsCollection(private val files: Iterable<File>) {

    companion object {
        private val classNamesByFile = ConcurrentHashMap<File, Set<String>>()

        fun clearCache() = classNamesByFile.clear()

        private fun readClassNames(file: File): Set<String> {
            val classNames = concurrentSetOf<String>()
            when {
                isZipFile(file) -> ZipFile(file).use { zip ->
                    zip.entries().asSequence()
                        .filter { it.name.endsWith(".class") }
                        .forEach { classNames += resourcePathToClassName(it.name) }
                }
                file.isDirectory -> forEachClassFile(file) { classNames += resourcePathToClassName(relativeTo(file).path) }
            }
            return classNames
        }
    }

    fun containsClass(className: String) = files.any {
        className in classNamesByFile.computeIfAbsent(it.absoluteFile, ::readClassNames)
    }

}
