/*
 * Holds a user property as key, type, value and a display name; equals, hashCode and toString
 * cover all four fields.
 */
package `is`.leap.android.creator.model.debug

/**
 * name is computed from key once at construction, so later changing key leaves name as it was; key
 * and value are var, so changing either changes hashCode.
 */
class UserProperty(
    var key: String,
    val type: String,
    var value: String,
    val name: String = getName(key)
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UserProperty) return false
        if (key != other.key) return false
        if (type != other.type) return false
        if (value != other.value) return false
        if (name != other.name) return false
        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + value.hashCode()
        result = 31 * result + name.hashCode()
        return result
    }

    override fun toString(): String {
        return "UserProperty(key=$key, type=$type, value=$value, name=$name)"
    }
}
