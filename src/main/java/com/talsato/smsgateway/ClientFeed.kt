/*
 * Holds one client's id, name, optional mobile number and cars.
 */
package com.talsato.smsgateway

data class ClientFeed(
    val clientId: Long,
    val clientName: String,
    val mobileNumber: String?,
    val cars: List<Car>,
)
