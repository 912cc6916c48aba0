/*
 * Passes straight through to the customer DAO: the two observe methods return its Flows, and a
 * single insert goes through insertAll as a one-element list.
 */
package com.bit.bitfiskal.data.repository

import com.bit.bitfiskal.data.local.CustomerDao
import com.bit.bitfiskal.data.local.CustomerEntity
import kotlinx.coroutines.flow.Flow

class CustomerRepository(private val dao: CustomerDao) {
    fun observeAll(): Flow<List<CustomerEntity>> = dao.observeAll()
    fun observeActiveCustomers(): Flow<List<CustomerEntity>> = dao.observeActiveCustomers()

    suspend fun insert(customer: CustomerEntity) {
        dao.insertAll(listOf(customer))
    }

    suspend fun insertAll(customers: List<CustomerEntity>) {
        dao.insertAll(customers)
    }

    suspend fun deleteAll() {
        dao.deleteAll()
    }
}
