/*
 * Keeps a set of face pictures available from a downloaded zip archive. init sets the storage
 * folder and zip path and decrypts the cached list. updateFaceList supplies a newer encrypted
 * list, which is decrypted with the key store's face key, cached, and checked against the zip on
 * disk by version and MD5. When the zip is stale or does not match, it is downloaded on the IO
 * scheduler and extracted into a folder named after the list version. prepareFacePictures then
 * points every face at its picture folder, and faces returns the remote list, else the local one,
 * else null.
 */
package com.galdanor.lib_business.face

import android.annotation.SuppressLint
import android.app.Application
import android.text.TextUtils
import cn.velrovo.utilscore.util.Md5Utils
import cn.velrovo.utilscore.log.LogUtils
import com.google.gson.Gson
import com.galdanor.lib_business.face.vo.FaceListVo
import com.galdanor.lib_business.face.vo.FaceVo
import com.galdanor.lib_business.key.KeyCenter
import com.galdanor.lib_business.key.vo.KeyStore
import com.galdanor.lib_business.source.AppCacheStore
import com.galdanor.lib_common.utils.CodecUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single
import okhttp3.ResponseBody
import org.net.rxnet.RxNet
import retrofit2.http.GET
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream

/**
 * Process-wide singleton whose mutable fields are read and written by key-store callbacks, the
 * download pipeline on the IO scheduler, and callers of faces.
 */
class FaceManager private constructor() {

    companion object {

        private val TAG = "a"

        /**
         * Kotlin's default lazy is synchronized, so concurrent first calls to getInstance still
         * create one instance.
         */
        private val lazyInstance = lazy { FaceManager() }

        fun getInstance() = lazyInstance.value
    }


    @SuppressLint("CheckResult")
    fun init(application: Application) {
        // init must run before any other member, because faceDir and faceFile stay null until here
        // and later code dereferences them with !!.
        faceDir = File(application.filesDir, "/emoji")
        // The archive lives inside faceDir as a single file, so every download overwrites the
        // previous zip.
        faceFile = File("${faceDir!!.absolutePath}/emoji.hello")
        if (!faceDir!!.exists()) {
            faceDir!!.mkdirs()
        }
        // At this point encryptedFaceList is still null, so only the local-list branch of
        // refreshFaceLists can run.
        refreshFaceLists()
    }


    private var faceDir: File? = null

    private var faceFile: File? = null

    /**
     * Holds the latest Base64 DES string passed to updateFaceList.
     */
    private var encryptedFaceList: String? = null

    /**
     * Decrypted from the string stored in AppCacheStore.
     */
    private var localFaceList: FaceListVo? = null

    /**
     * Decrypted from encryptedFaceList.
     */
    private var remoteFaceList: FaceListVo? = null


    @SuppressLint("CheckResult")
    private fun refreshFaceLists() {
        // The local list is decoded once; if decryption fails it stays null, and the next refresh
        // tries again.
        if (localFaceList == null) {
            KeyCenter.sInstance
                .getKeyStore()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<KeyStore, Throwable> { keyStore, error ->
                    if (error != null) {
                        LogUtils.logThrowable(error, error.message)
                        return@BiConsumer
                    }
                    // Without a face key nothing can be decrypted, so both lists stay as they
                    // were.
                    if (keyStore.faceKey == null) {
                        return@BiConsumer
                    }
                    val json = AppCacheStore.getFaceJson()
                    try {
                        // A failure in either DES decoding or JSON parsing is caught, which leaves
                        // localFaceList null.
                        localFaceList = Gson().fromJson(
                            CodecUtils.getInstance().decryptDesFromBase64(
                                json,
                                keyStore.faceKey!!
                            ), FaceListVo::class.java
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Returns without effect if the list is null or its version folder has not
                    // been extracted yet.
                    prepareFacePictures(localFaceList)
                })
        }
        // Once remoteFaceList is set, later strings from updateFaceList are stored but not decoded
        // by this branch.
        if (remoteFaceList == null && !TextUtils.isEmpty(encryptedFaceList)) {
            KeyCenter.sInstance
                .getKeyStore()
                .subscribeOn(AndroidSchedulers.mainThread())
                .subscribe(BiConsumer<KeyStore, Throwable> { keyStore, error ->
                    if (error != null) {
                        LogUtils.logThrowable(error, error.message)
                        return@BiConsumer
                    }
                    if (keyStore.faceKey == null) {
                        return@BiConsumer
                    }
                    var faceListVo: FaceListVo? = null
                    try {
                        faceListVo = Gson().fromJson(
                            CodecUtils.getInstance().decryptDesFromBase64(
                                encryptedFaceList!!,
                                keyStore.faceKey!!
                            ), FaceListVo::class.java
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    remoteFaceList = faceListVo
                    if (remoteFaceList == null) {
                        return@BiConsumer
                    }
                    // Only a string that decrypted and parsed is cached, so the next init reads it
                    // back as the local list.
                    AppCacheStore.setFaceJson(encryptedFaceList!!)
                    // download when the remote list is newer or the local zip does not match
                    if ((localFaceList != null && localFaceList!!.version < remoteFaceList!!.version) || !isFileMd5Match(
                            remoteFaceList!!.zipMd5
                        )
                    ) {
                        // For example, local version 3 and remote version 4 trigger a download
                        // even when the zip's MD5 matches; with no local list, only the MD5 check
                        // decides.
                        downloadZip(remoteFaceList!!.zipUrl)
                    } else {
                        // The zip already matches, so extraction is needed only when the version
                        // folder is missing or empty.
                        val path =
                            "${faceDir!!.absolutePath}/${remoteFaceList!!.version}"
                        val directory = File(path)
                        if (directory.exists() && directory.list().isNotEmpty()) {
                            prepareFacePictures(remoteFaceList)
                        } else {
                            unzipFaces(remoteFaceList)
                        }
                    }
                })
        }
    }

    private fun prepareFacePictures(faceListVo: FaceListVo?) {
        if (faceListVo == null || faceDir == null) {
            return
        }
        val path = faceDir!!.absolutePath + "/" + faceListVo.version
        val directory = File(path)
        if (!directory.exists()) {
            return
        }
        val files = directory.listFiles()
        var picturesRootDirectory: File? = null
        // An archive that wraps everything in one top-level folder, such as <version>/pack/a.png,
        // uses that folder as the root.
        if (files.size == 1 && files[0].list().isNotEmpty()) {
            picturesRootDirectory = files[0]
            LogUtils.log(
                "%s: %s", TAG,
                *arrayOf("files[0]: " + files[0].absolutePath)
            )
        } else if (files.size > 1) {
            // Several entries directly under the version folder mean the pictures sit in the
            // version folder itself.
            picturesRootDirectory = directory
            LogUtils.log(
                "%s: %s", TAG,
                "tmp: " + directory.absolutePath
            )
        }
        if (picturesRootDirectory == null) {
            // Fallback when the version folder is empty or its single entry holds nothing.
            picturesRootDirectory = File("${faceDir!!.absolutePath}/${faceListVo.version}/face")
            LogUtils.log(
                "%s: %s", TAG,
                "default: " + picturesRootDirectory.absolutePath
            )
        }
        // All faces in the list share the same root folder.
        for (face in faceListVo.faces) {
            face.picturesRootDirectory = picturesRootDirectory.absolutePath
        }
    }

    @SuppressLint("CheckResult")
    fun updateFaceList(encryptedFaceList: String?) {
        // A null or empty string is ignored and the previous string is kept.
        if (TextUtils.isEmpty(encryptedFaceList)) {
            return
        }
        this.encryptedFaceList = encryptedFaceList
        refreshFaceLists()
    }

    private fun isValidFaceList(faceListVo: FaceListVo?): Boolean {
        // Only one zip exists on disk, so only the list whose zipMd5 matches that file's checksum
        // passes.
        return hasFaces(faceListVo) && isFileMd5Match(faceListVo!!.zipMd5)
    }

    private fun hasFaces(faceListVo: FaceListVo?): Boolean {
        return faceListVo != null && faceListVo.faces.isNotEmpty()
    }

    /**
     * May extract or start a download on the caller's thread. A valid remote list is extracted if
     * needed and returned; otherwise a download starts, and the local list is returned only if it
     * matches the current zip.
     */
    val faces: List<FaceVo>?
        get() {
            if (isValidFaceList(remoteFaceList)) {
                val directory = File(faceDir!!.absolutePath + "/" + remoteFaceList!!.version)
                if (directory.exists() && directory.list().isNotEmpty()) {
                    prepareFacePictures(remoteFaceList)
                } else {
                    unzipFaces(remoteFaceList)
                }
                return remoteFaceList!!.faces
            } else {
                ensureZipDownloaded()
            }
            return if (isValidFaceList(localFaceList)) {
                localFaceList!!.faces
            } else null
        }

    private fun ensureZipDownloaded() {
        // A download starts only when a remote list exists and the zip on disk does not match its
        // checksum.
        if (remoteFaceList != null) {
            if (!isFileMd5Match(remoteFaceList!!.zipMd5)) {
                downloadZip(remoteFaceList!!.zipUrl)
            }
        }
    }

    /**
     * Stops overlapping downloads; doFinally clears it when the request succeeds, fails or is
     * disposed.
     */
    private var downloading = false

    private fun downloadZip(url: String?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        if (downloading) {
            return
        }
        // Set before subscribing, so a repeated call made before the request starts returns early.
        downloading = true
        RxNet.create(FaceService::class.java)
            .fetchFaceZip(url)
            .subscribeOn(Schedulers.io())
            .doFinally(Action { downloading = false })
            .flatMap(Function<ResponseBody, Single<Boolean>> { responseBody ->
                val inputStream = responseBody.byteStream()
                if (inputStream != null) {
                    // Removes the old archive before writing; on a first run it creates the
                    // folders that will hold it.
                    if (faceFile!!.exists()) {
                        faceFile!!.delete()
                    } else {
                        if (!faceFile!!.parentFile.exists()) {
                            faceFile!!.parentFile.mkdirs()
                        }
                    }
                    val fos = FileOutputStream(faceFile)
                    // Streams the body to faceFile in 1 KB chunks.
                    val buf = ByteArray(1024)
                    var len: Int
                    while (inputStream.read(buf, 0, buf.size)
                            .also { len = it } != -1
                    ) {
                        fos.write(buf, 0, len)
                    }
                    fos.flush()
                    fos.close()
                    inputStream.close()
                    // unzipFaces re-checks the new file's MD5 against remoteFaceList before
                    // extracting, and the subscriber does nothing with the emitted Boolean.
                    return@Function Single.just(unzipFaces(remoteFaceList))
                }
                // A body with no stream becomes an error.
                Single.error(Exception("下载资源失败"))
            })
            .observeOn(Schedulers.io())
            .subscribe()
    }

    /**
     * Compares ignoring case against the MD5 of faceFile, and returns false if init has not run or
     * hashing throws.
     */
    private fun isFileMd5Match(expectedMd5: String?): Boolean {
        if (faceDir == null) {
            return false
        }
        try {
            return expectedMd5.equals(
                Md5Utils.getFileMd5(faceFile),
                true
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return false
    }

    private fun unzipFaces(faceListVo: FaceListVo?): Boolean {
        try {
            // Extraction is refused when the zip is missing, no list is given, or its checksum
            // differs from the list's zipMd5.
            if (!faceFile!!.exists() || faceListVo == null || !faceListVo.zipMd5.equals(
                    Md5Utils.getFileMd5(faceFile),
                    true
                )
            ) {
                return false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        try {
            val zin = ZipInputStream(FileInputStream(faceFile))
            val bin = BufferedInputStream(zin)
            var ze: ZipEntry?
            val path = faceDir!!.absolutePath + "/" + faceListVo!!.version
            val baseDirectory = File(path)
            while (zin.nextEntry.also { ze = it } != null) {
                if (ze!!.isDirectory) {
                    val file = File(path, ze!!.name)
                    // Entries whose resolved path falls outside the version folder are skipped.
                    if (!isInsideDirectory(baseDirectory, file)) {
                        continue
                    }
                    // A plain file standing where a directory entry belongs is replaced by a
                    // directory.
                    if (file.exists() && file.isFile) {
                        if (file.delete()) {
                            file.mkdirs()
                        }
                    }
                } else {
                    val file = File(path, ze!!.name)
                    if (!isInsideDirectory(baseDirectory, file)) {
                        continue
                    }
                    if (!file.exists()) {
                        File(file.parent).mkdirs()
                    } else if (file.exists() && file.isFile) {
                        // already extracted
                        if (file.length() > 0L) {
                            // Non-empty files are kept, so a second extraction run fills in only
                            // missing or empty files.
                            continue
                        }
                    }
                    val fout = FileOutputStream(file)
                    val bout = BufferedOutputStream(fout)
                    var b: Int
                    // Reads one byte at a time through bin, which wraps zin, so reading stops at
                    // the end of the current entry.
                    while (bin.read().also { b = it } != -1) {
                        bout.write(b)
                    }
                    bout.close()
                    fout.close()
                }
            }
            bin.close()
            zin.close()
        } catch (ex: Exception) {
            // Extraction errors are only logged; pictures are still prepared and true is returned.
            LogUtils.logThrowable(ex, ex.message)
        }
        prepareFacePictures(faceListVo)
        return true
    }

    private fun isInsideDirectory(directory: File, file: File): Boolean {
        // Canonical paths resolve ".." and links. For example, with base /d/4 the entry "../5/x"
        // becomes /d/5/x, which fails the check, and the separator suffix stops /d/40 from
        // matching /d/4.
        val directoryPath = directory.canonicalPath
        val filePath = file.canonicalPath
        return filePath == directoryPath || filePath.startsWith(directoryPath + File.separator)
    }


    interface FaceService {

        @GET
        fun fetchFaceZip(@retrofit2.http.Url url: String?): Single<ResponseBody>
    }
}
