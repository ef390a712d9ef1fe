package com.symerex.app

/**
 * Filters of the home dashboard.
 */
internal enum class DashboardFilter { ALL, PREMIERES, SERIES }
