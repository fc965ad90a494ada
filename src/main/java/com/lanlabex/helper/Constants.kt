/*
 * Holds precompiled patterns in a companion object, built once and shared by every caller.
 */
package com.lanlabex.helper

class Constants {
    class Regex {
        companion object {
            val pznNumber: kotlin.text.Regex = "\\b[0-9]{7,8}\\b".toRegex()
            /**
             * Day and month must be two digits, separators may repeat, and the century is
             * optional.
             */
            val date: kotlin.text.Regex = "(0[1-9]|[12][0-9]|3[01])[ /.]+(0[1-9]|1[012])[ /.]+(19|20)?\\d\\d"
                .toRegex()

            val amount: kotlin.text.Regex = "[0-9]{1,2}\\s?x".toRegex()
            val doseIdentifier: kotlin.text.Regex = "\\d-\\d-\\d-\\d".toRegex()
        }
    }
}
