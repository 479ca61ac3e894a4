/*
 * Base screen for the main menu: it goes fullscreen, builds the layout through initViews, and
 * reports the Play install referrer to analytics until an install is recorded as tracked.
 * initViews inflates the layout and fetches remote config, at most until the application records a
 * finished fetch, before initProposition fills the offer card. It hands the sets and games
 * sections to subclasses and builds a settings/report grid whose items open behind a parental
 * gate. If a permission is refused, the user is sent to the system app settings, and
 * tryEnableInSettings makes onResume rebuild the views on return.
 */
package com.vallavio.android.flashcards.main_menu

import android.annotation.TargetApi
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.TypedArray
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDelegate
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import com.google.android.play.core.review.ReviewManagerFactory
import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.MusicAbstractActivity
import com.vallavio.android.flashcards.NavigationPresenter
import com.vallavio.android.flashcards.R
import com.vallavio.android.flashcards.SharedPreferencesManager
import com.vallavio.android.flashcards.about.AboutUtils
import com.vallavio.android.flashcards.about.SettingsActivity
import com.vallavio.android.flashcards.main_menu.adapters.MenuAdditionalsAdapter
import com.vallavio.android.flashcards.main_menu.models.MenuCardAdditionalItem
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog
import com.vallavio.android.flashcards.sets.SetsActivity
import com.vallavio.android.flashcards.tutorial.TutorialFragment
import com.vallavio.android.flashcards.util.AnalyticsUtil
import com.vallavio.android.flashcards.util.TutorialUtils
import com.vallavio.android.flashcards.util.Utils

abstract class MainMenuAbstractActivity : MusicAbstractActivity() {

    /**
     * Set by the permission dialog's positive button. onResume uses it once to rebuild the views
     * after the user comes back from the system settings.
     */
    var tryEnableInSettings: Boolean = false
    /**
     * Replaced on every initViews call, because setContentView inflates a fresh layout and the old
     * card is no longer on screen.
     */
    var imageProposition: CardView? = null
    /**
     * Set to true only when the user chooses to open the app settings from the permission dialog.
     */
    var isFirstVisit: Boolean = false

    companion object {
        const val IS_RETURN = "IS_RETURN"
        init {
            // Runs when the class is loaded, before any subclass inflates a layout, so compat
            // widgets can load vector drawables from resources.
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    /**
     * The connection is asynchronous. The referrer is read only in onInstallReferrerSetupFinished,
     * not when this method returns.
     */
    fun initReferrerClient() {
        val mReferrerClient: InstallReferrerClient =
            InstallReferrerClient.newBuilder(this).build()
        mReferrerClient.startConnection(object: InstallReferrerStateListener {
            override fun onInstallReferrerServiceDisconnected() {
                // Nothing to do.
            }

            // The connection is ended on every path: OK, an exception while reading, and any other
            // response code.
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                when (responseCode) {
                    InstallReferrerClient.InstallReferrerResponse.OK -> try {
                        val referrerDetails: ReferrerDetails? = mReferrerClient.installReferrer
                        val sharedPreferencesManager = SharedPreferencesManager.getInstance()
                        if (!sharedPreferencesManager.isAppInstallTracked) {
                            if (referrerDetails != null) {
                                if (!TextUtils.isEmpty(referrerDetails.installReferrer)) {
                                    // A query-string referrer is turned into a key/value map for
                                    // the analytics event. A null or empty referrer is not logged.
                                    val map = Utils.getHashMapFromQuery(referrerDetails.installReferrer)
                                    AnalyticsUtil.getInstance().logNewInstall(map)
                                }
                            }
                            // The install is marked as tracked even when no referrer was logged,
                            // so later launches skip the logging branch.
                            sharedPreferencesManager.trackInstall()
                        }
                        mReferrerClient.endConnection()
                    } catch (e: Exception) {
                        mReferrerClient.endConnection()
                    }
                    else -> mReferrerClient.endConnection()
                }
            }
        })
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.i("Flash Cards", "Main menu activity has been launched.")

        // This must come before setContentView, which initViews calls below. A window feature
        // requested after the content is set is rejected.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Immersive sticky keeps the system bars hidden. A swipe shows them only briefly before
        // they hide again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                                                  View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                                                  View.SYSTEM_UI_FLAG_FULLSCREEN or
                                                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        // On API 28 and later, the layout may extend into the display cutout along the short
        // edges.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val layoutParams: WindowManager.LayoutParams = window.attributes
            layoutParams.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        initViews()

        // A failure to start the referrer connection is only logged, so the menu still opens.
        try {   // Track install.
            initReferrerClient()
        } catch (e: Exception) {
            Log.e("Error", e.toString())
        }
    }

    override fun onResume() {
        super.onResume()

        // The flag is cleared before rebuilding, so later resumes do not re-inflate the screen
        // again.
        if (tryEnableInSettings) {
            tryEnableInSettings = false
            initViews()
        }
    }

    /**
     * Called from onCreate, after permissions are granted and on return from settings. Each call
     * re-inflates the whole layout, so every section must rebuild its own views.
     */
    open fun initViews() {
        setContentView(R.layout.activity_main_menu)
        imageProposition = findViewById(R.id.offerView)

        Log.i("Flash Cards", "Application build: " + Build.BRAND)

        // Depending on the fetched flag, initProposition runs either right away or later from the
        // fetch callback.
        remoteConfigFetchAndInitProposition()
        initSetsView()
        initGamesView()
        initAdditionalView()

        // The hardware volume keys control the music stream while this screen is showing.
        volumeControlStream = AudioManager.STREAM_MUSIC
    }

    abstract fun checkReview()
    abstract fun initProposition()
    abstract fun initSetsView()
    abstract fun initGamesView()

    /**
     * The two items share the settings background colour. Each click first shows the parental gate
     * and runs its action only through the gate's callback.
     */
    fun initAdditionalView() {
        val mRecycler: RecyclerView = findViewById(R.id.rvAdditional)
        val items = mutableListOf<MenuCardAdditionalItem>()

        items.add(MenuCardAdditionalItem(R.drawable.ic_menu_settings,
                ContextCompat.getColor(this, R.color.settings_bg),
                getString(R.string.settings)) {
            showParentalGate { startActivity(Intent(this, SettingsActivity::class.java)) }
        })
        items.add(MenuCardAdditionalItem(R.drawable.ic_menu_notify,
                ContextCompat.getColor(this, R.color.settings_bg),
                getString(R.string.report_problem)) {
            showParentalGate { AboutUtils.goToWebsite(this) }
        })
        val adapterAdditional = MenuAdditionalsAdapter(items)
        mRecycler.setHasFixedSize(true)
        mRecycler.adapter = adapterAdditional

        setLayoutManager(mRecycler)
    }

    /**
     * The column count comes from the view's tag. For example, tag "2" gives a two-column grid,
     * and no tag gives one column.
     */
    fun setLayoutManager(view: RecyclerView) {
        // The column count may be given as a string tag on the view.
        val cols = if (view.tag != null)
            Integer.parseInt(view.tag as String) else 1
        view.layoutManager = GridLayoutManager(this, cols)
        view.setHasFixedSize(true)
    }

    fun showParentalGate(action: () -> Unit) {
        // The action is handed to the dialog, which decides when to invoke it.
        val parentalGate = ParentGateDialog { action() }
        parentalGate.show(supportFragmentManager, "Parental gate")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The fold starts at true and turns false once any result is not granted. For example,
        // [GRANTED, DENIED] gives false. An empty result array stays true, which leads to
        // initViews.
        val granted: Boolean = grantResults.fold(true) {
            acc, value -> acc && value == PackageManager.PERMISSION_GRANTED
        }
        if (granted) {
            initViews()
        } else {
            AlertDialog.Builder(this)
                    .setTitle(getString(R.string.permission_alert_title))
                    .setMessage(getString(R.string.permission_alert_body))
                    .setPositiveButton(getString(R.string.permission_alert_ok)) { _, _ ->
                        tryEnableInSettings = true
                        isFirstVisit = true
                        // This opens the details page for this app. FLAG_ACTIVITY_NEW_TASK starts
                        // settings in its own task, and onResume handles the return.
                        val intent: Intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.data = Uri.parse("package:" + packageName)
                        startActivity(intent)
                    }
                    .setNegativeButton(getString(R.string.permission_alert_close)) { _, _ ->
                        finish()
                    }
                    .create()
                    .show()
        }
    }

    /**
     * The full tutorial takes priority over the update tutorial, and an array with no entries is
     * skipped. For example, if both flags are true but tutorial_array is empty, the update
     * tutorial is shown. If neither array qualifies, id stays -1 and nothing is shown.
     */
    fun showTutorial() {
        val tutorial = TutorialUtils.isTutorialVisible(this)
        val tutorialUpdate = TutorialUtils.isTutorialUpdateVisible(this)

        if (tutorial || tutorialUpdate) {
            var id = -1

            val tutorialArray: TypedArray = resources.obtainTypedArray(R.array.tutorial_array)
            val tutorialUpdateArray: TypedArray = resources.obtainTypedArray(R.array.tutorial_update_array)

            when {
                tutorial && tutorialArray.length() > 0 -> id = R.array.tutorial_array
                tutorialUpdate && tutorialUpdateArray.length() > 0 -> id = R.array.tutorial_update_array
            }

            // Both TypedArrays are recycled once their lengths are checked. Only the resource id
            // goes to the fragment, which reads the array itself.
            tutorialArray.recycle()
            tutorialUpdateArray.recycle()

            if (id != -1) {
                TutorialFragment.newInstance(id).show(supportFragmentManager, "signature")
            }
        }
    }

    /**
     * CLEAR_TOP removes any activities above an existing SetsActivity in the stack. finish then
     * removes this menu, so back navigation does not return here.
     */
    fun startSetsActivity(setId: Int) {
        navigationStart(NavigationPresenter.TO_MENU)
        val setsIntent = Intent(this, SetsActivity::class.java)
        setsIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        setsIntent.putExtra("cardsets", setId)
        startActivity(setsIntent)
        finish()
    }

    /**
     * If the review info request fails, nothing happens. The reviewed flag and the analytics event
     * are set only after a launched flow completes.
     */
    fun requestReview() {
        val reviewManager = ReviewManagerFactory.create(this)
        reviewManager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) {
                Log.d("Flash Cards", "ReviewInfo received")
                // We got the ReviewInfo object
                val reviewInfo = task.result
                val flow = reviewManager.launchReviewFlow(this, reviewInfo)
                flow.addOnCompleteListener {
                    // The flow has finished. The API does not indicate whether the user
                    // reviewed or not, or even whether the review dialog was shown. Thus, no
                    // matter the result, we continue our app flow.
                    Log.d("Flash Cards", "ReviewInfo done")
                    AnalyticsUtil.getInstance().logInAppReview()
                    SharedPreferencesManager.getInstance().setAppReviewed()
                }
            }
        }
    }

    /**
     * The fetched flag is set in the completion callback whatever the task's outcome, so later
     * calls go straight to initProposition. The listener is bound to this activity, so it is
     * dropped if the activity stops first, and the flag stays unset for a later attempt.
     */
    fun remoteConfigFetchAndInitProposition () {
        if (!FlashCardsApplication.getInstance().mFirebaseRemoteConfigFetched) {
            try {
                FlashCardsApplication.getInstance().mFirebaseRemoteConfig.fetchAndActivate()
                        .addOnCompleteListener(this) { task ->
                            FlashCardsApplication.getInstance().mFirebaseRemoteConfigFetched = true

                            initProposition()

                            Log.d("Flash Cards", "RemoteConfig fetched success")
                        }
            } catch (e: NullPointerException) {
                // If the remote config instance is null, the error is logged and initProposition
                // is not called, so the offer card is left as inflated.
                Log.e("Flash Cards", "RemoteConfig Fetch NullPointerException")
                AnalyticsUtil.getInstance().logRemoteConfig("Fetch NullPointerException")
            }
        } else {
            initProposition()
        }
    }
}
