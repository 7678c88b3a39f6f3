// Stand-in for the host's logging (rs.core): lines go to the run's trace.
@file:JvmName("MpLoggerKt")

package rs.core

fun log(message: String?) = host.Trace.line("log: $message")

fun info(message: String?) = host.Trace.line("info: $message")

fun warning(message: String?) = host.Trace.line("warning: $message")

fun severe(message: String?) = host.Trace.line("severe: $message")
