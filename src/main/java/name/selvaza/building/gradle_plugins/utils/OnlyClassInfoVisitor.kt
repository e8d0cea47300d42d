/*
 * An ASM class visitor that drops every field and method by returning null, so only class-level
 * events reach the wrapped visitor cv.
 */
package name.selvaza.building.gradle_plugins.utils

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.FieldVisitor
import org.objectweb.asm.MethodVisitor

public class OnlyClassInfoVisitor(cv: ClassVisitor?) : ClassVisitor(ASM_API, cv) {
    override fun visitField(access: Int, name: String?, fieldDesc: String?, signature: String?, value: Any?): FieldVisitor? {
        return null
    }

    override fun visitMethod(access: Int, name: String?, methodDesc: String?, signature: String?, exceptions: Array<out String>?): MethodVisitor? {
        return null
    }
}
