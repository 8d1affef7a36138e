/*
 * Holds a nullable dial code, mobile number and integer type under Gson keys matching their names.
 */
package com.rendara.aillo.core.model

import com.google.gson.annotations.SerializedName

data class VerifyCodeModel(

	@field:SerializedName("dialCode")
	var dialCode: String?,

	@field:SerializedName("mobile")
	var mobile: String?,

	@field:SerializedName("type")
	var type: Int?
)
