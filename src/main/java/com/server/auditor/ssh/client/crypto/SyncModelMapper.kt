package com.server.auditor.ssh.client.crypto

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.server.auditor.ssh.client.synchronization.api.Shareable
import java.lang.reflect.Field

/**
 * Encrypts and decrypts the fields of a sync model that carry @Labeled or @Cryptable (on the class
 * and its superclasses), with the keys of its provider: map() decrypts the item in place (a value
 * that does not open stays as it is), encrypt() encrypts it in place (a value stays as it is when
 * the key is not on the device). The JsonObject forms do the same to an item's JSON, by the
 * fields' serialized names.
 */
class SyncModelMapper(private val provider: KeyProvider) {

    fun map(item: Any, type: Class<*>): Any {
        val shared = isShared(item)
        for (field in cryptFields(type)) {
            val value = field.get(item) as? String ?: continue
            provider.decrypt(value, shared)?.let { field.set(item, it) }
        }
        return item
    }

    fun encrypt(item: Any, type: Class<*>): Any {
        val shared = isShared(item)
        for (field in cryptFields(type)) {
            val value = field.get(item) as? String ?: continue
            provider.encrypt(value, shared)?.let { field.set(item, it) }
        }
        return item
    }

    /**
     * Decrypts each field with this provider and encrypts the opened value again with to's, in
     * place; a value that does not open stays as it is.
     */
    fun map(item: Any, type: Class<*>, to: SyncModelMapper): Any {
        val shared = isShared(item)
        for (field in cryptFields(type)) {
            val value = field.get(item) as? String ?: continue
            val plain = provider.decrypt(value, shared) ?: continue
            field.set(item, to.provider.encrypt(plain, shared) ?: plain)
        }
        return item
    }

    fun map(item: JsonObject, type: Class<*>, shared: Boolean) {
        for (name in cryptNames(type)) {
            val value = text(item, name) ?: continue
            provider.decrypt(value, shared)?.let { item.addProperty(name, it) }
        }
    }

    fun encrypt(item: JsonObject, type: Class<*>, shared: Boolean) {
        for (name in cryptNames(type)) {
            val value = text(item, name) ?: continue
            provider.encrypt(value, shared)?.let { item.addProperty(name, it) }
        }
    }

    private fun text(item: JsonObject, name: String): String? {
        val value = item.get(name)
        return if (value != null && value.isJsonPrimitive && value.asJsonPrimitive.isString) value.asString else null
    }

    private fun isShared(item: Any): Boolean = (item as? Shareable)?.shared == true

    private fun cryptNames(type: Class<*>): List<String> =
        cryptFields(type).map { it.getAnnotation(SerializedName::class.java)?.value ?: it.name }

    private fun cryptFields(type: Class<*>): List<Field> {
        val fields = ArrayList<Field>()
        var current: Class<*>? = type
        while (current != null && current != Any::class.java) {
            for (field in current.declaredFields) {
                if (field.type == String::class.java && (field.isAnnotationPresent(Labeled::class.java)
                            || field.isAnnotationPresent(Cryptable::class.java)
                            || field.isAnnotationPresent(com.server.auditor.ssh.client.annotations.Labeled::class.java))
                ) {
                    field.isAccessible = true
                    fields.add(field)
                }
            }
            current = current.superclass
        }
        return fields
    }
}
