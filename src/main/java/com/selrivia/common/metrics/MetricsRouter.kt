/*
 * Records usage events: it updates counters through the config's stats manager and sends events to
 * AppsFlyer and Firebase Analytics. Most track methods update the stats manager first. The
 * one-time events (video chosen, video shown, CMS redirect, sign-up) are sent only when the
 * matching stats-manager setter returns true. AppsFlyer events go through trackMetrics and take
 * their names from the companion object; Firebase events are Bundles with standard parameter keys.
 * Every analytics send is wrapped in try/catch, and failures are only logged through Timber.
 */
package com.selrivia.common.metrics

import android.content.Context
import android.graphics.Point
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrivia.android_tv.App
import com.selrivia.common.repository.config.RootConfig
import com.selrivia.common.repository.models.Media
import java.net.URLEncoder
import timber.log.Timber

class MetricsRouter (
    val config: RootConfig,
    val context: Context) {

    /**
     * Fetched once per router from the given context and reused for every Firebase event.
     */
    private val firebaseAnalytics: FirebaseAnalytics = FirebaseAnalytics.getInstance(context);

    /**
     * The run count is read after appStarted. With runs 1 and no profile settings, it sends
     * FIRST_DEMO_APP_LAUNCH with device details. With runs 2, it sends the demo event if there are
     * no settings and the project event otherwise. Any other count, or a first run with settings,
     * sends nothing.
     */
    fun trackAppLaunch(){
        config.statsManager.appStarted()

        // Запуск первый раз

        if(config.statsManager.stats.runs == 1){
            if(config.profile.settings == null){
                // demo
                trackMetrics(FIRST_DEMO_APP_LAUNCH, getInstanceDetails())
            }
        }
        // Запуск второй раз
        if(config.statsManager.stats.runs == 2) {
            if(config.profile.settings == null){
                // demo
                trackMetrics(SECOND_DEMO_APP_LAUNCH)
            }else{
                // prod
                trackMetrics(SECOND_PROJECT_APP_LAUNCH)
            }
        }
    }
    fun trackAppTermination(){
        config.statsManager.appTerminate()
    }

    fun trackDashboardLaunch(){

    }

    fun trackDemoMediaIsShown(mediaId: Long){
    }

    fun trackChooseVideo(){
        if(config.statsManager.setDemoVideoIsChosen())
            trackMetrics(CHOOSE_VIDEO)
    }

    fun trackShowVideo(){
        if(config.statsManager.setDemoVideoIsShown())
            trackMetrics(SHOW_VIDEO)
    }

    fun trackCMSTransition(){
        // Only a true result from the stats manager sends both the AppsFlyer redirect event and
        // the Firebase LOGIN event.
        if(config.statsManager.setCmsRedirectIsDone()){
            trackMetrics(CMS_REDIRECT)

            //firebase
            trackFirebaseCmsRedirectComplete()
        }
    }

    fun trackSignUpCompleted(){
        if(config.statsManager.setSignupIsCompleted()){
            trackMetrics(SIGNUP_COMPLETED)

            //firebase
            trackFirebaseSignUpComplete()
        }
    }

    fun trackContentIsStarted(contentId: Long, contentType: String){
        config.statsManager.contentIsStarted(contentId, contentType)
    }

    fun trackMediaIsDownloaded(mediaId: Long, downloadingTime: Long){
        config.statsManager.mediaIsDownloaded(mediaId, downloadingTime)
    }

    /**
     * Sends Firebase SELECT_CONTENT. IPTV media gets a fixed content-type string in place of its
     * media type, and the duration goes in the VALUE parameter as text.
     */
    fun trackFirebaseUserMediaIsShown(media: Media){

        try {
            val bundle = Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, media.originalId.toString());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, media.name);
            if (media.isIPTV) {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "MEDIA_CONTENT_IPTV");
            } else {
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, media.type.toString());
            }
            bundle.putString(FirebaseAnalytics.Param.VALUE, media.duration.toString());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }

    }

    /**
     * Sends the same SELECT_CONTENT event as for user media, but the content type is always
     * DEMO_VIDEO and there is no IPTV branch.
     */
    fun trackFirebaseDemoMediaIsShown(media: Media){

        try {
            val bundle = Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, media.originalId.toString());
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, media.name);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "DEMO_VIDEO");
            bundle.putString(FirebaseAnalytics.Param.VALUE, media.duration.toString());
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }

    }

    private fun trackFirebaseSignUpComplete(){
        try {
            val bundle = Bundle();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SIGN_UP, bundle);
        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }
    }

    /**
     * Sends a Firebase LOGIN event with no parameters. Because this method is public, callers can
     * send it without the stats-manager gate in trackCMSTransition.
     */
    fun trackFirebaseCmsRedirectComplete(){
        try {
            val bundle = Bundle();
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }
    }

    /**
     * Sends every named event through one path; it forwards the name and details to AppsFlyer.
     */
    private fun trackMetrics(eventName: String, eventDetails: String? = null){
        trackAppsFlyerMetric(eventName, eventDetails)
    }

    /**
     * AppsFlyer receives the event name with an empty value map; eventDetails appears only in the
     * debug log line.
     */
    private fun trackAppsFlyerMetric(eventName: String, eventDetails: String? = null){
        try {
            val eventValue : HashMap<String, Any> = HashMap()
            App.appsFlyerInstance.logEvent(context, eventName, eventValue)
            Timber.d("event: $eventName, details: $eventDetails")
        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }
    }

    private fun trackFirebaseMetric(eventName: String, eventDetails: String? = null){
        try {
            val bundle = Bundle();
            bundle.putString(eventName, eventName);
            firebaseAnalytics.logEvent(eventName, bundle);

            Timber.d("event: $eventName, details: $eventDetails")

        } catch (e: Exception) {
            Timber.e("Track metrics error: $e")
        }
    }

    /**
     * Builds JSON-shaped text holding the manufacturer, model, Android release and display size,
     * for the first-launch event. Manufacturer and model are URL-encoded, so a model "Smart TV" is
     * written "Smart+TV". Any exception yields "n/a".
     */
    private fun getInstanceDetails(): String {
        try {
            val manufacturer = URLEncoder.encode(Build.MANUFACTURER, "utf-8")
            val model = URLEncoder.encode(Build.MODEL, "utf-8")
            val osVersion = Build.VERSION.RELEASE

            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val screenSize = Point()
            // If defaultDisplay is null, the Point stays at 0,0, so width and height are reported
            // as "0".
            display?.getSize(screenSize)
            val width = screenSize.x
            val height = screenSize.y

            return """
                {
                    "manufacturer": "$manufacturer", 
                    "model": "$model", 
                    "versions": {
                        "android": "$osVersion",
                        "app": "3.1.6"
                    },
                    "display": {
                        "width": "$width",
                        "height": "$height"
                    }
                }
            """.trimIndent()
        } catch (e: Exception) {
            return "n/a"
        }

    }


    /**
     * These exact strings are the event names trackMetrics passes to AppsFlyer.
     */
    companion object AppsFlyerMetrics {
        const val FIRST_DEMO_APP_LAUNCH = "First app launch";
        const val SECOND_DEMO_APP_LAUNCH = "Second app launch - demo";
        const val SECOND_PROJECT_APP_LAUNCH = "Second app launch - project";
        const val CHOOSE_VIDEO = "Chose Video";
        const val SHOW_VIDEO = "Show Video";
        const val CMS_REDIRECT = "Cms transition";
        const val SIGNUP_COMPLETED = "Signup Completed";

    }

}
