/*
 * Registers two platform view types when the plugin attaches to the engine: "aliyunPlayer", backed
 * by AliyunPlayerFactory, and "aliyunHlsPlayer", backed by AliyunHslPlayerFactory, each given the
 * engine's binary messenger.
 */
package com.aliyun.player.aliyun_player

import io.flutter.embedding.engine.plugins.FlutterPlugin

/** AliyunPlayerPlugin */
class AliyunPlayerPlugin: FlutterPlugin {

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "aliyunPlayer",
            AliyunPlayerFactory(flutterPluginBinding.binaryMessenger, "aliyun_player")
    )

    flutterPluginBinding.platformViewRegistry.registerViewFactory(
            "aliyunHlsPlayer",
            AliyunHslPlayerFactory(flutterPluginBinding.binaryMessenger, "aliyun_hls_player")
    )
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
  }
}
