// Stand-in for the catalogue's feed server: the feed builder.
// From the plain description stubs/catalogue/feeds.json and the sample tool builds under stubs/catalogue/tools,
// it makes the packages (tar.gz, zip) with their sizes and SHA-256, the patch from one build to the next,
// and each feed as JSON, xz-compressed and signed (CMS SignedData, DER) with the stand-in's key in stubs/keys.
// `java -cp <test classpath> stubs.FeedBuilderKt <folder>` writes the bundled feeds into <folder>.
package stubs

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.zip.GZIPOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The host every URL in the built feeds names; the app sends it to its `server.url`. */
const val FEED_HOST = "https://services.invalid"

/** The entry of a patch that lists the paths to delete from the base build. */
const val PATCH_DELETIONS_ENTRY = "patch-deletions.txt"

/** Where each feed of the description is served, under [FEED_HOST]. */
fun feedPath(name: String) = "/feeds/v1/$name.feed"

private const val FIXED_TIME = 1_700_000_000_000L

/** The stand-in's built catalogue: each served path with its bytes. */
class BuiltCatalogue(val files: Map<String, ByteArray>, val feedJson: Map<String, JsonObject>)

class FeedBuilder(private val root: File = findStubsRoot()) {
    private val catalogue = File(root, "catalogue")
    private val keyStore = KeyStore.getInstance("PKCS12").apply {
        File(root, "keys/feed-signing.p12").inputStream().use { load(it, "standin".toCharArray()) }
    }
    private val key = keyStore.getKey("standin", "standin".toCharArray()) as PrivateKey
    private val certificate = keyStore.getCertificate("standin") as X509Certificate

    fun build(): BuiltCatalogue {
        val description = Json.parseToJsonElement(File(catalogue, "feeds.json").readText()).jsonObject
        val files = LinkedHashMap<String, ByteArray>()
        val feeds = LinkedHashMap<String, JsonObject>()
        for ((name, feed) in description.getValue("feeds").jsonObject) {
            val json = feedJson(feed.jsonObject, files)
            feeds[name] = json
            files[feedPath(name)] = sign(xz(json.toString().toByteArray()))
        }
        return BuiltCatalogue(files, feeds)
    }

    private fun feedJson(feed: JsonObject, files: MutableMap<String, ByteArray>): JsonObject = buildJsonObject {
        put("generated", "2026-01-01T00:00:00Z")
        feed["includedFeeds"]?.let { included ->
            put("includedFeeds", buildJsonArray { included.jsonArray.forEach { add(buildJsonObject { put("url", FEED_HOST + feedPath(it.jsonPrimitive.content)) }) } })
        }
        feed["properties"]?.let { props ->
            put("properties", buildJsonArray {
                props.jsonObject.forEach { (k, v) -> add(buildJsonObject { put("name", k); put("value", v) }) }
            })
        }
        feed["entries"]?.let { entries -> put("entries", JsonArray(entries.jsonArray.map { entry(it.jsonObject, files) })) }
        feed["patches"]?.let { patches -> put("patches", JsonArray(patches.jsonArray.map { patch(it.jsonObject, files) })) }
    }

    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    private fun entry(description: JsonObject, files: MutableMap<String, ByteArray>): JsonObject {
        val format = description.text("format")
        val type = description.text("applicationType")
        val os = description.text("os")
        val fileName = "$type-${description.text("build")}-$os.$format"
        val tool = File(catalogue, "tools/" + description.text("tool"))
        val bytes = if (format == "tar.gz") tarGz(tool, "$type-${description.text("build")}") else zip(tool)
        files["/packages/$fileName"] = bytes
        val builderKeys = setOf("os", "format", "tool", "command", "arguments", "requirements")
        return JsonObject(description.filterKeys { it !in builderKeys } + mapOf(
            "package" to buildJsonObject {
                put("os", os)
                put("type", if (format == "tar.gz") "TarGz" else "Zip")
                put("url", "$FEED_HOST/packages/$fileName")
                put("size", bytes.size)
                put("command", description.text("command"))
                description["arguments"]?.let { put("arguments", it) }
                put("stripDirectories", if (format == "tar.gz") 1 else 0)
                description["requirements"]?.let { put("requirements", it) }
            },
            "checksums" to checksums(bytes),
        ))
    }

    private fun patch(description: JsonObject, files: MutableMap<String, ByteArray>): JsonObject {
        val type = description.text("applicationType")
        val from = description.text("from")
        val to = description.text("to")
        val os = description.text("os")
        val bytes = patchZip(File(catalogue, "tools/$type/$from"), File(catalogue, "tools/$type/$to"))
        val fileName = "$type-$from-$to-$os.patch.zip"
        files["/packages/$fileName"] = bytes
        return buildJsonObject {
            put("applicationType", type)
            put("buildFrom", from)
            put("buildTo", to)
            put("os", os)
            put("url", "$FEED_HOST/packages/$fileName")
            put("size", bytes.size)
            put("checksums", checksums(bytes))
        }
    }

    private fun checksums(bytes: ByteArray): JsonElement = buildJsonArray {
        add(buildJsonObject {
            put("alg", "SHA-256")
            put("value", MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) })
        })
    }

    private fun filesOf(dir: File): List<Pair<String, File>> =
        dir.walkTopDown().filter { it.isFile }.map { it.relativeTo(dir).invariantSeparatorsPath to it }.sortedBy { it.first }.toList()

    /** A tar.gz of [dir] under the top folder [top], with fixed times so that the same build gives the same bytes. */
    private fun tarGz(dir: File, top: String): ByteArray {
        val out = ByteArrayOutputStream()
        GZIPOutputStream(out).use { gz ->
            val dirs = sortedSetOf<String>()
            for ((path, _) in filesOf(dir)) {
                var parent = path.substringBeforeLast('/', "")
                while (parent.isNotEmpty()) { dirs += parent; parent = parent.substringBeforeLast('/', "") }
            }
            gz.write(tarHeader("$top/", 0, 0x1ed, '5'))
            dirs.forEach { gz.write(tarHeader("$top/$it/", 0, 0x1ed, '5')) }
            for ((path, file) in filesOf(dir)) {
                val data = file.readBytes()
                gz.write(tarHeader("$top/$path", data.size.toLong(), if (file.canExecute()) 0x1ed else 0x1a4, '0'))
                gz.write(data)
                gz.write(ByteArray((512 - data.size % 512) % 512))
            }
            gz.write(ByteArray(1024))
        }
        return out.toByteArray()
    }

    private fun tarHeader(name: String, size: Long, mode: Int, type: Char): ByteArray {
        require(name.length < 100) { "Name too long for a tar header: $name" }
        val header = ByteArray(512)
        fun field(offset: Int, length: Int, text: String) = text.toByteArray().copyInto(header, offset, 0, minOf(text.length, length))
        field(0, 100, name)
        field(100, 8, "%07o".format(mode))
        field(108, 8, "%07o".format(0))
        field(116, 8, "%07o".format(0))
        field(124, 12, "%011o".format(size))
        field(136, 12, "%011o".format(FIXED_TIME / 1000))
        header[156] = type.code.toByte()
        field(257, 6, "ustar")
        field(263, 2, "00")
        field(148, 8, "        ")
        val sum = header.sumOf { it.toInt() and 0xff }
        field(148, 8, "%06o".format(sum) + "\u0000 ")
        return header
    }

    private fun zip(dir: File, extra: Map<String, ByteArray> = emptyMap(), only: Set<String>? = null): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            for ((path, file) in filesOf(dir)) {
                if (only != null && path !in only) continue
                zip.putNextEntry(ZipEntry(path).apply { time = FIXED_TIME })
                zip.write(file.readBytes())
                zip.closeEntry()
            }
            for ((path, data) in extra) {
                zip.putNextEntry(ZipEntry(path).apply { time = FIXED_TIME })
                zip.write(data)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /** A patch (DESIGN §6): the files of [to] that are new or changed against [from], and the list of paths to delete. */
    private fun patchZip(from: File, to: File): ByteArray {
        val base = filesOf(from).toMap()
        val target = filesOf(to).toMap()
        val changed = target.filter { (path, file) -> base[path]?.readBytes()?.contentEquals(file.readBytes()) != true }.keys
        val deleted = base.keys - target.keys
        return zip(to, mapOf(PATCH_DELETIONS_ENTRY to deleted.joinToString("\n").toByteArray()), changed)
    }

    private fun xz(data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        XZOutputStream(out, LZMA2Options()).use { it.write(data) }
        return out.toByteArray()
    }

    /** CMS SignedData (DER) with [content] inside, signed with the stand-in's key. */
    fun sign(content: ByteArray): ByteArray {
        val generator = CMSSignedDataGenerator()
        val signer = JcaContentSignerBuilder("SHA256withRSA").build(key)
        generator.addSignerInfoGenerator(JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build()).build(signer, certificate))
        generator.addCertificates(JcaCertStore(listOf(certificate)))
        return generator.generate(CMSProcessableByteArray(content), true).encoded
    }

    companion object {
        /** The stubs/ folder: the `stubs.root` property, else stubs/ in or above the working folder. */
        fun findStubsRoot(): File {
            System.getProperty("stubs.root")?.let { return File(it) }
            var dir: File? = File("").absoluteFile
            while (dir != null) {
                File(dir, "stubs/catalogue/feeds.json").takeIf { it.isFile }?.let { return it.parentFile.parentFile }
                dir = dir.parentFile
            }
            error("No stubs/ folder found; set -Dstubs.root")
        }
    }
}

/** Writes the bundled feeds (the app's resources) into the folder given. */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: "src/main/resources/feeds")
    out.mkdirs()
    val built = FeedBuilder().build()
    for (name in listOf("main", "main-arm", "extra")) {
        File(out, "$name.feed").writeBytes(built.files.getValue(feedPath(name)))
        println("Wrote ${File(out, "$name.feed")}")
    }
}
