/*
 * Checks event name characters: ASCII letters, and any character outside letters, digits and
 * underscore.
 */
package guru.core.analytics.utils

internal object EventChecker {

    fun isAlphabet(ch: Char): Boolean {
        return (ch in 'a'..'z' || ch in 'A'..'Z')
    }

    fun containsNonAlphaNumeric(name: String): Boolean {
        return name.contains(nonAlphaNumeric)
    }

    private val nonAlphaNumeric = "[^a-zA-Z0-9_]".toRegex()
}
