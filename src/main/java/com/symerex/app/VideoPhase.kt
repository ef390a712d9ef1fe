/*
 * Video playback phases: opening, playing, paused, ended or failed.
 */
package com.symerex.app

enum class VideoPhase { OPENING, PLAYING, PAUSED, ENDED, FAILED }
