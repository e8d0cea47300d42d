/*
 * Registers JavaEscapeEngine as "java" next to Jtwig's default escape engines, with "none" and
 * "java" as the configured engine names; Guava's builder throws on a duplicate "java" key.
 */
package name.selvaza.building.gradle_plugins.utils

import com.google.common.collect.ImmutableMap
import org.jtwig.escape.EscapeEngine
import org.jtwig.escape.config.DefaultEscapeEngineConfiguration
import org.jtwig.escape.config.EscapeEngineConfiguration

public class JavaEscapeEngineConfiguration : EscapeEngineConfiguration(
    "none",
    "java",
    ImmutableMap.builder<String, EscapeEngine>()
        .putAll(DefaultEscapeEngineConfiguration().escapeEngineMap)
        .put("java", JavaEscapeEngine)
        .build()
)
