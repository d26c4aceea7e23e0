/*
 * Builds a tag by hashing three parts with MD5 and returning the digest as hexadecimal: the
 * current time in milliseconds, a plus sign, and five random characters drawn from SOURCES.
 * generateString and the MD5 extension also work on their own.
 */
package com.jalratra.kiss.utilities

import java.math.BigInteger
import java.security.MessageDigest
import java.util.Random

private const val SOURCES = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890+-*/|{}[]()"

fun onlyUidTag(): String {
    return (System.currentTimeMillis().toString()
            + "+"
            + generateString(5)).MD5()
}

fun generateString(size: Int = 10): String {
    val random = Random()
    val res = CharArray(size)
    for (i in 0 until size) {
        val chars: CharArray = SOURCES.toCharArray()
        res[i] = chars[random.nextInt(chars.size)]
    }
    return String(res)
}

fun String.MD5(): String {
    try {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(this.toByteArray())
        val bytes = md5.digest()
        // BigInteger drops leading zero digits, so the hex string can be shorter than 32
        // characters; an exception yields an empty string.
        return BigInteger(1, bytes).toString(16)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return ""
}
