/*
 * Lets Dart code make HTTP GET or POST requests through OkHttp over a Flutter method channel.
 * onAttachedToEngine must run first, because it registers the handler and builds the shared
 * client. onMethodCall launches a coroutine on the main thread. requestNetData builds the request
 * from the argument map and runs it on the IO dispatcher. The resulting map goes back through
 * result.success and holds either the body bytes with the status code or an errorMessage.
 */
package com.example.flutter_kua_food_network

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.net.SocketTimeoutException
import java.util.LinkedHashMap
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class FlutterKuaFoodNetworkPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  /**
   * Shared by every request; it is lateinit, so requestNetData fails if called before
   * onAttachedToEngine.
   */
  private lateinit var client: OkHttpClient

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_kua_food_network")
    channel.setMethodCallHandler(this)
    val clientBuilder= OkHttpClient.Builder()
    // All three timeouts are 40 seconds, and an expired socket lands in the first branch of
    // requestNetData's catch.
    clientBuilder.connectTimeout(40, TimeUnit.SECONDS)
    clientBuilder.readTimeout(40, TimeUnit.SECONDS)
    clientBuilder.writeTimeout(40, TimeUnit.SECONDS)
    client = clientBuilder.build()
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      // Flutter takes replies on the main thread only; requestNetData does its blocking work on IO.
      GlobalScope.launch(Dispatchers.Main) {
        result.success("WEWEEWWEWEEW")
      }
    } else if (call.method == "getNetworkData") {
      GlobalScope.launch(Dispatchers.Main) {
        val arguments = call.arguments as Map<*, *>
        // An empty or malformed url fails while the request is built, before requestNetData's try.
        val data: Map<String, Any> = try {
          requestNetData(arguments)
        } catch (e: Exception) {
          // Catches what requestNetData throws outside its own try; the reply is still a success,
          // carrying only errorMessage.
          mapOf("errorMessage" to "网络请求失败，请检查网络")
        }
        result.success(data)
      }
    } else {
      result.notImplemented()
    }
  }

  suspend fun requestNetData(params: Map<*, *>): Map<String, Any> {
    val url = params["url"] as String? ?: ""
    val method = params["method"] as String? ?: ""
    // For POST, the query parameters become the JSON body, so method "post" with {"id": 3} sends
    // {"id":3}; any other method is sent as GET.
    val query = (params["queryParameters"] as Map<String, Any>?) ?: LinkedHashMap()
    val header = (params["tokenHeader"] as Map<String, Any>?) ?: LinkedHashMap()
    val requestBuilder = if (method.toUpperCase(Locale.ROOT) == "POST") {
      val mediaType = "application/json;charset=UTF-8".toMediaType()
      val jsonObj = JSONObject(query)
      val body = jsonObj.toString().toRequestBody(mediaType)
      Request.Builder().url(url).post(body)
    } else {
      val httpBuilder = url.toHttpUrlOrNull()!!.newBuilder()
      // Each value is converted with toString, so {"page": 2} becomes ?page=2.
      query.forEach { (key, value) ->
        httpBuilder.addQueryParameter(key, value.toString())
      }
      Request.Builder().url(httpBuilder.build()).get()
    }
    // Header values are stringified too, and addHeader keeps any existing header of the same name
    // instead of replacing it.
    header.forEach { (key, value) ->
      requestBuilder.addHeader(key, value.toString())
    }
    return withContext(Dispatchers.IO) {
      val response: Response
      val responseData = mutableMapOf<String, Any>()
      try {
        response = client.newCall(requestBuilder.build()).execute()
        // A missing body yields an empty array; non-2xx codes are not treated as errors and only
        // show up in statusCode.
        responseData["data"] = response.body?.bytes() ?: byteArrayOf()
        responseData["statusCode"] = response.code
      } catch (e: Exception) {
        // The timeout checks come first, so the catch-all message covers only other failures.
        if (e is SocketTimeoutException) {
          responseData["errorMessage"] = "连接超时"
        } else if (e is TimeoutException) {
          responseData["errorMessage"] = "连接超时，请检查网络"
        } else {
          responseData["errorMessage"] = "网络请求失败，请检查网络"
        }
      }
      responseData
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the handler is removed; the client is not shut down.
    channel.setMethodCallHandler(null)
  }
}
