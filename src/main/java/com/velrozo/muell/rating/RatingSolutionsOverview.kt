/*
 * Builds a help screen of cards that suggest what to do about missed reminders or other
 * dissatisfaction. onCreateView inflates the container, and initView fills its LinearLayout with
 * up to three cards, each rebuilt by a property getter every time it is read. Every card comes
 * from getListView, which inflates a card layout and fills it with a bold headline row followed by
 * a separator and one tappable row per NotificationSolutionEntry. Each row stores its
 * NotificationSolutionType as its view tag, so the single click listener passed to getListView
 * picks what to launch by reading that tag.
 */
package com.velrozo.muell.rating

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.ContactActivity
import com.velrozo.muell.R
import com.velrozo.muell.push.EmailRegistrationActivity
import com.velrozo.muell.push.NotificationSolutionEntry
import com.velrozo.muell.push.SMSRegistrationActivity
import com.velrozo.muell.push.ViewHolder
import com.velrozo.muell.settings.NotificationSolutionType

class RatingSolutionsOverview : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_overview, container, false)
        initView(rootView)
        return rootView
    }

    /**
     * Hides the header card, clears any children the layout already has, and then stacks the cards
     * in a fixed order: reminder help first, the optional alternative-notification card second,
     * and feedback last.
     */
    private fun initView(rootView: View) {
        val layout = rootView.findViewById<LinearLayout>(R.id.ll)
        val headerCard = rootView.findViewById<View>(R.id.headerCard)
        headerCard.visibility = View.GONE
        layout.removeAllViews()
        layout.orientation = LinearLayout.VERTICAL
        layout.addView(pushProblemView)
        // Both checks protect notificationProblemView, whose getter reads the selected town and
        // calls hasSms on it without checking for null.
        if (ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().town != null) {
            layout.addView(notificationProblemView)
        }
        layout.addView(feedbackView)
    }

    /**
     * Email is always offered and SMS only when the town reports hasSms, so a town without SMS
     * gives a card with a single entry row.
     */
    private val notificationProblemView: View
        private get() {
            val emailEntry = NotificationSolutionEntry(getString(R.string.alternative_email_notification), R.drawable.ic_email_black_24dp, NotificationSolutionType.EMAIL)
            val smsEntry = NotificationSolutionEntry(getString(R.string.alternative_sms_subscription), R.drawable.ic_sms_black_24dp, NotificationSolutionType.SMS)
            val town = ApplicationData.getSelectedTownData().town
            val entries = mutableListOf(emailEntry)
            if (town.hasSms()) {
                entries.add(smsEntry)
            }
            return getListView(getString(R.string.more_notification_options),
                    entries.toTypedArray()
            ) { v ->
                val type = v.tag as NotificationSolutionType
                // The tag holds the tapped row's type, set by getListView. Any other type falls
                // through, and nothing is started.
                if (type == NotificationSolutionType.EMAIL) {
                    startActivity(Intent(activity, EmailRegistrationActivity::class.java))
                } else if (type == NotificationSolutionType.SMS) {
                    startActivity(Intent(activity, SMSRegistrationActivity::class.java))
                }
            }
        }
    /**
     * The listener ignores the tag: tapping the one intro-text row opens a web page through
     * ACTION_VIEW, handled by whatever app accepts it.
     */
    private val pushProblemView: View
        private get() {
            val entries = arrayOf<NotificationSolutionEntry>(NotificationSolutionEntry(getString(R.string.rating_solution_reminders_solution_text), R.drawable.ic_notifications_black_24dp, NotificationSolutionType.INTRO_TEXT))
            return getListView(getString(R.string.rating_solution_reminders_solution_title), entries) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wasteapp.example/faq/hersteller/")))
            }
        }

    /**
     * Passes a no-op listener, so tapping the entry row does nothing. The only action on this card
     * is the button, relabelled here so that it opens ContactActivity.
     */
    private val feedbackView: View
        private get() {
            val notificationSolutionEntry = NotificationSolutionEntry(getString(R.string.technical_issue_info), R.drawable.ic_face_black_24dp, NotificationSolutionType.INTRO_TEXT)
            val view: View = getListView(getString(R.string.rating_solution_feedback_dissatisfied_title), arrayOf<NotificationSolutionEntry>(notificationSolutionEntry)) { }

            // This must run after getListView returns, because getListView sets these same
            // separator and button views to GONE.
            view.findViewById<View>(R.id.buttonSeparator).visibility = View.VISIBLE
            val contactButton = view.findViewById<Button>(R.id.bt_hide_warning)
            contactButton.visibility = View.VISIBLE
            contactButton.text = getString(R.string.rating_solution_write_request)
            contactButton.setOnClickListener {
                val intent = Intent(activity, ContactActivity::class.java)
                requireActivity().startActivity(intent)
            }
            return view
        }

    /**
     * Needs an attached fragment, because requireActivity throws IllegalStateException otherwise.
     * The card is inflated with no parent and is returned unattached for the caller to add.
     * Example: one entry gives the inner layout three children (headline, separator, entry), and
     * two entries give five.
     */
    private fun getListView(introContent: String, listContent: Array<out NotificationSolutionEntry>, onClickListener: View.OnClickListener): View {
        val viewHolder = ViewHolder()
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.cards_item_warning, null)
        val hideWarningBtn = view.findViewById<View>(R.id.bt_hide_warning)
        hideWarningBtn.visibility = View.GONE
        viewHolder.titleView = view.findViewById(R.id.textView1)
        viewHolder.contentLayout = view.findViewById(R.id.linear)
        // The ViewHolder sits on the card's own tag, while type tags go on the inner rows, so the
        // two uses of tags never collide.
        view.tag = viewHolder
        viewHolder.titleView.visibility = View.GONE
        view.findViewById<View>(R.id.buttonSeparator).visibility = View.GONE
        view.findViewById<View>(R.id.view1).visibility = View.GONE
        val entriesLayout = LinearLayout(activity)
        entriesLayout.orientation = LinearLayout.VERTICAL
        // The headline uses the text-only overload, so it has no icon, no tag and no click
        // listener and never reaches onClickListener.
        entriesLayout.addView(getNotificationEntryView(introContent, true))
        run {
            var i = 0
            val len = listContent.size
            while (i < len) {
                // Separator line above each entry
                val separator = ImageView(activity)
                val separatorParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 2)
                separatorParams.setMargins(5, 10, 5, 10)
                separator.layoutParams = separatorParams
                separator.setBackgroundColor(resources.getColor(R.color.separator_color))
                val notificationEntryView = getNotificationEntryView(listContent[i], false)
                // Setting the tag before the listener ensures that every click the shared listener
                // sees can be cast to NotificationSolutionType.
                notificationEntryView.tag = listContent[i].notificationSolutionType
                notificationEntryView.setOnClickListener(onClickListener)
                entriesLayout.addView(separator)
                entriesLayout.addView(notificationEntryView)
                i++
            }
        }
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 0)
        viewHolder.contentLayout.addView(entriesLayout, params)
        return view
    }

    /**
     * Builds on the text row by showing the entry's icon, always tinted the same grey whatever the
     * entry's type.
     */
    private fun getNotificationEntryView(solutionEntry: NotificationSolutionEntry, isHeadline: Boolean): View {
        val view = getNotificationEntryView(solutionEntry.title, isHeadline)
        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(solutionEntry.iconRes)
        icon.visibility = View.VISIBLE
        icon.setColorFilter(resources.getColor(R.color.grey_20))
        return view
    }

    /**
     * Inflates one row with its icon hidden, which callers may re-show. isHeadline only makes the
     * title bold and keeps its current typeface family.
     */
    private fun getNotificationEntryView(text: String, isHeadline: Boolean): RelativeLayout {
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val entryView = inflater.inflate(R.layout.warning_list_item, null) as RelativeLayout
        entryView.findViewById<View>(R.id.icon).visibility = View.GONE
        val title = entryView.findViewById<TextView>(R.id.title)
        title.text = text
        if (isHeadline) {
            entryView.findViewById<TextView>(R.id.title).setTypeface(entryView.findViewById<TextView>(R.id.title).typeface, Typeface.BOLD)
        }
        return entryView
    }
}
