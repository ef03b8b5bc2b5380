// Stand-in for the Kotlin Android Extensions views of layout csg_feature_suggest: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_feature_suggest

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.feature_suggest_layout: androidx.coordinatorlayout.widget.CoordinatorLayout get() = findViewById(R.id.feature_suggest_layout)
val Activity.description_text: android.widget.EditText get() = findViewById(R.id.description_text)
val Activity.screen_title: android.widget.TextView get() = findViewById(R.id.screen_title)
val Activity.send_button: android.widget.Button get() = findViewById(R.id.send_button)
