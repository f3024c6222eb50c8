package utils

// Non-numeric text reads as 0.
fun String.safeToInt(): Int = trim().toIntOrNull() ?: 0
