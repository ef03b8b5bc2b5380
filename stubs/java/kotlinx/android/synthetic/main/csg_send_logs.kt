// Stand-in for the Kotlin Android Extensions views of layout csg_send_logs: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_send_logs

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.csg_send_log_layout: androidx.coordinatorlayout.widget.CoordinatorLayout get() = findViewById(R.id.csg_send_log_layout)
val Activity.description_text: android.widget.EditText get() = findViewById(R.id.description_text)
val Activity.radio_group: android.widget.RadioGroup get() = findViewById(R.id.radio_group)
val Activity.send_button: android.widget.Button get() = findViewById(R.id.send_button)
