/*
 * Holds the string route names for navigation destinations as compile-time constants. Every value
 * here is distinct, so each one names a single destination. Because the constants are inlined,
 * code that uses a raw string instead of the constant will not follow a renamed value.
 */
package com.bit.bitfiskal.navigation

/**
 * Centralni kontejner svih navigacionih ruta u aplikaciji.
 */
object Routes {
    // Osnovni ekrani
    const val MENU = "menu"
    const val LOGIN = "login"
    const val OPERATOR_LOGIN = "operator_login"

    // Fakture i Blagajna
    const val NEW = "new"
    const val LIST = "list"
    const val DETAILS = "details"
    /**
     * This is a separate route from DETAILS, not a variant of its string.
     */
    const val DETAILS_NUMBER = "details_number"
    const val EDIT_INVOICE = "edit_invoice"
    const val INVOICES_CASH = "invoices_cash"
    const val INVOICES_CARD = "invoices_card"
    const val CORRECTIVE_INVOICES = "corrective_invoices"
    const val FISCAL_PREVIEW = "fiscal_preview"
    /**
     * The value "deposit" does not match the constant name, so search by this string when tracing
     * usages.
     */
    const val CASH_DEPOSIT = "deposit"
    const val LICENSE_BLOCKED = "license_blocked"

    // Blagajnički dan
    const val SHIFT = "shift"

    // Kupci (Customers)
    const val CUSTOMERS_LIST = "customers_list"
    const val CUSTOMERS_NEW = "customers_new"
    const val CUSTOMERS_EDIT = "customers_edit"

    // Artikli (Items)
    const val ITEMS_LIST = "items_list"
    const val ITEMS_NEW = "items_new"
    const val ITEMS_EDIT = "items_edit"

    // Katalog i Meta podaci
    const val CATALOG_META = "catalog_meta"

    // Postavke (Settings)
    const val SETTINGS_USER = "settings_user"
    const val SETTINGS_ADMIN = "settings_admin"
    const val SETTINGS_INVOICE = "settings_invoice"
    const val SETTINGS_PRINT_LOGO = "settings_print_logo"
    const val SETTINGS_FISCAL = "settings_fiscal"
    /**
     * This route breaks the "settings_" prefix pattern used by the neighbouring routes.
     */
    const val POS_SETTINGS = "pos_settings"
    const val SETTINGS_ABOUT = "settings_about"

    // Izvještaji
    const val REPORTS_BASIC = "reports_basic"
    const val REPORTS_TURNOVER = "reports_turnover"
}
