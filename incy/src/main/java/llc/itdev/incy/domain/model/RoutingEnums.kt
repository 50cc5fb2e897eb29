/*
 * Serializable enums for the routing settings, plus a serializer that accepts booleans written
 * either as JSON booleans or as strings. DomainStrategy carries xray's name both in value and in
 * @SerialName, so JSON holds "AsIs" rather than the constant name AS_IS.
 */
package llc.itdev.incy.domain.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

@Serializable
enum class RoutingType { GLOBAL, BYPASS_LAN, BYPASS_REGION, CUSTOM }

@Serializable
enum class DNSType { DOH, DOU }

/**
 * The value is xray's name for the strategy.
 */
@Serializable
enum class DomainStrategy(val value: String) {
    @SerialName("AsIs") AS_IS("AsIs"),
    @SerialName("IPIfNonMatch") IP_IF_NON_MATCH("IPIfNonMatch"),
    @SerialName("IPOnDemand") IP_ON_DEMAND("IPOnDemand")
}

/**
 * The order in which block, proxy and direct rules are matched.
 */
@Serializable
enum class RouteOrder {
    /**
     * Six orders, one for every permutation of the three rule kinds.
     */
    BLOCK_PROXY_DIRECT, BLOCK_DIRECT_PROXY, PROXY_BLOCK_DIRECT, PROXY_DIRECT_BLOCK, DIRECT_BLOCK_PROXY, DIRECT_PROXY_BLOCK
}

/**
 * Booleans that shared profiles write either as true/false or as "true"/"false".
 */
object BoolAsStringSerializer : KSerializer<Boolean> {
    /**
     * Declared as a string kind because serialize always writes a string.
     */
    override val descriptor = PrimitiveSerialDescriptor("BoolAsString", PrimitiveKind.STRING)

    /**
     * Writes true as the string "true", never as a JSON boolean.
     */
    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Boolean =
        if (decoder is JsonDecoder) {
            // jsonPrimitive throws when the element is an object or an array.
            val p = decoder.decodeJsonElement().jsonPrimitive
            // booleanOrNull handles an exact true or false. Any other content counts as true only
            // when it equals "true" ignoring case, so "TRUE" gives true while "yes" or "1" gives
            // false.
            p.booleanOrNull ?: p.content.equals("true", ignoreCase = true)
        } else decoder.decodeString().equals("true", ignoreCase = true)
}
