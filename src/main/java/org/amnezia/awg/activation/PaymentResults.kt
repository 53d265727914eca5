package org.amnezia.awg.activation

/** httpStatus is the server's status, 0 when no response stands behind the failure. */
class PaymentException(message: String, val httpStatus: Int = 0) : Exception(message)

data class PaymentResult(val paymentUrl: String, val orderId: String, val claimToken: String)

/** activation is set only for the "ready" status. */
data class PaymentClaimResult(val status: String, val activation: ActivationResult?)
