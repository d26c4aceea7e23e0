package com.jalratra.kiss.ui.course

/**
 * The kinds of lesson part; each has its own download dir (FilePathUtil).
 */
enum class LessonType {
    /**
     * WORD and WORD2 are separate kinds, each with its own dir.
     */
    SONG, WORD, WORD2, SPEAKING, READING, WRITING
}
