// Stand-in for the Kotlin Android Extensions views of layout csg_auto_download_settings: each property finds its view by id.
package kotlinx.android.synthetic.main.csg_auto_download_settings

import android.app.Activity
import com.cellcrypt.nextgen.R

val Activity.csg_basic_toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.csg_basic_toolbar)
val Activity.voice_notes: androidx.cardview.widget.CardView get() = findViewById(R.id.voice_notes)
val Activity.images: androidx.cardview.widget.CardView get() = findViewById(R.id.images)
val Activity.videos: androidx.cardview.widget.CardView get() = findViewById(R.id.videos)
val Activity.audios: androidx.cardview.widget.CardView get() = findViewById(R.id.audios)
val Activity.files: androidx.cardview.widget.CardView get() = findViewById(R.id.files)
val Activity.voice_notes_option: android.widget.TextView get() = findViewById(R.id.voice_notes_option)
val Activity.images_option: android.widget.TextView get() = findViewById(R.id.images_option)
val Activity.videos_option: android.widget.TextView get() = findViewById(R.id.videos_option)
val Activity.audios_option: android.widget.TextView get() = findViewById(R.id.audios_option)
val Activity.files_option: android.widget.TextView get() = findViewById(R.id.files_option)
