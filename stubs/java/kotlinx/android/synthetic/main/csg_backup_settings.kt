// Stand-in for the Kotlin Android Extensions views of layout csg_backup_settings: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_backup_settings

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.import_card: androidx.cardview.widget.CardView get() = findViewById(R.id.import_card)
val Activity.export_card: androidx.cardview.widget.CardView get() = findViewById(R.id.export_card)
