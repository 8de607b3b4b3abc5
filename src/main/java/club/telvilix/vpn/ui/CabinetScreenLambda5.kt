/*
 * Adapts cabinetScreenBlock to a two-argument function type. The fourteen captured values go
 * through in declaration order, followed by the two invocation arguments cast to Composer and Int.
 * The same captured values are reused on every invocation.
 */
package club.telvilix.vpn.ui

import androidx.compose.runtime.Composer

private class CabinetScreenLambda5(
    val enabled: Boolean,
    val firstLong: Long,
    val firstText: String,
    val secondFlag: Boolean,
    val items: List<*>,
    val firstAction: () -> Any?,
    val secondAction: () -> Any?,
    val thirdLong: Long,
    val fourthLong: Long,
    val secondText: String,
    val thirdAction: () -> Any?,
    val firstInt: Int,
    val secondInt: Int,
    val thirdInt: Int,
) : (Any?, Any?) -> Any? {
    /**
     * A first argument that is not a Composer, or a second that is not an Int, makes the cast
     * throw before cabinetScreenBlock runs. A null argument fails the same way.
     */
    override fun invoke(p1: Any?, p2: Any?): Any? = cabinetScreenBlock(
        enabled,
        firstLong,
        firstText,
        secondFlag,
        items,
        firstAction,
        secondAction,
        thirdLong,
        fourthLong,
        secondText,
        thirdAction,
        firstInt,
        secondInt,
        thirdInt,
        p1 as Composer,
        p2 as Int,
    )
}
