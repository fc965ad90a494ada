package com.lanlabex.recognition

fun String.isValidPZNNumber(): Boolean {
    if(this.length < 7) {
        return false
    }
    var code: String = this
    // Seven-digit codes get a leading zero. A trailing ')' is stripped only after this length
    // check.
    if (code.length == 7) {
        code = "0$code"
    }
    if (code.last() == ')') {
        code = code.dropLast(1)
    }
    val controlDigit = code.last().toString().toIntOrNull()

    // Digits are weighted 1, 2, 3… and non-digits count as 0. For 0123456 the sum is 112, and 112
    // mod 11 = 2, so 01234562 passes.
    val sum = code.dropLast(1).indices.map {
        (if (code[it].toString().toIntOrNull() != null) code[it].toString().toInt() else 0) * (it + 1)
    }.reduce { acc, i -> acc + i }
    return controlDigit == sum.rem(11)
}
