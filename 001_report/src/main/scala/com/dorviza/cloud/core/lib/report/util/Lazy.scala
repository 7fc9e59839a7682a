package com.dorviza.cloud.core.lib.report.util

/**
  * Provides a wrapper around a lazy value so it is possible to check if the lazy value has been initialized.
  *
  * @param f A function that will evaluate to the lazy value of type T when called.
  * @tparam T The type of the thing whose evaluation is being deferred.
  */
class Lazy[T] private(f: => T) {
  /**
   * Set only after f returns. If f throws, this stays false and the lazy val tries f again on the
   * next get.
   */
  @volatile private var _isDefined = false
  private lazy val t: T = {
    val out = f
    _isDefined = true
    out
  }

  def apply(): T = get

  def get: T = t

  def isDefined: Boolean = _isDefined

  /**
   * Never forces evaluation; this is None until get or apply has succeeded.
   */
  def option: Option[T] = if (isDefined) Option(t) else None

  def ifDefined(g: (T) => Any): Unit = option.map(g)
}

object Lazy {
  def apply[T](f: => T) = new Lazy[T](f)
}
