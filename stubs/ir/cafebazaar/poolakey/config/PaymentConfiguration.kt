// Stand-in for the Bazaar billing SDK (Poolakey): it checks no key.
package ir.cafebazaar.poolakey.config

class PaymentConfiguration(localSecurityCheck: SecurityCheck)

sealed class SecurityCheck {
  class Enable(rsaPublicKey: String) : SecurityCheck()
}
