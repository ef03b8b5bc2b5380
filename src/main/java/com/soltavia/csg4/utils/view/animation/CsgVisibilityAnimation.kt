package com.soltavia.csg4.utils.view.animation

/**
 * Visibility animation.
 */
interface CsgVisibilityAnimation
