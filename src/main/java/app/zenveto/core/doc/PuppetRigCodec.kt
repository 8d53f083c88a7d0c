/*
 * Serializes a 2D puppet rig into a JSON envelope tagged with a format version, and parses such
 * text back into a typed result instead of throwing. Encoding checks the rig with the parameter,
 * physics, parts, deformer, mesh and animation validators, sanitizes the pose and limits the
 * output size. Decoding limits the input size, checks the version, decodes the rig, then checks
 * grid bounds, texture name, name and the same validators.
 */
package app.zenveto.core.doc

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

object PuppetRigCodec {
    const val VERSION = 6
    /**
     * The cap is 1,048,576 bytes, counted as UTF-8 bytes rather than characters, and it applies
     * both when writing and when reading.
     */
    private const val MAX_DOCUMENT_BYTES = 1024 * 1024
    val json = Json {
        prettyPrint = false
        encodeDefaults = true
        ignoreUnknownKeys = false
    }

    @Serializable
    private data class RigEnvelope(val version: Int, val rig: PuppetRig2D)

    /**
     * Unsupported keeps a well-formed version that lies outside 1..VERSION, so callers can tell it
     * apart from a malformed document, which becomes Invalid.
     */
    sealed class DecodeResult {
        data class Ok(val rig: PuppetRig2D) : DecodeResult()
        data class Unsupported(val version: Int) : DecodeResult()
        data class Invalid(val message: String) : DecodeResult()
    }

    fun encode(rig: PuppetRig2D): String {
        require(PuppetParameters2D.valid(rig)) { "Invalid parameter/keyform bindings" }
        require(PuppetPhysics2D.valid(rig)) { "Invalid physics bindings" }
        require(PuppetParts2D.valid(rig)) { "Invalid parts" }
        require(PuppetDeformerAnimation2D.bindings(rig.animation, rig.deformers)) { "Invalid deformer tracks" }
        require(PuppetDeforming2D.valid(rig.deformers)) { "Invalid deformers" }
        require(PuppetMeshEditing2D.valid(rig.meshEdit)) { "Invalid mesh" }
        require(PuppetAnimationPlayer2D.valid(rig.animation)) { "Invalid animation" }
        // Only the pose is replaced with its sanitized form, and the validators above checked the
        // unsanitized rig.
        val safe = rig.copy(
            pose = PuppetMesh2D.sanitize(rig.pose),
        )
        val encoded = json.encodeToString(RigEnvelope(version = VERSION, rig = safe))
        // This check runs after encoding because the size depends on the serialized text, and a
        // failure throws IllegalArgumentException to the caller.
        require(encoded.toByteArray(Charsets.UTF_8).size <= MAX_DOCUMENT_BYTES) { "Model file too large" }
        return encoded
    }

    fun decode(text: String): DecodeResult { return try {
        if (text.toByteArray(Charsets.UTF_8).size > MAX_DOCUMENT_BYTES) {
            return DecodeResult.Invalid("Model file too large")
        }
        val root = json.parseToJsonElement(text).jsonObject
        val versionPrimitive = root["version"] as? JsonPrimitive ?: return DecodeResult.Invalid("missing version")
        // A quoted number such as "6" is rejected here, even though intOrNull would parse its
        // content.
        if (versionPrimitive.isString) return DecodeResult.Invalid("invalid version")
        val version = versionPrimitive.intOrNull ?: return DecodeResult.Invalid("invalid version")
        // Every version from 1 to 6 is decoded with the current PuppetRig2D schema; for example, 0
        // or 7 returns Unsupported.
        if (version !in 1..VERSION) return DecodeResult.Unsupported(version)

        val rig = root["rig"] as? JsonObject ?: return DecodeResult.Invalid("missing rig")
        // Because unknown keys are not ignored, an extra field, a missing field or a wrong type
        // throws, and the catch below returns Invalid.
        val model = json.decodeFromJsonElement<PuppetRig2D>(rig)
        if (model.columns !in 1..128) return DecodeResult.Invalid("columns out of range")
        if (model.rows !in 1..128) return DecodeResult.Invalid("rows out of range")
        // Any slash or "..", for example "a/b.png" or "..png", is rejected, while "skin.png"
        // passes.
        if (model.texture.contains('/') || model.texture.contains("..")) {
            return DecodeResult.Invalid("invalid texture base name")
        }
        if (model.name.isBlank()) return DecodeResult.Invalid("blank name")
        if (!PuppetAnimationPlayer2D.valid(model.animation)) {
            return DecodeResult.Invalid("invalid animation")
        }
        if (!PuppetMeshEditing2D.valid(model.meshEdit)) return DecodeResult.Invalid("invalid mesh")
        if (!PuppetDeforming2D.valid(model.deformers)) return DecodeResult.Invalid("invalid deformers")
        if (!PuppetDeformerAnimation2D.bindings(model.animation, model.deformers)) {
            return DecodeResult.Invalid("invalid deformer tracks")
        }
        if (!PuppetParts2D.valid(model)) return DecodeResult.Invalid("invalid parts")
        if (!PuppetParameters2D.valid(model)) return DecodeResult.Invalid("invalid parameter/keyform bindings")
        if (!PuppetPhysics2D.valid(model)) return DecodeResult.Invalid("invalid physics bindings")
        DecodeResult.Ok(model)
    } catch (e: Exception) {
        // Parse and schema errors end up here and use the exception message when it has one.
        DecodeResult.Invalid(e.message ?: "invalid")
    } }
}
