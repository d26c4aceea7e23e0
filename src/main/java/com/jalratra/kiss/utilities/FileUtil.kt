/*
 * Groups file and path helpers built on java.io.File and Android's external storage API. The name
 * helpers split strings on the last separator or dot without touching the disk, while the create,
 * delete, list and copy helpers do. createFile relies on getFolderName and makeDirs to build
 * parent folders first. The string overload of deleteFile feeds the File overload, which recurses
 * through subdirectories. No mutable state is kept beyond FILE_EXTENSION_SEPARATOR, whose setter
 * is private.
 */
package com.jalratra.kiss.utilities

import android.content.Context
import android.os.Environment
import android.text.TextUtils

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException

object FileUtil {

    /**
     * Computed once when the object is first used; it always ends with a separator, so a name can
     * be appended directly.
     */
    val SDPATH = Environment.getExternalStorageDirectory().toString() + File.separator
    /**
     * Read by getFileExtension and getFileNameWithoutExtension; the private setter means only this
     * object can change it.
     */
    var FILE_EXTENSION_SEPARATOR = "."
        private set
    val SEP = File.separator

    /**
     * 判断是否有SD卡
     *
     * @return
     */
    fun hasSdcard(): Boolean {
        // Only MEDIA_MOUNTED counts; read-only or removed storage yields false.
        val status = Environment.getExternalStorageState()
        return if (status == Environment.MEDIA_MOUNTED) {
            true
        } else {
            false
        }
    }

    /**
     * 根据给定的目录和文件名过滤，获取所有文件名，不到下级目录
     *
     * @param dirPath
     * @param fileFilter
     * @return
     */
    fun getFileNameList(dirPath: String, fileFilter: FilenameFilter?): List<String> {
        // A null filter falls back to the one-argument overload, which gives the unfiltered
        // result.
        if (fileFilter == null) {
            return getFileNameList(dirPath)
        }
        if (TextUtils.isEmpty(dirPath)) return emptyList()
        val dir = File(dirPath)
        // listFiles returns null for a missing path, a non-directory or an I/O error, and that is
        // mapped here to an empty list; subfolders are dropped by the isFile check.
        val files = dir.listFiles(fileFilter) ?: return emptyList()
        val names = ArrayList<String>()
        for (file in files) {
            if (file.isFile) {
                names.add(file.name)
            }
        }
        return names
    }

    /**
     * 根据给定的目录获取所有文件名，不到下级目录
     *
     * @param dirPath
     * @return
     */
    fun getFileNameList(dirPath: String): List<String> {
        if (TextUtils.isEmpty(dirPath)) return emptyList()
        val dir = File(dirPath)
        // Same handling as the filtered overload: a null listing gives an empty list, and only
        // regular files at this one level are named.
        val files = dir.listFiles() ?: return emptyList()
        val names = ArrayList<String>()
        for (file in files) {
            if (file.isFile) {
                names.add(file.name)
            }
        }
        return names
    }

    /**
     * 根据后缀名过滤，获取所有文件名，不到下级目录
     *
     * @param dirPath
     * @param extension
     * @return
     */
    fun getFileNameList(dirPath: String, extension: String): List<String> {
        if (TextUtils.isEmpty(dirPath)) return emptyList()
        val dir = File(dirPath)
        // The test matches '.ext' anywhere after the first character, not only at the end: with
        // extension mp3, both song.mp3 and song.mp3.bak pass, while a name starting with .mp3 does
        // not.
        val files = dir.listFiles(FilenameFilter { dir, name -> name.indexOf("." + extension) > 0 })
                ?: return emptyList()
        val names = ArrayList<String>()
        for (file in files) {
            if (file.isFile) {
                names.add(file.name)
            }
        }
        return names
    }

    /**
     * 获取文件的后缀名
     *
     * @param filePath
     * @return
     */
    fun getFileExtension(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) return filePath
        // Works on the string alone; e.g. /x/song.mp3 gives mp3, while /a.b/c gives an empty
        // string because its last dot sits before the last separator.
        val extenPosi = filePath.lastIndexOf(FILE_EXTENSION_SEPARATOR)
        val filePosi = filePath.lastIndexOf(File.separator)
        if (extenPosi == -1) {
            return ""
        }
        return if (filePosi >= extenPosi) "" else filePath.substring(extenPosi + 1)
    }

    /**
     * 创建文件
     *
     * @param path
     * @return
     */
    fun createFile(path: String): Boolean {
        return if (TextUtils.isEmpty(path)) false else createFile(File(path))
    }

    /**
     * 创建文件,先创建父目录再创建文件
     *
     * @param file
     * @return
     */
    fun createFile(file: File?): Boolean {
        if (file == null) return false
        val path = file.absolutePath
        // Short-circuits in order: parent folders are made first, then an existing file returns
        // false rather than true, and only then does createNewFile run, with IOException mapped to
        // false.
        return makeDirs(getFolderName(path)) && !file.exists() && try {
            file.createNewFile()
        } catch (e: IOException) {
            e.printStackTrace()
            false
        }

    }

    /**
     * 创建文件夹
     *
     * @param filePath
     * @return
     */
    fun makeDirs(filePath: String?): Boolean {
        if (TextUtils.isEmpty(filePath)) return false
        val folder = File(filePath!!)
        // An existing directory counts as success; if a regular file occupies the path, mkdirs
        // fails and false is returned.
        return if (folder.exists() && folder.isDirectory) true else folder.mkdirs()
    }

    /**
     * 创建文件夹
     *
     * @param dir
     * @return
     */
    fun makeDirs(dir: File?): Boolean {
        if (dir == null) {
            return false
        }
        // Same rule as the string overload, with null rejected instead of an empty path.
        return if (dir.exists() && dir.isDirectory) {
            true
        } else dir.mkdirs()
    }

    /**
     * 判断文件是否存在
     *
     * @param filePath
     * @return
     */
    fun isFileExist(filePath: String): Boolean {
        if (TextUtils.isEmpty(filePath)) return false
        val file = File(filePath)
        // Directories are reported as false; isFolderExist covers them.
        return file.exists() && file.isFile
    }

    /**
     * 获取文件名，去除后缀名
     *
     * @param filePath
     * @return
     */
    fun getFileNameWithoutExtension(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) return filePath
        val extenPosi = filePath.lastIndexOf(FILE_EXTENSION_SEPARATOR)
        val filePosi = filePath.lastIndexOf(File.separator)
        // Examples: song.mp3 gives song, /a/b gives b, and /a.b/c gives c because its dot lies in
        // the folder part.
        if (filePosi == -1) {
            return if (extenPosi == -1) filePath else filePath.substring(0, extenPosi)
        }
        if (extenPosi == -1) {
            return filePath.substring(filePosi + 1)
        }
        return if (filePosi < extenPosi) {
            filePath.substring(filePosi + 1, extenPosi)
        } else filePath.substring(filePosi + 1)
    }

    fun getFileName(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) return filePath
        val filePosi = filePath.lastIndexOf(File.separator)
        // Returns everything after the last separator, or the input unchanged when there is none;
        // a trailing separator yields an empty string.
        return if (filePosi == -1) filePath else filePath.substring(filePosi + 1)
    }

    /**
     * 获取文件夹路径
     *
     * @param filePath
     * @return
     */
    fun getFolderName(filePath: String): String {
        if (TextUtils.isEmpty(filePath)) return filePath
        val filePosi = filePath.lastIndexOf(File.separator)
        // A path without a separator gives an empty string, and so does one whose only separator
        // is leading, e.g. /a; createFile then returns false because makeDirs rejects empty paths.
        return if (filePosi == -1) "" else filePath.substring(0, filePosi)
    }

    fun isFolderExist(directoryPath: String): Boolean {
        if (TextUtils.isEmpty(directoryPath)) return false
        val dire = File(directoryPath)
        return dire.exists() && dire.isDirectory
    }

    /**
     * @param path
     * @return
     */
    fun deleteFile(path: String): Boolean {
        // An empty path is treated as already deleted and reports success.
        return if (TextUtils.isEmpty(path)) true else deleteFile(File(path))
    }

    /**
     * @param file 文件或者目录
     * @return
     */
    fun deleteFile(file: File?): Boolean {

        // Unlike the other helpers, null throws rather than returning false.
        if (file == null) {
            throw NullPointerException("file is null")
        }
        if (!file.exists()) {
            return true
        }
        if (file.isFile) {
            return file.delete()
        }
        if (!file.isDirectory) {
            return false
        }
        // Children are deleted first and their results ignored; the return value is whether the
        // directory itself was removed, which fails if any child remained. An unreadable listing
        // returns true without deleting the directory.
        val files = file.listFiles() ?: return true
        for (f in files) {
            if (f.isFile) {
                f.delete()
            } else if (f.isDirectory) {
                deleteFile(f.absolutePath)
            }
        }
        return file.delete()
    }

    /**
     * 删除目录下的文件
     *
     * @param dir
     */
    fun delete(dir: String, filter: FilenameFilter?) {
        if (TextUtils.isEmpty(dir)) {
            return
        }
        val file = File(dir)
        if (!file.exists()) {
            return
        }
        // A plain file at the path is deleted directly, and the method then returns at the
        // isDirectory check.
        if (file.isFile) {
            file.delete()
        }
        if (!file.isDirectory) {
            return
        }
        // Only direct child files that match the filter are removed; subfolders and the directory
        // itself stay.
        val childs = if (filter != null) file.listFiles(filter) else file.listFiles()
        if (childs == null) {
            return
        }
        for (f in childs) {
            if (f.isFile) {
                f.delete()
            }
        }
    }

    /**
     * 获取文件大小
     *
     * @param path
     * @return file size
     */
    fun getFileSize(path: String): Long {
        // -1 marks an empty path, a missing entry or a directory, so 0 always means an existing
        // empty file.
        if (TextUtils.isEmpty(path)) return -1

        val file = File(path)
        return if (file.exists() && file.isFile) file.length() else -1
    }

    /**
     * 获取文件名后缀名
     *
     * @param filename like aa.png
     * @return png
     */
    fun getExtensionName(filename: String?): String? {
        if (filename != null && filename.isNotEmpty()) {
            // Examples: aa.png gives png; a name with no dot or ending in a dot, such as aa.,
            // comes back whole; null stays null.
            val dot = filename.lastIndexOf('.')
            if (dot > -1 && dot < filename.length - 1) {
                return filename.substring(dot + 1)
            }
        }
        return filename
    }

    /**
     * 获取文件名
     *
     * @param url like http://www.baidu.com/test.png
     * @return test.png , or url unchanged if it has no file name part
     */
    fun getUrlFileName(url: String?): String? {
        if (url != null && url.isNotEmpty()) {
            // Query strings are kept: a URL ending in /a.mp3?v=1 gives a.mp3?v=1.
            val slash = url.lastIndexOf('/')
            if (slash > -1 && slash < url.length - 1) {
                return url.substring(slash + 1)
            }
        }
        return url
    }

    /**
     * Java文件操作 获取不带扩展名的文件名
     *
     * @param filename
     * @return
     */
    fun getFileNameNoEx(filename: String?): String? {
        if (filename != null && filename.isNotEmpty()) {
            val dot = filename.lastIndexOf('.')
            // The second condition always holds once a dot is found, so aa. gives aa, unlike
            // getExtensionName; the search covers the whole string, so /a.b/c gives /a.
            if (dot > -1 && dot < filename.length) {
                return filename.substring(0, dot)
            }
        }
        return filename
    }

    /**
     * @param source
     * @param target
     * @return the target's path, or null if the copy failed
     */
    fun copyFile(source: File, target: File): String? {
        var input: FileInputStream? = null
        var out: FileOutputStream? = null
        try {
            input = FileInputStream(source)
            out = FileOutputStream(target)
            // Copies in 1 KB blocks until read returns -1 at end of stream; FileOutputStream
            // truncates any existing target first.
            val buf = ByteArray(1024)
            var len = input.read(buf)
            while (len > 0) {
                out.write(buf, 0, len)
                len = input.read(buf)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        } finally {
            try {
                // If closing input throws, out is not closed.
                input?.close()
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
        return target.absolutePath
    }

    fun deleteCatchFile(filePath: String, context: Context): Boolean {
        val file = File(filePath)
        // Deletes only an existing regular file whose path text contains the app package name;
        // anything else returns false without touching the disk.
        return if (file.isFile && file.exists() && filePath.contains(context.applicationContext.packageName)) {
            file.delete()
        } else false
    }
}
