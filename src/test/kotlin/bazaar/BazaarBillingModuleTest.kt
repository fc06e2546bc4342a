/*
 * Runs the billing module's functions as the host would: the stub Module.call queues each one on
 * the main looper, and an Outcome records how its promise ends as text. settle idles the looper,
 * so a call and the answers it posts finish together, while send leaves a call pending for tests
 * of overlapping calls. Robolectric's application shadow records the store bindings that are made
 * and can refuse them. The stub Payment's shared paid flag decides whether a purchase succeeds.
 */
package bazaar

import androidx.activity.ComponentActivity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import ir.cafebazaar.poolakey.Payment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// The app's JavaScript, under Robolectric.
class Outcome : Promise {
  /**
   * Becomes "resolved <value>" or "rejected <code>"; message and cause are dropped, so tests match
   * on the code alone.
   */
  var settled = "pending"
  override fun resolve(value: Any?) { settled = "resolved $value" }
  override fun reject(code: String, message: String?, cause: Throwable?) { settled = "rejected $code" }
}

fun Module.send(name: String, vararg args: Any?) = Outcome().also { call(name, args.toList(), it) }

/**
 * idleMainLooper also runs tasks posted while it runs, such as the stub store's answers, so the
 * call has usually settled before settled is read.
 */
fun Module.settle(name: String, vararg args: Any?) = send(name, *args).also { ShadowLooper.idleMainLooper() }.settled

/**
 * appContext is lateinit in the stub Module, so it is set here, with a set-up activity, before any
 * call.
 */
fun hostedModule() = BazaarBillingModule().apply {
  val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
  appContext = AppContext(RuntimeEnvironment.getApplication(), activity)
}

// The start, which the plain test command leaves out.
@RunWith(RobolectricTestRunner::class)
class BazaarBillingExample {
  @Test
  fun run() {
    val module = hostedModule()
    println("connect: " + module.settle("connect", "example-store-key"))
    println("getProducts: " + module.settle("getProducts", listOf("premium_monthly", "premium_yearly", "lifetime")))
    println("getPurchases: " + module.settle("getPurchases"))
    println("subscribe: " + module.settle("subscribe", "premium_monthly", "intro-offer"))
    module.destroy()
    ShadowLooper.idleMainLooper()
  }
}

@RunWith(RobolectricTestRunner::class)
class BazaarBillingModuleTest {
  private val store = shadowOf(RuntimeEnvironment.getApplication())
  private val module = hostedModule()

  @After
  fun unpay() {
    // paid lives in Payment's companion and so outlives a test; resetting it keeps later tests
    // unpaid.
    Payment.paid = false
  }

  private fun check(expected: String, name: String, vararg args: Any?) = assertEquals(expected, module.settle(name, *args))

  @Test
  fun connectsOnceForAKeyAndRejectsABlankKeyOrARefusedBinding() {
    check("resolved null", "connect", "key")
    check("resolved null", "connect", "key")
    assertEquals(0, store.unboundServiceConnections.size)
    check("rejected BAZAAR_UNAVAILABLE", "connect", " ")
    // The billing bind now returns false, so the stub Connection posts its failed callback.
    store.declareActionUnbindable(Payment.BILLING_ACTION)
    check("rejected BAZAAR_UNAVAILABLE", "connect", "key")
  }

  @Test
  fun getsTheCatalogueSubscriptionsAmongTheIds() {
    module.settle("connect", "key")
    val yearly = "{sku=premium_yearly, price=1,500,000 IRR, title=Yearly, description=One year, type=subs}"
    check("resolved [$yearly]", "getProducts", listOf("premium_yearly", "lifetime"))
  }

  @Test
  fun subscribesOncePaidAndGetsThePurchases() {
    module.settle("connect", "key")
    module.send("subscribe", "premium_monthly", "offer")
    // The first subscribe has run, but its answer is still queued behind this call, so this one
    // finds a purchase in flight.
    check("rejected BAZAAR_BUSY", "subscribe", "premium_yearly", "offer")
    check("rejected BAZAAR_CANCELLED", "subscribe", "premium_monthly", "offer")
    check("rejected BAZAAR_PURCHASE_FAILED", "subscribe", "lifetime", "offer")
    Payment.paid = true
    val purchase = """{signedData={"productId":"premium_monthly","offerId":"offer"}, signature=}"""
    check("resolved $purchase", "subscribe", "premium_monthly", "offer")
    check("resolved [$purchase]", "getPurchases")
  }

  @Test
  fun droppedServiceRejectsPendingCalls() {
    module.settle("connect", "key")
    val purchase = module.send("subscribe", "premium_monthly", "offer")
    // Runs only the subscribe call; the store's answer stays queued, so the promise is still
    // pending when the service drops.
    ShadowLooper.runMainLooperOneTask()
    store.boundServiceConnections.single().onServiceDisconnected(null)
    assertEquals("rejected BAZAAR_DISCONNECTED", purchase.settled)
  }

  @Test
  fun destroyRejectsPendingCallsClosesAndForgetsTheConnection() {
    val connecting = module.send("connect", "key")
    // destroy runs at once, while the connect call still waits on the looper; check then runs both
    // queued calls.
    module.destroy()
    check("rejected BAZAAR_DISCONNECTED", "getProducts", listOf("premium_yearly"))
    assertEquals("rejected BAZAAR_DISCONNECTED", connecting.settled)
    assertEquals(1, store.unboundServiceConnections.size)
  }
}
