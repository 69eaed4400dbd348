/*
 * Defines the server root address as a compile-time string constant.
 */
package com.teldefen.hmr

const val BASE_URL = "https://erp.example/"
