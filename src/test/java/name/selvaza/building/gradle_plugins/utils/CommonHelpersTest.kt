/*
 * Tests assorted helpers. They cover a Jtwig environment that escapes values as Java string
 * literals, reading HTTP bodies in the charset their content type declares, and an ASM visitor
 * that passes on only class info. They also cover class and resource path names, zip detection,
 * field access by reflection through a superclass, recursive deletion, and how use reports a
 * failing close.
 */
package name.selvaza.building.gradle_plugins.utils

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import name.selvaza.building.gradle_plugins.classesJar
import org.jtwig.JtwigModel
import org.jtwig.JtwigTemplate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor

/**
 * The private field lives in Base, and Derived declares none, so setField and getField called on
 * Derived must find it in the superclass.
 */
open class Base {
    private var secret = "a"
}

class Derived : Base()

class CommonHelpersTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun `jtwig escapes as a java string literal where escaping applies`() {
        val template = JtwigTemplate.inlineTemplate(
            "{{ value }}|{% autoescape %}{{ value }}{% endautoescape %}",
            JavaEnvironmentConfiguration()
        )
        // The value holds quotes, a backslash and a newline, and escaped holds their Java escapes.
        // Outside autoescape the value is rendered as it is.
        val value = "say \"hi\"\\\n"
        val escaped = "say \\\"hi\\\"\\\\\\n"
        assertEquals("$value|$escaped", template.render(JtwigModel.newModel().with("value", value)))
    }

    @Test
    fun `http bodies in the charset of their content type`() {
        // Port 0 lets the system pick a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Every path gets the body in ISO-8859-1, where é is a single byte that isn't valid UTF-8
        // on its own. Only /ok gets status 200.
        server.createContext("/") { exchange ->
            val body = "café".toByteArray(Charsets.ISO_8859_1)
            exchange.responseHeaders.add("Content-Type", "text/plain; charset=ISO-8859-1")
            exchange.sendResponseHeaders(if (exchange.requestURI.path == "/ok") 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            assertEquals("café", URL("$base/ok").httpBody)
            // A 404 response and a file URL, which isn't HTTP, must both raise
            // IllegalStateException.
            for (url in listOf("$base/missing", tmp.newFile().toURI().toString())) {
                assertTrue(runCatching { URL(url).httpBody }.exceptionOrNull() is IllegalStateException)
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun `class files and their names`() {
        val seen = mutableListOf<String?>()
        val recorder = object : ClassVisitor(ASM_API) {
            override fun visit(version: Int, access: Int, name: String?, signature: String?, superName: String?, interfaces: Array<out String>?) {
                seen += listOf(name, superName)
            }

            override fun visitField(access: Int, name: String?, descriptor: String?, signature: String?, value: Any?): FieldVisitor? {
                seen += name
                return null
            }

            override fun visitMethod(access: Int, name: String?, descriptor: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
                seen += name
                return null
            }
        }
        val bytes = javaClass.classLoader.getResourceAsStream(classToResourcePath(Base::class.java))!!.readBytes()
        // The expected list holds only the class name and the superclass, so OnlyClassInfoVisitor
        // must not pass on the field secret or the constructor to the recorder.
        ClassReader(bytes).accept(OnlyClassInfoVisitor(recorder), 0)
        assertEquals(listOf("name/selvaza/building/gradle_plugins/utils/Base", "java/lang/Object"), seen)

        assertEquals("a/b/C\$D.class", classToResourcePath("a.b.C\$D"))
        // Both a leading slash and backslash separators map to the dotted name.
        assertEquals(listOf("a.b.C", "a.b.C"), listOf("/a/b/C.class", "a\\b\\C.class").map(::resourcePathToClassName))
        // Only the jar counts as a zip; an empty file and a directory don't.
        assertEquals(listOf(true, false, false), listOf(classesJar(tmp.newFile(), "a.A"), tmp.newFile(), tmp.root).map(::isZipFile))
    }

    @Test
    fun `reflection and files`() {
        val derived = Derived()
        Derived::class.java.setField(derived, "secret", "b")
        assertEquals("b", Derived::class.java.getField(derived, "secret"))
        assertTrue(runCatching { Derived::class.java.getField(derived, "missing") }.exceptionOrNull() is NoSuchFieldException)

        val tree = tmp.newFolder("tree")
        tree.resolve("a/b").mkdirs()
        tree.resolve("a/b/c.txt").writeText("c")
        tree.forceDeleteRecursively()
        assertFalse(tree.exists())

        var closes = 0
        val failure = runCatching {
            // Close must run exactly once, and its failure must be attached as suppressed to the
            // block's failure, which is the one thrown.
            AutoCloseable { closes++; throw IOException("close") }.use { throw IllegalStateException("block") }
        }.exceptionOrNull()!!
        assertEquals(1, closes)
        assertEquals("block", failure.message)
        assertEquals("close", failure.suppressed.single().message)
    }

}
