// Stand-in for the Kotlin Android Extensions views of layout csg_battery_settings: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_battery_settings

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.battery_optimization: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_optimization)
val Activity.battery_wifi: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_wifi)
val Activity.battery_background: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_background)
val Activity.battery_unrestricted: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_unrestricted)
val Activity.battery_power: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_power)
val Activity.battery_unmonitored: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_unmonitored)
val Activity.battery_sleep: androidx.cardview.widget.CardView get() = findViewById(R.id.battery_sleep)
