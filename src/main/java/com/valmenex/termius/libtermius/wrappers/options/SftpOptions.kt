/*
 * Turns a numeric SFTP status code into the text shown to the user.
 */
package com.valmenex.termius.libtermius.wrappers.options

/** SFTP status codes (draft-ietf-secsh-filexfer-02) as text for the user. */
class SftpOptions {
    companion object {
        /**
         * Codes 0 to 8 have fixed text; any other code, such as 12, gives "Unknown error 12", so
         * the number still reaches the user.
         */
        fun getErrorByCode(code: Int): String = when (code) {
            0 -> "OK"
            1 -> "End of file"
            2 -> "No such file"
            3 -> "Permission denied"
            4 -> "Failure"
            5 -> "Bad message"
            6 -> "No connection"
            7 -> "Connection lost"
            8 -> "Operation unsupported"
            else -> "Unknown error $code"
        }
    }
}
