/*
 * Gson serializer that writes a RecognitionError as an object with its message and code instead of
 * the constant name.
 */
package com.lanlabex.model

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer

import java.lang.reflect.Type

class EnumByValueAdapter : JsonSerializer<RecognitionError> {
    override fun serialize(src: RecognitionError, typeOfSrc: Type?, context: JsonSerializationContext?): JsonElement {
        val objectEnum: JsonObject = JsonObject()
        // Example: noPZNFound becomes {"message":"No pzn codes found","code":40}.
        objectEnum.addProperty("message", src.message)
        objectEnum.addProperty("code", src.code)

        return objectEnum
    }
}
