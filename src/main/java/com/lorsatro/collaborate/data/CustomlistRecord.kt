/*
 * Stores one list record in Realm: a primary-key ID, a name, checked flags and item texts.
 * Properties with plain initializers rely on generated accessors, while listItem15 to listItem17
 * and listItem16CK to listItem18CK have explicit accessors that branch on
 * io_realm_kotlin_objectReference. While that reference is null the object is unmanaged and uses
 * its backing fields. Once it is set, getters read the native value by property key, and setters
 * validate the object, reject primary-key writes, build a value transport in a tracking allocator,
 * store it, then free the allocator. The suppression lets this file call the library's internal
 * interop members, which Kotlin would otherwise reject as invisible.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.lorsatro.collaborate.data

import io.realm.kotlin.internal.RealmObjectHelper
import io.realm.kotlin.internal.RealmObjectInternal
import io.realm.kotlin.internal.interop.JvmMemAllocator
import io.realm.kotlin.internal.interop.JvmMemTrackingAllocator
import io.realm.kotlin.internal.interop.NativePointer
import io.realm.kotlin.internal.interop.PropertyKey
import io.realm.kotlin.internal.interop.RealmInterop
import io.realm.kotlin.internal.interop.RealmObjectT
import io.realm.kotlin.internal.interop.ValueType
import io.realm.kotlin.internal.schema.ClassMetadata
import io.realm.kotlin.types.RealmObject
import io.realm.kotlin.types.annotations.PrimaryKey

// Realm's compiler plugin adds RealmObjectInternal and its object reference to every model, so the
// accessors below read the reference through the interface.
private val RealmObject.io_realm_kotlin_objectReference get() = (this as RealmObjectInternal).io_realm_kotlin_objectReference

// realm_get_value is a member extension of RealmInterop on the allocator; this keeps the call form below.
private fun RealmInterop.realm_get_value(allocator: JvmMemAllocator, objectPointer: NativePointer<RealmObjectT>, key: PropertyKey) =
    with(this) { allocator.realm_get_value(objectPointer, key) }

/**
 * Every property has an initializer, so a newly constructed instance is unmanaged and holds empty
 * texts and false flags. The explicit accessors keep serving these backing values until the object
 * reference is set.
 */
class CustomlistRecord : RealmObject {
    // The list's id; one record per list
    @PrimaryKey
    var ID: String = ""
    // Checked state of the list's items 1 to 15 (16 to 18 below)
    var listItem1CK: Boolean = false
    var listItem2CK: Boolean = false
    var listItem3CK: Boolean = false
    var listItem4CK: Boolean = false
    var listItem5CK: Boolean = false
    var listItem6CK: Boolean = false
    var listItem7CK: Boolean = false
    var listItem8CK: Boolean = false
    var listItem9CK: Boolean = false
    var listItem10CK: Boolean = false
    var listItem11CK: Boolean = false
    var listItem12CK: Boolean = false
    var listItem13CK: Boolean = false
    var listItem14CK: Boolean = false
    var listItem15CK: Boolean = false

    /**
     * No custom accessors are declared here, so Realm's compiler plugin supplies them: a managed
     * instance reads and writes this value in the database, like ID and listItem1CK to listItem15CK.
     */
    var name: String = ""

    // Unmanaged objects keep values in the backing field; managed ones read and write through Realm.
    var listItem15: String = ""
        get() {
            // A null reference means the instance is not attached to a realm, so the backing field
            // is the only copy of the value.
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            // The key is resolved from the literal property name on every read, so renaming the
            // property means changing this string to match the schema name.
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem15").key
            )
            // Compares the native value's type tag with RLM_TYPE_NULL so that a stored null
            // becomes Kotlin null before the string is read.
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // The property type is a non-null String, so a stored null makes !! throw
            // NullPointerException. Otherwise the native string is returned unchanged; a stored
            // "Milk" comes back as "Milk".
            return (if (isNull) null else realmValue.value.string)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            // With no reference, the assignment only updates the backing field and nothing reaches
            // the database.
            if (reference == null) {
                field = value
            } else {
                // Validates the managed object before the key lookup and the native write, so an
                // invalid reference stops here and the later steps do not run.
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem15").key
                // The metadata supplies the class's primary-key property, if there is one, for
                // comparison with the key just resolved.
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                // ID carries @PrimaryKey, so for listItem15 the keys differ and the write goes
                // ahead. The guard throws only when the resolved key equals the primary-key
                // property key.
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    // The tracking allocator owns the native memory behind the string transport,
                    // so it must stay alive through setValueTransportByKey and be released
                    // afterwards.
                    val heapAllocator = JvmMemTrackingAllocator()
                    // Stores the string at the resolved key; setting listItem15 to "Bread"
                    // replaces that record's stored text.
                    RealmObjectHelper.setValueTransportByKey(
                        reference,
                        propertyKey,
                        heapAllocator.stringTransport(value)
                    )
                    // Releases the transport memory once the value has been handed to
                    // setValueTransportByKey.
                    heapAllocator.free()
                }
            }
        }

    /**
     * Follows the listItem15 accessor pattern, but the getter reads the native value as _boolean,
     * and the setter chooses its transport through a type check.
     */
    var listItem16CK: Boolean = false
        get() {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            // Like the string getters, this looks up the key by name on every read, here with
            // "listItem16CK".
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem16CK").key
            )
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // A stored null makes !! throw. Otherwise the native boolean is returned; an item
            // checked in the database reads back as true.
            return (if (isNull) null else realmValue.value._boolean)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                field = value
            } else {
                // Widening to Any? lets the when below test the runtime type. A Boolean such as
                // true matches none of the String, ByteArray or Long cases and is stored through
                // booleanTransport in the else branch.
                val anyValue: Any? = value
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem16CK").key
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    // The allocator is created only after the primary-key check passes, so a
                    // rejected write allocates nothing.
                    val heapAllocator = JvmMemTrackingAllocator()
                    // Picks the transport by the runtime type of the value
                    when (anyValue) {
                        is String -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.stringTransport(anyValue)
                        )
                        is ByteArray -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.byteArrayTransport(anyValue)
                        )
                        is Long -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.longTransport(anyValue)
                        )
                        else -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.booleanTransport(anyValue as Boolean?)
                        )
                    }
                    // Frees the allocator after whichever branch stored the value.
                    heapAllocator.free()
                }
            }
        }

    /**
     * Same read and write path as listItem15, with "listItem16" as the lookup name.
     */
    var listItem16: String = ""
        get() {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            // Reads the raw native value for listItem16; the null check and the string extraction
            // follow.
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem16").key
            )
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // As with listItem15, a stored null throws through !!, and any other value is returned
            // as its string.
            return (if (isNull) null else realmValue.value.string)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                field = value
            } else {
                // Validation comes first here too, before the key lookup and the primary-key
                // comparison.
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem16").key
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                // listItem16 is not ID, so this throw is reached only if the resolved key equals
                // the primary-key property key.
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    val heapAllocator = JvmMemTrackingAllocator()
                    RealmObjectHelper.setValueTransportByKey(
                        reference,
                        propertyKey,
                        heapAllocator.stringTransport(value)
                    )
                    heapAllocator.free()
                }
            }
        }

    /**
     * Boolean flag with the same accessor shape as listItem16CK, keyed by "listItem17CK".
     */
    var listItem17CK: Boolean = false
        get() {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem17CK").key
            )
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // Returns the stored boolean, or throws through !! when the native type tag is
            // RLM_TYPE_NULL.
            return (if (isNull) null else realmValue.value._boolean)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                field = value
            } else {
                // The when below tests the widened value's runtime type, and a Boolean reaches the
                // else branch and booleanTransport.
                val anyValue: Any? = value
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem17CK").key
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    val heapAllocator = JvmMemTrackingAllocator()
                    // Picks the transport by the runtime type of the value
                    when (anyValue) {
                        is String -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.stringTransport(anyValue)
                        )
                        is ByteArray -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.byteArrayTransport(anyValue)
                        )
                        is Long -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.longTransport(anyValue)
                        )
                        else -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.booleanTransport(anyValue as Boolean?)
                        )
                    }
                    // Releases the native memory used for this flag's transport.
                    heapAllocator.free()
                }
            }
        }

    /**
     * String item text with the same accessor logic as listItem15, using "listItem17" as the
     * lookup name.
     */
    var listItem17: String = ""
        get() {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem17").key
            )
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // Same null handling as the other string getters: a stored null throws, any other
            // value is returned as its string.
            return (if (isNull) null else realmValue.value.string)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                field = value
            } else {
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem17").key
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    // A fresh allocator is made for each write and freed right after the store.
                    val heapAllocator = JvmMemTrackingAllocator()
                    RealmObjectHelper.setValueTransportByKey(
                        reference,
                        propertyKey,
                        heapAllocator.stringTransport(value)
                    )
                    heapAllocator.free()
                }
            }
        }

    /**
     * Last flag with explicit accessors, keyed by "listItem18CK" and following the listItem16CK
     * pattern.
     */
    var listItem18CK: Boolean = false
        get() {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                return field
            }
            val realmValue = RealmInterop.realm_get_value(
                JvmMemAllocator,
                reference.objectPointer,
                reference.propertyInfoOrThrow("listItem18CK").key
            )
            val isNull = realmValue.value.type == ValueType.RLM_TYPE_NULL.nativeValue
            // Returns the native boolean; a stored null throws through !!.
            return (if (isNull) null else realmValue.value._boolean)!!
        }
        set(value) {
            val reference = this.io_realm_kotlin_objectReference
            if (reference == null) {
                field = value
            } else {
                val anyValue: Any? = value
                reference.checkValid()
                val propertyKey = reference.propertyInfoOrThrow("listItem18CK").key
                val metadata: ClassMetadata = reference.metadata
                val primaryKeyProperty = metadata.primaryKeyProperty
                val primaryKey = if (primaryKeyProperty != null) primaryKeyProperty.key else null
                // ID is the primary key, so writing listItem18CK passes this check unless its
                // resolved key equals the primary-key property key.
                if (primaryKey != null && propertyKey == primaryKey) {
                    throw IllegalArgumentException("Cannot update primary key property '${reference.className}.${metadata.get(primaryKey)!!.name}'")
                } else {
                    val heapAllocator = JvmMemTrackingAllocator()
                    // Picks the transport by the runtime type of the value
                    when (anyValue) {
                        is String -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.stringTransport(anyValue)
                        )
                        is ByteArray -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.byteArrayTransport(anyValue)
                        )
                        is Long -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.longTransport(anyValue)
                        )
                        else -> RealmObjectHelper.setValueTransportByKey(
                            reference,
                            propertyKey,
                            heapAllocator.booleanTransport(anyValue as Boolean?)
                        )
                    }
                    // Frees the allocator once the flag has been written, as the other setters do.
                    heapAllocator.free()
                }
            }
        }
}
