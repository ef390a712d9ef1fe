/*
 * Display modes pairing a label with an icon; phone and tablet share one.
 */
package com.symerex.app

enum class DeviceDisplayMode(val title: String, val icon: Symbol) {
    TV("TV", Symbol.TV),
    PHONE("Celular", Symbol.DEVICES),
    TABLET("Tablet", Symbol.DEVICES)
}
