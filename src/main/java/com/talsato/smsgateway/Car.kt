package com.talsato.smsgateway

/** One car of a client: its parking code, the message to text and its plate number. */
data class Car(
    val parkingCode: String,
    val message: String,
    val carNumber: String,
)
