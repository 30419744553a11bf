package com.lorsatro.collaborate.data

//App Colors by Setup block
class AppColors(
    var light: String = "",
    var medium: String = "",
    var dark: String = ""
)
