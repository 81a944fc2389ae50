package com.elravo.chat

private const val LOG_TAG = "AudioRecordTest"
/**
 * Request codes only need to differ from each other so results can be matched.
 */
private const val REQUEST_RECORD_AUDIO_PERMISSION = 300
private const val KeyGallery = 100
private const val readExternalRequestCode = 200
