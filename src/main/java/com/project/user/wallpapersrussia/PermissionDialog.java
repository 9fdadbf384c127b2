package com.project.user.wallpapersrussia;

// Only the type of MainActivity's unused field "dialog"; the consent dialog is built in AlertPermission.
class PermissionDialog {
}
