/*
 * Builds one flat list of DeviceModelInfo entries, holding section headers and device rows alike.
 * That list goes to AdapterListSectioned in a vertical RecyclerView. A tapped row's name and HTML
 * solution text reach ArticleCardActivity under EXTRA_DEVICE_NAME and EXTRA_DEVICE_SOLUTION.
 * Header titles and solution texts are built in code, not read from resources.
 */
package com.velrozo.muell.push

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.velrozo.muell.ApplicationDefines
import com.velrozo.muell.R
import com.velrozo.muell.helper.Helper
import com.velrozo.muell.helper.MuellAppCompatActivity

import java.util.ArrayList

/**
 * Lists the manufacturers whose devices hold back push messages, the device's own manufacturer
 * first in its own section. A device row opens ArticleCardActivity with its solution text.
 */
class BatteryOptimizationActivity : MuellAppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_battery_optimization)

        setupActionBar()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        val adapter = AdapterListSectioned(this, deviceItems())
        adapter.setOnItemClickListener(object : AdapterListSectioned.OnItemClickListener {
            override fun onItemClick(view: View, item: DeviceModelInfo, position: Int) {
                val intent = Intent(this@BatteryOptimizationActivity, ArticleCardActivity::class.java)
                intent.putExtra(EXTRA_DEVICE_NAME, item.deviceName)
                intent.putExtra(EXTRA_DEVICE_SOLUTION, item.solutionText)
                startActivity(intent)
            }
        })
        recyclerView.adapter = adapter
    }

    /**
     * A section "Ihr Gerät" with the device's own manufacturer when it is listed, then a section
     * with every other listed manufacturer.
     */
    private fun deviceItems(): ArrayList<DeviceModelInfo> {
        val items = ArrayList<DeviceModelInfo>()
        // A null result leads to the single "Geräte" section.
        val ownManufacturer = Helper.getPushProblemManufacturer()

        // Example: own manufacturer X and the defines list [X, Y, Z] give: section Ihr Gerät, X,
        // section Weitere Geräte, Y, Z. With null the list is: section Geräte, X, Y, Z.
        if (ownManufacturer != null) {
            items.add(section("Ihr Gerät"))
            items.add(device(ownManufacturer))
            items.add(section("Weitere Geräte"))
        } else {
            items.add(section("Geräte"))
        }

        for (manufacturer in ApplicationDefines.PUSH_PROBLEM_MANUFACTURER) {
            // Compared by string equality, so the own manufacturer appears once, in its own
            // section above the others.
            if (manufacturer != ownManufacturer) {
                items.add(device(manufacturer))
            }
        }
        return items
    }

    /**
     * A header entry: the section flag is set, the title goes in deviceName, and the solution text
     * is empty.
     */
    private fun section(title: String): DeviceModelInfo {
        val info = DeviceModelInfo()
        info.section = true
        info.deviceName = title
        info.solutionText = ""
        return info
    }

    /**
     * Every manufacturer gets the same HTML steps, with only its name put into the first sentence.
     */
    private fun device(manufacturer: String): DeviceModelInfo {
        val info = DeviceModelInfo()
        info.deviceName = manufacturer
        info.solutionText = "<p>Geräte von $manufacturer beenden Apps im Hintergrund, um Akku zu sparen. " +
                "Dadurch kommen Erinnerungen an die Abfuhrtermine verspätet oder gar nicht an.</p>" +
                "<p><b>So beheben Sie das:</b></p>" +
                "<p>1. Öffnen Sie die Einstellungen Ihres Geräts.<br/>" +
                "2. Wählen Sie „Akku“ bzw. „Energiesparen“.<br/>" +
                "3. Suchen Sie diese App und nehmen Sie sie von der Akku-Optimierung aus („Nicht optimieren“ bzw. „Keine Einschränkungen“).<br/>" +
                "4. Erlauben Sie der App außerdem den Autostart und die Ausführung im Hintergrund, falls Ihr Gerät diese Einstellungen anbietet.</p>"
        return info
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow closes the list.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
