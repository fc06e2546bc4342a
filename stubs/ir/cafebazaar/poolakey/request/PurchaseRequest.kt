// Stand-in for the Bazaar billing SDK (Poolakey).
package ir.cafebazaar.poolakey.request

class PurchaseRequest(val productId: String, val offerId: String)
