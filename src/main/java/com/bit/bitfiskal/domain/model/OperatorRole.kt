/*
 * Lists the two operator roles, ADMIN and USER, with no other data.
 */
package com.bit.bitfiskal.domain.model

enum class OperatorRole { ADMIN, USER }
