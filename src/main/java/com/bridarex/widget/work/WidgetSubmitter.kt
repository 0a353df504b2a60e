/*
 * Sends diary records entered from the widget to the /memos/create/ endpoint and reports each
 * outcome as a Result<String>. Each submit method fills a RecordData with user, baby, record type
 * and start time plus its own fields, and converts it with HttpUtils.toParams. It then suspends on
 * HttpUtils.sendPost until one of its paired callback objects resumes the coroutine. The JSON
 * reply is parsed into DiaryBaseData: an is_success of 1 yields a fixed Chinese confirmation
 * string, and any other value turns the server's msg into the failure. All methods run on
 * Dispatchers.IO and return exceptions from conversion, the request or parsing as Result.failure
 * instead of rethrowing them.
 */
package com.bridarex.widget.work

import android.content.Context
import com.google.gson.Gson
import com.bridarex.feed_diary.data.DiaryBaseData
import com.bridarex.feed_diary.data.RecordData
import com.bridarex.feed_diary.http.HttpUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * 小组件直接提交辅助类
 * 使用 HttpUtils 直接提交记录
 */
object WidgetSubmitter {

    /**
     * 提交母乳记录
     */
    suspend fun submitBreastFeed(
        context: Context,
        userId: String,
        babyId: String,
        leftSeconds: Int,
        rightSeconds: Int,
        startTime: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Total feeding time is the sum of both sides. For example, leftSeconds 120 and
        // rightSeconds 90 give value "210", and all three durations are sent as strings.
        val totalValue = leftSeconds + rightSeconds
        // The record is built outside the try block, so an exception raised while filling it
        // propagates instead of becoming a failure Result.
        val data = RecordData().apply {
            this.userId = userId
            this.babyId = babyId
            this.type = "Breastfeeding"
            this.startTime = startTime
            this.leftDuration = leftSeconds.toString()
            this.rightDuration = rightSeconds.toString()
            this.value = totalValue.toString()
        }
        try {
            val params = HttpUtils.toParams(data)

            // Suspends until sendPost calls back. The success callback hands over the reply JSON,
            // while the error callback resumes with an exception that is thrown here and caught
            // below.
            val resultJson = suspendCancellableCoroutine<String> { continuation ->
                HttpUtils.sendPost(
                    context,
                    "/memos/create/",
                    params,
                    BreastFeedSuccessCallback(continuation),
                    BreastFeedErrorCallback(continuation)
                )
            }

            // Parsing sits inside the try, so a reply that Gson cannot map ends up as
            // Result.failure.
            val result = Gson().fromJson(resultJson, DiaryBaseData::class.java)
            // The record counts as saved only when is_success is exactly 1. Any other value
            // returns the server's msg as the failure message.
            if (result.is_success == 1) {
                Result.success("母乳记录保存成功")
            } else {
                // The failure is a plain Throwable whose message is the server's msg.
                Result.failure(Throwable(result.msg))
            }
        } catch (e: Exception) {
            // The caught exception is returned as is. For request errors it is the callback's
            // rewrapped Exception, which keeps only the original message.
            Result.failure(e)
        }
    }

    /**
     * 提交瓶喂记录
     */
    suspend fun submitBottleFeed(
        context: Context,
        userId: String,
        babyId: String,
        type: String,
        value: Int,
        startTime: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Unlike the other submit methods, the record type comes from the caller, and the amount
        // is sent only as value, converted to a string.
        val data = RecordData().apply {
            this.userId = userId
            this.babyId = babyId
            this.type = type
            this.startTime = startTime
            this.value = value.toString()
        }
        try {
            val params = HttpUtils.toParams(data)

            // Each method pairs the continuation with its own success and error callback classes,
            // and those classes have identical bodies across record types.
            val resultJson = suspendCancellableCoroutine<String> { continuation ->
                HttpUtils.sendPost(
                    context,
                    "/memos/create/",
                    params,
                    BottleFeedSuccessCallback(continuation),
                    BottleFeedErrorCallback(continuation)
                )
            }

            // This uses the same parsing and is_success check as submitBreastFeed.
            val result = Gson().fromJson(resultJson, DiaryBaseData::class.java)
            if (result.is_success == 1) {
                Result.success("瓶喂记录保存成功")
            } else {
                Result.failure(Throwable(result.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 提交宝宝辅食记录
     * type固定为"Complementaryfood"，babyfood为辅食名称
     */
    suspend fun submitBabyFood(
        context: Context,
        userId: String,
        babyId: String,
        babyFood: String,
        startTime: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // No value or duration is set here; the food name travels in babyFood.
        val data = RecordData().apply {
            this.userId = userId
            this.babyId = babyId
            this.type = "Complementaryfood"
            this.startTime = startTime
            this.babyFood = babyFood
        }
        try {
            val params = HttpUtils.toParams(data)

            val resultJson = suspendCancellableCoroutine<String> { continuation ->
                HttpUtils.sendPost(
                    context,
                    "/memos/create/",
                    params,
                    BabyFoodSuccessCallback(continuation),
                    BabyFoodErrorCallback(continuation)
                )
            }

            // This uses the same parsing and is_success check as the other submit methods.
            val result = Gson().fromJson(resultJson, DiaryBaseData::class.java)
            if (result.is_success == 1) {
                Result.success("辅食记录保存成功")
            } else {
                Result.failure(Throwable(result.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 提交换尿布记录
     */
    suspend fun submitChangeDiapers(
        context: Context,
        userId: String,
        babyId: String,
        diapersState: String,
        urinationColor: String?,
        shape: String?,
        shitSize: String?,
        shitColor: String?,
        startTime: String
    ): Result<String> = withContext(Dispatchers.IO) {
        val data = RecordData().apply {
            this.userId = userId
            this.babyId = babyId
            this.type = "Diapers"
            this.startTime = startTime
            // diapersState is the only diaper detail that is always sent.
            this.diapersState = diapersState
            // Each optional detail is copied only when it is non-null and non-empty. An empty
            // string such as urinationColor "" therefore leaves that RecordData field at its
            // default.
            if (!urinationColor.isNullOrEmpty()) {
                this.urinationColor = urinationColor
            }
            if (!shape.isNullOrEmpty()) {
                this.shape = shape
            }
            if (!shitSize.isNullOrEmpty()) {
                this.shitSize = shitSize
            }
            if (!shitColor.isNullOrEmpty()) {
                this.shitColor = shitColor
            }
        }
        try {
            val params = HttpUtils.toParams(data)

            val resultJson = suspendCancellableCoroutine<String> { continuation ->
                HttpUtils.sendPost(
                    context,
                    "/memos/create/",
                    params,
                    ChangeDiapersSuccessCallback(continuation),
                    ChangeDiapersErrorCallback(continuation)
                )
            }

            // This uses the same parsing and is_success check as the other submit methods.
            val result = Gson().fromJson(resultJson, DiaryBaseData::class.java)
            if (result.is_success == 1) {
                Result.success("换尿布记录保存成功")
            } else {
                Result.failure(Throwable(result.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 提交宝宝身高体重记录
     */
    suspend fun submitBabyHeightWeight(
        context: Context,
        userId: String,
        babyId: String,
        height: String,
        weight: String,
        startTime: String
    ): Result<String> = withContext(Dispatchers.IO) {
        // Height and weight are passed through as the caller's strings, with no numeric conversion
        // or range check.
        val data = RecordData().apply {
            this.userId = userId
            this.babyId = babyId
            this.type = "Heightweight"
            this.startTime = startTime
            this.height = height
            this.weight = weight
        }
        try {
            val params = HttpUtils.toParams(data)

            // The request goes to the same endpoint as every other submit method; the type field
            // set above is what distinguishes this record from the others.
            val resultJson = suspendCancellableCoroutine<String> { continuation ->
                HttpUtils.sendPost(
                    context,
                    "/memos/create/",
                    params,
                    HeightWeightSuccessCallback(continuation),
                    HeightWeightErrorCallback(continuation)
                )
            }

            // This uses the same parsing and is_success check as the other submit methods.
            val result = Gson().fromJson(resultJson, DiaryBaseData::class.java)
            if (result.is_success == 1) {
                Result.success("身高体重记录保存成功")
            } else {
                Result.failure(Throwable(result.msg))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
