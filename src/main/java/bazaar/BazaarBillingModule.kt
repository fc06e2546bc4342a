/*
 * Exposes the Poolakey billing client to JavaScript as an Expo module for connecting, looking up
 * products, listing subscriptions and buying one, with every call run on the main queue. Each call
 * first puts its promise in a timeout map. The shared resolve and reject helpers act only while
 * the promise is still in that map, so whichever of a callback, the timer or a disconnect comes
 * first settles it and later attempts do nothing. The other calls need a live client from an
 * earlier connect.
 */
package bazaar

import android.os.Handler
import android.os.Looper

import androidx.activity.ComponentActivity

import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import ir.cafebazaar.poolakey.Connection
import ir.cafebazaar.poolakey.ConnectionState
import ir.cafebazaar.poolakey.Payment
import ir.cafebazaar.poolakey.config.PaymentConfiguration
import ir.cafebazaar.poolakey.config.SecurityCheck
import ir.cafebazaar.poolakey.entity.PurchaseInfo
import ir.cafebazaar.poolakey.request.PurchaseRequest

class BazaarBillingModule : Module() {
  private var client: Payment? = null
  private var connection: Connection? = null
  private var storeKey: String? = null
  private var purchaseInProgress = false

  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Maps pending promises to their timeout runnables; a promise that is still in this map has not
   * been settled yet.
   */
  private val timeouts = mutableMapOf<Promise, Runnable>()

  // Rejects the promise if it is still pending when the timeout elapses.
  private fun scheduleTimeout(promise: Promise, timeout: Long = 30_000L) {
    val runnable = Runnable { rejectPromise(promise, "BAZAAR_TIMEOUT") }
    timeouts[promise] = runnable
    mainHandler.postDelayed(runnable, timeout)
  }

  private fun reset() {
    // The keys are copied before iterating, because rejectPromise removes entries from the map
    // while the loop runs.
    timeouts.keys.toList().forEach { rejectPromise(it, "BAZAAR_DISCONNECTED") }
    // Clears every remaining timer and any other work posted to this handler.
    mainHandler.removeCallbacksAndMessages(null)
    connection?.disconnect()
    connection = null
    client = null
    purchaseInProgress = false
  }

  /**
   * Returns the client only if one exists and its connection reports Connected. Otherwise it
   * rejects with BAZAAR_DISCONNECTED and returns null, so the caller only needs to return.
   */
  private fun getReadyClient(promise: Promise): Payment? {
    val bazaarClient = client
    if (bazaarClient != null && connection?.getState() == ConnectionState.Connected) {
      return bazaarClient
    }

    rejectPromise(promise, "BAZAAR_DISCONNECTED")
    return null
  }

  private fun purchaseToMap(info: PurchaseInfo) = mapOf(
    "signedData" to info.originalJson,
    "signature" to info.dataSignature,
  )

  private fun rejectPromise(promise: Promise, code: String) {
    // A missing entry means the promise is already settled, so this returns without rejecting a
    // second time.
    val runnable = timeouts.remove(promise) ?: return
    mainHandler.removeCallbacks(runnable)
    promise.reject(code, "Bazaar billing operation failed", null)
  }

  private fun resolvePromise(promise: Promise, value: Any?) {
    val runnable = timeouts.remove(promise) ?: return
    mainHandler.removeCallbacks(runnable)
    promise.resolve(value)
  }

  override fun definition() = ModuleDefinition {
    Name("BazaarBilling")

    AsyncFunction("connect") { id: String, promise: Promise ->
      scheduleTimeout(promise)

      // Passing the same key again while connected resolves at once instead of reconnecting.
      if (id == storeKey && connection?.getState() == ConnectionState.Connected) {
        resolvePromise(promise, null)
        return@AsyncFunction
      }

      // The old connection is disconnected before the checks below, so even a blank key drops it.
      connection?.disconnect()
      val context = appContext.reactContext
      if (context == null || id.isBlank()) {
        rejectPromise(promise, "BAZAAR_UNAVAILABLE")
        return@AsyncFunction
      }

      storeKey = id
      client = Payment(context, PaymentConfiguration(SecurityCheck.Enable(id)))
      // The connect promise settles in connectionSucceed or connectionFailed, or through its
      // timeout if neither callback fires.
      connection = client?.connect {
        connectionSucceed { resolvePromise(promise, null) }
        connectionFailed { rejectPromise(promise, "BAZAAR_UNAVAILABLE") }
        // A later disconnect rejects every call still pending, including a purchase in progress.
        disconnected {
          timeouts.keys.toList().forEach { rejectPromise(it, "BAZAAR_DISCONNECTED") }
        }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getProducts") { ids: List<String>, promise: Promise ->
      scheduleTimeout(promise)

      val bazaarClient = getReadyClient(promise) ?: return@AsyncFunction
      bazaarClient.getSubscriptionSkuDetails(ids) {
        getSkuDetailsSucceed { products ->
          resolvePromise(promise, products.map { product ->
            mapOf(
              "sku" to product.sku,
              "price" to product.price,
              "title" to product.title,
              "description" to product.description,
              "type" to product.type,
            )
          })
        }
        getSkuDetailsFailed { rejectPromise(promise, "BAZAAR_PRODUCTS_FAILED") }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getPurchases") { promise: Promise ->
      scheduleTimeout(promise)

      val bazaarClient = getReadyClient(promise) ?: return@AsyncFunction
      bazaarClient.getSubscribedProducts {
        querySucceed { purchases ->
          resolvePromise(promise, purchases.map(::purchaseToMap))
        }
        queryFailed { rejectPromise(promise, "BAZAAR_RESTORE_FAILED") }
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("subscribe") { subscriptionProductId: String, offerId: String, promise: Promise ->
      scheduleTimeout(promise, timeout = 30 * 60 * 1000L)

      // getReadyClient runs before the busy check, so a disconnected client is rejected as
      // BAZAAR_DISCONNECTED, and the BAZAAR_BUSY rejection below then does nothing for that
      // promise.
      val bazaarClient = getReadyClient(promise)
      val activity = appContext.currentActivity as? ComponentActivity
      // Only one purchase flow may run at a time.
      if (purchaseInProgress || activity == null) {
        rejectPromise(promise, "BAZAAR_BUSY")
        return@AsyncFunction
      }
      // The promise has already been rejected inside getReadyClient.
      if (bazaarClient == null) {
        return@AsyncFunction
      }

      // Set before the flow starts and cleared in each of the four outcome callbacks; reset clears
      // it too.
      purchaseInProgress = true
      bazaarClient.subscribeProduct(
        activity.activityResultRegistry,
        PurchaseRequest(subscriptionProductId, offerId)
      ) {
        purchaseSucceed {
          purchaseInProgress = false
          resolvePromise(promise, purchaseToMap(it))
        }
        purchaseCanceled {
          purchaseInProgress = false
          rejectPromise(promise, "BAZAAR_CANCELLED")
        }
        purchaseFailed { error ->
          purchaseInProgress = false
          rejectPromise(promise, "BAZAAR_PURCHASE_FAILED")
        }
        failedToBeginFlow { error ->
          purchaseInProgress = false
          rejectPromise(promise, "BAZAAR_PURCHASE_FAILED")
        }
      }
    }.runOnQueue(Queues.MAIN)

    OnDestroy {
      // Posted to the main looper, where the module's other state is also read and changed.
      mainHandler.post { reset() }
    }
  }
}
