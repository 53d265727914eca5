package org.amnezia.awg.util

/**
 * The text shown for an error: the message of its innermost cause, which says what went wrong,
 * or that cause's class name when it has no message.
 */
object ErrorMessages {
    operator fun get(throwable: Throwable): String {
        var cause = throwable
        while (true) cause = cause.cause?.takeIf { it !== cause } ?: break
        return cause.message?.takeIf { it.isNotBlank() } ?: cause.javaClass.simpleName
    }
}
