/*
 * Hosts tabs of car parts and turns the user's pick into a camera request. The pager's fragments
 * report a choice through onAccidentChoice. One part goes straight to takePhoto, while several
 * open TakeDetailPhotoFragment, which calls takePhoto with the picked index. takePhoto fills the
 * incoming PhotoInfo with that part's number, icon and titles and starts CameraActivity. A
 * RESULT_OK from it is passed back to this activity's caller and ends it.
 */
package com.ru.autoins.car_details

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.ru.autoins.R
import com.ru.autoins.camera.CameraActivity
import com.ru.autoins.model.utility.PhotoInfo

class CarDetailsActivity : AppCompatActivity() {

    private lateinit var toolbar: ActionBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_car_details)


        toolbar = this.supportActionBar!!
        toolbar.title = getString(R.string.car_detail_selection_app_bar_title)
        toolbar.setBackgroundDrawable(ContextCompat.getDrawable(applicationContext,R.drawable.purple_gradient_background))
        toolbar.setDisplayHomeAsUpEnabled(true)

        // tabTitles and photoTitles are read with the same part index, so both arrays must follow
        // the same order and cover every index passed in.
        val tabTitles : List<String> = resources?.getStringArray(R.array.car_details)?.toList() ?: listOf<String>()
        val photoTitles = resources?.getStringArray(R.array.car_details_photo_titles)?.toList() ?: listOf<String>()
        val cameraIntent = Intent(this, CameraActivity::class.java)
        val photoInfo = intent.getSerializableExtra("PhotoInfo") as? PhotoInfo
        fun takePhoto(index: Int) {
            // Index 0 gives partListIndex 1 and drawable ic_car_detail_1; getIdentifier returns 0
            // when no such drawable exists, and that 0 is stored.
            val iconId = resources.getIdentifier("ic_car_detail_${index + 1}", "drawable", packageName)
            photoInfo?.apply {
                partListIndex = index + 1
                selectedDetailIndex = iconId
                selectedDetailTitle = tabTitles[index]
                photoDetailTitle = photoTitles[index]
            }
            cameraIntent.putExtra("PhotoInfo", photoInfo)
            startActivityForResult(cameraIntent, 3001)
        }
        fun onAccidentChoice(isMore: Boolean, ids: List<Int>) {
            // isMore opens a chooser over ids; otherwise only the first id is used, so ids must
            // not be empty.
            if (isMore) TakeDetailPhotoFragment.newInstance(ids, ::takePhoto)
                    .show(supportFragmentManager, null)
            else takePhoto(ids.first())
        }

        findViewById<ViewPager>(R.id.viewPager).adapter = CarDetailsPagerAdapter(tabTitles, supportFragmentManager, ::onAccidentChoice)
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(findViewById<ViewPager>(R.id.viewPager))
        // Pages and the part dialog that the system made anew (the phone turned) get theirs again.
        supportFragmentManager.fragments.forEach {
            when (it) {
                is CarSchemeFragment -> { it.carDetails = tabTitles; it.listener = ::onAccidentChoice }
                is CarListFragment -> { it.carDetails = tabTitles; it.listener = ::onAccidentChoice }
                is TakeDetailPhotoFragment -> it.onPositiveClick = ::takePhoto
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when {
            item.itemId == android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other result, such as a cancel, keeps this screen open for another pick.
        if (resultCode == RESULT_OK) {
            setResult(RESULT_OK, data)
            finish()
        }
    }
}
