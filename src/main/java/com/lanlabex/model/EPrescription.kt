/*
 * A Prescription with a token URL, description and dosage, each null until set.
 */
package com.lanlabex.model

/**
 * A prescription read from an e-prescription printout, with the URL from the collection token.
 */
class EPrescription : Prescription() {
    var url: String? = null
    var description: String? = null
    var dosage: String? = null
}
