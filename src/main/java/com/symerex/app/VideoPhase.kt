package com.symerex.app

private enum class VideoPhase { OPENING, PLAYING, PAUSED, ENDED, FAILED }
