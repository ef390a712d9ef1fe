package com.symerex.app

import androidx.compose.runtime.MutableState

// Small helpers that write a value into a Compose state holder
// for the account login and TV browser screens.

private fun setAccountLoginField(state: MutableState<String>, s: String) { state.value = s }
/**
 * Assigning value makes Compose recompose whatever reads this state, same as the setters around
 * it.
 */
private fun setAccountLoginSecondField(state: MutableState<String>, s: String) { state.value = s }
private fun setBrowserSearchText(state: MutableState<String>, s: String) { state.value = s }
