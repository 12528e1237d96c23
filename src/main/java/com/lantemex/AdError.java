package com.lantemex;

/**
 * Why a load failed.
 */
enum AdError {
    GENERIC
}
