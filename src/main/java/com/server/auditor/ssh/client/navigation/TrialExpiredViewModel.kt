/*
 * Drives a plan-choice screen. It builds a row of plan tabs, blends the screen colors between tabs
 * as the user scrolls, sends plan choices through a billing helper, and loads team members and
 * shared groups into a list view. initialize must run first, then the attach methods hand over
 * views that every later call reports back to. The stored expired-screen type selects one of three
 * flows (team owner, team owner without members, or anything else), and that flow sets which tabs,
 * titles and result requests are used. Many exits write IS_TRIAL_PROMO_SHOWED before closing, and
 * coroutines run on the main dispatcher under a job cancelled in onCleared.
 */
package com.server.auditor.ssh.client.navigation

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity.RESULT_OK
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.SharedPreferences.OnSharedPreferenceChangeListener
import android.text.TextUtils
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModel
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences
import com.server.auditor.ssh.client.app.SessionManager
import com.server.auditor.ssh.client.app.TermiusApplication
import com.server.auditor.ssh.client.billing.BillingHelper
import com.server.auditor.ssh.client.crypto.EncryptionHelper
import com.server.auditor.ssh.client.crypto.KeyProvider
import com.server.auditor.ssh.client.crypto.SyncModelMapper
import com.server.auditor.ssh.client.database.models.GroupDBModel
import com.server.auditor.ssh.client.fragments.hostngroups.GroupContainer
import com.server.auditor.ssh.client.navigation.ChoosePlansPresenter.ConfirmView
import com.server.auditor.ssh.client.navigation.ChoosePlansPresenter.ListView
import com.server.auditor.ssh.client.navigation.ChoosePlansPresenter.PlansView
import com.server.auditor.ssh.client.navigation.ChoosePlansPresenter.TrialExpiredView
import com.server.auditor.ssh.client.synchronization.api.models.group.GroupFullData
import com.server.auditor.ssh.client.synchronization.retrofit.RetrofitHelper
import com.server.auditor.ssh.client.utils.analytics.Analytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.Executors

class TrialExpiredViewModel : ViewModel(), ChoosePlansPresenter {
    /**
     * preferences and trialExpiredView are assigned only in initialize; every method that uses
     * them with !! throws NullPointerException if it is called before that.
     */
    private var preferences: AppPreferences? = null
    private var trialExpiredView: TrialExpiredView? = null
    private var planView: PlansView? = null
    private var promoView: ConfirmView? = null
    private var animatorSet: AnimatorSet? = null
    /**
     * Holds an empty string when the preference is absent, which sends every type check below into
     * its general branch.
     */
    private var expiredScreenType: String? = null
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly, and
     * unregisterPreferenceListener must pass the same instance that was registered.
     */
    private var prefsListener: OnSharedPreferenceChangeListener? = null
    /**
     * Tab positions used by resolveDefaultTab: 0 when plan choice is off, defaultTabIndex 1 for
     * the premium tab of a three-tab list, and teamTabIndex 2 in the team owner flows.
     */
    private var singleTabIndex = 0
    private var billingHelper: BillingHelper? = null
    /**
     * Makes logTrialSlidesViewed fire at most once for the life of this ViewModel.
     */
    private var analyticsSent = false
    /**
     * Set only by markActionTaken and passed to the plan view by showTeamTrialPlans and
     * updateTrialPlanStatus.
     */
    private var actionTaken = false
    private var isPlanChoiceEnabled = true
    /**
     * These prices are shown until onBillingDataLoaded overwrites them; attachPlanView and
     * attachPromoView push whatever values are current.
     */
    private var currency = "$"
    private var monthlyPrice = "9.99"
    private var yearlyPrice = "59.88"
    private var teamPrice = "83.88"
    private var basicPrice = "4.99"
    private val defaultTabIndex = 1
    private val teamTabIndex = 2
    /**
     * -1 means no tab has been selected yet, so currentTabIndex falls back to resolveDefaultTab.
     */
    private var selectedTabIndex = -1
    /**
     * Last colors applied by selectTab, each -1 until the first selection; the next animated
     * transition starts from these values.
     */
    private var backgroundColor = -1
    private var titleColor = -1
    private var subtitleColor = -1
    private var iconColor = -1
    private var accentColor = -1
    private var buttonColor = -1
    /**
     * While true, selectTab applies colors at once without animating and skips its same-position
     * check; attachPlanView sets it again on every attach.
     */
    private var firstSelection = true
    /**
     * handleActivityResult clears this, so the onResume that follows a returned result skips
     * refreshPlans; onPause sets it back.
     */
    private var shouldRefreshOnResume = true

    /**
     * Filled once by populateTabs; the order of entries defines the tab positions used everywhere
     * else.
     */
    private val tabs = ArrayList<TrialExpiredPageModel>()
    /**
     * A SupervisorJob, so one failing child coroutine does not cancel its siblings; cancelled in
     * onCleared.
     */
    private val job = SupervisorJob()
    private val scope = CoroutineScope(Dispatchers.Main + job)
    /**
     * A single-thread executor that runs both network fetches started in attachListView.
     */
    private val ioDispatcher = Executors.newFixedThreadPool(1).asCoroutineDispatcher()

    private fun showTeamOwnerContinue() = trialExpiredView!!.showTeamContinue()

    private fun showTeamOwnerBuy() = trialExpiredView!!.openTeamBuy()

    private fun registerPreferenceListener() {
        // Reacts only to the expired-screen key; once its value is empty or removed (getString
        // then returns the "" default), it records the promo as shown and closes the screen.
        val listener = OnSharedPreferenceChangeListener { preferences: SharedPreferences, key: String? ->
            if (key == EXPIRED_SCREEN_TYPE) {
                val type = preferences.getString(EXPIRED_SCREEN_TYPE, "")

                if (type.isNullOrEmpty()) {
                    val editor = preferences.edit()
                    editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                    editor.apply()
                    trialExpiredView!!.closeView()
                }
            }
        }
        prefsListener = listener
        // Runs on every onResume and is paired with the unregister in onPause.
        this.preferences!!.registerOnSharedPreferenceChangeListener(listener)
    }

    private fun unregisterPreferenceListener() {
        val listener = prefsListener
        this.preferences!!.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /**
     * With billing ready, an empty purchaseId and non-empty "monthly" product details, it starts
     * that purchase and returns. Otherwise a non-empty purchaseId reports the plan as chosen. When
     * billing is not ready and purchaseId is empty, nothing happens. Before onBillingDataLoaded
     * has supplied a helper, it opens the free plan screen and closes.
     */
    private fun onMonthlyPlanChosen() {
        val helper = billingHelper
        if (helper != null) {
            val skuDetails = helper.purchaseId
            // Handles billing that is ready but holds no current details while monthly details
            // exist. In that case the monthly price is removed and this call stops. onPlanChosen
            // fires only once helper.purchaseId is non-empty.
            if (helper.isReady && TextUtils.isEmpty(skuDetails)) {
                val skuDetailsMonthly = helper.getProductDetails("monthly")
                if (!TextUtils.isEmpty(skuDetailsMonthly)) {
                    helper.purchase("monthly")
                    return
                }
            }
            if (!TextUtils.isEmpty(helper.purchaseId)) {
                planView?.onPlanChosen()
                markActionTaken()
            }
        } else {
            showFreePlanScreen()
            trialExpiredView!!.closeView()
        }
    }

    /**
     * Same decision sequence as onMonthlyPlanChosen, using the "yearly" product.
     */
    private fun onYearlyPlanChosen() {
        val helper = billingHelper
        if (helper != null) {
            val skuDetails = helper.purchaseId
            if (helper.isReady && TextUtils.isEmpty(skuDetails)) {
                val skuDetailsYearly = helper.getProductDetails("yearly")
                if (!TextUtils.isEmpty(skuDetailsYearly)) {
                    helper.purchase("yearly")
                    return
                }
            }
            if (!TextUtils.isEmpty(helper.purchaseId)) {
                planView?.onPlanChosen()
                markActionTaken()
            }
        } else {
            showFreePlanScreen()
            trialExpiredView!!.closeView()
        }
    }

    /**
     * Callback of the basic tab in team flows: clears slides, then shows team slides for the
     * no-team type and free slides for the team owner type.
     */
    private fun showTeamTrialSlides() {
        planView?.clearSlides()

        if (expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM) {
            planView?.showSlides()
            planView?.showTeamSlides()
        } else {
            planView?.showSlides()
            planView?.showFreeSlides()
        }
    }

    private fun hideTabBar() = planView?.hideTabs()

    /**
     * Callback of the premium tab in team flows: the no-team type gets slides plus team slides,
     * and the team owner type gets trial plans plus team slides.
     */
    private fun showTeamTrialPlans() {
        planView?.setActionTaken(actionTaken)

        if (expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM) {
            planView?.showSlides()
            planView?.showTeamSlides()
        } else {
            planView?.showTrialPlans()
            planView?.showTeamSlides()
        }
    }

    private fun updateTrialPlanStatus() = planView?.setTrialPlanStatus(actionTaken, isPlanChoiceEnabled)

    private fun showTrialHeader() = planView?.showTrialHeader()

    private fun showPremiumFooter() = planView?.showPremiumFooter()

    /**
     * Adds three tabs in fixed order (basic, premium, team trial) at positions 0, 1 and 2, so
     * teamTabIndex 2 opens the team trial tab. Each trailing lambda runs when its tab is selected.
     */
    private fun addTeamTrialTabs(navView: PlansView) {
        tabs.add(TrialExpiredPageModel(
                TermiusApplication.getInstance().resources.getString(R.string.choose_plan_basic_tab_title),
                R.drawable.ic_basic_plan,
                R.color.primary_b45,
                R.color.primary_light_b88,
                R.color.primary_light_b73,
                R.color.primary_light_b66,
                R.color.primary_light_b93,
                R.color.primary_light_b88,
                R.color.primary_light_b73,
                true,
                navView.getBasicFragment()
        ) { showTeamTrialSlides() })

        tabs.add(TrialExpiredPageModel(
                TermiusApplication.getInstance().resources.getString(R.string.choose_plan_premium_tab_title),
                R.drawable.ic_premium_plan,
                R.color.green_alpha_100,
                R.color.primary_b20,
                R.color.primary_b24,
                R.color.primary_b45,
                R.color.primary_b16,
                R.color.primary_b20,
                R.color.primary_b20,
                false,
                navView.getPremiumFragment()
        ) { showTeamTrialPlans() })

        tabs.add(TrialExpiredPageModel(
                TermiusApplication.getInstance().resources.getString(R.string.choose_plan_team_tab_title),
                R.drawable.ic_team_plan,
                R.color.blue_alpha_100,
                R.color.primary_light_b98,
                R.color.primary_light_b88,
                R.color.primary_b16,
                R.color.white_alpha_100,
                R.color.white_alpha_100,
                R.color.primary_light_b88,
                true,
                navView.getTeamTrialFragment()
        ) { showTrialHeader() })
    }

    /**
     * Plan choice off gives the alternate title, and either team type gives the expired title.
     * Otherwise the user type is read off the main thread, and a title is set only for the two
     * exact strings tested; any other value, including empty, leaves the header unchanged.
     */
    private fun updateHeaderTitle(navView: PlansView) {
        if (!isPlanChoiceEnabled) {
            navView.setHeaderTitle(TermiusApplication.getInstance().getString(R.string.choose_plans_alt_title))
        } else if (expiredScreenType == TRIAL_TEAM_OWNER || expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM) {
            navView.setHeaderTitle(TermiusApplication.getInstance().getString(R.string.free_trial_expired_choose_plan_title))
        } else {
            scope.launch {
                val userType = withContext(Dispatchers.Default) {
                    preferences!!.getString("key_account_user_type", "")
                }

                if (userType == "GitHub student expired")
                    navView.setHeaderTitle(TermiusApplication.getInstance()
                            .getString(R.string.github_student_expired_choose_plan_to_continue_title))

                if (userType == "GitHub teacher expired")
                    navView.setHeaderTitle(TermiusApplication.getInstance()
                            .getString(R.string.github_teacher_expired_choose_plan_to_continue_title))
            }
        }
    }

    /**
     * animateTabScroll calls this on every scroll frame, so it acts only when the position changes
     * or on a first selection. Positions past the end of tabs are ignored.
     */
    private fun selectTab(position: Int) {
        if (selectedTabIndex != position || firstSelection) {
            if (position < tabs.size) {
                selectedTabIndex = position

                val context: Context = TermiusApplication.getInstance()
                // Local and field names differ from the setters they feed: newTitleColor carries
                // shadowColor into setShadowColor, newSubtitleColor carries titleColor into
                // setTitleColor, and so on down to newButtonColor into setBottomShadow.
                val newBackgroundColor = ContextCompat.getColor(context, tabs[position].backgroundColor)
                val newTitleColor = ContextCompat.getColor(context, tabs[position].shadowColor)
                val newSubtitleColor = ContextCompat.getColor(context, tabs[position].titleColor)
                val newIconColor = ContextCompat.getColor(context, tabs[position].contentBackgroundColor)
                val newAccentColor = ContextCompat.getColor(context, tabs[position].bottomBackgroundColor)
                val newButtonColor = ContextCompat.getColor(context, tabs[position].bottomShadowColor)

                // A first selection has no previous colors to blend from, so it sets them directly
                // and runs the tab callback synchronously.
                if (firstSelection) {
                    planView?.setBackground(newBackgroundColor)
                    planView?.setStatusBarLight(tabs[position].isStatusBarLight)
                    planView?.setShadowColor(newTitleColor)
                    planView?.setTitleColor(newSubtitleColor)
                    planView?.setContentBackground(newIconColor)
                    planView?.setBottomBackground(newAccentColor)
                    planView?.setBottomShadow(newButtonColor)

                    tabs[position].function.invoke()

                    firstSelection = false
                } else {
                    // Each animator blends ARGB values from the last stored targets to the new
                    // tab's colors.
                    val backgroundAnimator = ValueAnimator.ofObject(ArgbEvaluator(), backgroundColor, newBackgroundColor)
                    val titleAnimator = ValueAnimator.ofObject(ArgbEvaluator(), titleColor, newTitleColor)
                    val subtitleAnimator = ValueAnimator.ofObject(ArgbEvaluator(), subtitleColor, newSubtitleColor)
                    val iconAnimator = ValueAnimator.ofObject(ArgbEvaluator(), iconColor, newIconColor)
                    val accentAnimator = ValueAnimator.ofObject(ArgbEvaluator(), accentColor, newAccentColor)
                    val buttonAnimator = ValueAnimator.ofObject(ArgbEvaluator(), buttonColor, newButtonColor)

                    backgroundAnimator.addUpdateListener { valueAnimator ->
                        val currentBackgroundColor = valueAnimator.animatedValue as Int
                        planView?.setBackground(currentBackgroundColor)
                    }
                    // The status bar style switches only when the background animation ends, using
                    // the style of the tab this transition targets.
                    val isLight = tabs[position].isStatusBarLight
                    backgroundAnimator.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator) = Unit

                        override fun onAnimationEnd(animator: Animator) {
                            planView?.setStatusBarLight(isLight)
                        }

                        override fun onAnimationCancel(animator: Animator) = Unit

                        override fun onAnimationRepeat(animator: Animator) = Unit
                    })

                    titleAnimator.addUpdateListener { valueAnimator ->
                        val currentTitleColor = valueAnimator.animatedValue as Int
                        planView?.setShadowColor(currentTitleColor)
                    }

                    subtitleAnimator.addUpdateListener { valueAnimator ->
                        val currentSubtitleColor = valueAnimator.animatedValue as Int
                        planView?.setTitleColor(currentSubtitleColor)
                    }

                    iconAnimator.addUpdateListener { valueAnimator ->
                        val currentIconColor = valueAnimator.animatedValue as Int
                        planView?.setContentBackground(currentIconColor)
                    }

                    accentAnimator.addUpdateListener { valueAnimator ->
                        val currentAccentColor = valueAnimator.animatedValue as Int
                        planView?.setBottomBackground(currentAccentColor)
                    }

                    buttonAnimator.addUpdateListener { valueAnimator ->
                        val currentButtonColor = valueAnimator.animatedValue as Int
                        planView?.setBottomShadow(currentButtonColor)
                    }

                    // Stops any transition still running so two sets never drive the same setters.
                    // The new animators start from the last stored target colors.
                    animatorSet?.cancel()
                    animatorSet = AnimatorSet()
                    animatorSet?.playTogether(
                            backgroundAnimator,
                            subtitleAnimator,
                            iconAnimator,
                            titleAnimator,
                            accentAnimator,
                            buttonAnimator)

                    // The tab callback is posted through scope.launch when the set starts, so it
                    // runs on the main thread after start() returns, once per animated selection.
                    animatorSet?.addListener(object : Animator.AnimatorListener {
                        override fun onAnimationStart(animator: Animator) {
                            scope.launch {
                                tabs[position].function.invoke()
                            }
                        }

                        override fun onAnimationEnd(animator: Animator) = Unit

                        override fun onAnimationCancel(animator: Animator) = Unit

                        override fun onAnimationRepeat(animator: Animator) = Unit
                    })

                    animatorSet?.start()
                }

                // Stored after both branches so the next transition begins from this tab's colors.
                backgroundColor = newBackgroundColor
                titleColor = newTitleColor
                subtitleColor = newSubtitleColor
                iconColor = newIconColor
                accentColor = newAccentColor
                buttonColor = newButtonColor
            }
        }
    }

    private fun currentTabIndex(): Int {
        return when (val initialIndex = selectedTabIndex) {
            -1 -> resolveDefaultTab()
            else -> initialIndex
        }
    }

    /**
     * For example, plan choice off with two tabs gives 0, a team owner type with three tabs gives
     * 2, and any other case gives 1. The size check also returns 0 when fewer than two tabs exist,
     * such as an empty list before any plan view is attached.
     */
    private fun resolveDefaultTab(): Int {
        return if (!isPlanChoiceEnabled || tabs.size < teamTabIndex) {
            singleTabIndex
        } else if (expiredScreenType == TRIAL_TEAM_OWNER || expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM) {
            teamTabIndex
        } else {
            defaultTabIndex
        }
    }

    /**
     * Builds tabs only when the list is empty and a plan view is attached; later attachments reuse
     * the same models and the fragments taken from the first view.
     */
    private fun populateTabs() {
        val navView = planView

        if (tabs.isEmpty() && navView != null) {
            if (expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM || expiredScreenType == TRIAL_TEAM_OWNER) {
                addTeamTrialTabs(navView)
            } else {
                // The basic tab exists only with plan choice on. With it off, the non-team flow
                // has two tabs: premium at 0 and team at 1.
                if (isPlanChoiceEnabled) {
                    tabs.add(
                        TrialExpiredPageModel(
                            TermiusApplication.getInstance().resources.getString(R.string.choose_plan_basic_tab_title),
                            R.drawable.ic_basic_plan,
                            R.color.primary_b45,
                            R.color.primary_light_b88,
                            R.color.primary_light_b73,
                            R.color.primary_light_b66,
                            R.color.primary_light_b93,
                            R.color.primary_light_b88,
                            R.color.primary_light_b73,
                            true,
                            navView.getBasicFragment())
                        { hideTabBar() })
                }

                tabs.add(
                    TrialExpiredPageModel(
                        TermiusApplication.getInstance().resources.getString(R.string.choose_plan_premium_tab_title),
                        R.drawable.ic_premium_plan,
                        R.color.green_alpha_100,
                        R.color.primary_b20,
                        R.color.primary_b24,
                        R.color.primary_b45,
                        R.color.primary_b16,
                        R.color.primary_b20,
                        R.color.primary_b20,
                        false,
                        navView.getPremiumFragment())
                    { updateTrialPlanStatus() })

                tabs.add(
                    TrialExpiredPageModel(
                        TermiusApplication.getInstance().resources.getString(R.string.choose_plan_team_tab_title),
                        R.drawable.ic_team_plan,
                        R.color.blue_alpha_100,
                        R.color.primary_light_b98,
                        R.color.primary_light_b88,
                        R.color.primary_b16,
                        R.color.white_alpha_100,
                        R.color.white_alpha_100,
                        R.color.primary_light_b88,
                        true,
                        navView.getTeamFragment())
                    { showPremiumFooter() })
            }
        }
    }

    private fun showFreePlanScreen() = trialExpiredView!!.openFreePlan()

    private fun showTeamPlanScreen() = trialExpiredView!!.openTeamPlan()

    /**
     * Rounds the scroll position to the nearest tab, so the switch happens halfway. Position 0
     * with offset 0.6 gives 1.1, which is tab 1; offset 0.4 gives 0.9, which is tab 0.
     */
    override fun animateTabScroll(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        selectTab((position + positionOffset + 0.5f).toInt())
    }

    /**
     * The refresh flag is cleared for every result. Request 6273 closes only on RESULT_OK; any
     * other result code for it matches no branch and falls to the final goBack, as do unlisted
     * request codes.
     */
    override fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        shouldRefreshOnResume = false

        if (requestCode == 6273 && resultCode == RESULT_OK) {
            trialExpiredView!!.closeView()
        } else if (requestCode == 32459) {
            // The result is forwarded to billing only when data is present; a null intent is
            // ignored.
            if (data != null) {
                billingHelper?.onActivityResult(requestCode, resultCode, data)
            }
        } else if (requestCode == 5381) {
            // Request 5381 is opened by closeScreen and hideMenu; RESULT_OK records the promo as
            // shown and closes the screen.
            if (resultCode == RESULT_OK) {
                val editor = preferences!!.edit()
                editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                editor.apply()
                trialExpiredView!!.closeView()
            }
        } else if (requestCode == 5382) {
            // Request 5382 is opened by hideSpinner and showEmptyState; RESULT_OK continues into
            // the monthly purchase path.
            if (resultCode == RESULT_OK) {
                val editor = preferences!!.edit()
                editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                editor.apply()
                onMonthlyPlanChosen()
            }
        } else if (requestCode == 5383) {
            // Request 5383 is opened by showError and finishScreen; RESULT_OK continues into the
            // yearly purchase path.
            if (resultCode == RESULT_OK) {
                val editor = preferences!!.edit()
                editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                editor.apply()
                onYearlyPlanChosen()
            }
        } else if (requestCode == 5384) {
            if (resultCode == RESULT_OK) {
                // Reads the type from the session preferences and goes back only once it has been
                // cleared.
                val type = SessionManager.getInstance().sharedPreferences.getString(EXPIRED_SCREEN_TYPE, "")

                if (type.isNullOrEmpty()) {
                    trialExpiredView!!.goBack()
                }
            }
        } else {
            trialExpiredView!!.goBack()
        }
    }

    /**
     * Keeps the helper for later plan choices and pushes the prices to whichever views are
     * attached; views attached later receive them from their attach methods.
     */
    override fun onBillingDataLoaded(billingHelper: BillingHelper,
                                     currency: String,
                                     monthlyPrice: String,
                                     basicPrice: String,
                                     yearlyPrice: String,
                                     teamPrice: String) {
        this.billingHelper = billingHelper
        this.currency = currency
        this.monthlyPrice = monthlyPrice
        this.basicPrice = basicPrice
        this.yearlyPrice = yearlyPrice
        this.teamPrice = teamPrice

        planView?.setPrices(currency, monthlyPrice, basicPrice, yearlyPrice, teamPrice)
        promoView?.setPrice(currency, basicPrice)
    }

    override fun attachPromoView(promoView: ConfirmView) {
        this.promoView = promoView
        promoView.showPromo()
        promoView.setPrice(currency, basicPrice)
    }

    /**
     * Must be the first call on this presenter.
     */
    override fun initialize(trialExpiredView: TrialExpiredView, isPlanChoiceEnabled: Boolean, appPreferences: AppPreferences) {
        this.trialExpiredView = trialExpiredView
        this.isPlanChoiceEnabled = isPlanChoiceEnabled
        this.preferences = appPreferences
        this.expiredScreenType = appPreferences.getString(EXPIRED_SCREEN_TYPE, "") ?: ""
    }

    /**
     * Acts only for the team owner type, opening request 5382, whose OK result leads to the
     * monthly purchase; other types do nothing.
     */
    override fun hideSpinner() {
        if (expiredScreenType == TRIAL_TEAM_OWNER) {
            trialExpiredView!!.openForResult(5382)
        }
    }

    /**
     * Steps back one tab. A selected index of 2 shows tab 1, while 0 or none shows defaultTabIndex
     * 1 when plan choice is on and otherwise goes back.
     */
    override fun showLoading() {
        if (selectedTabIndex > 0) {
            planView?.showTab(selectedTabIndex - 1)
        } else if (isPlanChoiceEnabled) {
            planView?.showTab(defaultTabIndex)
        } else {
            trialExpiredView!!.goBack()
        }
    }

    /**
     * Acts only for the team owner type, opening request 5383, whose OK result leads to the yearly
     * purchase.
     */
    override fun showError() {
        if (expiredScreenType == TRIAL_TEAM_OWNER) {
            trialExpiredView!!.openForResult(5383)
        }
    }

    /**
     * The team owner type shows the continue screen, the no-team type asks first through request
     * 5382, and every other type goes straight to the monthly purchase.
     */
    override fun showEmptyState() {
        when (expiredScreenType) {
            TRIAL_TEAM_OWNER -> showTeamOwnerContinue()
            TRIAL_TEAM_OWNER_NO_TEAM -> trialExpiredView!!.openForResult(5382)
            else -> onMonthlyPlanChosen()
        }
    }

    /**
     * Mirrors showEmptyState for the yearly path, with request 5383 for the no-team type.
     */
    override fun finishScreen() {
        when (expiredScreenType) {
            TRIAL_TEAM_OWNER -> showTeamOwnerBuy()
            TRIAL_TEAM_OWNER_NO_TEAM -> trialExpiredView!!.openForResult(5383)
            else -> onYearlyPlanChosen()
        }
    }

    /**
     * Same effect as closePromo: record the promo as shown, then close.
     */
    override fun refreshContent() {
        val editor = preferences!!.edit()
        editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
        editor.apply()
        trialExpiredView!!.closeView()
    }

    override fun closePromo() {
        val editor = preferences!!.edit()
        editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
        editor.apply()
        trialExpiredView!!.closeView()
    }

    /**
     * Only the team owner type asks through request 5381. Every other type, including the no-team
     * and empty types, records the promo as shown and goes back.
     */
    override fun closeScreen() {
        if (expiredScreenType != TRIAL_TEAM_OWNER) {
            val editor = preferences!!.edit()
            editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
            editor.apply()
            trialExpiredView!!.goBack()
        } else {
            trialExpiredView!!.openForResult(5381)
        }
    }

    /**
     * The team owner type opens the team plan screen, the no-team type asks through request 5381,
     * and all other types record the promo as shown and go back.
     */
    override fun hideMenu() {
        when (expiredScreenType) {
            TRIAL_TEAM_OWNER -> showTeamPlanScreen()
            TRIAL_TEAM_OWNER_NO_TEAM -> trialExpiredView!!.openForResult(5381)
            else -> {
                val editor = preferences!!.edit()
                editor.putBoolean("IS_TRIAL_PROMO_SHOWED", true)
                editor.apply()
                trialExpiredView!!.goBack()
            }
        }
    }

    override fun openSettings() {}

    /**
     * Needs an API key with authorization and otherwise throws; attachListView catches that and
     * shows the members error. A null results list gives an empty list, and each result's email
     * becomes a MemberItem.
     */
    private suspend fun fetchTeamMembers(): List<MemberItem> {
        val apiKey = SessionManager.getInstance().apiKey

        if (apiKey != null && apiKey.authorization != null) {
            val retrofit = RetrofitHelper.getAuthSyncRestInterface(apiKey)
            val response = retrofit.requestTeamMembersAndInvites(
                100,
                0)

            return response.results.orEmpty().map { resource ->
                MemberItem(false, resource.email)
            }
        } else {
            throw IllegalStateException("Apikey is incorrect");
        }
    }

    /**
     * Each shared group gets the number of hosts whose group id matches it; three hosts pointing
     * at group 7 give that group a count of 3. Hosts are rescanned once per group, and only the
     * group label is carried into the database model. Throws when the key is unusable.
     */
    private suspend fun fetchSharedGroups(): List<GroupContainer> {
        val apiKey = SessionManager.getInstance().apiKey

        if (apiKey != null && apiKey.authorization != null) {
            val modelMapper = SyncModelMapper(KeyProvider(EncryptionHelper()))
            val retrofit = RetrofitHelper.getAuthSyncRestInterface(apiKey)
            val bulkResponse = retrofit.requestUserSharedDataForDeactivate()
            val sharedGroups = bulkResponse.groups
            return sharedGroups.map { groupResource ->
                val hostCount = bulkResponse.hosts.count { it.group.id == groupResource.id }
                val group = modelMapper.map(groupResource, GroupFullData::class.java) as GroupFullData
                val groupDBModel = GroupDBModel(group.label)
                groupDBModel.isShared = true
                groupDBModel.countAllNestedHosts = hostCount
                GroupContainer(groupDBModel)
            }
        } else {
            throw IllegalStateException("Apikey is incorrect");
        }
    }

    override fun showSnackbar() {}

    /**
     * Order matters here: tabs must exist before the default index is chosen because it depends on
     * tabs.size, and resetting firstSelection makes the initial selection apply at once rather
     * than animate from stale colors.
     */
    override fun attachPlanView(navView: PlansView) {
        planView = navView
        populateTabs()
        val initialIndex = currentTabIndex()
        firstSelection = true

        navView.showTabs(tabs, initialIndex)
        selectTab(initialIndex)
        navView.updateTabs(tabs, initialIndex)
        updateHeaderTitle(navView)
        planView?.setPrices(currency, monthlyPrice, basicPrice, yearlyPrice, teamPrice)
    }

    /**
     * The no-team type gets a fixed empty layout. Otherwise two independent coroutines fill groups
     * and members, each calling its content method before showing results. Any throwable,
     * including a missing API key, shows the placeholder and error for that section only.
     */
    override fun attachListView(listView: ListView) {
        listView.clear()

        if (expiredScreenType == TRIAL_TEAM_OWNER_NO_TEAM) {
            listView.showTitle()
            listView.showEmptyText()
            listView.showEmptyMembers()
            listView.showFooter()
        } else {
            listView.showHeader()
            listView.showMembersTitle()

            scope.launch {
                try {
                    val groups = withContext(ioDispatcher) { fetchSharedGroups() }
                    listView.showContent()

                    if (groups.isEmpty()) {
                        listView.showEmptyText()
                        listView.showPlaceholder()
                    } else {
                        listView.showSharedGroups(groups)
                    }
                } catch (e: Throwable) {
                    listView.showContent()
                    listView.showPlaceholder()
                    listView.showError()
                }
            }

            scope.launch {
                try {
                    val members = withContext(ioDispatcher) { fetchTeamMembers() }
                    listView.showMembersContent()

                    if (members.isEmpty()) {
                        listView.showEmptyMembers()
                        listView.showMembersPlaceholder()
                    } else {
                        listView.showMembers(members)
                    }
                } catch (e: Throwable) {
                    listView.showMembersContent()
                    listView.showMembersPlaceholder()
                    listView.showMembersError()
                }
            }
        }
    }

    /**
     * Public entry that sets actionTaken and asks the plan view to refresh so the plans reflect
     * it.
     */
    fun markActionTaken() {
        actionTaken = true
        planView?.refreshPlans()
    }

    /**
     * Logs once, when the last tab is shown; with no tabs the target index is -1, which no shown
     * tab matches.
     */
    override fun showTab(position: Int) {
        if (position == tabs.size - 1 && !analyticsSent) {
            analyticsSent = true
            Analytics.getInstance().logTrialSlidesViewed()
        }
    }

    /**
     * Does anything only with plan choice on. The first resume refreshes plans, while a resume
     * right after an activity result does not.
     */
    override fun onResume() {
        if (isPlanChoiceEnabled) {
            registerPreferenceListener()
            if (shouldRefreshOnResume) {
                trialExpiredView!!.refreshPlans()
            }
        }
    }

    override fun onPause() {
        if (isPlanChoiceEnabled) {
            unregisterPreferenceListener()
            shouldRefreshOnResume = true
        }
    }

    /**
     * Cancelling the job stops the header lookup and both fetch coroutines, so late results never
     * reach views.
     */
    override fun onCleared() {
        job.cancel()
        super.onCleared()
    }

    /**
     * Values compared against the stored expired-screen type, plus the preference key it is stored
     * under.
     */
    companion object {
        private const val TRIAL_TEAM_OWNER_NO_TEAM = "TRIAL_TEAM_OWNER_WITHOUT_MEMBERS_AND_SHARED_GROUPS"
        private const val TRIAL_TEAM_OWNER = "TRIAL_TEAM_OWNER"
        private const val EXPIRED_SCREEN_TYPE = "expired_screen_type"
    }
}
