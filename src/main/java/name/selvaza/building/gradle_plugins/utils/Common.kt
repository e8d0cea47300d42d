/*
 * Shared helpers for a Gradle plugin: mapping class names to and from .class resource paths,
 * finding class files in directories and zip archives, reflective field access up the superclass
 * chain, and string, file and stream utilities. Every getField and setField overload finds its
 * Field through getDeclaredFieldFromHierarchy and makes it accessible before use. The file helpers
 * return their receiver so calls can be chained, for example createParentDirectories before
 * writing.
 */
package name.selvaza.building.gradle_plugins.utils

import java.io.File
import java.io.IOException
import java.lang.reflect.Field
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.time.Duration
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.stream.Stream
import java.util.stream.StreamSupport
import java.util.zip.ZipException
import java.util.zip.ZipFile
import kotlin.jvm.JvmName
import org.apache.commons.lang3.StringEscapeUtils

/**
 * Gives the classpath resource path of a binary class name, e.g. "a.b.C" becomes "a/b/C.class",
 * and "a.b.C$D" keeps its "$".
 */
fun classToResourcePath(className: String) = className.replace('.', '/') + ".class"

fun classToResourcePath(clazz: Class<*>) = classToResourcePath(clazz.name)


/**
 * Accepts either slash style: "/a/b/C.class" becomes ".a.b.C.class", trim drops the leading dot,
 * and cutting the last six characters leaves "a.b.C"; an input shorter than ".class" makes
 * substring throw.
 */
fun resourcePathToClassName(path: String) = path
        .replace('/', '.')
        .replace('\\', '.')
        .trim('.')
        .let { it.substring(0, it.length - ".class".length) }


/**
 * Directories and missing paths give false without opening anything; only ZipException is caught,
 * so other I/O errors propagate.
 */
fun isZipFile(file: File) = when {
    !file.isFile -> false

    else -> try {
        ZipFile(file).use {
            it.entries()
            true
        }
    } catch (e: ZipException) {
        false
    }
}


/**
 * Walks classesDir recursively and runs action with each regular file ending in ".class" as its
 * receiver.
 */
fun forEachClassFile(classesDir: File, action: File.() -> Unit) = classesDir.walk()
        .filter { it.isFile }
        .filter { it.name.endsWith(".class") }
        .forEach(action)


/**
 * Backed by ConcurrentHashMap keys, so the set rejects null elements.
 */
inline fun <reified T> concurrentSetOf(): MutableSet<T> = Collections.newSetFromMap<T>(ConcurrentHashMap())

inline fun <reified T> concurrentSetOf(vararg elements: T): MutableSet<T> {
    val set = concurrentSetOf<T>()
    set.addAll(elements)
    return set
}


/**
 * Reads the named field of any visibility, declared on this class or a superclass; obj must be
 * typed as a subtype of C.
 */
inline fun <C, reified O : C> Class<C>.getField(obj: O, name: String): Any? {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    return field.get(obj)
}

/**
 * For a primitive argument, Kotlin picks the matching typed overload below, whose setXxx call
 * avoids boxing.
 */
inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Any?) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.set(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Boolean) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setBoolean(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Byte) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setByte(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Char) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setChar(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Short) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setShort(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Int) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setInt(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Long) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setLong(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Float) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setFloat(obj, value)
}

inline fun <C, reified O : C> Class<C>.setField(obj: O, name: String, value: Double) {
    val field = getDeclaredFieldFromHierarchy(name)
    field.isAccessible = true
    field.setDouble(obj, value)
}

/**
 * Tries this class first, then each superclass in turn, e.g. a field of Base is found from Derived
 * on the second step. The search ends at Object, or at a null superclass for interfaces, and
 * rethrows the last NoSuchFieldException.
 */
fun Class<*>.getDeclaredFieldFromHierarchy(name: String): Field {
    var clazz = this
    while (true) {
        try {
            return clazz.getDeclaredField(name)
        } catch (e: NoSuchFieldException) {
            if (Any::class.java == clazz) throw e
            clazz = clazz.superclass ?: throw e
        }
    }
}


/**
 * Abstract classes pass this check; annotation types fail it because they are interfaces.
 */
val Class<*>.isConcreteClass: Boolean get() = (!isInterface && !isEnum && !isPrimitive && !isArray && !isAnonymousClass && !isLocalClass && !isSynthetic)


inline fun String?.default(value: String = ""): String = this ?: value

/**
 * Both null and "" become null, while a blank " " is kept.
 */
fun String?.nullIfEmpty(): String? = if (isNullOrEmpty()) null else this


/**
 * URLEncoder uses form encoding, so a space becomes "+", not "%20".
 */
fun String.encodeURIComponent(): String = URLEncoder.encode(this, "UTF-8")

fun String.decodeURIComponent(): String = URLDecoder.decode(this, "UTF-8")


fun String.escapeJava(): String = StringEscapeUtils.escapeJava(this)


/**
 * setLength(0) keeps the existing capacity.
 */
fun StringBuilder.clear(): StringBuilder {
    setLength(0)
    return this
}


/**
 * Deletes a file or empty directory if present; a non-empty directory makes Files.delete throw.
 */
fun File.forceDelete() = apply {
    if (exists()) Files.delete(toPath())
}

/**
 * Deletes depth-first: files as they are visited, and each directory after its contents. Any
 * delete failure stops the walk with an IOException.
 */
fun File.forceDeleteRecursively() = apply {
    if (exists()) {
        Files.walkFileTree(toPath(), object : SimpleFileVisitor<Path>() {
            @Throws(IOException::class)
            override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                Files.delete(file)
                return FileVisitResult.CONTINUE
            }

            @Throws(IOException::class)
            override fun postVisitDirectory(dir: Path, exc: IOException?): FileVisitResult {
                Files.delete(dir)
                return FileVisitResult.CONTINUE
            }
        })
    }
}


fun File.createDirectories() = apply {
    Files.createDirectories(absoluteFile.toPath())
}

/**
 * absoluteFile ensures a bare relative name such as "out.txt" still has a parent directory.
 */
fun File.createParentDirectories() = apply {
    Files.createDirectories(absoluteFile.parentFile.toPath())
}


/**
 * Nulls fail isInstance and are dropped.
 */
fun <T, R : T> Stream<T>.filterIsInstance(type: Class<R>): Stream<R> = filter(type::isInstance).map(type::cast)


/**
 * Both overloads erase to the same JVM signature, so distinct JvmNames are required.
 */
@JvmName("flatMapCollection")
inline fun <T, R> Stream<T>.flatMap(crossinline mapper: T.() -> Collection<R>) = flatMap { it.mapper().stream() }
@JvmName("flatMapIterable")
inline fun <T, R> Stream<T>.flatMap(crossinline mapper: T.() -> Iterable<R>) = flatMap { StreamSupport.stream(it.mapper().spliterator(), false) }

/**
 * Executes the given [block] function on this resource and then closes it down correctly whether an exception
 * is thrown or not.
 *
 * @param block a function to process this [AutoCloseable] resource.
 * @return the result of [block] function invoked on this resource.
 */
inline fun <T : AutoCloseable?, R> T.use(block: (T) -> R): R {
    // The flag stops finally from closing a second time after the catch has closed. A close
    // failure is attached as suppressed to the original exception. Throwables that are not
    // Exceptions skip the catch and are closed in finally.
    var closed = false
    try {
        return block(this)
    } catch (e: Exception) {
        closed = true
        try {
            this?.close()
        } catch (closeException: Exception) {
            e.addSuppressed(closeException)
        }
        throw e
    } finally {
        if (!closed) {
            this?.close()
        }
    }
}

/**
 * Five-second default shared by I/O callers.
 */
public val DEFAULT_IO_TIMEOUT = Duration.ofSeconds(5)
