package com.lorsatro.collaborate.data

//Creator of the app, from the App Setup "creator" block
class Creator(
    var name: String = "",
    var email: String = ""
)
