package com.symerex.app

/**
 * Private to this file, so only code here can use these filters.
 */
private enum class DashboardFilter { ALL, PREMIERES, SERIES }
