/*
 * Names the three attachment sources the selector panel offers: camera, gallery and files.
 */
package com.soltavia.csg4.modules.messaging

enum class AttachmentSelectType {
    CAMERA,
    GALLERY,
    FILES
}
