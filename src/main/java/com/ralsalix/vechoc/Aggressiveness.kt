/*
 * Four aggressiveness levels, declared from DEFAULT to AGGRESSIVE.
 */
package com.ralsalix.vechoc

enum class Aggressiveness { 
    DEFAULT,
    CONSERVATIVE,
    MODERATE,
    AGGRESSIVE
}
