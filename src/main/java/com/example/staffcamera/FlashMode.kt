package com.example.staffcamera

enum class FlashMode {
    OFF,
    AUTO,
    ON
}
