/*
 * Runtime-retained marker for classes, fields, functions and constructors.
 */
package com.galdanor.lib_common.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS, AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.CONSTRUCTOR)
annotation class Keep
