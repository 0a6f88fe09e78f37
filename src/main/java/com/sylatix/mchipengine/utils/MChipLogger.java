package com.sylatix.mchipengine.utils;

/**
 * The engine's logger handle; the engine only obtains it.
 */
public interface MChipLogger {
}
