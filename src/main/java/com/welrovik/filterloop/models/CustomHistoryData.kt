/*
 * Carries a single image path string and nothing else.
 */
package com.welrovik.filterloop.models

class CustomHistoryData(val imagePath: String)
