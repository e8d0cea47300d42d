package name.selvaza.building.gradle_plugins.utils

import org.gradle.api.JavaVersion
import org.objectweb.asm.Opcodes

public object Constants {
    public val DEFAULT_SOURCE_COMPATIBILITY: JavaVersion = JavaVersion.VERSION_1_8
    public val DEFAULT_TARGET_COMPATIBILITY: JavaVersion = JavaVersion.VERSION_1_8
}

/**
 * The API level of the ASM library on the classpath.
 */
public const val ASM_API: Int = Opcodes.ASM7
