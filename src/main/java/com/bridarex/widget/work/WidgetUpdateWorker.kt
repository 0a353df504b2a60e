package com.bridarex.widget.work

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bridarex.widget.provider.NavigationWidget

/** The widgets' daily job (at midnight): they are drawn again, so the new day starts from its own records. */
class WidgetUpdateWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    override fun doWork(): Result {
        NavigationWidget.refreshWidgets(applicationContext)
        return Result.success()
    }
}
