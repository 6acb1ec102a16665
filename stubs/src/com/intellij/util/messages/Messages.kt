// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>)

class MessageBusConnection internal constructor(private val bus: MessageBus) : Disposable {
  internal val handlers = HashMap<Topic<*>, Any>()

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    handlers[topic] = handler
  }

  fun disconnect() {
    bus.connections.remove(this)
  }

  override fun dispose() = disconnect()
}

/**
 * Delivers to its own connections, then to the listeners its owner declares for the topic, then to
 * the buses of its children (the application's bus reaches every open project's).
 */
class MessageBus(parent: MessageBus?, private val declaredListeners: (Topic<*>) -> List<Any> = { emptyList() }) {
  internal val connections = ArrayList<MessageBusConnection>()
  private val children = ArrayList<MessageBus>()

  init {
    parent?.children?.add(this)
  }

  fun connect(): MessageBusConnection = MessageBusConnection(this).also { connections.add(it) }

  fun connect(parentDisposable: Disposable): MessageBusConnection = connect().also { Disposer.register(parentDisposable, it) }

  private fun handlers(topic: Topic<*>): List<Any> =
    connections.toList().mapNotNull { it.handlers[topic] } + declaredListeners(topic) + children.toList().flatMap { it.handlers(topic) }

  fun <L : Any> syncPublisher(topic: Topic<L>): L {
    val handler = InvocationHandler { proxy, method, args ->
      when (method.name) {
        "toString" -> "publisher of ${topic.displayName}"
        "hashCode" -> System.identityHashCode(proxy)
        "equals" -> proxy === args?.get(0)
        else -> handlers(topic).forEach { method.invoke(it, *(args ?: emptyArray())) }
      }
    }
    return topic.listenerClass.cast(Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass), handler))
  }

  internal fun detach(parent: MessageBus) {
    parent.children.remove(this)
  }
}
