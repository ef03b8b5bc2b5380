// Stand-in for the Kotlin Android Extensions views of layout csg_my_profile: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_my_profile

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.edit_name: androidx.cardview.widget.CardView get() = findViewById(R.id.edit_name)
val Activity.edit_status: androidx.cardview.widget.CardView get() = findViewById(R.id.edit_status)
val Activity.fingerprint_text: android.widget.TextView get() = findViewById(R.id.fingerprint_text)
val Activity.my_profile_image: com.makeramen.RoundedImageView get() = findViewById(R.id.my_profile_image)
val Activity.my_profile_initial: android.widget.TextView get() = findViewById(R.id.my_profile_initial)
val Activity.shared_media: androidx.cardview.widget.CardView get() = findViewById(R.id.shared_media)
