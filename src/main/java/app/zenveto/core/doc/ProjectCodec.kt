package app.zenveto.core.doc

import app.zenveto.core.anim.AnimProperty
import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

object ProjectCodec {

    val json: Json = Json {
        prettyPrint = false
        encodeDefaults = false
        ignoreUnknownKeys = false   // unbekannte Schlüssel ablehnen
        // Sealed subclasses get their subtype under "type", so no property may use that name.
        classDiscriminator = "type"
    }

    // Gibt das Dokument als JSON-String mit eingefügter `formatVersion` zurück.
    fun encode(doc: Document): String {
        // encodeDefaults = false lässt die formatVersion-Defaults weg; daher explizit in das Wire-Objekt einfügen
        val wire = json.parseToJsonElement(json.encodeToString(Document.serializer(), doc)).jsonObject +
            ("formatVersion" to JsonPrimitive(
                // Dokumente mit Shapes oder einer Farbspur werden mindestens als v2 geschrieben,
                // alle anderen mit ihrer eigenen formatVersion.
                if (doc.animation.shapes.isNotEmpty() ||
                    doc.animation.tracks.any { it.property == AnimProperty.StrokeColor }
                ) maxOf(2, doc.formatVersion) else doc.formatVersion
            ))
        // Map plus replaces any encoded formatVersion; e.g. version 1 with shapes is written as 2.
        return JsonObject(wire).toString()
    }

    sealed class DecodeResult {
        data class Ok(val doc: Document) : DecodeResult()
        data class NewerFormat(val version: Int) : DecodeResult()
        data class NotAProject(val message: String) : DecodeResult()
    }

    // Prüft `format` und `formatVersion` vor dem vollständigen Decode. Falscher String oder
    // falscher Typ ergibt NotAProject; fehlende formatVersion gilt als 2, höhere Versionen
    // ergeben NewerFormat.
    fun decode(text: String): DecodeResult {
        return try {
            val obj = json.parseToJsonElement(text).jsonObject
            val format = obj["format"]
            // A missing format key is accepted; only a present, wrong value rejects.
            if (format != null && (format !is JsonPrimitive || !format.isString || format.content != "zenveto-project")) {
                DecodeResult.NotAProject("invalid format")
            } else {
                val version = when (val v = obj["formatVersion"]) {
                    null -> 2
                    // A string "2", zero, negative or non-integer versions are all rejected.
                    !is JsonPrimitive -> return DecodeResult.NotAProject("invalid version")
                    else -> if (v.isString) return DecodeResult.NotAProject("invalid version")
                        else v.intOrNull?.takeIf { it > 0 }
                            ?: return DecodeResult.NotAProject("invalid version")
                }
                // Versions 1 and 2 decode with one serializer; unknown keys throw into
                // NotAProject.
                if (version > 2) DecodeResult.NewerFormat(version)
                else DecodeResult.Ok(json.decodeFromString(Document.serializer(), text))
            }
        } catch (e: Exception) {
            // Also catches a non-object root, since jsonObject throws then.
            DecodeResult.NotAProject(e.message ?: "invalid")
        }
    }

    // Crash-sicher an `target` schreiben: tmp in demselben Verzeichnis anlegen, syncen, dann
    // atomar verschieben (Fallback zu einfachem Replace). Die temporäre Datei wird in jedem Fall entfernt.
    fun saveAtomically(doc: Document, target: File) {
        // absoluteFile keeps parentFile non-null for a bare file name.
        val dir = target.absoluteFile.parentFile
        dir.mkdirs()
        // Same directory keeps the move a rename on one filesystem.
        val tmp = Files.createTempFile(dir.toPath(), "." + target.name + ".", ".tmp")
        try {
            FileOutputStream(tmp.toFile()).use { out ->
                out.write(encode(doc).toByteArray(Charsets.UTF_8))
                out.fd.sync()   // sync-before-move
            }
            try {
                Files.move(tmp, target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move tmp is gone; this only cleans up failures.
            Files.deleteIfExists(tmp)
        }
    }

    /**
     * Read errors escape; decode's catch does not cover them.
     */
    fun load(file: File): DecodeResult = decode(file.readText(Charsets.UTF_8))
}
