/*
 * Shows the screen where the user subscribes to or unsubscribes from email and SMS reminders.
 * onCreateView inflates the screen, and initView sets the intro text and adds an email card, plus
 * an SMS card when the selected town supports SMS. getListView builds each card from
 * NotificationSolutionEntry items as a bold headline followed by separated, tappable rows, and
 * each row carries its NotificationSolutionType as its tag. Each card's listener reads that tag to
 * either start a registration activity inside the app or open an unsubscribe web page that carries
 * the device registration id.
 */
package com.velrozo.muell.settings

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.velrozo.muell.ApplicationData
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper
import com.velrozo.muell.helper.StringProvider
import com.velrozo.muell.push.EmailRegistrationActivity
import com.velrozo.muell.push.NotificationSolutionEntry
import com.velrozo.muell.push.SMSRegistrationActivity
import com.velrozo.muell.push.ViewHolder

class NotificationTypesOverview : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.activity_notification_types_overview, container, false)
        initView(rootView)
        return rootView
    }

    /**
     * Reads the selected town with no null check, so a town must already be selected before this
     * fragment creates its view. removeAllViews clears any children declared in the layout before
     * the cards are added.
     */
    private fun initView(rootView: View) {
        val layout = rootView.findViewById<LinearLayout>(R.id.contentLayout)
        val town = ApplicationData.getSelectedTownData().town
        rootView.findViewById<TextView>(R.id.notifications_intro).text = StringProvider.get(R.string.notifications_intro)

        layout.removeAllViews()

        layout.addView(emailView)

        if (town.hasSms()) {
            layout.addView(smsView)
        }
    }

    /**
     * Rebuilt on every read. The subscribe row's icon is tinted blue and the unsubscribe row's
     * icon red, using each entry's tintColorRes.
     */
    private val emailView: View
        private get() {
            val entries = arrayOf(
                NotificationSolutionEntry(
                    getString(R.string.notifications_subscribe_email_notification),
                    R.drawable.ic_email_black_24dp, R.color.blue_400,
                    NotificationSolutionType.EMAIL
                ),
                NotificationSolutionEntry(
                    getString(R.string.notifications_subscribe_email_notification_unsubscribe),
                    R.drawable.ic_email_black_24dp, R.color.red_500,
                    NotificationSolutionType.UNSUBSCRIBE_EMAIL
                )
            )
            return getListView(
                getString(R.string.notifications_email_header),
                entries
            ) { v: View ->
                val type = v.tag as NotificationSolutionType
                // Subscribing stays inside the app. Unsubscribing opens a web address in an
                // outside app through ACTION_VIEW, with the value from Helper.getRegistrationId
                // appended as the device_token query value.
                if (type == NotificationSolutionType.EMAIL) {
                    startActivity(Intent(activity, EmailRegistrationActivity::class.java))
                } else if (type == NotificationSolutionType.UNSUBSCRIBE_EMAIL) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW, Uri.parse(
                                "https://reminder.example/web-reminder/unsubscribe-email?device_token=" + Helper.getRegistrationId(context)
                            )
                        )
                    )
                }
            }
        }
    /**
     * Follows the same pattern as emailView but for SMS, with a green subscribe tint. initView
     * reads it only when the town reports hasSms.
     */
    private val smsView: View
        private get() {
            val entries = arrayOf(
                NotificationSolutionEntry(
                    getString(R.string.notifications_subscribe_sms_notification),
                    R.drawable.ic_sms_black_24dp,
                    R.color.green_500,
                    NotificationSolutionType.SMS
                ),
                NotificationSolutionEntry(
                    getString(R.string.notifications_subscribe_sms_notification_unsubscribe),
                    R.drawable.ic_sms_black_24dp,
                    R.color.red_500,
                    NotificationSolutionType.UNSUBSCRIBE_SMS
                )
            )
            return getListView(
                getString(R.string.notifications_sms_header),
                entries
            ) { v: View ->
                val type = v.tag as NotificationSolutionType
                // Types other than SMS and UNSUBSCRIBE_SMS do nothing. The headline row has no
                // listener, so it never gets here.
                if (type == NotificationSolutionType.SMS) {
                    startActivity(Intent(activity, SMSRegistrationActivity::class.java))
                } else if (type == NotificationSolutionType.UNSUBSCRIBE_SMS) {
                    startActivity(
                        Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://reminder.example/web-reminder/unsubscribe?device_token=" + Helper.getRegistrationId(context))
                        )
                    )
                }
            }
        }

    /**
     * Needs an attached fragment, because requireActivity throws IllegalStateException otherwise.
     * Inflates the card without a parent, hides its title and divider view, and puts one vertical
     * layout into its container. Example: emailView passes two entries, which gives five children:
     * headline, separator, subscribe row, separator, unsubscribe row.
     */
    private fun getListView(introContent: String, listContent: Array<out NotificationSolutionEntry>, onClickListener: View.OnClickListener): View {
        val viewHolder = ViewHolder()
        val inflater = requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.card_item_notification_overview, null)
        viewHolder.titleView = view.findViewById(R.id.textView1)
        viewHolder.contentLayout = view.findViewById(R.id.linear)
        // The card's tag holds the ViewHolder, while type tags go only on the inner rows.
        view.tag = viewHolder
        viewHolder.titleView.visibility = View.GONE
        view.findViewById<View>(R.id.view1).visibility = View.GONE
        val innerView = LinearLayout(activity)
        innerView.orientation = LinearLayout.VERTICAL
        // The headline uses the text-only overload, so it has no icon, tag or listener.
        innerView.addView(getNotificationEntryView(introContent, true))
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
            // The type tag is what the card's listener casts to NotificationSolutionType to choose
            // an action.
            notificationEntryView.tag = listContent[i].notificationSolutionType
            notificationEntryView.setOnClickListener(onClickListener)
            innerView.addView(separator)
            innerView.addView(notificationEntryView)
            i++
        }
        val params = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.setMargins(0, 0, 0, 0)
        viewHolder.contentLayout.addView(innerView, params)
        return view
    }

    /**
     * Shows the entry's icon and tints it with the entry's own tintColorRes, so rows in one card
     * can have different colours. requireContext throws if the fragment is detached.
     */
    private fun getNotificationEntryView(solutionEntry: NotificationSolutionEntry, isHeadline: Boolean): View {
        val view = getNotificationEntryView(solutionEntry.title, isHeadline)
        val icon = view.findViewById<ImageView>(R.id.icon)
        icon.setImageResource(solutionEntry.iconRes)
        icon.visibility = View.VISIBLE
        icon.setColorFilter(ContextCompat.getColor(requireContext(), solutionEntry.tintColorRes))
        return view
    }

    /**
     * Inflates one row with its icon hidden until the icon overload re-shows it. isHeadline only
     * switches the title to bold and keeps its current typeface.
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
