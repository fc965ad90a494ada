/*
 * Holds decoded URL strings, an empty array when none are given.
 */
package com.lanlabex.model

class DataMatrixCode(val urls: Array<String> = arrayOf<String>())
