/*
 * Kinds of repository storage: in memory by item, in memory by page, or database.
 */
package com.galdanor.lib_common.base.repository

enum class RepositoryType {

    IN_MEMORY_BY_ITEM,
    IN_MEMORY_BY_PAGE,
    DB
}
