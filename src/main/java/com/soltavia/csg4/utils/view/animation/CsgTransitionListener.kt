package com.soltavia.csg4.utils.view.animation

import androidx.transition.Transition

/**
 * View animation listener.
 */
interface CsgTransitionListener: Transition.TransitionListener
