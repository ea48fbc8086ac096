// Stand-in for the vendor's security SDK build service, which can't be reached from here. It serves, on
// 127.0.0.1 only, the calls that network/NetworkRepository.kt makes, and builds a real (small) AAR from
// each generate-aar request. Start it with `main <port>` (0: any free port) or from a test.
package vendorservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

const val BASE_PATH = "/api/security-sdk/v1.0/app/"

class VendorService(port: Int = 0) {
    private class Build(val hashes: List<String>, var polls: Int = 0, var aar: ByteArray? = null)

    private val builds = mutableMapOf<String, Build>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Requests served so far. */
    @Volatile
    var requests = 0

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$BASE_PATH"

    init {
        server.createContext(BASE_PATH) { exchange -> exchange.use { synchronized(this) { handle(it) } } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        requests++
        if (exchange.requestHeaders.getFirst("Authorization")?.startsWith("Bearer ") != true) {
            exchange.responseHeaders.add("WWW-Authenticate", "Bearer")
            return exchange.reply(401, "")
        }
        val (appId, action) = exchange.requestURI.path.removePrefix(BASE_PATH).split("/").let { it[0] to it.getOrNull(1) }
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val appVersion = query["app_version"].orEmpty()
        val sdkVersion = query["sdk_version"].orEmpty()
        val key = "$appId|$appVersion|$sdkVersion"
        val build = builds[key]
        when ("${exchange.requestMethod} $action") {
            "GET download-aar" -> build?.aar?.let { exchange.reply(200, it, "application/octet-stream") } ?: exchange.reply(204, "")
            "POST generate-aar" -> {
                val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString())
                val hashes = body.jsonObject["certificateHashes"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
                builds[key] = Build(hashes)
                exchange.reply(200, """{"message":"Build started for $appId"}""")
            }
            "GET current-build-status" -> when {
                build == null -> exchange.reply(200, """{"status":"NOT_FOUND"}""")
                build.polls++ == 0 -> exchange.reply(202, """{"status":"IN_PROGRESS"}""")
                build.hashes.isEmpty() || build.hashes.any { !SHA256.matches(it.replace(":", "")) } ->
                    exchange.reply(200, """{"status":"BUILD_FAILED","error":"Invalid certificate hashes: ${build.hashes}"}""")
                else -> {
                    build.aar = buildAar(appId, appVersion, sdkVersion, build.hashes)
                    exchange.reply(200, """{"status":"DONE"}""")
                }
            }
            else -> exchange.reply(404, "")
        }
    }

    private fun buildAar(appId: String, appVersion: String, sdkVersion: String, hashes: List<String>): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
            zip.write("""<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$appId.security" />""".toByteArray())
            zip.putNextEntry(ZipEntry("assets/security-sdk.properties"))
            zip.write("appId=$appId\nappVersion=$appVersion\nsdkVersion=$sdkVersion\ncertificateHashes=${hashes.joinToString(",")}\n".toByteArray())
        }
        return bytes.toByteArray()
    }

    private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray(), "application/json")

    private fun HttpExchange.reply(status: Int, body: ByteArray, contentType: String) {
        responseHeaders.add("Content-Type", contentType)
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) responseBody.write(body)
    }

    private companion object {
        val SHA256 = Regex("[0-9A-Fa-f]{64}")
    }
}

fun main(args: Array<String>) {
    val service = VendorService(args.firstOrNull()?.toInt() ?: 0).start()
    println(service.baseUrl)
}
