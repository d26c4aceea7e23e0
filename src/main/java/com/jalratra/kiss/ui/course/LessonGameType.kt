package com.jalratra.kiss.ui.course

/**
 * The game tiles of a lesson; value is the mode sent to api/courseWare/game.
 */
enum class LessonGameType(val value: Int) {
    /**
     * These values are sent as written, so declaration order doesn't matter.
     */
    WORDS_GAME(1),
    WORDS2_GAME(2),
    SPEAKING_GAME(3),
    PHONICS(4),
    PHONICS_GAME(5),
    READING_GAME(6)
}
