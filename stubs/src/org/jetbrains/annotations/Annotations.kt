// Stand-in for org.jetbrains:annotations, left out of the build with the rest of the maker's
// artifacts: the two annotations this module uses.
package org.jetbrains.annotations

@Target(AnnotationTarget.TYPE, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY)
annotation class Nls(val capitalization: Capitalization = Capitalization.NotSpecified) {
  enum class Capitalization { NotSpecified, Title, Sentence }
}

class ApiStatus {
  annotation class Internal
}
