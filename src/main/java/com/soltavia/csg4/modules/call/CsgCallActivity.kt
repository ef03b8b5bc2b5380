package com.soltavia.csg4.modules.call

import androidx.appcompat.app.AppCompatActivity

/**
 * The call screen. Smallest form: so far the code only refers to its class (PIN lock exemptions,
 * call banner, call service).
 */
class CsgCallActivity : AppCompatActivity()
