/*
 * Shows the trial-expired plan chooser: a ViewPager of plan pages under a tab strip, a header
 * whose colors are set from outside, and a bottom sheet whose footer groups (basic, premium, team)
 * and restore button are switched by presenter calls. A ChoosePlansPresenter, taken from the
 * activity's ViewModel store in onViewCreated, drives most public methods here, and page and click
 * events go back to it. Billing runs through a BillingHelper created in setupBilling when tabs are
 * updated. Prices are formatted in updatePlanPrices and handed to the presenter, and setPrices
 * writes price text into the buttons and footers. The billing listener is registered only between
 * onStart and onStop.
 */
package com.server.auditor.ssh.client.navigation

import android.animation.LayoutTransition
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.AbsoluteSizeSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager.widget.ViewPager
import com.google.android.material.button.MaterialButton
import com.google.android.material.snackbar.Snackbar
import com.server.auditor.ssh.client.R
import com.server.auditor.ssh.client.app.AppPreferences2
import com.server.auditor.ssh.client.billing.BillingHelper
import com.server.auditor.ssh.client.billing.PlanView
import com.server.auditor.ssh.client.synchronization.SubscriptionRestoredEvent
import com.server.auditor.ssh.client.utils.SnackbarFactory
import com.server.auditor.ssh.client.utils.analytics.Analytics
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale
import kotlin.math.absoluteValue

/**
 * One instance serves as the PlanView, the billing listener, the PlansView and the page-change
 * listener, so this same object is registered with the BillingHelper, the presenter and the
 * ViewPager.
 */
class TermiusTrialExpiredFragment : Fragment(), PlanView, BillingHelper.Listener, ChoosePlansPresenter.PlansView, ViewPager.OnPageChangeListener {

    /**
     * These four getters return fragment classes, not instances. Wherever such a class becomes a
     * page's fragmentClass, PlansPagerAdapter creates it by reflection, which needs a public
     * no-argument constructor.
     */
    override fun getTeamTrialFragment(): Class<out Fragment> {
        return FreePlanFragment::class.java
    }

    override fun getBasicFragment(): Class<out Fragment> {
        return BasicPlanFragment::class.java
    }

    override fun getPremiumFragment(): Class<out Fragment> {
        return PremiumPlanFragment::class.java
    }

    override fun getTeamFragment(): Class<out Fragment> {
        return TeamPlanFragment::class.java
    }

    /**
     * Closing goes through the presenter, the same call a restored subscription makes in
     * onSubscriptionUpdated.
     */
    override fun onCloseClicked() {
        presenter.closePromo()
    }

    /**
     * Page selection and scrolling are forwarded to the presenter. Scroll state changes are
     * ignored.
     */
    override fun onPageSelected(position: Int) {
        presenter.showTab(position)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        presenter.animateTabScroll(position, positionOffset, positionOffsetPixels)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun showTab(position: Int) {
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.currentItem = position
    }

    /**
     * One color is applied to the tab strip, the header background and the window status bar, so
     * all three change together.
     */
    override fun setBackground(color: Int) {
        view?.findViewById<TermiusTabStrip>(R.id.tab_strip)?.setBackgroundColor(color)
        view?.findViewById<View>(R.id.header_background_view)?.setBackgroundColor(color)
        applyStatusBarColor(color)
    }

    /**
     * This runs only on API 23 and above, where the light-status-bar flag is set with a bitwise
     * or, or cleared with and-not, and every other system UI flag is kept. Older versions and a
     * detached fragment leave the window unchanged.
     */
    override fun setStatusBarLight(isLight: Boolean) {
        (activity as Activity?)?.let {
            val window = it.window
            var flags = window.decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (isLight) {
                    flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                } else {
                    flags = flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                }
                window.decorView.systemUiVisibility = flags
            }
        }
    }

    override fun setShadowColor(color: Int) {
        view?.findViewById<TermiusTabStrip>(R.id.tab_strip)?.setShadowColor(color)
    }

    override fun setContentBackground(color: Int) {
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.setBackgroundColor(color)
    }

    override fun setBottomBackground(color: Int) {
        view?.findViewById<View>(R.id.bottom_sheet_background)?.setBackgroundColor(color)
    }

    override fun setBottomShadow(color: Int) {
        view?.findViewById<View>(R.id.bottom_sheet_container_shadow)?.setBackgroundColor(color)
    }

    override fun setTitleColor(color: Int) {
        view?.findViewById<AppCompatTextView>(R.id.header_title)?.setTextColor(color)
    }

    override fun setHeaderTitle(header: String) {
        view?.findViewById<AppCompatTextView>(R.id.header_title)?.text = header
    }

    /**
     * This method only inflates the layout. Every setter here looks its views up through view?,
     * which stays null until this returns.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.termius_trial_expired_fragment_layout, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Precondition: billingManager must already be assigned by setupBilling, which is reached
        // through updateTabs. Reading the lateinit property before that throws
        // UninitializedPropertyAccessException. The listener is removed again in onStop.
        billingManager.addListener(this)
    }

    override fun onStop() {
        super.onStop()
        billingManager.removeListener(this)
    }

    /**
     * EventBus subscriber: a restored subscription closes the promo the same way the close button
     * does.
     */
    @Subscribe
    @Suppress("UNUSED_PARAMETER")
    fun onSubscriptionUpdated(event: SubscriptionRestoredEvent) {
        presenter.closePromo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ViewModel is scoped to the activity, so the presenter outlives this view and is
        // shared with anything else that asks the same activity for TrialExpiredViewModel. The
        // fragment attaches itself as the view again on each view creation.
        presenter = ViewModelProvider(requireActivity()).get(TrialExpiredViewModel::class.java)
        presenter.attachPlanView(this)
    }

    /**
     * Builds a two-line button label: the price at 18dp, then a newline and the per-month suffix
     * at 12dp. For the price "5.00" (length 4), the first span covers indexes 0-3 and the second
     * starts at index 4, so the newline falls in the small span. A null price falls back to a
     * string resource.
     */
    private fun setMonthlyPrice(price: String?) {
        val perMonthString = getString(R.string.premium_price_plan_button_per_month)
        val priceWithoutPeriod = if (price != null) price else getString(R.string.premium_price_plan_monthly_button_text_price)
        val spannable = SpannableStringBuilder()

        spannable.append(priceWithoutPeriod).append("\n")
        spannable.setSpan(AbsoluteSizeSpan(18, true), 0, priceWithoutPeriod.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        spannable.append(perMonthString)
        spannable.setSpan(AbsoluteSizeSpan(12, true), priceWithoutPeriod.length, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        view?.findViewById<MaterialButton>(R.id.monthly_subscription)?.setText(spannable, TextView.BufferType.SPANNABLE)
        view?.findViewById<MaterialButton>(R.id.monthly_subscription)?.setOnClickListener {
            presenter.showEmptyState()
        }
    }

    /**
     * Uses the same label layout as setMonthlyPrice with its own fallback string. A click on this
     * button calls presenter.finishScreen.
     */
    private fun setYearlyPrice(price: String?) {
        val perMonthString = getString(R.string.premium_price_plan_button_per_month)
        val priceWithoutPeriod = if (price != null) price else getString(R.string.premium_price_plan_yearly_button_text_price)
        val spannable = SpannableStringBuilder()

        spannable.append(priceWithoutPeriod).append("\n")
        spannable.setSpan(AbsoluteSizeSpan(18, true), 0, priceWithoutPeriod.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        spannable.append(perMonthString)
        spannable.setSpan(AbsoluteSizeSpan(12, true), priceWithoutPeriod.length, spannable.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

        view?.findViewById<MaterialButton>(R.id.yearly_subscription)?.setText(spannable, TextView.BufferType.SPANNABLE)
        view?.findViewById<MaterialButton>(R.id.yearly_subscription)?.setOnClickListener {
            presenter.finishScreen()
        }
    }

    /**
     * Swaps the premium footer for the restore button. Each tap reads the stored purchase again,
     * so it uses whichever BillingHelper is current at tap time.
     */
    override fun refreshPlans() {
        view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.VISIBLE
        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.setOnClickListener {
            val purchasedToken = billingManager.purchaseToken
            val purchasedSku = billingManager.purchaseId
            val plan = planForSku(purchasedSku)
            // Both the token and the SKU must be non-empty. Otherwise a short snackbar says no
            // subscription was found and no billing call is made.
            if (TextUtils.isEmpty(purchasedToken) || TextUtils.isEmpty(purchasedSku)) {
                view?.let {
                    SnackbarFactory.make(activity, it, R.string.no_subscription_found_snackbar, Snackbar.LENGTH_SHORT).show()
                }
            } else {
                // Any SKU other than the two known ones maps to "old" and goes through the legacy
                // restore path. A known SKU is bought again by its period name.
                if (plan == "old") {
                    billingManager.restoreLegacyPurchase()
                } else {
                    billingManager.purchase(plan)
                }
            }
        }
    }

    /**
     * Each call builds a fresh BillingHelper through setupBilling before moving the pager to
     * index. The plans argument is not read here.
     */
    override fun updateTabs(plans: List<TrialExpiredPageModel>, index: Int) {
        setupBilling()
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.currentItem = index
    }

    override fun showTabs(plans: List<TrialExpiredPageModel>, index: Int) {
        // The tab strip, the adapter and the current index all come from the same plans list, so
        // tab positions and page positions line up.
        val adapter = PlansPagerAdapter(
                parentFragmentManager,
                plans)
        view?.findViewById<TermiusTabStrip>(R.id.tab_strip)?.setTabModelList(plans)
        view?.findViewById<TermiusTabStrip>(R.id.tab_strip)?.setCurrentIdx(index)
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.adapter = adapter
        val isTablet = resources.getBoolean(R.bool.isTablet)
        // false keeps the normal drawing order. The isTablet resource chooses which fade curve
        // FadePageTransformer uses.
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.setPageTransformer(false, FadePageTransformer(isTablet))
        view?.findViewById<ChoosePlansViewPager>(R.id.view_pager)?.addOnPageChangeListener(this)
        // In the bottom sheet, layout changes animate when a child appears but not when one
        // disappears, so hidden footer groups go away at once.
        view?.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)?.layoutTransition?.enableTransitionType(LayoutTransition.CHANGE_APPEARING)
        view?.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)?.layoutTransition?.disableTransitionType(LayoutTransition.DISAPPEARING)
        view?.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)?.layoutTransition?.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING)
        // The back arrow calls presenter.showLoading.
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.setOnClickListener {
            presenter.showLoading()
        }
    }


    /**
     * With hasGrace, the restore button replaces the premium footer. Otherwise the premium footer
     * is the only footer group left visible and the restore button is hidden. The visibility
     * checks before hiding only skip redundant writes; the end state is GONE either way.
     */
    override fun setActionTaken(hasGrace: Boolean) {
        if (hasGrace) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
            view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.VISIBLE

            if (view?.findViewById<Group>(R.id.basic_plan_group)?.visibility == View.VISIBLE) {
                view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.GONE
            }
            if (view?.findViewById<Group>(R.id.team_plan_group)?.visibility == View.VISIBLE) {
                view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.GONE
            }

            view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        }

        // The premium warning gets its bold members sentence from buildWarningText, whichever
        // branch ran.
        view?.findViewById<AppCompatTextView>(R.id.premium_plan_warning)?.setText(buildWarningText(R.string.choose_plan_switch_premium_team_warning), TextView.BufferType.SPANNABLE)

        view?.findViewById<AppCompatImageView>(R.id.back_button)?.setImageResource(R.drawable.ic_action_back_dark_theme)
        // view!! on the right is evaluated only when the left-hand safe-call chain found the
        // button, because Kotlin skips the assigned expression of a?.x = y when a is null. The
        // same holds for the other tint assignments below.
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(view!!.findViewById<AppCompatImageView>(R.id.back_button).context, R.color.green_alpha_100))
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.VISIBLE
    }

    /**
     * Switches the footers the same way as setActionTaken, but the back icon depends on
     * lightBackground: a back arrow on light backgrounds and a close icon otherwise. The premium
     * warning text is not rebuilt.
     */
    override fun setTrialPlanStatus(hasGrace: Boolean, lightBackground: Boolean) {
        if (hasGrace) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
            view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.VISIBLE
        } else {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.VISIBLE

            if (view?.findViewById<Group>(R.id.basic_plan_group)?.visibility == View.VISIBLE) {
                view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.GONE
            }
            if (view?.findViewById<Group>(R.id.team_plan_group)?.visibility == View.VISIBLE) {
                view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.GONE
            }

            view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        }

        view?.findViewById<AppCompatImageView>(R.id.back_button)?.setImageResource(if (lightBackground) R.drawable.ic_action_back_dark_theme else R.drawable.ic_close_black_24dp)
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(view!!.findViewById<AppCompatImageView>(R.id.back_button).context, R.color.green_alpha_100))
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.VISIBLE
    }

    /**
     * Shows only the basic footer: the premium and team groups, the restore button and the back
     * button are all hidden. The basic button then calls presenter.hideMenu.
     */
    override fun hideTabs() {
        view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.VISIBLE

        if (view?.findViewById<Group>(R.id.premium_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
        }
        if (view?.findViewById<Group>(R.id.team_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.GONE
        }

        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.GONE
        view?.findViewById<MaterialButton>(R.id.basic_plan_button)?.setOnClickListener {
            presenter.hideMenu()
        }
    }

    /**
     * Shows only the team footer, with a blue back tint. Its button starts team creation through
     * the host activity, so the result reaches the activity's onActivityResult rather than this
     * fragment's.
     */
    override fun showPremiumFooter() {
        view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.VISIBLE

        if (view?.findViewById<Group>(R.id.basic_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.GONE
        }
        if (view?.findViewById<Group>(R.id.premium_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
        }

        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.setImageResource(R.drawable.ic_action_back_dark_theme)
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(view!!.findViewById<AppCompatImageView>(R.id.back_button).context, R.color.blue_alpha_100))
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.VISIBLE

        view?.findViewById<MaterialButton>(R.id.team_plan_button)?.setText(R.string.choose_plan_create_a_new_team)
        view?.findViewById<MaterialButton>(R.id.team_plan_button)?.setOnClickListener {
            // Analytics is recorded before the launch, so the click is counted even if starting
            // the activity fails.
            Analytics.getInstance().trackCreateTeamClick()
            activity?.startActivityForResult(Intent(activity, TeamCreationActivity::class.java), 6273)
        }
    }

    /**
     * Like showPremiumFooter, but it also hides both warnings, and its team button opens team
     * management in a browser instead of creating a team.
     */
    override fun showTrialHeader() {
        view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.VISIBLE

        if (view?.findViewById<Group>(R.id.basic_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.GONE
        }
        if (view?.findViewById<Group>(R.id.premium_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
        }

        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.setImageResource(R.drawable.ic_action_back_dark_theme)
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.supportImageTintList = ColorStateList.valueOf(ContextCompat.getColor(view!!.findViewById<AppCompatImageView>(R.id.back_button).context, R.color.blue_alpha_100))
        view?.findViewById<AppCompatTextView>(R.id.basic_plan_warning)?.visibility = View.GONE
        view?.findViewById<AppCompatTextView>(R.id.premium_plan_warning)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.VISIBLE

        view?.findViewById<MaterialButton>(R.id.team_plan_button)?.setText(R.string.team_trial_expired_manage_team)
        view?.findViewById<MaterialButton>(R.id.team_plan_button)?.setOnClickListener {
            val auth = AppPreferences2.getInstance().apiKey
            val browserIntent = Intent(Intent.ACTION_VIEW)
            // The address comes from a string resource filled with a base address and the stored
            // username. With no API key, the username is an empty string.
            val billingUrl = getString(R.string.billing_address_with_email, "https://account.service.example/", auth?.username ?: "")
            browserIntent.data = Uri.parse(billingUrl)
            // If no activity can handle the VIEW intent, the address is shown in a plain dialog
            // with only an OK button.
            if (browserIntent.resolveActivity(requireActivity().packageManager) != null) {
                requireActivity().startActivity(browserIntent)
            } else {
                AlertDialog.Builder(activity).setTitle(R.string.message_could_not_open_browser).setMessage(billingUrl).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    /**
     * Each of the slide methods below toggles one warning only: the basic warning for free and
     * team slides, and the premium warning for trial plans and slides.
     */
    override fun showFreeSlides() {
        view?.findViewById<AppCompatTextView>(R.id.basic_plan_warning)?.visibility = View.VISIBLE
    }

    override fun showTeamSlides() {
        view?.findViewById<AppCompatTextView>(R.id.basic_plan_warning)?.visibility = View.GONE
    }

    /**
     * Leaves the footers in the same state as hideTabs and also rebuilds the basic warning text
     * with its bold members sentence.
     */
    override fun clearSlides() {
        view?.findViewById<Group>(R.id.basic_plan_group)?.visibility = View.VISIBLE

        if (view?.findViewById<Group>(R.id.premium_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.premium_plan_group)?.visibility = View.GONE
        }
        if (view?.findViewById<Group>(R.id.team_plan_group)?.visibility == View.VISIBLE) {
            view?.findViewById<Group>(R.id.team_plan_group)?.visibility = View.GONE
        }


        view?.findViewById<AppCompatTextView>(R.id.basic_plan_warning)?.setText(buildWarningText(R.string.choose_plan_switch_basic_team_warning), TextView.BufferType.SPANNABLE)
        view?.findViewById<MaterialButton>(R.id.restore_subscription_button)?.visibility = View.GONE
        view?.findViewById<AppCompatImageView>(R.id.back_button)?.visibility = View.GONE
        view?.findViewById<MaterialButton>(R.id.basic_plan_button)?.setOnClickListener {
            presenter.hideMenu()
        }
    }

    /**
     * The snackbar is anchored on the bottom sheet container. Nothing is shown when that view is
     * absent.
     */
    override fun onPlanChosen() {
        view?.findViewById<ConstraintLayout>(R.id.bottom_sheet_container)?.let {
            SnackbarFactory.make(activity, it, R.string.subscription_purchased_already, Snackbar.LENGTH_LONG).show()
        }
    }

    override fun showTrialPlans() {
        view?.findViewById<AppCompatTextView>(R.id.premium_plan_warning)?.visibility = View.VISIBLE
    }

    override fun showSlides() {
        view?.findViewById<AppCompatTextView>(R.id.premium_plan_warning)?.visibility = View.GONE
    }

    /**
     * Runs only while the host activity exists and is not finishing, and only when details for
     * both the yearly and the monthly product are non-empty. Otherwise it returns without calling
     * the presenter.
     */
    override fun updatePlanPrices() {
        val activity = activity;
        if (activity != null && !activity.isFinishing) {
            if (!TextUtils.isEmpty(billingManager.getProductDetails("yearly")) &&
                !TextUtils.isEmpty(billingManager.getProductDetails("monthly"))) {
                val monthlyPrice = billingManager.getPriceForPeriod("monthly")
                val yearlyPrice = billingManager.getPriceForPeriod("yearly")
                // These are cross-prices for comparison: a yearly amount of 60.00 gives 5.00 per
                // month, and a monthly amount of 7.50 gives 90.00 per year.
                val rawMonthlyPriceFromYearly = yearlyPrice.amount / 12.0
                val rawYearlyPriceFromMonthly = monthlyPrice.amount * 12.0
                // Both periods are formatted with the yearly price's currency code.
                // Currency.getInstance throws IllegalArgumentException for a code it does not
                // know.
                val currency = Currency.getInstance(yearlyPrice.currency)
                // The symbol goes to the presenter separately. It is taken in the default format
                // locale on API 24 and above, and in English before that.
                val currencySymbol = currency.getSymbol(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Locale.getDefault(Locale.Category.FORMAT) else Locale.ENGLISH)

                // Uses an English-locale currency format with the symbol blanked, so amounts keep
                // the currency's default fraction digits and English grouping but carry no symbol.
                // trim drops any leftover spacing. For example, 1234.5 in a two-decimal currency
                // formats as 1,234.50.
                val numberFormat = NumberFormat.getCurrencyInstance(Locale.ENGLISH)
                numberFormat.currency = currency
                val formatter = numberFormat as DecimalFormat
                val symbols = formatter.decimalFormatSymbols
                symbols.currencySymbol = ""
                formatter.decimalFormatSymbols = symbols
                val monthlyPriceFromYearly = numberFormat.format(rawMonthlyPriceFromYearly).trim();
                val yearlyPriceFromMonthly = numberFormat.format(rawYearlyPriceFromMonthly).trim();
                val yearlyPriceText = numberFormat.format(yearlyPrice.amount).trim();
                val monthlyPriceText = numberFormat.format(monthlyPrice.amount).trim();
                presenter.onBillingDataLoaded(
                        billingManager,
                        currencySymbol,
                        monthlyPriceText,
                        monthlyPriceFromYearly,
                        yearlyPriceText,
                        yearlyPriceFromMonthly
                )
            }
        }
    }

    /**
     * The period suffix is appended straight onto the price text before it reaches the button
     * builders. Both footer texts are format strings filled by position from these arguments.
     */
    override fun setPrices(monthly: String, monthlyPeriod: String, yearly: String, monthlyFromYearly: String, yearlyFromMonthly: String) {
        setMonthlyPrice(monthly + monthlyPeriod)
        setYearlyPrice(monthly + yearly)
        view?.findViewById<AppCompatTextView>(R.id.bill_yearly_footer)?.text = getString(R.string.choose_plans_yearly_footer, monthly, monthlyFromYearly)
        view?.findViewById<AppCompatTextView>(R.id.bill_monthly_footer)?.text = getString(R.string.choose_plans_yearly_footer, monthly, yearlyFromMonthly)
    }

    /**
     * A new instance replaces this one on every setupBilling call. It is lateinit, so onStart,
     * onStop and the restore button all assume updateTabs has run first.
     */
    private lateinit var billingManager: BillingHelper

    /**
     * Assigned in onViewCreated. Click handlers and pager callbacks use it, and those fire only
     * once the view exists.
     */
    private lateinit var presenter: ChoosePlansPresenter


    /**
     * attachView registers this fragment as the PlanView. Prices are pushed right away only when
     * billing is already ready; otherwise nothing is shown from here.
     */
    private fun setupBilling() {
        billingManager = BillingHelper(requireActivity())
        billingManager.attachView(this)
        if (billingManager.isReady) {
            updatePlanPrices()
        }
    }

    // Maps a purchased SKU to its plan period; any other SKU is a legacy subscription.
    private fun planForSku(sku: String): String {
        // Matching is by exact string equality, so any change to a product ID sends that SKU to
        // the legacy branch.
        return when (sku) {
            "annual_v5_99.00" -> "yearly"
            "monthly_v5_9.99" -> "monthly"
            else -> {
                "old"
            }
        }
    }

    /**
     * statusBarColor takes effect only while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, which is
     * why the flag is added along with the color. A detached fragment does nothing.
     */
    private fun applyStatusBarColor(color: Int) {
        val activity = activity
        if (activity != null) {
            val window = activity.window
            window.statusBarColor = color
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        }
    }

    /**
     * Bolds the first occurrence of the members-will-lose-data string inside the given message. If
     * the message does not contain it, indexOf returns -1 and the text comes back without spans.
     * If the sentence starts at index 20 and is 15 characters long, indexes 20-34 are bold.
     */
    private fun buildWarningText(messageRes: Int): Spannable {
        val builder = SpannableStringBuilder(getString(messageRes))
        val errorTell = getString(R.string.choose_plan_switch_members_will_lose_data)
        val tagIndex = builder.indexOf(errorTell)
        if (tagIndex >= 0) {
            builder.setSpan(
                StyleSpan(Typeface.BOLD),
                tagIndex,
                tagIndex + errorTell.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        return builder
    }

    /**
     * On tablets a page fades fully within 0.12 of a page width, so position 0.06 gives alpha 0.5.
     * On phones the offset is capped at 0.3, so alpha never drops below about 0.29 (1 - 0.3/0.42),
     * and position 0.21 gives 0.5. Because of absoluteValue, negative positions fade the same way.
     */
    private class FadePageTransformer(private val isTablet: Boolean) : ViewPager.PageTransformer {
        override fun transformPage(view: View, position: Float) {
            val absoluteValue = position.absoluteValue
            if (isTablet) {
                view.alpha = 1f - absoluteValue / 0.12f
            } else {
                val constrainedPosition = if (absoluteValue > 0.3f) 0.3f else absoluteValue
                val alpha = 1f - constrainedPosition / 0.42f
                view.alpha = alpha
            }
        }
    }

    /**
     * With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the current page is resumed; the other
     * pages go no further than started.
     */
    private class PlansPagerAdapter(
        fm: FragmentManager,
        private val plans: List<TrialExpiredPageModel>
    ) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int {
            return plans.size
        }

        override fun getPageTitle(position: Int): CharSequence? {
            return plans[position].text
        }

        /**
         * Called only when the fragment manager has no fragment for that position yet. newInstance
         * needs a public no-argument constructor and throws otherwise.
         */
        override fun getItem(position: Int): Fragment {
            return (plans[position].fragmentClass).newInstance()
        }
    }
}
