package com.symerex.app
