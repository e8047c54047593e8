package com.altatix.projectmodel.python.django

/** One entry of INSTALLED_APPS, where it is written, and the folder the app keeps its files in. */
data class DjangoApp(
    val entry: String,
    val file: String,
    val line: Int,
    val isMarked: Boolean,
    val folder: String? = null,
)

/** The INSTALLED_APPS of a settings module, the names it assigns and the files read for it. */
data class DjangoSettings(
    val apps: List<DjangoApp>,
    val complete: Boolean,
    val notes: List<String>,
    val names: Set<String>,
    val files: List<String>,
)

/** A management command: its name, the app folder holding it, its file and the line of its class. */
data class DjangoCommand(
    val name: String,
    val folder: String,
    val file: String,
    val line: Int,
)

/** A Django project as read from its files. [settingsFile] is the resolved path of the settings module. */
data class DjangoProject(
    val manageFile: String?,
    val settingsModule: DjangoSettingsModule?,
    val settingsFile: String?,
    val appsInfo: DjangoSettings?,
    val commands: List<DjangoCommand>,
    val notes: List<String>,
)
