package com.symerex.app

private enum class UpdateCheck { SEARCHING, CURRENT, FAILED }
