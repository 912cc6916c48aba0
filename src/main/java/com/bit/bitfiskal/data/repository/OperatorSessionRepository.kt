/*
 * Logs an operator in by PIN or username against active operators and records the match in the
 * session store, which later reads depend on. The quick checks read only the stored values.
 * getCurrentOperator instead queries again by the stored username, so it returns null once that
 * operator is no longer found as active.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.OperatorDao
import com.bit.bitfiskal.data.local.OperatorEntity
import com.bit.bitfiskal.data.local.OperatorSessionStore

class OperatorSessionRepository(
    private val operatorDao: OperatorDao,
    private val sessionStore: OperatorSessionStore
) {

    suspend fun loginByPin(pinCode: String): OperatorEntity? {
        // Input is trimmed before the lookup. On no match nothing is saved, and any operator
        // stored earlier stays in place.
        val operator = operatorDao.getActiveOperatorByPin(pinCode.trim())

        if (operator != null) {
            sessionStore.saveCurrentOperator(
                operator.id,
                operator.username,
                operator.fullName
            )
        }

        return operator
    }

    suspend fun loginByUsername(username: String): OperatorEntity? {
        val operator = operatorDao.getActiveOperatorByUsername(username.trim())

        if (operator != null) {
            sessionStore.saveCurrentOperator(
                operator.id,
                operator.username,
                operator.fullName
            )
        }

        return operator
    }

    suspend fun getCurrentOperator(): OperatorEntity? {
        val username = sessionStore.getCurrentOperatorUsername() ?: return null

        return operatorDao.getActiveOperatorByUsername(username)
    }

    fun hasCurrentOperator(): Boolean {
        return sessionStore.hasCurrentOperator()
    }

    /**
     * The operator code returned here is the stored username.
     */
    fun getCurrentOperatorCode(): String? {
        return sessionStore.getCurrentOperatorUsername()
    }

    fun getCurrentOperatorName(): String? {
        return sessionStore.getCurrentOperatorFullName()
    }

    /**
     * Only the stored session is cleared; operator records are not touched.
     */
    fun logout() {
        sessionStore.clearCurrentOperator()
    }
}
