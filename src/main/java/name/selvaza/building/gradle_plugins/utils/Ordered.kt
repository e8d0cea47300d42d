package name.selvaza.building.gradle_plugins.utils

/**
 * Sorts by [order], lowest first; implementations that don't override it share the default 0.
 */
public interface Ordered : Comparable<Ordered> {

    public val order: Int get() = 0

    override fun compareTo(other: Ordered): Int = order.compareTo(other.order)

}
