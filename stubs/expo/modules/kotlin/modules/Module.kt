// Stand-in for the Expo host (expo-modules-core), with the host's part.
@file:Suppress("UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues

abstract class Module {
  lateinit var appContext: AppContext
  private val definition by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun call(name: String, args: List<Any?>, promise: Promise) =
    Handler(Looper.getMainLooper()).post { definition.functions.getValue(name)(args, promise) }

  fun destroy() = definition.onDestroy()
}

class ModuleDefinitionData {
  val functions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()
  var onDestroy = {}

  /**
   * Ignores the name, unlike Expo, where Name sets the name JavaScript uses for the module.
   */
  fun Name(name: String) {}
  fun OnDestroy(body: () -> Unit) { onDestroy = body }

  // Every function of this module runs on the main queue, where the host calls them all.
  fun runOnQueue(queue: Queues) {}

  private fun add(name: String, body: (List<Any?>, Promise) -> Unit) = apply { functions[name] = body }
  fun AsyncFunction(name: String, body: (Promise) -> Unit) = add(name) { _, p -> body(p) }
  fun <A> AsyncFunction(name: String, body: (A, Promise) -> Unit) = add(name) { a, p -> body(a[0] as A, p) }
  fun <A, B> AsyncFunction(name: String, body: (A, B, Promise) -> Unit) = add(name) { a, p -> body(a[0] as A, a[1] as B, p) }
}

fun ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(block)
