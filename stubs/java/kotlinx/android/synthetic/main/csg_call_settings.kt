// Stand-in for the Kotlin Android Extensions views of layout csg_call_settings: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_call_settings

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.call_stats_switch: com.soltavia.csg4.CsgSwitch get() = findViewById(R.id.call_stats_switch)
val Activity.bluetooth_switch: com.soltavia.csg4.CsgSwitch get() = findViewById(R.id.bluetooth_switch)
val Activity.echo_card: androidx.cardview.widget.CardView get() = findViewById(R.id.echo_card)
