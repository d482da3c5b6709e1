package com.welrovik.basecomponents;

/**
 * Root of the constants interfaces; the ultralabtools BaseConstants extends it.
 */
public interface BaseConstants {
}
