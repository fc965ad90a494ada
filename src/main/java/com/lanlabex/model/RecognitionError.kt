/*
 * Fixed set of recognition failures, each with a readable message and a numeric code; the
 * JsonAdapter annotation makes Gson emit both fields through EnumByValueAdapter.
 */
package com.lanlabex.model

import com.google.gson.annotations.JsonAdapter

@JsonAdapter(value = EnumByValueAdapter::class)
enum class RecognitionError(override val message: String, override val code: Int) : RecognitionErrorInterface {
    /**
     * Codes group by tens: 1x general, 2x insurance code, 3x dates, 4x PZN count.
     */
    noResultFound(message = "Result of TextRecognizer not found.", code = 11),
    noInsuranceInstitutionCodeFound(message = "No Insurance institution code found.", code = 20),
    noBirthdayFound(message = "No birthday found.", code = 31),
    noDateFound(message = "No prescription date found.", code = 30),
    tooManyPZNFound(message = "Too many pzn codes found", code = 41),
    noPZNFound(message = "No pzn codes found", code = 40),
    noCollectionToken(message = "No collection token", code = 12);
}
