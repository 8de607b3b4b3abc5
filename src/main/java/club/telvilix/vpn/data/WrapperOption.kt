/*
 * Holds three strings, an id, a name and a desc, compared by value.
 */
package club.telvilix.vpn.data

data class WrapperOption(val id: String, val name: String, val desc: String)
