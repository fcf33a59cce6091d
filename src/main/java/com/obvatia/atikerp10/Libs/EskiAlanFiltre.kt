/*
 * Predicate that is true only for table names contained in oldFields.
 */
package com.obvatia.atikerp10.Libs

import java.util.ArrayList

class EskiAlanFiltre(private val oldFields: ArrayList<String>) : (String) -> Boolean {
    override fun invoke(tableName: String): Boolean {
        return oldFields.contains(tableName)
    }
}
