/*
 * Contract for errors that carry a readable message and a numeric code.
 */
package com.lanlabex.model

interface RecognitionErrorInterface {
    val message: String
    val code: Int
}
