package am.mediastre.mediastreamplatformsdkandroid

// Data class to represent the content change event
data class AndroidAutoContentChangedEvent(
    val mediaId: String,
    val mediaType: String,
    val title: String = "",
    val subTitle: String = "",
    val imageUrl: String = ""
)
