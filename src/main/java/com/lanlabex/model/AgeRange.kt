/*
 * Age brackets; displayName is the string PrescriptionForm stores in ageRange.
 */
package com.lanlabex.model

enum class AgeRange(val displayName: String) {
    UNTIL17("until17"),
    AGE18TO21("18TO21"),
    FROM22("from22");

}
