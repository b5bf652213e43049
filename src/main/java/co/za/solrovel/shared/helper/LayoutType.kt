/*
 * Selects whether playable children show as list or grid.
 */
package co.za.solrovel.shared.helper

enum class LayoutType {
    LIST,
    GRID
}
