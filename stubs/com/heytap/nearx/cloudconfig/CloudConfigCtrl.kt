// Stand-in for the cloud-config SDK's controller (not served by any registry). A controller holds
// the configs of one product: first the default configs shipped under assets (each file a JSON
// object {"id", "version", "data": [...]}), then whatever checkUpdate fetches from the area host's
// config URL: it POSTs {"productId", "configs": [{"id", "version"}]} and takes from the answer's
// "configs" each entry whose version is newer. create() gives a service interface whose methods
// answer an Observable of the config that the ConfigParser names, its "data" items read into the
// list's element class field by field (the method's argument is the value while none is held).
// With fireUntilFetched, a lasting subscription to a config not held yet waits for its fetch.
package com.heytap.nearx.cloudconfig

import android.content.Context
import android.content.pm.PackageManager
import com.heytap.common.ILogHook
import com.heytap.common.LogLevel
import com.heytap.nearx.cloudconfig.api.AreaHost
import com.heytap.nearx.cloudconfig.api.ConfigParser
import com.heytap.nearx.cloudconfig.api.INetworkCallback
import com.heytap.nearx.cloudconfig.device.ApkBuildInfo
import com.heytap.nearx.cloudconfig.observable.Observable
import org.json.JSONArray
import org.json.JSONObject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class CloudConfigCtrl private constructor(context: Context, private val builder: Builder) {

    private class Config(val version: Int, val data: JSONArray)

    private val configs = ConcurrentHashMap<String, Config>()
    private val listeners = CopyOnWriteArrayList<Pair<String, () -> Unit>>()
    private var productVersion = 0

    init {
        appContext = context.applicationContext
        builder.localAssets.forEach { path ->
            runCatching {
                val json = JSONObject(context.assets.open(path).bufferedReader().use { it.readText() })
                configs[json.getString("id")] = Config(json.optInt("version"), json.optJSONArray("data") ?: JSONArray())
            }.onFailure { log(LogLevel.LEVEL_WARNING, "read $path failed: $it") }
        }
        builder.areaHost?.onAttach(this)
    }

    fun notifyProductUpdated(version: Int) {
        if (version > productVersion) checkUpdate()
    }

    fun productVersion(): Pair<String, Int> = builder.productId to productVersion

    fun checkUpdate(): Boolean {
        if (builder.networkCallback?.isNetworkAvailable() == false) return false
        val url = builder.areaHost?.getConfigUpdateUrl().orEmpty()
        if (url.isEmpty()) return false
        return try {
            val request = JSONObject().put("productId", builder.productId).put("region", builder.buildInfo?.region)
                .put("configs", JSONArray().apply {
                    configs.forEach { (id, config) -> put(JSONObject().put("id", id).put("version", config.version)) }
                })
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 5000
            connection.readTimeout = 5000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(request.toString().toByteArray()) }
            if (connection.responseCode != 200) return false
            val answer = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
            productVersion = maxOf(productVersion, answer.optInt("productVersion"))
            val updated = ArrayList<String>()
            val list = answer.optJSONArray("configs") ?: JSONArray()
            for (i in 0 until list.length()) {
                val item = list.getJSONObject(i)
                val id = item.getString("id")
                val version = item.optInt("version")
                if (version > (configs[id]?.version ?: -1)) {
                    configs[id] = Config(version, item.optJSONArray("data") ?: JSONArray())
                    updated.add(id)
                }
            }
            listeners.filter { it.first in updated }.forEach { it.second() }
            true
        } catch (e: Exception) {
            log(LogLevel.LEVEL_WARNING, "checkUpdate $url failed: $e")
            false
        }
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> create(service: Class<T>): T =
        Proxy.newProxyInstance(service.classLoader, arrayOf(service)) { proxy, method, args ->
            if (method.declaringClass == Any::class.java) {
                return@newProxyInstance when (method.name) {
                    "equals" -> proxy === args?.get(0)
                    "hashCode" -> System.identityHashCode(proxy)
                    else -> service.name
                }
            }
            val configId = builder.parser?.configInfo(service)?.first.orEmpty()
            val valueType = (method.genericReturnType as ParameterizedType).actualTypeArguments[0]
            val default = args?.firstOrNull()
            Observable.create<Any?>({ read(configId, valueType, default) }, { listener ->
                listeners.add(configId to listener)
            }, { builder.fireUntilFetched && configs[configId] == null })
        } as T

    private fun read(configId: String, valueType: Type, default: Any?): Any? {
        val data = configs[configId]?.data
        val itemType = (valueType as? ParameterizedType)?.actualTypeArguments?.get(0)?.let {
            if (it is WildcardType) it.upperBounds[0] else it
        } as? Class<*>
        if (data == null || itemType == null) return if (default is List<*>) default else emptyList<Any>()
        return (0 until data.length()).map { toBean(data.getJSONObject(it), itemType) }
    }

    private fun toBean(json: JSONObject, clazz: Class<*>): Any {
        val bean = clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        clazz.declaredFields.filter { json.has(it.name) }.forEach { field ->
            field.isAccessible = true
            field.set(bean, when (field.type) {
                Int::class.javaPrimitiveType, Int::class.javaObjectType -> json.getInt(field.name)
                Long::class.javaPrimitiveType, Long::class.javaObjectType -> json.getLong(field.name)
                Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> json.getBoolean(field.name)
                Double::class.javaPrimitiveType, Double::class.javaObjectType -> json.getDouble(field.name)
                else -> json.get(field.name).toString()
            })
        }
        return bean
    }

    private fun log(level: LogLevel, message: String) {
        if (level < builder.logLevel || builder.logLevel == LogLevel.LEVEL_NONE) return
        if (builder.logHook?.log(level, TAG, message, null) != true) android.util.Log.w(TAG, message)
    }

    class Builder {
        internal var areaHost: AreaHost? = null
        internal var env: Env = Env.RELEASE
        internal var logLevel: LogLevel = LogLevel.LEVEL_NONE
        internal var logHook: ILogHook? = null
        internal var productId: String = ""
        internal var buildInfo: ApkBuildInfo? = null
        internal var parser: ConfigParser? = null
        internal var services: List<Class<*>> = emptyList()
        internal var localAssets: List<String> = emptyList()
        internal var networkCallback: INetworkCallback? = null
        internal var fireUntilFetched = false

        fun areaHost(host: AreaHost) = apply { areaHost = host }
        fun apiEnv(env: Env) = apply { this.env = env }
        fun logLevel(level: LogLevel) = apply { logLevel = level }
        fun logHook(hook: ILogHook) = apply { logHook = hook }
        fun productId(id: String) = apply { productId = id }
        fun setBuildInfo(info: ApkBuildInfo) = apply { buildInfo = info }
        fun defaultConfigs(parser: ConfigParser, vararg services: Class<*>) = apply {
            this.parser = parser
            this.services = services.toList()
        }
        fun fireUntilFetched() = apply { fireUntilFetched = true }
        fun localAssetConfigs(vararg paths: String) = apply { localAssets = paths.toList() }
        fun networkCallback(callback: INetworkCallback) = apply { networkCallback = callback }
        fun build(context: Context): CloudConfigCtrl = CloudConfigCtrl(context, this)
    }

    companion object {
        private const val TAG = "CloudConfigCtrl"

        @Volatile
        private var appContext: Context? = null

        /** A string meta-data value of the application's manifest, the stand-in's settings. */
        fun metaData(name: String): String? = appContext?.let { context ->
            context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                .metaData?.getString(name)
        }
    }
}
