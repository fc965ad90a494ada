/*
 * Holds fields recognized from a prescription and turns them into data a React Native bridge can
 * read. asReadableMap first recomputes errors and then the age range, serializes the object with
 * Gson, parses that text with org.json, and copies it recursively into WritableMap and
 * WritableArray values. birthday never leaves the object; only the ageRange derived from it does.
 * getErrors recomputes errors on its own, so it does not depend on asReadableMap being called
 * first.
 */
package com.lanlabex.model

import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.GsonBuilder

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class PrescriptionForm {
    var insuranceInstitutionCode: String? = null
    var type: PrescriptionType? = null
    var chargable: Boolean = false
    /**
     * Written only by computeAgeRange, as an AgeRange displayName rather than the enum.
     */
    var ageRange: String? = null

    /**
     * Transient keeps birthday out of Gson output, so the JSON shows only the derived ageRange.
     */
    @Transient
    var birthday: String? = null
    var date: String? = null
    var prescriptions: Array<Prescription> = arrayOf()
    var errors: Array<RecognitionError> = arrayOf()
        /**
         * The JvmName avoids a JVM signature clash with getErrors(), which returns a
         * WritableArray.
         */
        @JvmName("getErrorArray")
        get() = field


    /**
     * Starts from an empty array on each call, so repeated calls never pile up duplicate errors.
     */
    protected open fun computeErrors() {
        this.errors = arrayOf()
        if (this.birthday == null) {
            this.errors += RecognitionError.noBirthdayFound
        }
        if (this.insuranceInstitutionCode == null) {
            this.errors += RecognitionError.noInsuranceInstitutionCodeFound
        }
        if (this.date == null) {
            this.errors += RecognitionError.noDateFound
        }
        if (this.prescriptions.isEmpty()) {
            this.errors += RecognitionError.noPZNFound
        }
        if (this.prescriptions.size > 3) {
            this.errors += RecognitionError.tooManyPZNFound
        }
    }

    /**
     * Leaves ageRange unchanged when birthday is null, and a parse failure is caught and printed.
     */
    private fun computeAgeRange() {
        try {
            val bd = birthday ?: return
            val date: Date = SimpleDateFormat("dd.MM.yyyy", Locale.ROOT).parse(bd) ?: return

            // Example: age 21 gives "18TO21"; 17, or a negative age from a future birthday, gives
            // "until17"; 22 gives "from22".
            when (val age: Int = this.getAge(date)) {
                in 18..21 -> {
                    this.ageRange = AgeRange.AGE18TO21.displayName
                }
                in Int.MIN_VALUE..17 -> {
                    this.ageRange = AgeRange.UNTIL17.displayName
                }

                else -> {
                    this.ageRange = AgeRange.FROM22.displayName
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Whole years: the year difference, minus one while this year's birthday is not yet reached.
     */
    private fun getAge(dateOfBirth: Date): Int {
        val dob = GregorianCalendar()
        dob.setTime(dateOfBirth)

        // Two-digit years are taken as 19xx
        if (dob.get(Calendar.YEAR) < 100) {
            // Year 85 becomes 1985, and year 5 becomes 1905.
            dob.set(Calendar.YEAR, dob.get(Calendar.YEAR) + 1900)
        }

        val now = Calendar.getInstance()
        var age = now.get(Calendar.YEAR) - dob.get(Calendar.YEAR)
        // Month and day, not the day of the year, which a leap year shifts.
        if (now.get(Calendar.MONTH) * 100 + now.get(Calendar.DAY_OF_MONTH) < dob.get(Calendar.MONTH) * 100 + dob.get(Calendar.DAY_OF_MONTH))
            // Example: a birthday with month index 6 and day 15 gives 615, against 510 today, so
            // it is still ahead and one year is removed.
            age -= 1
        return age
    }

    /**
     * Recomputes errors and age range first, so the JSON reflects the current fields.
     */
    private fun toJson(): String {
        computeErrors()
        computeAgeRange()

        val gson = GsonBuilder().setPrettyPrinting().create()
        // Gson serializes the runtime class, so an EPrescriptionForm also emits collectionToken;
        // null fields are left out, and errors become message/code objects.
        return gson.toJson(this)
    }

    fun isValid(): Boolean {
        // True if even one field was recognized, unlike computeErrors, which wants all of them.
        return this.prescriptions.isNotEmpty() || this.birthday != null || this.date != null || this.ageRange != null || this.insuranceInstitutionCode != null
    }

    fun asReadableMap(): WritableMap? {
        // The Gson text is parsed again, so the bridge gets exactly Gson's field names and shapes;
        // a JSONException propagates.
        return convertJsonToMap(JSONObject(toJson()))
    }

    @Throws(JSONException::class)
    private fun convertJsonToMap(jsonObject: JSONObject): WritableMap {
        val map: WritableMap = WritableNativeMap()
        val iterator = jsonObject.keys()

        while (iterator.hasNext()) {
            val key = iterator.next()
            // Values of any other type, such as Long, are stored as their toString text.
            when (val value: Any = jsonObject.get(key)) {
                is JSONObject -> {
                    // Nested objects, such as the collectionToken map, are converted recursively.
                    map.putMap(key, convertJsonToMap(value))
                }

                is JSONArray -> {
                    map.putArray(key, convertJsonToArray(value))
                }

                is Boolean -> {
                    map.putBoolean(key, value)
                }

                is Int -> {
                    map.putInt(key, value)
                }

                is Double -> {
                    map.putDouble(key, value)
                }

                is String -> {
                    map.putString(key, value)
                }

                else -> {
                    map.putString(key, value.toString())
                }
            }
        }
        return map
    }

    @Throws(JSONException::class)
    private fun convertJsonToArray(jsonArray: JSONArray): WritableArray {
        val totalArray: WritableNativeArray = WritableNativeArray()

        for (index in 0 until jsonArray.length()) {
            val value: Any = jsonArray.get(index)
            when (value) {
                is JSONObject -> {
                    // Each prescription arrives here as a nested object.
                    totalArray.pushMap(convertJsonToMap(value))
                }

                is JSONArray -> {

                    totalArray.pushArray(convertJsonToArray(value))
                }

                is Boolean -> {
                    totalArray.pushBoolean(value)
                }

                is Int -> {
                    totalArray.pushInt(value)
                }

                is Double -> {
                    totalArray.pushDouble(value)
                }

                is String -> {
                    totalArray.pushString(value)
                }

                else -> {
                    totalArray.pushString(value.toString())
                }
            }
        }
        return totalArray
    }

    @Throws(JSONException::class)
    fun getErrors(): WritableArray {
        // Recomputed here as well, so the result never depends on an earlier toJson call.
        this.computeErrors()

        val jsArray: WritableNativeArray = WritableNativeArray()

        if(this.errors.isNotEmpty()) {
            for (error in this.errors) {
                // toString gives the constant name, for example "noPZNFound", not the message or
                // code found in the JSON form.
                jsArray.pushString(error.toString())
            }
        }

        return jsArray
    }
}
