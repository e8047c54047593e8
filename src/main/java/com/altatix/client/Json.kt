package com.altatix.client

import tools.jackson.databind.DeserializationFeature
import tools.jackson.databind.ObjectMapper
import tools.jackson.module.kotlin.jacksonMapperBuilder

/** The one JSON mapper: Kotlin data classes read back what was written, and unknown keys are ignored. */
object Json {
    val mapper: ObjectMapper = jacksonMapperBuilder()
        .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
        .build()

    fun write(value: Any?): String = mapper.writeValueAsString(value)
}
