/*
 * Converts between objects and JSON by reflection, and builds the common report header for a
 * module. Two methods read annotated fields into JSON: one uses TrackField and walks the
 * superclasses, the other uses DbFiled on the runtime class alone. convertToClassInstanceByField
 * goes the other way. It parses a JSON string and fills a new instance field by field, using
 * getValueFromJsonContainer to map each field type to a typed read. packCommonHead fetches the
 * module config, then the network time, and only then builds the header and hands it to the
 * callback.
 */
package com.heytap.nearx.track.internal.utils

import android.app.Application
import android.text.TextUtils
import com.heytap.baselib.database.annotation.DbFiled
import com.heytap.nearx.track.BuildConfig
import com.heytap.nearx.track.internal.common.JsonContainer
import com.heytap.nearx.track.internal.common.content.ContextManager
import com.heytap.nearx.track.internal.common.content.GlobalConfigHelper
import com.heytap.nearx.track.internal.common.ntp.NtpHelper
import com.heytap.nearx.track.internal.extension.getStackMsg
import com.heytap.nearx.track.internal.extension.logger
import com.heytap.nearx.visulization_assist.TrackField
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Field

/**
 * Json解析工具类
 *
 */
object TrackParseUtil {

    private const val TAG = "TrackParseUtil"



    /**
     *从[target]获取所有注解[@TrackField]的字段，并存入[container]
     */
    fun convertToJsonByTrackField(target: Any?, container: JSONObject) {
        if (target == null) {
            return
        }
        //获取target的类型
        var clazz: Class<*> = target.javaClass
        // Each pass reads the fields declared on the current class, then moves to its superclass,
        // and stops before Object. Subclass keys are written first, so a superclass field with the
        // same key replaces the earlier value.
        do {
            val fields: Array<Field> = clazz.declaredFields
            for (field in fields) {
                //获取字段的TrackField注解
                val trackField: TrackField? = field.getAnnotation(TrackField::class.java)
                if (null != trackField) {
                    //获取注解设置的字段名称
                    val fieldName = trackField.value.ifEmpty {
                        field.name
                    }
                    field.isAccessible = true
                    // field[target] reads the value even when it is private, because accessibility
                    // was just enabled. With Android's JSONObject, putting a null value removes
                    // the key, so null fields never appear in the container.
                    container.put(fieldName, field[target])
                }
            }
            clazz = clazz.superclass as Class<*>
        } while (clazz != Any::class.java)

    }


    /**
     * Covert regular object to JSONObject
     *
     * @param target
     *
     * @return JSONObject
     * @throws IllegalAccessException
     * @throws JSONException
     */
    @Throws(IllegalAccessException::class, JSONException::class)
    fun convertToJsonByDbFiled(target: Any, prefix: String = "$"): JSONObject {
        val json = JSONObject()
        // declaredFields covers only the runtime class, so unlike the TrackField variant,
        // inherited DbFiled fields are not exported.
        val fields: Array<Field> = target.javaClass.declaredFields
        for (field in fields) {
            var dbFiled: DbFiled? = field.getAnnotation(DbFiled::class.java)
            if (dbFiled != null) {

                // Without an explicit column name, the key is the prefix plus the field name. For
                // example, a field id with the default prefix becomes "$id".
                var fieldKey = dbFiled.dbColumnName.ifEmpty {
                    prefix + field.name
                }
                field.isAccessible = true
                json.put(fieldKey, field[target])
            }
        }
        return json
    }


    @Suppress("UNCHECKED_CAST")
    fun <T> convertToClassInstanceByField(src: String, convertType: Class<T>): T? {
        // The instance is created before parsing, so null is returned only when instantiation
        // fails. Bad JSON still yields an instance with its default field values.
        val instance: Any = ReflectUtil.newInstance(convertType) ?: return null

        var dataObj: JsonContainer? = null
        try {
            dataObj = JsonContainer.create(src)
        } catch (e: JSONException) {
            logger.e(TAG, "convertToClassInstanceByField error=[${e.getStackMsg()}]")
        }
        if (dataObj != null) {
            // Fields are matched to JSON keys by their raw declared name; annotations are ignored
            // here.
            val fields = convertType.declaredFields
            for (field in fields) {
                val fieldName = field.name
                val value = getValueFromJsonContainer(dataObj, fieldName, field.type)
                // Only non-null reads are assigned, so keys that are missing or unreadable, and
                // unsupported field types, leave the field untouched.
                if (value != null) {
                    try {
                        ReflectUtil.setFieldValue(convertType, field.name, instance, value)
                    } catch (e: NoSuchFieldException) {
                        logger.e(TAG, "convertToClassInstanceByField NoSuchFieldException error=[${e.getStackMsg()}]")
                    } catch (e: ClassNotFoundException) {
                        logger.e(TAG, "convertToClassInstanceByField ClassNotFoundException error=[${e.getStackMsg()}]")

                    } catch (e: IllegalAccessException) {
                        logger.e(TAG, "convertToClassInstanceByField IllegalAccessException error=[${e.getStackMsg()}]")

                    }
                }
            }
        }
        return instance as T
    }

    /**
     * Chooses the typed read from the field's declared class. Boxed and primitive forms are
     * accepted for numbers and booleans, and any type not listed returns null.
     */
    private fun getValueFromJsonContainer(jsonContainer: JsonContainer, fieldName: String, convertType: Class<*>): Any? {
        try {
            when {
                convertType == Int::class.java || convertType == Int::class.javaPrimitiveType -> return jsonContainer.getInt(fieldName)
                convertType == Long::class.java || convertType == Long::class.javaPrimitiveType -> return jsonContainer.getLong(fieldName)
                convertType == Double::class.java || convertType == Double::class.javaPrimitiveType -> return jsonContainer.getDouble(fieldName)
                convertType == Float::class.java || convertType == Float::class.javaPrimitiveType -> return jsonContainer.getFloat(fieldName)
                convertType == String::class.java -> return jsonContainer.getString(fieldName)
                // Booleans are stored as integers: 1 becomes true and any other number becomes
                // false.
                convertType == Boolean::class.java || convertType == Boolean::class.javaPrimitiveType -> return if (jsonContainer.getInt(fieldName) == 1) {
                    true
                } else {
                    false
                }
                // This matches only fields declared with the java.util.List interface type, not
                // concrete list classes.
                convertType == MutableList::class.java -> {
                    val text = jsonContainer.getString(fieldName)

                    var result: List<String>? = null
                    if (!TextUtils.isEmpty(text)) {
                        // The text is split on semicolons and trailing empty pieces are dropped.
                        // For example, "a;b;" gives [a, b], and "a;;b" keeps its inner empty entry
                        // as [a, "", b].
                        val strings = text!!.split(";".toRegex()).dropLastWhile { it.isEmpty() }
                        result = listOf(*strings.toTypedArray())
                    }
                    return result
                }
            }

        } catch (e: Exception) {
            // Any read or parse failure is logged, and the caller receives null, which skips that
            // field.
            logger.w(TAG, "getValueFromCursor error=$e")
        }

        return null
    }


    /**
     * The callback is invoked asynchronously, inside the NTP callback, and only after the module
     * config lookup has returned. Callers must not expect the header to be ready when this method
     * returns.
     */
    fun packCommonHead(
        moduleId: Long,
        callBack: (JSONObject) -> Unit
    ) {

        //检查中心房配置
        ContextManager.instance.getTrackContextConfig(moduleId) { moduleConfig ->
            NtpHelper.getTimeAsync { time ->
                //处理header
                val context: Application = GlobalConfigHelper.application
                val obj = JSONObject()
                obj.put("\$appVersion", PhoneMsgUtil.versionName)
                obj.put("\$appPackage", context.packageName)
                obj.put("\$moduleId", moduleId.toString())
                obj.put("\$clientId", PhoneMsgUtil.clientId)
                obj.put("\$localId", PhoneMsgUtil.localId)
                obj.put("\$ssoid", PhoneMsgUtil.SSOID)
                obj.put("\$appUuid", PhoneMsgUtil.appUuid)
                obj.put("\$access", NetworkUtil.getNetworkType(context))
                obj.put("\$multiUserId", PhoneMsgUtil.multiDeviceSn)
                obj.put("\$guid", PhoneMsgUtil.GUID)
                obj.put("\$duid", PhoneMsgUtil.DUID)
                obj.put("\$ouid", PhoneMsgUtil.OUID)
                obj.put("\$brand", PhoneMsgUtil.phoneBrand)
                obj.put("\$model", PhoneMsgUtil.model)
                obj.put("\$platform", PhoneMsgUtil.platForm)
                obj.put("\$osVersion", PhoneMsgUtil.osVersion)
                obj.put("\$romVersion", PhoneMsgUtil.romVersion)
                obj.put("\$sdkPackageName", "com.heytap.nearx.track")
                obj.put("\$sdkVersion", BuildConfig.VERSION_CODE)
                // moduleConfig may be null. In that case channel and headExtField are null, and
                // the put calls leave those keys out of the header.
                obj.put("\$channel", moduleConfig?.channel)
                obj.put("\$androidVersion", PhoneMsgUtil.androidVersion)
                obj.put("\$carrier", PhoneMsgUtil.getOperatorId(context))
                // postTime comes from NtpHelper rather than the device clock.
                obj.put("\$postTime", time)
                obj.put("\$region", PhoneMsgUtil.region)
                obj.put("\$appName", PhoneMsgUtil.appName)
                obj.put("\$headExtField", moduleConfig?.headProperty)
                // extraInfo is added only when ExtraInformationManager reports that extra
                // information is needed. Otherwise the key is absent from the header.
                if (ExtraInformationManager.isNeedAddExtraInfo()) {
                    obj.put("\$extraInfo", ExtraInformationManager.getExtraInfo())
                }
                callBack(obj)
            }

        }

    }
}
