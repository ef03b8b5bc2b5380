package com.soltavia.csg4.modules.incoming_call

import androidx.appcompat.app.AppCompatActivity

/**
 * The incoming call screen. Smallest form: so far the code only refers to its class (PIN lock
 * exemptions, call service).
 */
class CsgIncomingCallActivity : AppCompatActivity()
