/*
 * Holds the dataType key name, the same name ActivityApi sends as a form field.
 */
package com.galdanor.lib_business.config

interface ParamConstants {

    companion object DataTypeKey {
        private val dataTypeName = "dataType"

        fun getDataTypeName(): String {
            return dataTypeName
        }
    }
}
