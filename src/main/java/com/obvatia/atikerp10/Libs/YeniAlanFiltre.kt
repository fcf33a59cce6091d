/*
 * Predicate that is true only for table names contained in newFields, mirroring EskiAlanFiltre.
 */
package com.obvatia.atikerp10.Libs

import java.util.ArrayList

class YeniAlanFiltre(private val newFields: ArrayList<String>) : (String) -> Boolean {
    override fun invoke(tableName: String): Boolean {
        return newFields.contains(tableName)
    }
}
