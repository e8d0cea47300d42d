/*
 * A Jtwig escape engine that applies Commons Lang's Java string escaping to template output; null
 * stays null.
 */
package name.selvaza.building.gradle_plugins.utils

import org.apache.commons.lang3.StringEscapeUtils
import org.jtwig.escape.EscapeEngine

public object JavaEscapeEngine : EscapeEngine {
    override fun escape(input: String?): String? = StringEscapeUtils.escapeJava(input)
}
