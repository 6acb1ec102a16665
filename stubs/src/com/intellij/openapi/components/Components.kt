// Stand-in for the IDE platform (the host program that loads the plug-in): plain, just enough to run.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.messages.MessageBus

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = [Level.APP]) {
  enum class Level { APP, PROJECT }
}

/**
 * Holds services, each created once: a registered instance, or a `@Service` class built with this
 * manager as its argument or with none. An abstract service type must be registered.
 */
abstract class ComponentManager(parentBus: MessageBus?) : Disposable {
  val messageBus = MessageBus(parentBus) { topic -> declaredListeners(topic.listenerClass.name) }
  private val services = HashMap<Class<*>, Any>()
  private val listeners = HashMap<String, List<Any>>()
  var isDisposed = false
    private set

  protected open fun listenerClasses(topic: String): List<String> = emptyList()

  private fun declaredListeners(topic: String): List<Any> = synchronized(listeners) {
    listeners.getOrPut(topic) { listenerClasses(topic).map { instantiate(Class.forName(it)) } }
  }

  fun <T : Any> registerService(type: Class<T>, instance: T) {
    synchronized(services) { services[type] = instance }
    if (instance is Disposable) Disposer.register(this, instance)
  }

  fun <T : Any> getService(type: Class<T>): T {
    synchronized(services) { services[type]?.let { return type.cast(it) } }
    check(!isDisposed) { "$this is disposed" }
    check(type.isAnnotationPresent(Service::class.java) && !java.lang.reflect.Modifier.isAbstract(type.modifiers)) {
      "No service registered for ${type.name}"
    }
    val created = type.cast(instantiate(type))
    synchronized(services) { services[type]?.let { return type.cast(it) } }
    registerService(type, created)
    return created
  }

  /** Builds a class declared by the plug-in, passing this manager when its constructor takes one. */
  fun instantiate(cls: Class<*>): Any {
    val withArg = cls.declaredConstructors.firstOrNull { it.parameterCount == 1 && it.parameterTypes[0].isInstance(this) }
    val constructor = withArg ?: cls.getDeclaredConstructor()
    constructor.isAccessible = true
    return if (withArg != null) constructor.newInstance(this) else constructor.newInstance()
  }

  override fun dispose() {
    isDisposed = true
  }
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)

inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)
