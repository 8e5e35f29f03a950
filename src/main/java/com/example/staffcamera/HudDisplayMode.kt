/*
 * Three HUD modes; next() cycles FULL_HUD to TACTICAL_MINIMAL to OFF and back to FULL_HUD.
 */
package com.example.staffcamera

enum class HudDisplayMode {
    FULL_HUD,
    TACTICAL_MINIMAL,
    OFF;

    fun next(): HudDisplayMode {
        return when (this) {
            FULL_HUD -> TACTICAL_MINIMAL
            TACTICAL_MINIMAL -> OFF
            OFF -> FULL_HUD
        }
    }
}
