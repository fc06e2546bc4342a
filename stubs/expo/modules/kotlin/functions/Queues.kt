// Stand-in for the Expo host (expo-modules-core).
package expo.modules.kotlin.functions

enum class Queues { MAIN }
