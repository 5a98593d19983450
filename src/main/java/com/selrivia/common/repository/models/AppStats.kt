/*
 * Keeps a Gson-serialized record of app run sessions and one-time onboarding flags. Each
 * appStarted call opens a new run session, and content and media events go into the latest content
 * session of the latest run. appStarted must come before contentIsStarted, which throws on an
 * empty run list. The set methods change a flag once and report whether this call was the one that
 * set it.
 */
package com.selrivia.common.repository.models

import com.google.gson.annotations.SerializedName

data class AppStats(
        @SerializedName("run_sessions")
        val runSessions: ArrayList<AppSessionStats> = ArrayList(),

        @SerializedName("demo_video_is_chosen")
        var demoVideoIsChosen: Boolean = false,

        @SerializedName("demo_video_is_shown")
        var demoVideoIsShown: Boolean = false,

        @SerializedName("cms_redirect_is_done")
        var cmsRedirectIsDone: Boolean = false,

        @SerializedName("signup_is_completed")
        var signupIsCompleted: Boolean = false,


        @SerializedName("intro_is_shown")
        var introIsShown: Boolean?  = false

) {
        /**
         * Counts only the sessions still kept, so it never exceeds MAX_APP_SESSION_STATS and is
         * not a lifetime total.
         */
        val runs: Int
                get() = runSessions.size

        // keeps only the latest MAX_APP_SESSION_STATS run sessions
        fun appStarted() {
                runSessions.add(AppSessionStats())
                // Trims after adding, e.g. with a limit of 10 the 11th start removes index 0 and
                // leaves 10.
                if (runSessions.size > MAX_APP_SESSION_STATS) runSessions.removeAt(0)
        }

        fun appTerminate() {
                // Stamps the finish time of the most recent run only, and does nothing when no run
                // was recorded.
                runSessions.lastOrNull()?.terminate()
        }

        fun setDemoVideoIsChosen(): Boolean {
                // Returns true only on the first call; later calls leave the flag set and return
                // false.
                if (!demoVideoIsChosen) {
                        demoVideoIsChosen = true
                        return true
                }
                return false
        }

        fun setDemoVideoIsShown(): Boolean {
                if (!demoVideoIsShown) {
                        demoVideoIsShown = true
                        return true
                }
                return false
        }

        fun setCmsRedirectIsDone(): Boolean {
                if (!cmsRedirectIsDone) {
                        cmsRedirectIsDone = true
                        return true
                }
                return false
        }

        fun setIntroIsShown(): Boolean {
                // The flag is nullable, so a null value is left unchanged and the call returns
                // false.
                if(introIsShown == false) {
                        introIsShown = true
                        return true
                }
                return false
        }

        fun setSignupIsCompleted(): Boolean {
                if (!signupIsCompleted) {
                        signupIsCompleted = true
                        return true
                }
                return false
        }


        fun contentIsStarted(contentId: Long, contentType: String) {
                // last() throws when no run session exists.
                val session = runSessions.last()
                // Closes the previous content session so that only the newest one is left open.
                session.contentSessions.lastOrNull()?.terminate()
                session.contentIsStarted(contentId, contentType)
        }


        fun mediaIsDownloaded(mediaId: Long, durationMs: Long) {
                // Ignored when there is no run or content session yet.
                runSessions.lastOrNull()?.contentSessions?.lastOrNull()?.mediaIsDownloaded(mediaId, durationMs)
        }


        fun mediaIsShown(mediaId: Long) {
                runSessions.lastOrNull()?.contentSessions?.lastOrNull()?.mediaIsShown(mediaId)
        }

}
