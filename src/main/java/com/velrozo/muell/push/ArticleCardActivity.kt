/*
 * Shows one device entry. It reads a name and an HTML solution text from the launching Intent's
 * extras, puts the name in the title view and the action bar, and renders the HTML into the
 * content view. The Up button finishes the activity and returns to the previous screen.
 */
package com.velrozo.muell.push

import android.os.Bundle
import android.text.Html
import android.view.MenuItem
import android.widget.TextView

import com.velrozo.muell.R
import com.velrozo.muell.helper.MuellAppCompatActivity

class ArticleCardActivity: MuellAppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_article_card)

        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        val deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME)
        val deviceSolution = intent.getStringExtra(EXTRA_DEVICE_SOLUTION)


        val titleView: TextView = findViewById(R.id.title)
        val contentView: TextView = findViewById(R.id.content)
        titleView.text = deviceName

        // Html.fromHtml turns the tags in the solution text into styled spans for display.
        contentView.text = Html.fromHtml(deviceSolution)

        supportActionBar!!.setTitle(deviceName)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Respond to the action bar's Up/Home button
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

}
