/*
 * Maps a lesson code and content type to a download folder in the app's external cache, and checks
 * whether a lesson's files are present. getDownloadLessonPathDir builds and creates the directory
 * tree. urlToFilePath and isNeedDownload both call it, so each of their calls creates the folders
 * as a side effect. removeDuplicate is an independent list helper.
 */
package com.jalratra.kiss.utilities

import com.jalratra.kiss.APP
import com.jalratra.kiss.ui.course.LessonType

import java.io.File

const val CACHE_DIR_NAME = "download_lesson"
private const val SONG_DIR_NAME = "songs"
private const val WORD_DIR_NAME = "words"
private const val WORD2_DIR_NAME = "words2"
private const val SPEAKING_DIR_NAME = "speaking"
private const val READING_DIR_NAME = "reading"
private const val WRITING_DIR_NAME = "writing"

/**
 * Creates each missing level of externalCacheDir/download_lesson/Lesson_<code>/<type folder> and
 * returns the deepest one's absolute path; e.g. code 12 with WORD ends in
 * download_lesson/Lesson_12/words. The results of mkdirs are not checked.
 */
fun	getDownloadLessonPathDir(lessonCode:Int,type:LessonType) :String{
    val cacheDir=File(APP.instance().externalCacheDir,CACHE_DIR_NAME)
    if(!cacheDir.exists()){
        cacheDir.mkdirs()
    }
    val lessonCacheDir =File(cacheDir,"Lesson_$lessonCode")
    if(!lessonCacheDir.exists()){
        lessonCacheDir.mkdirs()
    }
    val typeCacheDir=when(type){
        LessonType.SONG->File(lessonCacheDir,SONG_DIR_NAME)
        LessonType.WORD->File(lessonCacheDir, WORD_DIR_NAME)
        LessonType.WORD2-> File(lessonCacheDir, WORD2_DIR_NAME)
        LessonType.SPEAKING->File(lessonCacheDir, SPEAKING_DIR_NAME)
        LessonType.READING->File(lessonCacheDir, READING_DIR_NAME)
        LessonType.WRITING->File(lessonCacheDir, WRITING_DIR_NAME)
    }
    if(!typeCacheDir.exists()){
        typeCacheDir.mkdirs()
    }
    return typeCacheDir.absolutePath
}

/**
 * The file name is the URL's text after its last slash, so two URLs with the same final segment
 * map to the same local file.
 */
fun urlToFilePath(lessonCode:Int,type:LessonType,url:String) : String{
        return  File(getDownloadLessonPathDir(lessonCode,type),FileUtil.getUrlFileName(url)).absolutePath
}



/**
 * Every entry is checked and empty strings are skipped, so a list holding only empty paths returns
 * false.
 */
fun isNeedDownload(lessonCode:Int,type: LessonType,files:List<String>):Boolean{
    var needDownload=false
    files.forEach {
        if(it.isNotEmpty() && !(File(it).exists()) ){
            needDownload=true
        }
    }
    if (needDownload){//清空当前目录下的所有文件
        val uselessDirPath= getDownloadLessonPathDir(lessonCode,type)
        val uselessDir=File(uselessDirPath)
        val dirFiles =uselessDir.listFiles()
        // Removes the entries of the type folder; only files and empty subfolders go, since
        // File.delete leaves non-empty directories in place.
        dirFiles.forEach {
            it.delete()
        }
    }
    return needDownload
}

/*
  删除list中的重复值
 */
fun removeDuplicate(list:MutableList<String>):MutableList<String>{
    // Works in place and returns the same list; duplicates go, and HashSet iteration order
    // replaces the original order.
    val set=HashSet<String>(list)
    list.clear()
    list.addAll(set)
    return list
}
