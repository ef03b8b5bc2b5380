/*
 * Shows a bottom sheet with three sound-output buttons; a tap passes the chosen output type to the
 * caller's callback, then closes the sheet.
 */
package com.soltavia.csg4.utils.dialog

import android.content.Context
import android.view.View
import android.widget.TextView
import com.cellcrypt.nextgen.R
import com.soltavia.csg4.services.call.CsgSoundOutputType
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.prireto.sc3.R as Sc3R

class CsgSoundOutputDialog(context: Context) : BottomSheetDialog(context, 0) {
    /**
     * Defaults to a no-op, so until a caller assigns it a tap just dismisses the sheet.
     */
    var soundOutputSelectedListener: (CsgSoundOutputType) -> Unit = {}

    init {
        setContentView(R.layout.sound_output_dialog)

        // Each button gets its own listener, whose index maps back to an output type: 0 is
        // Bluetooth, 1 is the loudspeaker and 2 is the internal speaker.
        findViewById<TextView>(Sc3R.id.bluetooth_button)!!.setOnClickListener(OptionClickListener(0, this))
        findViewById<TextView>(Sc3R.id.internal_button)!!.setOnClickListener(OptionClickListener(2, this))
        findViewById<TextView>(Sc3R.id.loud_speaker_button)!!.setOnClickListener(OptionClickListener(1, this))
    }

    /**
     * Keeps the dialog itself and reads its callback at tap time, so a callback set after
     * construction still applies.
     */
    class OptionClickListener(private val index: Int, private val sheetDialog: CsgSoundOutputDialog) : View.OnClickListener {
        override fun onClick(v: View?) {
            when (index) {
                0 -> {
                    sheetDialog.soundOutputSelectedListener.invoke(CsgSoundOutputType.BLUETOOTH)
                    sheetDialog.dismiss()
                }
                1 -> {
                    sheetDialog.soundOutputSelectedListener.invoke(CsgSoundOutputType.LOUDSPEAKER)
                    sheetDialog.dismiss()
                }
                2 -> {
                    sheetDialog.soundOutputSelectedListener.invoke(CsgSoundOutputType.INTERNAL_SPEAKER)
                    sheetDialog.dismiss()
                }
                else -> throw NullPointerException()
            }
        }
    }
}
