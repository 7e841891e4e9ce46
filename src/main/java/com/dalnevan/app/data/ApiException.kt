package com.dalnevan.app.data

/** 接口错误，附带错误码（默认 0） */
class ApiException(message: String, val code: Int = 0) : Exception(message)
