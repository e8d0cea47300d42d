/*
 * Builds a Jtwig environment configuration from the library's default parts for resources,
 * parsing, values, rendering, property resolution and functions, but swaps in
 * JavaEscapeEngineConfiguration so templates can use Java string escaping.
 */
package name.selvaza.building.gradle_plugins.utils

import org.jtwig.environment.EnvironmentConfiguration
import org.jtwig.functions.config.DefaultJtwigFunctionList
import org.jtwig.parser.config.DefaultJtwigParserConfiguration
import org.jtwig.property.configuration.DefaultPropertyResolverConfiguration
import org.jtwig.render.config.DefaultRenderConfiguration
import org.jtwig.render.expression.calculator.enumerated.config.DefaultEnumerationListStrategyList
import org.jtwig.resource.config.DefaultResourceConfiguration
import org.jtwig.value.config.DefaultValueConfiguration

/**
 * The trailing map and the two lists are passed empty.
 */
public class JavaEnvironmentConfiguration : EnvironmentConfiguration(
    DefaultResourceConfiguration(),
    DefaultEnumerationListStrategyList(),
    DefaultJtwigParserConfiguration(),
    DefaultValueConfiguration(),
    DefaultRenderConfiguration(),
    JavaEscapeEngineConfiguration(),
    DefaultPropertyResolverConfiguration(),
    DefaultJtwigFunctionList(),
    emptyMap(),
    emptyList(),
    emptyList()
)
