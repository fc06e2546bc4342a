// Stand-in for the Bazaar billing SDK (Poolakey).
package ir.cafebazaar.poolakey.entity

class PurchaseInfo(val originalJson: String, val dataSignature: String)

class SkuDetails(val sku: String, val type: String, val price: String, val title: String, val description: String)
