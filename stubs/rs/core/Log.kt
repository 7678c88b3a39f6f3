// Stand-in for the host's logging (rs.core): lines go to the run's trace on standard output.
@file:JvmName("MpLoggerKt")

package rs.core

fun log(message: String?) = println("log: $message")

fun p(message: String?) = println("log: $message")

fun info(message: String?) = println("info: $message")

fun printLog(message: String?) = println("log: $message")

fun warning(message: String?) = println("warning: $message")

fun severe(message: String?) = println("severe: $message")
