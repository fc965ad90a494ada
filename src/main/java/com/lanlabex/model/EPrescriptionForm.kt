/*
 * Adds a collection-token check to the base form's error list.
 */
package com.lanlabex.model

import java.util.ArrayList
import java.util.HashMap

class EPrescriptionForm : PrescriptionForm() {
    var collectionToken: HashMap<String, ArrayList<String>>? = null

    override fun computeErrors() {
        // super resets errors first, so anything appended before this call would be lost.
        super.computeErrors()
        if (collectionToken == null) {
            errors += RecognitionError.noCollectionToken
        }
    }
}
