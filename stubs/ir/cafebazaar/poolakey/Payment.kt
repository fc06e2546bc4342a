// Stand-in for the Bazaar billing SDK (Poolakey); it answers unpaid, later, on the main looper.
package ir.cafebazaar.poolakey

import android.content.*
import android.os.*
import androidx.activity.result.ActivityResultRegistry
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.entity.SkuDetails
import ir.cafebazaar.poolakey.request.PurchaseRequest
import org.json.JSONObject

private val main = Handler(Looper.getMainLooper())

class Payment(private val context: Context, configuration: PaymentConfiguration) {
  private val purchases = mutableListOf<PurchaseInfo>()

  fun connect(callback: ConnectionCallback.() -> Unit) = Connection(context, ConnectionCallback().apply(callback))

  // Answers from a fixed two-product catalogue rather than asking the Bazaar app, so any other id,
  // such as "lifetime", is dropped.
  fun getSubscriptionSkuDetails(skuIds: List<String>, callback: SkuDetailsCallback.() -> Unit) =
    main.post { SkuDetailsCallback(CATALOGUE.filter { it.sku in skuIds }).callback() }

  fun getSubscribedProducts(callback: PurchaseQueryCallback.() -> Unit) =
    main.post { PurchaseQueryCallback(purchases.toList()).callback() }

  // Unlike Poolakey, no payment screen opens and the registry is ignored: an unknown id gives
  // failedToBeginFlow, a known one gives purchaseCanceled while paid is false, and once paid is
  // true it gives a purchase with an empty signature that later queries return.
  fun subscribeProduct(registry: ActivityResultRegistry, request: PurchaseRequest, callback: PurchaseCallback.() -> Unit) =
    main.post {
      val known = CATALOGUE.any { it.sku == request.productId }
      val json = JSONObject().put("productId", request.productId).put("offerId", request.offerId)
      val purchase = if (known && paid) PurchaseInfo(json.toString(), "").also { purchases += it } else null
      PurchaseCallback(known, purchase).callback()
    }

  companion object {
    const val BILLING_ACTION = "com.farsitel.bazaar.billing.BIND"
    internal var paid = false // only tests set it
    private val CATALOGUE = listOf(
      SkuDetails("premium_monthly", "subs", "150,000 IRR", "Monthly", "One month"),
      SkuDetails("premium_yearly", "subs", "1,500,000 IRR", "Yearly", "One year"),
    )
  }
}

enum class ConnectionState { Connected, Disconnected }

class Connection(private val context: Context, private val callback: ConnectionCallback) : ServiceConnection {
  private var state = ConnectionState.Disconnected
  private var bound = context.bindService(Intent(Payment.BILLING_ACTION).setPackage("com.farsitel.bazaar"), this, Context.BIND_AUTO_CREATE)
    .also { if (!it) main.post { callback.failed(IllegalStateException("Binding refused")) } }

  fun getState() = state

  // Unbinds; no callback comes after it.
  fun disconnect() {
    if (!bound) return
    bound = false
    state = ConnectionState.Disconnected
    context.unbindService(this)
  }

  override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
    if (!bound) return
    state = ConnectionState.Connected
    callback.succeed()
  }

  override fun onServiceDisconnected(name: ComponentName?) {
    if (!bound) return
    state = ConnectionState.Disconnected
    callback.dropped()
  }
}

class ConnectionCallback {
  internal var succeed = {}
  internal var failed: (Throwable) -> Unit = {}
  internal var dropped = {}
  fun connectionSucceed(block: () -> Unit) { succeed = block }
  fun connectionFailed(block: (Throwable) -> Unit) { failed = block }
  fun disconnected(block: () -> Unit) { dropped = block }
}

// Given their answer as they are set; this store never fails a query.
class SkuDetailsCallback(private val products: List<SkuDetails>) {
  fun getSkuDetailsSucceed(block: (List<SkuDetails>) -> Unit) = block(products)
  fun getSkuDetailsFailed(block: (Throwable) -> Unit) {}
}

class PurchaseQueryCallback(private val purchases: List<PurchaseInfo>) {
  fun querySucceed(block: (List<PurchaseInfo>) -> Unit) = block(purchases)
  fun queryFailed(block: (Throwable) -> Unit) {}
}

class PurchaseCallback(private val known: Boolean, private val purchase: PurchaseInfo?) {
  fun purchaseSucceed(block: (PurchaseInfo) -> Unit) = purchase?.let(block)
  fun purchaseCanceled(block: () -> Unit) { if (known && purchase == null) block() }
  fun purchaseFailed(block: (Throwable) -> Unit) {}
  fun failedToBeginFlow(block: (Throwable) -> Unit) { if (!known) block(IllegalArgumentException("Unknown product")) }
}
