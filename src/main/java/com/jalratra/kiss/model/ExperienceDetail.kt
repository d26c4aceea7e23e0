/*
 * Declares a class with no members, so its instances hold no state.
 */
package com.jalratra.kiss.model

class ExperienceDetail {
}
