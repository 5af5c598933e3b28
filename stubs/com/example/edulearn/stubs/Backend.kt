// Stand-in for the app's backend: the routes the app calls, with state in memory.
package com.example.edulearn.stubs

import com.google.gson.JsonObject
import java.io.File

class Backend(private val content: JsonObject, private val modelDir: File?) {
    fun handle(req: Request): Reply = throw HttpError(404, "no route for ${req.method} /${req.segments.joinToString("/")}")
}
